package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 模拟报价: the cost detail rows (subentry) of a simulated quote line (billentry) and their roll-up.
 * Each detail row's amounts come from its quantity, work hours and prices, rounded to the amount
 * precision of the settlement currency; the quote line takes their sums as its costs, the costs'
 * total as its quote cost, and from that its prices:
 * price = quotecost × (1 + costuprate%) / qty, priceandtax = price × (1 + taxrate%) (qty ≤ 0 counts as 1).
 */
public class SimulateQuoteHelper {

    private static final String ENTRY = "billentry";
    private static final String SUBENTRY = "subentry";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private SimulateQuoteHelper() {
    }

    /** Recalculates every detail row and every quote line, e.g. after the settlement currency changed. */
    public static void calcAllEntityAmount(IDataModel model) {
        int scale = getAmountScale(model);
        int rowCount = model.getEntryRowCount(ENTRY);
        for (int row = 0; row < rowCount; row++) {
            for (DynamicObject subRow : getSubRows(row, model)) {
                calcSubRowAmount(subRow, scale);
            }
            setHeadAmount(row, model, getHeadAmount(row, model, null));
        }
    }

    /** Recalculates the detail row's amounts and rolls the detail up into its quote line. */
    public static void calcSubAmount(int parentRowIndex, int subRowIndex, IDataModel model) {
        DynamicObjectCollection subRows = getSubRows(parentRowIndex, model);
        if (subRowIndex >= 0 && subRowIndex < subRows.size()) {
            calcSubRowAmount(subRows.get(subRowIndex), getAmountScale(model));
        }
        setHeadAmount(parentRowIndex, model, getHeadAmount(parentRowIndex, model, null));
    }

    /**
     * Recalculates a detail row of the current quote line after its quantity or unit changed: the
     * base quantity in the base unit, and the usage numerator for the usage denominator (1 when empty).
     */
    public static void calcSubQtyAndBaseQty(int subRowIndex, IDataModel model) {
        DynamicObject subRow = model.getEntryRowEntity(SUBENTRY, subRowIndex);
        if (subRow == null) {
            return;
        }
        BigDecimal qty = subRow.getBigDecimal("subqty");
        qty = qty == null ? BigDecimal.ZERO : qty;
        BigDecimal denominator = subRow.getBigDecimal("subqtydenominator");
        if (denominator == null || denominator.signum() <= 0) {
            denominator = BigDecimal.ONE;
            subRow.set("subqtydenominator", denominator);
        }
        subRow.set("subqtynumerator", qty.multiply(denominator));
        DynamicObject material = subRow.getDynamicObject("submaterial");
        DynamicObject unit = subRow.getDynamicObject("subunit");
        DynamicObject baseUnit = subRow.getDynamicObject("subbaseunit");
        BigDecimal baseQty = qty;
        if (material != null && unit != null && baseUnit != null && qty.signum() != 0) {
            baseQty = BillTplHelper.getDesQtyConv(material, unit, qty, baseUnit);
        }
        subRow.set("subbaseqty", baseQty);
    }

    /**
     * The quote line's costs and prices from its detail rows, leaving out the rows being deleted
     * (null when none). Keys: materialcost, processcost, manufacturecost, laborcost,
     * pieceworkamount, quotecost, price, priceandtax.
     */
    public static Map<String, BigDecimal> getHeadAmount(int parentRowIndex, IDataModel model, int[] deleteRowIndexs) {
        Set<Integer> deleted = new HashSet<>();
        if (deleteRowIndexs != null) {
            for (int index : deleteRowIndexs) {
                deleted.add(index);
            }
        }
        BigDecimal materialCost = BigDecimal.ZERO;
        BigDecimal processCost = BigDecimal.ZERO;
        BigDecimal manufactureCost = BigDecimal.ZERO;
        BigDecimal laborCost = BigDecimal.ZERO;
        BigDecimal pieceworkAmount = BigDecimal.ZERO;
        DynamicObjectCollection subRows = getSubRows(parentRowIndex, model);
        for (int i = 0; i < subRows.size(); i++) {
            if (deleted.contains(i)) {
                continue;
            }
            DynamicObject subRow = subRows.get(i);
            materialCost = materialCost.add(nvl(subRow.getBigDecimal("submaterialamount")));
            processCost = processCost.add(nvl(subRow.getBigDecimal("subprocessamount")));
            manufactureCost = manufactureCost.add(nvl(subRow.getBigDecimal("submanufacturecost")));
            laborCost = laborCost.add(nvl(subRow.getBigDecimal("sublaborcost")));
            pieceworkAmount = pieceworkAmount.add(nvl(subRow.getBigDecimal("subpieceworkamount")));
        }
        BigDecimal quoteCost = materialCost.add(processCost).add(manufactureCost).add(laborCost).add(pieceworkAmount);

        DynamicObject row = model.getEntryRowEntity(ENTRY, parentRowIndex);
        BigDecimal qty = nvl(row.getBigDecimal("qty"));
        if (qty.signum() <= 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal upCost = quoteCost.multiply(BigDecimal.ONE.add(nvl(row.getBigDecimal("costuprate")).divide(HUNDRED)));
        BigDecimal taxRate = BigDecimal.ONE.add(nvl(row.getBigDecimal("taxrate")).divide(HUNDRED));

        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        amounts.put("materialcost", materialCost);
        amounts.put("processcost", processCost);
        amounts.put("manufacturecost", manufactureCost);
        amounts.put("laborcost", laborCost);
        amounts.put("pieceworkamount", pieceworkAmount);
        amounts.put("quotecost", quoteCost);
        amounts.put("price", upCost.divide(qty, 10, RoundingMode.HALF_UP));
        amounts.put("priceandtax", upCost.multiply(taxRate).divide(qty, 10, RoundingMode.HALF_UP));
        return amounts;
    }

    private static void calcSubRowAmount(DynamicObject subRow, int scale) {
        BigDecimal qty = nvl(subRow.getBigDecimal("subqty"));
        BigDecimal workHours = nvl(subRow.getBigDecimal("subworkhours"));
        subRow.set("submaterialamount", amount(qty, subRow.getBigDecimal("submaterialprice"), scale));
        subRow.set("subprocessamount", amount(qty, subRow.getBigDecimal("subprocessprice"), scale));
        subRow.set("sublaborcost", amount(workHours, subRow.getBigDecimal("subworkprice"), scale));
        subRow.set("submanufacturecost", amount(workHours, subRow.getBigDecimal("submanufactureprice"), scale));
        subRow.set("subpieceworkamount", amount(qty, subRow.getBigDecimal("subpieceworkprice"), scale));
    }

    private static void setHeadAmount(int parentRowIndex, IDataModel model, Map<String, BigDecimal> amounts) {
        for (Map.Entry<String, BigDecimal> amount : amounts.entrySet()) {
            model.setValue(amount.getKey(), amount.getValue(), parentRowIndex);
        }
    }

    private static DynamicObjectCollection getSubRows(int parentRowIndex, IDataModel model) {
        return model.getEntryRowEntity(ENTRY, parentRowIndex < 0 ? 0 : parentRowIndex).getDynamicObjectCollection(SUBENTRY);
    }

    /** The amount precision of the settlement currency; 2 without one. */
    private static int getAmountScale(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static BigDecimal amount(BigDecimal qty, BigDecimal price, int scale) {
        return qty.multiply(nvl(price)).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
