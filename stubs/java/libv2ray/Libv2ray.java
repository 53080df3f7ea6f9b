// Stand-in for the gomobile libv2ray.Libv2ray entry points (not served): a plain core, see CoreController.
package libv2ray;

public abstract class Libv2ray {
    static String envPath;

    public static void initCoreEnv(String envPath, String key) { Libv2ray.envPath = envPath; }

    public static CoreController newCoreController(CoreCallbackHandler handler) { return new CoreController(handler); }

    public static String checkVersionX() { return "stand-in core 0 (no Xray)"; }
}
