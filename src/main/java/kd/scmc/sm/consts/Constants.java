package kd.scmc.sm.consts;

import java.math.BigDecimal;

/**
 * Numeric constants shared by the sales plug-ins.
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    private Constants() {
    }
}
