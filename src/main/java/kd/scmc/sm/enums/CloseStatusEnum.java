package kd.scmc.sm.enums;

/**
 * 关闭状态: the value of the header field closestatus. A header stays unclosed while a row still
 * holds the unclosed row value, so the codes match RowCloseStatusEnum.
 */
public enum CloseStatusEnum {
    UNCLOSED("A"),
    CLOSED("B");

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
