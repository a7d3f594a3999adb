package kd.scmc.sm.business.handler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BackCalculationHelper;

/**
 * 销售单据按纳税记录重算金额: the tax amounts of the tax records are written onto the entry rows,
 * then the rows' amounts and prices and the header totals are recomputed around the fixed tax.
 */
public class SmAmountReCalculator {

    private static final String ENTRY = "billentry";

    /** Entry fields that the fill-back hands back. */
    private static final String[] ENTRY_FIELDS = {"taxamount", "amount", "amountandtax", "price", "priceandtax",
            "curamount", "curtaxamount", "curamountandtax"};

    /**
     * 按分录回写税额: each row with tax records takes the sum of their tax amounts.
     *
     * @return true when a row has records of several tax types
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
            Map<Long, List<DynamicObject>> taxRecordsByEntryId) {
        boolean multiTax = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            List<DynamicObject> records = taxRecordsByEntryId.get(row.getLong("id"));
            if (records == null || records.isEmpty()) {
                continue;
            }
            BigDecimal taxAmount = BigDecimal.ZERO;
            Set<Object> taxTypes = new HashSet<>();
            for (DynamicObject record : records) {
                taxAmount = taxAmount.add(record.getBigDecimal("taxamount"));
                Object taxType = record.get("taxtype");
                taxTypes.add(taxType instanceof DynamicObject ? ((DynamicObject) taxType).getPkValue() : taxType);
            }
            row.set("taxamount", taxAmount);
            if (taxTypes.size() > 1) {
                multiTax = true;
            }
        }
        return multiTax;
    }

    /**
     * 重算金额、单价: with the tax amount kept, a tax-inclusive bill keeps amountandtax and derives
     * amount and price; otherwise amount is kept and amountandtax and priceandtax are derived
     * (BackCalculationHelper.backCalculationByTaxAmount). The local currency amounts and the header
     * totals follow.
     */
    public static void calculateAmounts(DynamicObject bill) {
        int[] rows = new int[bill.getDynamicObjectCollection(ENTRY).size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        BackCalculationHelper.backCalculationByTaxAmount(bill, rows);
        BackCalculationHelper.calHeadAmount(bill, bill.getBoolean("istax"));
    }

    /** 单据回填信息: the header totals and the recomputed entry fields of every row. */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        fillBack.getHeadValues().putAll(AmountCalcHelper.calcTotalAmount(bill));
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : ENTRY_FIELDS) {
                values.put(field, row.get(field));
            }
            fillBack.getEntryValues().put(row.getPkValue(), values);
        }
        return fillBack;
    }
}
