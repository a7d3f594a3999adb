package kd.scmc.sm.enums;

/**
 * 产品类别: the value of the entry field producttype.
 */
public enum ProductTypeEnum {
    STANDARD("A"),
    KITPARENT("B"),
    KITCHILD("C");

    private final String value;

    ProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
