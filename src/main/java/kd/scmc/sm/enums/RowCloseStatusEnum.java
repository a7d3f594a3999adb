package kd.scmc.sm.enums;

/**
 * 行关闭状态: the value of the entry field rowclosestatus.
 */
public enum RowCloseStatusEnum {
    UNROWCLOSE("A"),
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
