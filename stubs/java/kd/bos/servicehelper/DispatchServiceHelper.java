// Stand-in for the platform's call into other apps' services. A run registers a handler under
// "cloud/app/service/method"; a call with no handler is printed and returns null.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();

    private DispatchServiceHelper() {
    }

    /** Stand-in's own: the handler that answers calls of cloud/app/service/method (null removes it). */
    public static void register(String key, Function<Object[], Object> handler) {
        if (handler == null) {
            HANDLERS.remove(key);
        } else {
            HANDLERS.put(key, handler);
        }
    }

    /** Stand-in's own: removes every handler. */
    public static void clear() {
        HANDLERS.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
        Function<Object[], Object> handler = HANDLERS.get(key);
        if (handler == null) {
            System.out.println("[service] " + key + " " + Arrays.deepToString(params) + " (no handler, null)");
            return null;
        }
        return handler.apply(params);
    }
}
