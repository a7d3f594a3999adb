package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.DiscountTypeEnum;

/**
 * Calculations of the sales bill template: quantities between units, and the amounts of a row.
 * <p>
 * Amounts: the price entered is the price with tax on a tax-included bill (istax), the price
 * otherwise; the other price follows from the tax rate (%). The discount is taken off qty × entered
 * price: a rate in % (DISRATE), a discount per unit held in discountrate (UNITDIS), or an amount
 * (FIXEDDIS, entered as the discount amount or as a discount per unit). What is left is the
 * price-and-tax total on a tax-included bill and the amount otherwise; the tax and the other amount
 * follow, and the local currency amounts from the exchange rate (exchange type "B" divides).
 */
public class BillTplHelper {

    private static final String ENTRY = "billentry";

    /** Exchange type of an indirect quotation: local amount = amount / rate. */
    private static final String INDIRECT = "B";

    private static final String[] AMOUNT_FIELDS = {"price", "priceandtax", "discountrate", "discountamount", "amount",
            "taxamount", "amountandtax", "curamount", "curtaxamount", "curamountandtax"};

    private static final String[] QTY_FIELDS = {"qty", "baseqty", "auxqty"};

    private static final Map<String, String[]> REFRESH_FIELDS = new HashMap<>();

    static {
        String[] qtyAndAmounts = concat(QTY_FIELDS, AMOUNT_FIELDS);
        for (String prop : new String[] {"qty", "unit", "auxqty"}) {
            REFRESH_FIELDS.put(prop, qtyAndAmounts);
        }
        for (String prop : new String[] {"price", "priceandtax", "ispresent", "discounttype", "discountrate",
                "discountamount"}) {
            REFRESH_FIELDS.put(prop, concat(new String[] {"discounttype"}, AMOUNT_FIELDS));
        }
        REFRESH_FIELDS.put("taxrateid", concat(new String[] {"taxrate"}, AMOUNT_FIELDS));
    }

    private BillTplHelper() {
    }

    /** The quantity in the unit: baseqty and auxqty follow. True when the base quantity was worked out. */
    public static boolean calcBaseQtyAndAuxQty(IDataModel model, int row) {
        return BillImportHelper.calcBaseQtyAndAuxQty(model.getEntryRowEntity(ENTRY, row));
    }

    /** The quantity in the auxiliary unit: qty and baseqty follow. True when the quantity was worked out. */
    public static boolean calcBaseQtyAndQty(IDataModel model, int row) {
        return calcBaseQtyAndQty(model.getEntryRowEntity(ENTRY, row));
    }

    /** As calcBaseQtyAndAuxQty(model, row), on the row of the bill itself. */
    public static boolean calcBaseQtyAndAuxQty(DynamicObject bill, int row) {
        return BillImportHelper.calcBaseQtyAndAuxQty(bill.getDynamicObjectCollection(ENTRY).get(row));
    }

    /** As calcBaseQtyAndQty(model, row), on the row of the bill itself. */
    public static boolean calcBaseQtyAndQty(DynamicObject bill, int row) {
        return calcBaseQtyAndQty(bill.getDynamicObjectCollection(ENTRY).get(row));
    }

    private static boolean calcBaseQtyAndQty(DynamicObject entry) {
        DynamicObject auxUnit = entry.getDynamicObject("auxunit");
        DynamicObject unit = entry.getDynamicObject("unit");
        if (auxUnit == null || unit == null) {
            return false;
        }
        DynamicObject master = materialMaster(entry);
        BigDecimal auxQty = entry.getBigDecimal("auxqty");
        entry.set("qty", getDesQtyConv(master, auxUnit, auxQty, unit));
        if (entry.getDynamicObject("baseunit") != null) {
            entry.set("baseqty", getDesQtyConv(master, auxUnit, auxQty, entry.getDynamicObject("baseunit")));
        }
        return true;
    }

    /** The BigDecimal rounding mode of quantities in the unit (see KitSalesHelper.getUnitRoundingMode). */
    public static int getRoundMode(DynamicObject unit) {
        return KitSalesHelper.getUnitRoundingMode(unit).ordinal();
    }

    /** After the row's quantity or unit changed: the quantity takes the unit's precision, the base quantity follows. */
    public static void calcQtyAndBaseQty(int row, IDataModel model) {
        DynamicObject entry = model.getEntryRowEntity(ENTRY, row);
        DynamicObject unit = entry.getDynamicObject("unit");
        if (unit != null && entry.getBigDecimal("qty") != null) {
            entry.set("qty", entry.getBigDecimal("qty").setScale(KitSalesHelper.getUnitPrecision(unit), getRoundMode(unit)));
        }
        BillImportHelper.calcBaseQtyAndAuxQty(entry);
    }

