// Stand-in for the maker's kit transfer model enum: the value of the field kittransfermodel, which
// says whether a kit moves as a whole kit or as separate parts.
package kd.mpscmm.msbd.common.enums;

public enum KitTransferModelEnum {
    /** 整套 */
    KIT("A"),
    /** 非整套 */
    NONKIT("B");

    private final String value;

    KitTransferModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
