// Stand-in for gomobile's go.Seq (not served): keeps the context the app hands to the core.
package go;

public abstract class Seq {
    private static Object context;

    public static void setContext(Object ctx) { context = ctx; }
}
