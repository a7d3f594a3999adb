// Stand-in for the maker's kit price model enum: the value of the field pricemodel, which says
// whether a kit is priced on its parent row or on its child rows.
package kd.mpscmm.msbd.common.enums;

public enum PriceModelEnum {
    /** 父项定价 */
    PARENT("A"),
    /** 子项定价 */
    CHILD("B");

    private final String value;

    PriceModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
