package kd.scmc.sm.enums;

/**
 * 行终止状态: the value of the entry field rowterminatestatus.
 */
public enum RowTerminateStatusEnum {
    UNROWTERMINATE("A"),
    ROWTERMINATE("B");

    private final String value;

    RowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
