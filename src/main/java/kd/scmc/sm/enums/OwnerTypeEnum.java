package kd.scmc.sm.enums;

/**
 * 货主类型: the value of the entry field ownertype, which is the base-data entity of the owner.
 */
public enum OwnerTypeEnum {
    ORG("bos_org"),
    SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
