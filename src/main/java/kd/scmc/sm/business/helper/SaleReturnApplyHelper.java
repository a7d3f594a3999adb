package kd.scmc.sm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Completes sales return applications that were not entered on the form (imported or made through
 * the API) before they are saved: what the form's plug-ins would have filled in is filled in where
 * it is missing.
 */
public class SaleReturnApplyHelper {

    private static final String ENTRY = "billentry";

    private SaleReturnApplyHelper() {
    }

    /**
     * Per row: the owner type (supplier for a VMI biz type, domain "6", else org), the owner of an
     * org-owned row (the accounting org of its inventory org) and the base and auxiliary quantities.
     */
    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (bill.get("billstatus") == null || "".equals(bill.get("billstatus"))) {
                bill.set("billstatus", StatusEnum.SAVE.getValue());
            }
            DynamicObject bizType = bill.getDynamicObject("biztype");
            String ownerType = bizType != null && "6".equals(bizType.getString("domain"))
                    ? OwnerTypeEnum.SUPPLIER.getValue() : OwnerTypeEnum.ORG.getValue();
            DynamicObject org = bill.getDynamicObject("org");
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                if (entry.getString("ownertype") == null || entry.getString("ownertype").isEmpty()) {
                    entry.set("ownertype", ownerType);
                }
                DynamicObject invOrg = entry.getDynamicObject("entryinvorg");
                if (entry.get("owner") == null && invOrg != null
                        && OwnerTypeEnum.ORG.getValue().equals(entry.getString("ownertype"))) {
                    entry.set("owner", SalesOrgHelper.getOwnerDefaultValue(org == null ? null : (Long) org.getPkValue(),
                            (Long) invOrg.getPkValue()));
                }
                BillImportHelper.calcBaseQtyAndAuxQty(entry);
            }
        }
    }
}
