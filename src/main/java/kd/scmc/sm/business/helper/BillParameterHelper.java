package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Bill parameters of the sales forms (configuration tool, bill parameters).
 */
public class BillParameterHelper {

    private BillParameterHelper() {
    }

    /** A bill parameter of the sales order; a switch that is not set is off (false). */
    public static Object getSalesOrderParameter(String paramKey) {
        Object value = SystemParamServiceHelper.getBillParameter("sm_salorder", paramKey);
        return value == null ? Boolean.FALSE : value;
    }
}
