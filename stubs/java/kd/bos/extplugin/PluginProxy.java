// Stand-in for the platform's extension point proxy: calls the plug-ins registered for an
// extension point. None are registered unless a run registers one.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new HashMap<>();

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Stand-in's own: registers a plug-in for an extension point. */
    public static void register(String extPoint, Object plugin) {
        REGISTERED.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(plugin);
    }

    /** Stand-in's own: removes every registered plug-in. */
    public static void clear() {
        REGISTERED.clear();
    }

    /** The proxy of the plug-ins registered for the extension point (the default plug-in when there are none). */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : REGISTERED.getOrDefault(extPoint, new ArrayList<>())) {
            plugins.add(type.cast(plugin));
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return new PluginProxy<>(plugins);
    }

    /** Calls every plug-in and returns their results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
