/*
 * Fills in the empty fields of sales orders and then recalculates their amounts. For each bill,
 * completeHead sets header defaults (status, biz type, dates, currencies, exchange type and rate).
 * completeEntry then fills each row from the header and its material. Last, the whole bill is
 * recalculated, unless the condition map turns that off. setIfEmpty is the shared rule: it writes
 * only a non-null value, only into a field the object has, and only when that field holds null or
 * an empty string.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * Completes sales orders that were not entered on the form (made by conversion or through the API)
 * before they are saved: what the form's plug-ins would have filled in is filled in where it is
 * missing, and the amounts are calculated again (back from the amounts when the bill's inputamount is on).
 */
public class SalOrderBillHelper {

    private static final String ENTRY = "billentry";

    private SalOrderBillHelper() {
    }

    public static void completeBillInfo(List<DynamicObject> bills) {
        completeBillInfo(bills, new HashMap<>());
    }

    /** conditionMap: "isCalAmount" false keeps the amounts as they came. */
    public static void completeBillInfo(List<DynamicObject> bills, Map<Object, Object> conditionMap) {
        // Only an explicit Boolean.FALSE turns recalculation off; a missing key, null, or the
        // string "false" keeps it on.
        boolean calAmount = !Boolean.FALSE.equals(conditionMap.get("isCalAmount"));
        for (DynamicObject bill : bills) {
            // The header must be completed first, because completeEntry reads the biz type and org
            // that it may set.
            completeHead(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                completeEntry(bill, entry);
            }
            // Recalculation runs after every row is completed, so the tax rates, units and
            // quantities filled in below feed into the totals.
            if (calAmount && bill.getBoolean("inputamount")) {
                BackCalculationHelper.backCalculationWholeBillIsTax(bill, bill.getBoolean("istax"), null);
            } else if (calAmount) {
                BillTplHelper.calculateAmount4WholeBill(bill, null);
            }
        }
    }

    private static void completeHead(DynamicObject bill) {
        setIfEmpty(bill, "billstatus", StatusEnum.SAVE.getValue());
        DynamicObject billType = bill.getDynamicObject("billtype");
        if (billType != null && bill.get("biztype") == null) {
            bill.set("biztype", BizTypeHelper.getDefaultBizType(bill.getDataEntityType().getName(),
                    (Long) billType.getPkValue(), "sm_billtypeparam"));
        }
        setIfEmpty(bill, "bizdate", TimeServiceHelper.today());
        // bizdate is defaulted first, so a bill with neither date gets today's date for both.
        setIfEmpty(bill, "exratedate", bill.get("bizdate"));
        DynamicObject org = bill.getDynamicObject("org");
        if (org != null) {
            Map<String, Long> currencies = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
            if (currencies != null) {
                setIfEmpty(bill, "currency", currencies.get("baseCurrencyID"));
                setIfEmpty(bill, "exratetable", currencies.get("exchangeRateTableID"));
            }
        }
        DynamicObject customer = bill.getDynamicObject("customer");
        // A customer whose settlementcyid holds no object gives no settlement currency here.
        if (customer != null && customer.get("settlementcyid") instanceof DynamicObject) {
            setIfEmpty(bill, "settlecurrency", customer.getDynamicObject("settlementcyid").getPkValue());
        }
        // Falls back to the base currency, so a bill with no customer currency settles in its
        // org's base currency.
        setIfEmpty(bill, "settlecurrency", bill.get("currency"));
        long settleId = bill.getLong("settlecurrency");
        long baseId = bill.getLong("currency");
        long tableId = bill.getLong("exratetable");
        // Uses the exchange-rate date when the entity has that field, otherwise the business date.
        Date date = bill.containsProperty("exratedate") ? bill.getDate("exratedate") : bill.getDate("bizdate");
        setIfEmpty(bill, "exchangetype", CurrencyHelper.getExchangeType(settleId, baseId, tableId, date));
        // setIfEmpty treats only null or "" as empty, so a zero rate needs its own check; this
        // runs after exchangetype is set because the lookup reads it.
        if (bill.getBigDecimal("exchangerate").signum() == 0) {
            bill.set("exchangerate", CurrencyHelper.getExRate(settleId, baseId, tableId, date, bill.getString("exchangetype")));
        }
    }

    private static void completeEntry(DynamicObject bill, DynamicObject entry) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        if (bizType != null) {
            setIfEmpty(entry, "linetype", BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue()));
        }
        setIfEmpty(entry, "salesorg", bill.get("org"));
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        if (master != null) {
            setIfEmpty(entry, "materialmasterid", master);
            setIfEmpty(entry, "materialname", master.getString("name"));
            setIfEmpty(entry, "baseunit", master.get("baseunit"));
            // The unit comes from the material itself (its salesunit), while the other defaults
            // come from its master.
            setIfEmpty(entry, "unit", material.get("salesunit"));
            setIfEmpty(entry, "auxunit", master.get("auxptyunit"));
            setIfEmpty(entry, "taxrateid", master.get("taxrate"));
        }
        DynamicObject taxRate = entry.getDynamicObject("taxrateid");
        // The numeric tax rate is always overwritten from the tax-rate object, e.g. an object with
        // taxrate 13 replaces an entered 10. The value is zeroed only when there is no object.
        if (taxRate != null) {
            entry.set("taxrate", taxRate.getBigDecimal("taxrate"));
        } else {
            setIfEmpty(entry, "taxrate", BigDecimal.ZERO);
        }
        // The owner is defaulted only when the entity has both fields, the owner is empty, a stock
        // org is set, and the owner type is empty or org.
        if (entry.containsProperty("owner") && entry.containsProperty("e_stockorg") && entry.get("owner") == null
                && entry.get("e_stockorg") != null && (entry.get("ownertype") == null
                        || OwnerTypeEnum.ORG.getValue().equals(entry.getString("ownertype")))) {
            DynamicObject org = bill.getDynamicObject("org");
            entry.set("owner", SalesOrgHelper.getOwnerDefaultValue(org == null ? null : (Long) org.getPkValue(),
                    entry.getLong("e_stockorg")));
        }
        // Quantities are converted last, once unit and baseunit have been filled.
        BillImportHelper.calcBaseQtyAndAuxQty(entry);
    }

    /** Sets the field when the object has it and it holds nothing yet (also used by DeliverNoticeBillHelper). */
    static void setIfEmpty(DynamicObject obj, String key, Object value) {
        if (value == null || !obj.containsProperty(key)) {
            return;
        }
        Object current = obj.get(key);
        // Zero numbers and false booleans count as filled, so they are never replaced here.
        if (current == null || "".equals(current)) {
            obj.set(key, value);
        }
    }
}
