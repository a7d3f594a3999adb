package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.sm.enums.ChangeTypeEnum;

/**
 * Header totals of a sales bill: each total is the sum of one amount of the billentry rows.
 * Rows cancelled on a change bill (entrychangetype CANCEL) do not count.
 */
public class AmountCalcHelper {

    private static final String ENTRY = "billentry";

    /** Header total field → row amount field. */
    private static final String[][] TOTALS = {{"totalamount", "amount"}, {"totaltaxamount", "taxamount"},
            {"totalallamount", "amountandtax"}, {"curtotalamount", "curamount"},
            {"curtotaltaxamount", "curtaxamount"}, {"curtotalallamount", "curamountandtax"}};

    private AmountCalcHelper() {
    }

    /** The header totals of the bill (only those the bill has), by header field. */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
        Map<String, BigDecimal> totals = new LinkedHashMap<>();
        for (String[] total : TOTALS) {
            if (!bill.containsProperty(total[0])) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                if (!isCancelled(row)) {
                    sum = sum.add(row.getBigDecimal(total[1]));
                }
            }
            totals.put(total[0], sum);
        }
        return totals;
    }

    /**
     * Takes the amounts of the rows out of the header totals (factor 1, a row being cancelled) or
     * puts them back (factor -1, a cancelled row taken up again).
     */
    public static void resetAmount(IDataModel model, int[] rows, BigDecimal factor) {
        DynamicObject bill = model.getDataEntity(true);
        for (String[] total : TOTALS) {
            if (!bill.containsProperty(total[0])) {
                continue;
            }
            BigDecimal value = bill.getBigDecimal(total[0]);
            for (int row : rows) {
                value = value.subtract(factor.multiply(bill.getDynamicObjectCollection(ENTRY).get(row).getBigDecimal(total[1])));
            }
            model.setValue(total[0], value);
        }
    }

    private static boolean isCancelled(DynamicObject row) {
        return row.containsProperty("entrychangetype")
                && ChangeTypeEnum.CANCEL.getValue().equals(row.getString("entrychangetype"));
    }
}
