// Stand-in for the host platform: PluginProxy, calls the extension plug-ins of an extension point (none are registered here).
package kd.bos.extplugin;

public class PluginProxy<T> {
    // Extension plug-ins registered for an extension point are the platform's: none are here, so
    // every call through a proxy reaches no plug-in.
    private final java.util.List<T> plugins = new java.util.ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>();
    }

    /** Calls every registered plug-in and gives their answers in order. */
    public <R> java.util.List<R> callReplace(java.util.function.Function<T, R> call) {
        java.util.List<R> results = new java.util.ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
