package kd.scmc.sm.business.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 销售单据按纳税记录重算金额: the tax amounts of the tax records are written onto the entry rows,
 * then the rows' amounts and prices and the header totals are recomputed around the fixed tax.
 */
public class SmAmountReCalculator {

    private static final String ENTRY = "billentry";

    /** Header totals, each the sum of the entry field beside it. */
    private static final String[][] TOTALS = {{"totalamount", "amount"}, {"totaltaxamount", "taxamount"},
            {"totalallamount", "amountandtax"}, {"curtotalamount", "curamount"},
            {"curtotaltaxamount", "curtaxamount"}, {"curtotalallamount", "curamountandtax"}};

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
     * amount and price; otherwise amount is kept and amountandtax and priceandtax are derived. The
     * local currency amounts and the header totals follow.
     */
    public static void calculateAmounts(DynamicObject bill) {
        boolean isTax = bill.getBoolean("istax");
        BigDecimal exRate = bill.getBigDecimal("exchangerate");
        if (exRate.signum() == 0) {
            exRate = BigDecimal.ONE;
        }
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        int amtPrecision = precision(settleCurrency, "amtprecision");
        int pricePrecision = precision(settleCurrency, "priceprecision");
        int curAmtPrecision = precision(bill.getDynamicObject("currency"), "amtprecision");
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            BigDecimal amount;
            BigDecimal amountAndTax;
            if (isTax) {
                amountAndTax = row.getBigDecimal("amountandtax");
                amount = amountAndTax.subtract(taxAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
                row.set("price", amountAndTax.signum() == 0 ? priceAndTax
                        : priceAndTax.multiply(amount).divide(amountAndTax, pricePrecision, RoundingMode.HALF_UP));
            } else {
                amount = row.getBigDecimal("amount");
                amountAndTax = amount.add(taxAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal price = row.getBigDecimal("price");
                row.set("priceandtax", amount.signum() == 0 ? price
                        : price.multiply(amountAndTax).divide(amount, pricePrecision, RoundingMode.HALF_UP));
            }
            row.set("amount", amount);
            row.set("amountandtax", amountAndTax);
            row.set("curamount", amount.multiply(exRate).setScale(curAmtPrecision, RoundingMode.HALF_UP));
            row.set("curtaxamount", taxAmount.multiply(exRate).setScale(curAmtPrecision, RoundingMode.HALF_UP));
            row.set("curamountandtax", amountAndTax.multiply(exRate).setScale(curAmtPrecision, RoundingMode.HALF_UP));
        }
        for (String[] total : TOTALS) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                sum = sum.add(row.getBigDecimal(total[1]));
            }
            bill.set(total[0], sum);
        }
    }

    /** 单据回填信息: the header totals and the recomputed entry fields of every row. */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        for (String[] total : TOTALS) {
            fillBack.getHeadValues().put(total[0], bill.get(total[0]));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : ENTRY_FIELDS) {
                values.put(field, row.get(field));
            }
            fillBack.getEntryValues().put(row.getPkValue(), values);
        }
        return fillBack;
    }

    /** The precision of a currency; 10 when the bill has no currency. */
    private static int precision(DynamicObject currency, String key) {
        return currency == null ? 10 : currency.getInt(key);
    }
}
