/*
 * Patches a JSON configuration with two parts built from HydraConfigOptions: the route table at
 * sd\\routes and a single backend pool at modules\\tranceport\\backend\\pools. Routes come from
 * the raw getHydraRoutes() JSON when it is non-empty, otherwise one section is built per route
 * address, each listing every configured proxy. The pool is always rebuilt, and its link type and
 * proxy block depend on whether any proxy is configured. No state is kept between calls.
 */
package unified.vpn.sdk;

import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoutesPatch implements HydraConfigPatch {

    /**
     * Each route name maps to an object with a sections array; a name whose list is null still
     * appears, with empty sections.
     */
    private JSONObject generateRoutes(HydraConfigOptions options) throws JSONException {
        JSONObject routes = new JSONObject();
        for (String s : options.getRoutes().keySet()) {
            JSONObject r = new JSONObject();
            JSONArray array = getJsonArray(options, s);
            r.put("sections", array);
            routes.put(s, r);
        }
        return routes;
    }

    /**
     * One section per address: a single server with that address in ips and the sni_tag default,
     * plus the proxy list.
     */
    private JSONArray getJsonArray(HydraConfigOptions options, String s) throws JSONException {
        JSONArray array = new JSONArray();
        List<String> list = options.getRoutes().get(s);
        if (list != null) {
            for (String rawAddress : list) {
                JSONArray ips = new JSONArray();
                ips.put(rawAddress);
                JSONObject server = new JSONObject();
                server.put("ips", ips);
                JSONArray sniTag = new JSONArray();
                sniTag.put("default");
                server.put("sni_tag", sniTag);
                JSONArray servers = new JSONArray();
                servers.put(server);
                JSONObject sectionObject = new JSONObject();
                sectionObject.put("servers", servers);
                // The proxy array is rebuilt for every address, so each section holds its own
                // array listing all proxies.
                sectionObject.put("proxies", getProxyArray(options));
                array.put(sectionObject);
            }
        }
        return array;
    }

    private JSONArray getProxyArray(HydraConfigOptions options) throws JSONException {
        JSONArray proxies = new JSONArray();
        for (CredentialsProxy credentialsProxy : options.getProxy()) {
            JSONObject proxy = new JSONObject();
            proxy.put("addr", credentialsProxy.getAddress4());
            proxy.put("port", credentialsProxy.getPort());
            proxy.put("sni", credentialsProxy.getSni());
            proxies.put(proxy);
        }
        return proxies;
    }

    /**
     * Pool settings are fixed except link and proxy; with several proxies only the first goes into
     * the pool.
     */
    private JSONArray generateBackendPool(HydraConfigOptions options) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject pool = new JSONObject();
        pool.put("impl", "remote");
        pool.put("id", 0);
        pool.put("ip", "0.0.0.0");
        pool.put("port", 443);
        pool.put("prealloc", 8);
        pool.put("preconnect", 8);
        pool.put("allocate", 8);
        pool.put("state_ring_sz", 24);
        pool.put("frame_size", 5824);
        if (options.getProxy().isEmpty()) {
            pool.put("link", "evssl");
        } else {
            pool.put("link", "evssl_proxy");
            JSONObject proxy = new JSONObject();
            CredentialsProxy credentialsProxy = options.getProxy().get(0);
            proxy.put("addr", credentialsProxy.getAddress4());
            proxy.put("port", credentialsProxy.getPort());
            proxy.put("sni", credentialsProxy.getSni());
            // When present, the header must hold at least two space-separated parts, or reading
            // index 1 below throws.
            String auth = credentialsProxy.getHeaders().get("Proxy-Authorization");
            if (auth != null) {
                // Splits on single spaces with no limit, so a trailing space leaves an empty last
                // part.
                List<String> split = new Regex(" ")
                        .split(auth, 0);
                // drop trailing empty parts
                trim:
                {
                    if (!split.isEmpty()) {
                        ListIterator<String> iterator = split.listIterator(split.size());
                        while (iterator.hasPrevious()) {
                            if (!(iterator.previous().length() == 0)) {
                                // After previous() returns the last non-empty part, nextIndex() is
                                // its index, so take keeps everything up to and including it; for
                                // "Basic token " that is index 1, keeping 2 parts.
                                split = CollectionsKt.take(split, iterator.nextIndex() + 1);
                                break trim;
                            }
                        }
                    }
                    // Reached only when every part is empty.
                    split = CollectionsKt.emptyList();
                }
                // The second part becomes auth: "Basic token" yields "token".
                String authValue = split.toArray(new String[0])[1];

                proxy.put("auth", authValue);
            }
            pool.put("proxy", proxy);
        }

        array.put(pool);
        return array;
    }

    @Override
    public Object apply(JsonPatchHelper helper,
                        HydraConfigOptions options,
                        PartnerApiCredentials partnerApiCredentials,
                        Continuation<? super Unit> continuation) throws JSONException, IOException {


        String hydraRoutesJson = options.getHydraRoutes();

        // TextUtils.isEmpty is true for both null and "", so either one leads to generated routes;
        // a non-empty string that is not a JSON object makes the JSONObject constructor throw
        // JSONException.
        if (!TextUtils.isEmpty(hydraRoutesJson)) {
            helper.patch("sd\\routes", hydraRoutesJson != null ? new JSONObject(hydraRoutesJson) : null);
        } else {
            helper.patch("sd\\routes", generateRoutes(options));
        }
        // The pool is patched after the routes, whichever source the routes came from.
        helper.patch("modules\\tranceport\\backend\\pools", generateBackendPool(options));
        // Returns Unit.INSTANCE as the result type that the Continuation parameter of a Kotlin
        // suspend function expects.
        return Unit.INSTANCE;
    }
}
