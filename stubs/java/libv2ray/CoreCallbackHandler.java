// Stand-in for the gomobile libv2ray.CoreCallbackHandler interface (not served).
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String msg);

    long shutdown();

    long startup();
}
