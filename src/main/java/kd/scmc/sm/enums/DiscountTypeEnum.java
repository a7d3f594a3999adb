package kd.scmc.sm.enums;

/**
 * 折扣方式: the value of the entry field discounttype. NULL is the empty type (no discount).
 */
public enum DiscountTypeEnum {
    NULL(""),
    DISRATE("A"),
    UNITDIS("B"),
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
