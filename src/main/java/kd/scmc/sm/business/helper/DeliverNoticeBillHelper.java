/*
 * Completes each deliver notice before saving: the bill status first, then, row by row, the
 * deliver org, owner type and owner, material texts and units, quantity control rates, base and
 * auxiliary quantities, and last the delivery bounds, each step reading values set by the steps
 * before it.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Completes deliver notices that were not entered on the form (made through the API) before they
 * are saved: what the form's plug-ins would have filled in is filled in where it is missing.
 */
public class DeliverNoticeBillHelper {

    private static final String ENTRY = "billentry";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private DeliverNoticeBillHelper() {
    }

    public static void completeBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            SalOrderBillHelper.setIfEmpty(bill, "billstatus", StatusEnum.SAVE.getValue());
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                completeEntry(bill, entry);
            }
        }
    }

    /**
     * The order matters: e_deliverorg and ownertype are set before the owner lookup reads them,
     * and the rates and base quantity are set before setDeliverBounds uses them.
     */
    private static void completeEntry(DynamicObject bill, DynamicObject entry) {
        DynamicObject deliverOrg = bill.getDynamicObject("deliverorg");
        SalOrderBillHelper.setIfEmpty(entry, "e_deliverorg", deliverOrg);
        DynamicObject bizType = bill.getDynamicObject("biztype");
        // A biz type whose domain is "6" gives the supplier owner type; no biz type, or any other
        // domain, gives the org owner type.
        boolean vmi = bizType != null && "6".equals(bizType.getString("domain"));
        SalOrderBillHelper.setIfEmpty(entry, "ownertype", vmi ? OwnerTypeEnum.SUPPLIER.getValue() : OwnerTypeEnum.ORG.getValue());
        // The default owner is looked up only for org-owned rows that have no owner yet, from the
        // bill's org and the row's deliver org.
        if (entry.get("owner") == null && OwnerTypeEnum.ORG.getValue().equals(entry.getString("ownertype"))) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject stockOrg = entry.getDynamicObject("e_deliverorg");
            SalOrderBillHelper.setIfEmpty(entry, "owner", SalesOrgHelper.getOwnerDefaultValue(org == null ? null : (Long) org.getPkValue(),
                    stockOrg == null ? null : (Long) stockOrg.getPkValue()));
        }
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        if (master != null) {
            SalOrderBillHelper.setIfEmpty(entry, "materialname", master.getString("name"));
            SalOrderBillHelper.setIfEmpty(entry, "baseunit", master.get("baseunit"));
            SalOrderBillHelper.setIfEmpty(entry, "unit", material.get("salesunit"));
        }
        // Rates are copied only when the material controls quantity and the row does not yet, so a
        // row already marked as controlling keeps its own rates.
        if (material != null && !entry.getBoolean("iscontrolqty") && material.getBoolean("iscontrolqty")) {
            entry.set("iscontrolqty", Boolean.TRUE);
            entry.set("deliverrateup", material.getBigDecimal("dlivrateceiling"));
            entry.set("deliverratedown", material.getBigDecimal("dlivratefloor"));
        }
        BillImportHelper.calcBaseQtyAndAuxQty(entry);
        setDeliverBounds(entry);
    }

    /** The delivery bounds of the row: its quantities widened by the rates (in percent). */
    private static void setDeliverBounds(DynamicObject entry) {
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // Example: qty 200 with rates up 10 and down 5 gives factors 1.1 and 0.95, so bounds of
        // 220 and 190.
        BigDecimal up = HUNDRED.add(entry.getBigDecimal("deliverrateup")).divide(HUNDRED);
        BigDecimal down = HUNDRED.subtract(entry.getBigDecimal("deliverratedown")).divide(HUNDRED);
        // A zero or negative quantity sets all four bounds to zero.
        boolean positive = qty.signum() > 0;
        entry.set("deliverqtyup", positive ? qty.multiply(up) : BigDecimal.ZERO);
        entry.set("deliverqtydown", positive ? qty.multiply(down) : BigDecimal.ZERO);
        entry.set("deliverbaseqtyup", positive ? baseQty.multiply(up) : BigDecimal.ZERO);
        entry.set("deliverbaseqtydown", positive ? baseQty.multiply(down) : BigDecimal.ZERO);
    }
}
