// Stand-in for the maker's kit structure control enum: the value of a material's sales info field
// kitstructctl, which says whether a kit's children may be changed on a bill.
package kd.mpscmm.msbd.common.enums;

public enum KitStructCtlEnum {
    /** 不可调整: the children come from the kit BOM only. */
    NONADJ("B");

    private final String value;

    KitStructCtlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
