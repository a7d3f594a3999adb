package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * System parameters of the sales app that several bills read.
 */
public class SystemCallParamHelper {

    private SystemCallParamHelper() {
    }

    /** Whether the book date always equals the business date (the sales app parameter "bookdateeqbizdate"). */
    public static boolean isBookDateEqBizDate() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.getAppParameter("sm", null, "bookdateeqbizdate"));
    }
}