    /**
     * A quantity in another unit of the material. The rates come from the material's units
     * (bd_multimeasureunit: 1 measureunitid = numerator / denominator base units). 0 when the
     * units do not convert. Rounded half up to the target unit's precision when it has one.
     */
    public static BigDecimal getDesQtyConv(DynamicObject materialMaster, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (srcQty == null || srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty;
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            qty = srcQty;
        } else {
            BigDecimal src = toBaseRate(materialMaster, srcUnit);
            BigDecimal des = toBaseRate(materialMaster, desUnit);
            if (src == null || des == null || des.signum() == 0) {
                return BigDecimal.ZERO;
            }
            qty = srcQty.multiply(src).divide(des, 10, RoundingMode.HALF_UP);
        }
        Object precision = desUnit.get("precision");
        return precision == null ? qty.stripTrailingZeros()
                : qty.setScale(Integer.parseInt(precision.toString()), RoundingMode.HALF_UP);
    }

    private static BigDecimal toBaseRate(DynamicObject master, DynamicObject unit) {
        if (master == null) {
            return null;
        }
        DynamicObject baseUnit = master.getDynamicObject("baseunit");
        if (baseUnit != null && baseUnit.getPkValue().equals(unit.getPkValue())) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                new QFilter[] {new QFilter("materialid", "=", master.getPkValue()),
                        new QFilter("measureunitid", "=", unit.getPkValue())});
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    static DynamicObject materialMaster(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        return master != null || !entry.containsProperty("materialmasterid") ? master
                : entry.getDynamicObject("materialmasterid");
    }

