// Stand-in for the maker's amount plan context: which form, entries and fields hold an amount plan
// (the plan entry, its rate and amount fields, the bill total it splits and the rows and row amount
// that make it up, the switch that makes the rate the value entered, and the plan's dimension).
package kd.mpscmm.msbd.common.context;

public class CommonContext {
    private final String entityName;
    private final String planEntry;
    private final String rateField;
    private final String amountField;
    private final String totalField;
    private final String byRateField;
    private final String dimensionField;
    private final String rowEntry;
    private final String rowAmountField;

    public CommonContext(String entityName, String planEntry, String rateField, String amountField, String totalField,
            String byRateField, String dimensionField, String rowEntry, String rowAmountField) {
        this.entityName = entityName;
        this.planEntry = planEntry;
        this.rateField = rateField;
        this.amountField = amountField;
        this.totalField = totalField;
        this.byRateField = byRateField;
        this.dimensionField = dimensionField;
        this.rowEntry = rowEntry;
        this.rowAmountField = rowAmountField;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPlanEntry() {
        return planEntry;
    }

    public String getRateField() {
        return rateField;
    }

    public String getAmountField() {
        return amountField;
    }

    public String getTotalField() {
        return totalField;
    }

    public String getByRateField() {
        return byRateField;
    }

    public String getDimensionField() {
        return dimensionField;
    }

    public String getRowEntry() {
        return rowEntry;
    }

    public String getRowAmountField() {
        return rowAmountField;
    }
}
