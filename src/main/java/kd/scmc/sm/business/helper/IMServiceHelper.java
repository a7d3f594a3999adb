package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls into the services of the inventory app (scmc/im), e.g. InvService.getAllWarehouseIDs(org
 * number), which answers the ids of the org's warehouses as Long[].
 */
public class IMServiceHelper {

    private IMServiceHelper() {
    }

    public static Object invokeBizService(String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService("scmc", "im", serviceName, methodName, params);
    }
}
