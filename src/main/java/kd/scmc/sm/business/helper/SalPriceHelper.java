package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Sales price settings.
 */
public class SalPriceHelper {

    private SalPriceHelper() {
    }

    /** 销售价格启用价格模型: true when the sales app parameter "salepricemodel" is on. */
    public static boolean isNewMode() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.getAppParameter("sm", null, "salepricemodel"));
    }
}
