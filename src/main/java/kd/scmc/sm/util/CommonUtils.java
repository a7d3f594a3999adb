package kd.scmc.sm.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * Small checks shared by the sales plug-ins.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** True for null and for text that is empty or blank (an empty import value counts as none). */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        return value instanceof CharSequence && value.toString().trim().isEmpty();
    }

    /** True for null and for an empty collection (no rows selected, no rows found). */
    public static boolean isNull(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Whether a field change really changes the value: base data by primary key, numbers by value
     * (null counting as 0), text with null counting as "".
     */
    public static boolean isRealChanged(ChangeData changeData) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        if (oldValue instanceof DynamicObject || newValue instanceof DynamicObject) {
            return !Objects.equals(pk(oldValue), pk(newValue));
        }
        if (oldValue instanceof BigDecimal || newValue instanceof BigDecimal) {
            BigDecimal o = oldValue == null ? BigDecimal.ZERO : new BigDecimal(oldValue.toString());
            BigDecimal n = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString());
            return o.compareTo(n) != 0;
        }
        if (oldValue instanceof String || newValue instanceof String) {
            return !Objects.equals(oldValue == null ? "" : oldValue, newValue == null ? "" : newValue);
        }
        return !Objects.equals(oldValue, newValue);
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
