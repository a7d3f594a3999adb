package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Parameters of the sales management app (app "sm") of an org.
 */
public class AppParameterHelper {

    private AppParameterHelper() {
    }

    /** The org's value of the sales app parameter, or null when it is not set. */
    public static Object getSmAppParameter(Long orgId, String paramKey) {
        return SystemParamServiceHelper.getAppParameter("sm", orgId, paramKey);
    }
}
