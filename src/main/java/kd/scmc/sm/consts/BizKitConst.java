package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * Kit-sales constants: the entry fields a kit child takes from its parent, and the bill types
 * that allow standard products only.
 */
public class BizKitConst {

    /** Delivery fields a child takes from its parent when the kit is delivered as a whole. */
    private static final List<String> SYC_KIT_PARENT_FIELDS_SUITE = Arrays.asList("e_stockorg", "deliverydate",
            "iscontrolday", "deliveradvdays", "deliverdelaydays");

    /** Fields a child takes from its parent whatever the transfer model. */
    private static final List<String> SYC_KIT_PARENT_FIELDS = Arrays.asList("kittransfermodel", "pricemodel",
            "entrysettleorg", "ownertype", "iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg",
            "supplier");

    /** Bill types of expense sales, consignment, contract production and VMI sales. */
    private static final List<String> NOT_SUPPORT_BILL_TYPE = Arrays.asList("sm_SalesOrder_SERV_BT_S",
            "sm_SalesOrder_Agency_BT_S", "sm_SalesOrder_OEM_BT_S", "sm_SalesOrder_VMI_BT_S");

    private BizKitConst() {
    }

    public static List<String> getSycKitParentFields_suite() {
        return SYC_KIT_PARENT_FIELDS_SUITE;
    }

    public static List<String> getSycKitParentFields() {
        return SYC_KIT_PARENT_FIELDS;
    }

    public static List<String> getNotSupportBillType() {
        return NOT_SUPPORT_BILL_TYPE;
    }
}
