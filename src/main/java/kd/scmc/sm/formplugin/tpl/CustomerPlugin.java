package kd.scmc.sm.formplugin.tpl;

/**
 * 客户联动: the customer-linkage part of the template plug-ins. Bill plug-ins that fill fields from
 * the customer hand each value over as a ValueHandle, so a value is only worked out when the form
 * has the field it goes to.
 */
public class CustomerPlugin {

    /**
     * Supplies the value of one field. It may be asked more than once, so it must have no side
     * effects.
     */
    @FunctionalInterface
    public interface ValueHandle {
        Object getValue();
    }
}
