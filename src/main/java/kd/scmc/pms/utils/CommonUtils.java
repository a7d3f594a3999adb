package kd.scmc.pms.utils;

import java.util.Collection;

/**
 * Common checks of the price management (pms) plug-ins.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** True for a null or empty collection. */
    public static boolean isNull(Collection<?> values) {
        return values == null || values.isEmpty();
    }
}
