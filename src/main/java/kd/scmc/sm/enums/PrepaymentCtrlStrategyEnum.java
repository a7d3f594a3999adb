package kd.scmc.sm.enums;

/**
 * 预收款控制策略: the value of the receipt-plan field r_prepayctrlstrategy.
 */
public enum PrepaymentCtrlStrategyEnum {
    FULL_PREPAYMENT_LIMIT("A");

    private final String value;

    PrepaymentCtrlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
