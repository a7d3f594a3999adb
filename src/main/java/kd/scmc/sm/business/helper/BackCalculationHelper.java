package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;

/**
 * 反算: in "enter amounts" mode (inputamount) the amounts of a billentry row are what the user
 * types, and the prices, discount and tax are worked out from them. The amount entered is
 * amountandtax on a tax-included bill and amount otherwise; the other amount and the tax follow
 * from the tax rate, the price from the amount, the quantity and the discount, and the local
 * currency amounts from the exchange rate. Rows are written on the bill directly (no change events);
 * header totals are written through the model when one is given, so that other plug-ins see them.
 */
public class BackCalculationHelper {

    private static final String ENTRY = "billentry";

    private BackCalculationHelper() {
    }

    /** 按金额反算价格: the amounts are kept, the prices and discount follow (e.g. after a quantity change). */
    public static void backCalculationPrice(DynamicObject bill, int[] rows) {
        backCalculationPrice(bill, rows, false);
    }

    /**
     * As above. With isDiscountAmount the discount amount is the value entered, and the unit
     * discount or rate is derived from it.
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rows, boolean isDiscountAmount) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        for (int row : rows) {
            calcPrice(bill, entries.get(row), isDiscountAmount);
        }
    }

    /**
     * 修改金额或价税合计后反算本行. changedField is the amount entered; the caller adds its change
     * to the matching header total, so that total is left out here.
     */
    public static void backCalculation(DynamicObject bill, int[] rows, String changedField, IDataModel model) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        for (int row : rows) {
            calcRow(bill, entries.get(row), changedField);
        }
        calcHeadAmount(bill, model, "amountandtax".equals(changedField) ? "totalallamount" : "totalamount");
    }

    /** 折扣率为100时无法反算: false when one of the rows has discount type rate with rate 100. */
    public static boolean checkDiscountRateToOther(int[] rows, IDataModel model) {
        for (int row : rows) {
            if (isFullDiscount((String) model.getValue("discounttype", row),
                    (BigDecimal) model.getValue("discountrate", row))) {
                return false;
            }
        }
        return true;
    }

    /** The same check over all rows of the bill: true when every row can be back-calculated. */
    public static boolean cheackDiscountRateToEntry(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            if (isFullDiscount(entry.getString("discounttype"), entry.getBigDecimal("discountrate"))) {
                return false;
            }
        }
        return true;
    }

    /** 含税切换: every row is worked out again from the amount that isTax makes the entered one. */
    public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean isTax, IDataModel model) {
        calcWholeBill(bill, Boolean.TRUE.equals(isTax) ? "amountandtax" : "amount", model);
    }

    /** 税率变化: the entered amount is kept; tax, the other amount and the prices follow. */
    public static void backCalculationTaxRate(DynamicObject bill, int[] rows, IDataModel model) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        for (int row : rows) {
            calcRow(bill, entries.get(row), baseField(bill));
        }
        calcHeadAmount(bill, model, null);
    }

    /** 结算币变化（含税）: amounts are rounded to the new currency's precision from baseField. */
    public static void backCalculsettlecurrencyIstax(DynamicObject bill, String baseField, IDataModel model) {
        calcWholeBill(bill, baseField, model);
    }

    /** 结算币变化（不含税）: as above, from the amount without tax. */
    public static void backCalculsettlecurrency(DynamicObject bill, String baseField, IDataModel model) {
        calcWholeBill(bill, baseField, model);
    }

    /** 汇率变化: only the local currency amounts and totals change. */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            calcLocalAmount(bill, entry);
        }
        calcHeadAmount(bill, null, null);
    }

    /**
     * 修改税额后反算本行: the amount entered (amountandtax on a tax-included bill, else amount) is
     * kept and the other one follows from the tax; the price of the other one keeps its proportion.
     */
    public static void backCalculationByTaxAmount(DynamicObject bill, int[] rows) {
        boolean isTax = bill.getBoolean("istax");
        int pricePrecision = BillTplHelper.precision(bill.getDynamicObject("settlecurrency"), "priceprecision");
        for (int row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection(ENTRY).get(row);
            BigDecimal taxAmount = entry.getBigDecimal("taxamount");
            if (isTax) {
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                entry.set("amount", amountAndTax.subtract(taxAmount));
                entry.set("price", amountAndTax.signum() == 0 ? entry.getBigDecimal("price")
                        : entry.getBigDecimal("priceandtax").multiply(entry.getBigDecimal("amount"))
                                .divide(amountAndTax, pricePrecision, RoundingMode.HALF_UP));
            } else {
                BigDecimal amount = entry.getBigDecimal("amount");
                entry.set("amountandtax", amount.add(taxAmount));
                entry.set("priceandtax", amount.signum() == 0 ? entry.getBigDecimal("priceandtax")
                        : entry.getBigDecimal("price").multiply(entry.getBigDecimal("amountandtax"))
                                .divide(amount, pricePrecision, RoundingMode.HALF_UP));
            }
            calcLocalAmount(bill, entry);
        }
    }

    /** The header totals of the bill, written on the bill (the rows already hold the amounts of isTax). */
    public static void calHeadAmount(DynamicObject bill, boolean isTax) {
        calcHeadAmount(bill, null, null);
    }

    private static void calcWholeBill(DynamicObject bill, String baseField, IDataModel model) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            calcRow(bill, entry, baseField);
        }
        calcHeadAmount(bill, model, null);
    }

    private static boolean isFullDiscount(String discountType, BigDecimal discountRate) {
        return DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate != null
                && discountRate.compareTo(Constants.ONE_HUNDRED) == 0;
    }

    private static String baseField(DynamicObject bill) {
        return bill.getBoolean("istax") ? "amountandtax" : "amount";
    }

    /** Amounts and tax from the entered amount, then prices, then local currency amounts. */
    private static void calcRow(DynamicObject bill, DynamicObject entry, String baseField) {
        int amtPrecision = BillTplHelper.precision(bill.getDynamicObject("settlecurrency"), "amtprecision");
        BigDecimal rate = entry.getBigDecimal("taxrate").divide(Constants.ONE_HUNDRED);
        BigDecimal base = entry.getBigDecimal(baseField).setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal taxAmount;
        if ("amountandtax".equals(baseField)) {
            taxAmount = base.multiply(rate).divide(BigDecimal.ONE.add(rate), amtPrecision, RoundingMode.HALF_UP);
            entry.set("amountandtax", base);
            entry.set("amount", base.subtract(taxAmount));
        } else {
            taxAmount = base.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
            entry.set("amount", base);
            entry.set("amountandtax", base.add(taxAmount));
        }
        entry.set("taxamount", taxAmount);
        calcPrice(bill, entry, false);
        calcLocalAmount(bill, entry);
    }

    /**
     * Price from the amount: amount = qty × price − discount amount, where the discount is a rate
     * (DISRATE, in %), a unit discount held in discountrate (UNITDIS) or a fixed amount (FIXEDDIS).
     * The price with tax goes with amountandtax on a tax-included bill. Rows without quantity and
     * gift rows keep their prices.
     */
    private static void calcPrice(DynamicObject bill, DynamicObject entry, boolean isDiscountAmount) {
        BigDecimal qty = entry.getBigDecimal("qty");
        if (qty.signum() == 0 || entry.getBoolean("ispresent")) {
            return;
        }
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        int amtPrecision = BillTplHelper.precision(currency, "amtprecision");
        int pricePrecision = BillTplHelper.precision(currency, "priceprecision");
        boolean isTax = bill.getBoolean("istax");
        BigDecimal amount = entry.getBigDecimal(isTax ? "amountandtax" : "amount");
        String discountType = entry.getString("discounttype");
        BigDecimal discountRate = entry.getBigDecimal("discountrate");
        BigDecimal discountAmount = entry.getBigDecimal("discountamount");
        BigDecimal price;
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            if (isDiscountAmount) {
                BigDecimal gross = amount.add(discountAmount);
                discountRate = gross.signum() == 0 ? BigDecimal.ZERO
                        : discountAmount.multiply(Constants.ONE_HUNDRED).divide(gross, pricePrecision, RoundingMode.HALF_UP);
            }
            BigDecimal net = BigDecimal.ONE.subtract(discountRate.divide(Constants.ONE_HUNDRED));
            price = amount.divide(qty.multiply(net), pricePrecision, RoundingMode.HALF_UP);
            discountAmount = qty.multiply(price).subtract(amount).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            if (isDiscountAmount) {
                discountRate = discountAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
            }
            price = amount.divide(qty, pricePrecision, RoundingMode.HALF_UP).add(discountRate);
            discountAmount = discountRate.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            price = amount.add(discountAmount).divide(qty, pricePrecision, RoundingMode.HALF_UP);
            discountRate = discountAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
        } else {
            price = amount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
            discountRate = BigDecimal.ZERO;
            discountAmount = BigDecimal.ZERO;
        }
        BigDecimal taxFactor = BigDecimal.ONE.add(entry.getBigDecimal("taxrate").divide(Constants.ONE_HUNDRED));
        if (isTax) {
            entry.set("priceandtax", price);
            entry.set("price", price.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP));
        } else {
            entry.set("price", price);
            entry.set("priceandtax", price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP));
        }
        entry.set("discountrate", discountRate);
        entry.set("discountamount", discountAmount);
    }

    /** Local currency amounts: settlement amounts at the exchange rate, an indirect rate divides. */
    private static void calcLocalAmount(DynamicObject bill, DynamicObject entry) {
        int precision = BillTplHelper.precision(bill.getDynamicObject("currency"), "amtprecision");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        String exchangeType = bill.getString("exchangetype");
        for (String field : new String[] {"amount", "taxamount", "amountandtax"}) {
            entry.set("cur" + field, BillTplHelper.toLocal(entry.getBigDecimal(field), exchangeRate, exchangeType, precision));
        }
    }

    /** Header totals as the sums of the rows (AmountCalcHelper), all but the total named by skip. */
    private static void calcHeadAmount(DynamicObject bill, IDataModel model, String skip) {
        for (Map.Entry<String, BigDecimal> total : AmountCalcHelper.calcTotalAmount(bill).entrySet()) {
            if (total.getKey().equals(skip)) {
                continue;
            }
            if (model != null) {
                model.setValue(total.getKey(), total.getValue());
            } else {
                bill.set(total.getKey(), total.getValue());
            }
        }
    }
}