    /** All row amounts of the bill again, then its header totals (through the model when one is given). */
    public static void calculateAmount4WholeBill(DynamicObject bill, IDataModel model) {
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            AmountInfo info = new AmountInfo(bill.getDataEntityType().getName(), entry);
            info.setTax(bill.getBoolean("istax"));
            info.setQty(entry.getBigDecimal("qty"));
            info.setPrice(entry.getBigDecimal("price"));
            info.setPriceAndTax(entry.getBigDecimal("priceandtax"));
            info.setTaxRate(entry.getBigDecimal("taxrate"));
            info.setDiscountType(entry.getString("discounttype"));
            info.setDiscountRate(entry.getBigDecimal("discountrate"));
            info.setDiscountAmount(entry.getBigDecimal("discountamount"));
            info.setExChangeRate(bill.getBigDecimal("exchangerate"));
            info.setExchangeType(bill.getString("exchangetype"));
            info.setSettleAmtPrecision(precision(bill.getDynamicObject("settlecurrency"), "amtprecision"));
            info.setCurrencyAmtPrecision(precision(bill.getDynamicObject("currency"), "amtprecision"));
            getAmount(info);
            entry.set("price", info.getPrice());
            entry.set("priceandtax", info.getPriceAndTax());
            entry.set("discountrate", info.getDiscountRate());
            entry.set("discountamount", info.getDiscountAmount());
            entry.set("amount", info.getAmount());
            entry.set("taxamount", info.getTaxAmount());
            entry.set("amountandtax", info.getAmountAndTax());
            entry.set("curamount", info.getCurAmount());
            entry.set("curtaxamount", info.getCurTaxAmount());
            entry.set("curamountandtax", info.getCurAmountAndTax());
        }
        for (Map.Entry<String, BigDecimal> total : AmountCalcHelper.calcTotalAmount(bill).entrySet()) {
            if (model != null) {
                model.setValue(total.getKey(), total.getValue());
            } else {
                bill.set(total.getKey(), total.getValue());
            }
        }
    }

    /**
     * The amounts of a bill built by conversion: the row amounts and header totals again, as
     * calculateAmount4WholeBill works them out. A bill whose rows carry no amounts (a deliver
     * notice, another app's bill) is left as it is.
     */
    public static void processAmount4BotpConvert(DynamicObject bill) {
        if (bill.containsProperty(ENTRY)
                && bill.getDynamicObjectCollection(ENTRY).getDynamicObjectType().getProperty("amount") != null) {
            calculateAmount4WholeBill(bill, null);
        }
    }

    public static AmountInfo getAmount(AmountInfo info) {
        return getAmount(info, Boolean.FALSE);
    }

    /** Fills the prices, discount and amounts of info; with isCalDiscountRate the discount rate follows from the discount amount. */
    public static AmountInfo getAmount(AmountInfo info, Boolean isCalDiscountRate) {
        int amtScale = info.getSettleAmtPrecision();
        int priceScale = pricePrecision(info);
        BigDecimal qty = nvl(info.getQty());
        BigDecimal taxRate = nvl(info.getTaxRate());
        BigDecimal taxFactor = BigDecimal.ONE.add(taxRate.divide(Constants.ONE_HUNDRED));
        BigDecimal price;
        if (info.isTax()) {
            price = nvl(info.getPriceAndTax());
            info.setPrice(price.divide(taxFactor, priceScale, RoundingMode.HALF_UP));
        } else {
            price = nvl(info.getPrice());
            info.setPriceAndTax(price.multiply(taxFactor).setScale(priceScale, RoundingMode.HALF_UP));
        }
        BigDecimal gross = qty.multiply(price).setScale(amtScale, RoundingMode.HALF_UP);
        String discountType = info.getDiscountType();
        BigDecimal rate = nvl(info.getDiscountRate());
        BigDecimal entered = nvl(info.getDiscountAmount()).setScale(amtScale, RoundingMode.HALF_UP);
        boolean fromAmount = Boolean.TRUE.equals(isCalDiscountRate);
        BigDecimal discount;
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            if (fromAmount) {
                rate = gross.signum() == 0 ? BigDecimal.ZERO
                        : entered.multiply(Constants.ONE_HUNDRED).divide(gross, priceScale, RoundingMode.HALF_UP);
            }
            discount = fromAmount ? entered : gross.multiply(rate).divide(Constants.ONE_HUNDRED, amtScale, RoundingMode.HALF_UP);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            if (fromAmount) {
                rate = qty.signum() == 0 ? BigDecimal.ZERO : entered.divide(qty, priceScale, RoundingMode.HALF_UP);
            }
            discount = fromAmount ? entered : qty.multiply(rate).setScale(amtScale, RoundingMode.HALF_UP);
        } else {
            rate = BigDecimal.ZERO;
            discount = BigDecimal.ZERO;
        }
        info.setDiscountRate(rate);
        info.setDiscountAmount(discount);
        BigDecimal net = gross.subtract(discount);
        if (info.isTax()) {
            BigDecimal tax = net.multiply(taxRate).divide(Constants.ONE_HUNDRED.add(taxRate), amtScale, RoundingMode.HALF_UP);
            info.setAmountAndTax(net);
            info.setTaxAmount(tax);
            info.setAmount(net.subtract(tax));
        } else {
            BigDecimal tax = net.multiply(taxRate).divide(Constants.ONE_HUNDRED, amtScale, RoundingMode.HALF_UP);
            info.setAmount(net);
            info.setTaxAmount(tax);
            info.setAmountAndTax(net.add(tax));
        }
        info.setCurAmount(toLocal(info, info.getAmount()));
        info.setCurTaxAmount(toLocal(info, info.getTaxAmount()));
        info.setCurAmountAndTax(toLocal(info, info.getAmountAndTax()));
        return info;
    }

    private static BigDecimal toLocal(AmountInfo info, BigDecimal amount) {
        return toLocal(amount, info.getExChangeRate(), info.getExchangeType(), info.getCurrencyAmtPrecision());
    }

    /** A settlement amount in local currency at the exchange rate (an indirect quotation divides). */
    static BigDecimal toLocal(BigDecimal amount, BigDecimal exchangeRate, String exchangeType, int scale) {
        BigDecimal rate = nvl(exchangeRate);
        if (INDIRECT.equals(exchangeType)) {
            return rate.signum() == 0 ? BigDecimal.ZERO : amount.divide(rate, scale, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }

    /** The price precision of the settlement currency of the row's bill (10 without one). */
    private static int pricePrecision(AmountInfo info) {
        DynamicObject bill = info.getEntryRow() == null ? null : info.getEntryRow().getParent();
        DynamicObject currency = bill != null && bill.containsProperty("settlecurrency")
                ? bill.getDynamicObject("settlecurrency") : null;
        return precision(currency, "priceprecision");
    }

    /** The precision (amtprecision, priceprecision) of a currency; 10 without one. */
    static int precision(DynamicObject currency, String field) {
        return currency == null ? 10 : currency.getInt(field);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Whether the current user may run the row operation on the bills of the org. */
    public static boolean checkPermission(String opKey, DynamicObject org, String appId, String formId) {
        return org != null && OrgHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                (Long) org.getPkValue(), appId, formId, opKey) == 1;
    }

    /** The entry fields to show again on a row after propName changed there; null for none. */
    public static String[] getEntryRefreshFields(String propName) {
        return REFRESH_FIELDS.get(propName);
    }

    private static String[] concat(String[] first, String[] second) {
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
