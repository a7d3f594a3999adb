package kd.scmc.sm.enums;

/**
 * 配置属性: the value of the material master field configproperties; CONFIG marks a configured item.
 */
public enum MaterialConfigPropertiesEnum {
    CONFIG("2");

    private final String value;

    MaterialConfigPropertiesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
