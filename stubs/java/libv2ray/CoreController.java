// Stand-in for the gomobile libv2ray.CoreController (not served): parses the Xray JSON config, refuses a
// malformed one, reports start/stop to the callback, measures delay as one request to the first proxy
// outbound's server (a local stub in runs and tests) and answers stats queries from the byte counters it keeps (query resets, like Xray).
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class CoreController {
    private final CoreCallbackHandler handler;
    private final Map<String, Long> counters = new HashMap<>();
    private volatile boolean running;
    private String host;
    private int port;

    CoreController(CoreCallbackHandler handler) { this.handler = handler; }

    public boolean isRunning() { return running; }

    /**
     * The tun file descriptor is ignored, so no device traffic passes through this core.
     */
    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        JSONObject config = new JSONObject(configJson);
        JSONArray outbounds = config.getJSONArray("outbounds");
        host = null;
        for (int i = 0; i < outbounds.length() && host == null; i++) {
            JSONObject out = outbounds.getJSONObject(i);
            JSONObject settings = out.optJSONObject("settings");
            JSONArray servers = settings == null ? null
                    : settings.has("vnext") ? settings.getJSONArray("vnext") : settings.optJSONArray("servers");
            if (servers != null && servers.length() > 0) {
                host = servers.getJSONObject(0).getString("address");
                port = servers.getJSONObject(0).getInt("port");
            }
        }
        if (host == null) throw new Exception("no proxy outbound with a server in config");
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "core started");
    }

    public synchronized void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public synchronized long queryStats(String tag, String direct) {
        Long v = counters.remove(tag + ">>>" + direct);
        return v == null ? 0L : v;
    }

    public long measureDelay(String url) throws Exception {
        if (!running) throw new Exception("core not running");
        long start = System.nanoTime();
        byte[] request = ("GET " + url + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes();
        int read;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(5000);
            s.getOutputStream().write(request);
            read = s.getInputStream().read(new byte[4096]);
        }
        synchronized (this) {
            // Only delay requests feed these counters, so stats queries give zero until a delay
            // has been measured.
            counters.merge("proxy>>>uplink", (long) request.length, Long::sum);
            counters.merge("proxy>>>downlink", (long) Math.max(read, 0), Long::sum);
        }
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
