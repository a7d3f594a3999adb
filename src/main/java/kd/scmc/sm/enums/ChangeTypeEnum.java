package kd.scmc.sm.enums;

/**
 * 变更方式: the value of the change-type combos entrychangetype, recentrychangetype and
 * delentrychangetype on change bills.
 */
public enum ChangeTypeEnum {
    ADDNEW("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
