// Stand-in for the platform's call into other apps' services. A run registers a handler under
// "cloud/app/service/method". With none, a service whose answer the code reads answers as its app
// would with nothing of its own in the store; any other call is printed and returns null.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.operate.result.OperationResult;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();
    private static final Map<String, Function<Object[], Object>> APPS = Map.of(
            // no reservations: releasing or restoring them succeeds
            "mpscmm/mscommon/MpsReserveService/doReleaseReserveByEntryIds", params -> new OperationResult(),
            "mpscmm/mscommon/MpsReserveService/unDoReleaseReserveByEntryIds", params -> new OperationResult(),
            // no warehouses set up for the inventory org
            "scmc/im/InvService/getAllWarehouseIDs", params -> new Long[0],
            // no BOMs: the manufacturing orders come back as given
            "bd/mpdm/IMftOrderService/processData", params -> Map.of("responseCode", "200", "orderList", params[0]));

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
        Function<Object[], Object> handler = HANDLERS.getOrDefault(key, APPS.get(key));
        if (handler == null) {
            System.out.println("[service] " + key + " " + Arrays.deepToString(params) + " (no handler, null)");
            return null;
        }
        return handler.apply(params);
    }
}
