// Stand-in for the maker's bill creation type enum: the value of a bill's billcretype field, which
// says how the bill was made ("0" by hand, "1" by import).
package kd.mpscmm.msbd.common.enums;

public enum BillCreTypeEnum {
    /** 引入新增: the bill was made by an import. */
    IMPORTNEW("1");

    private final String value;

    BillCreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
