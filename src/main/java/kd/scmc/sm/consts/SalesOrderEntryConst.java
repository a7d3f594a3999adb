package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * Field keys of the sales order's material entry (billentry).
 */
public class SalesOrderEntryConst {

    /** Downstream (join) quantities; a row with any of them above 0 has business. */
    private static final List<String> JOIN_QTY_FIELDS = Arrays.asList("associatedqty", "purjoinqty", "cfmjoinqty",
            "transapplyqty", "backqty");

    private SalesOrderEntryConst() {
    }

    public static List<String> getJoinQtyFields() {
        return JOIN_QTY_FIELDS;
    }
}
