package kd.scmc.sm.enums;

/**
 * 单据状态: the value of billstatus on bills and of status on base data.
 */
public enum StatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
