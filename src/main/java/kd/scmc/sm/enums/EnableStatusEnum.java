package kd.scmc.sm.enums;

/**
 * 使用状态: the value of the base-data field enable.
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
