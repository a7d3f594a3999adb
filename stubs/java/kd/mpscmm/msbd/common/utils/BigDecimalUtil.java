// Stand-in for the maker's decimal utilities: null-safe zero and blank tests and the constant 100.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static final BigDecimal HUNDRED = new BigDecimal("100");

    private BigDecimalUtil() {
    }

    /** True for null and for any zero value. */
    public static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** True for null and for any zero value: nothing entered. */
    public static boolean isBlank(BigDecimal value) {
        return isZero(value);
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }
}
