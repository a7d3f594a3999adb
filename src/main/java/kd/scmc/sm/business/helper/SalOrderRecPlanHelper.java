package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scmc.sm.consts.Constants;

/**
 * 销售订单收款计划 (recplanentry): the plan amounts follow the bill's price-and-tax total.
 */
public class SalOrderRecPlanHelper {

    private static final String REC_ENTRY = "recplanentry";

    private SalOrderRecPlanHelper() {
    }

    /**
     * 重算收款计划金额: by rate (ispayrate) each row's amount is its rate (%) of totalallamount, and
     * when the rates make 100 the last row takes what the others leave, so the total is fully
     * planned; by amount each row's rate is its share of the total. Rounded to the settlement
     * currency's amount precision.
     */
    public static void reCalcuRecPlanAmount(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal total = bill.getBigDecimal("totalallamount");
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        DynamicObjectCollection rows = model.getEntryEntity(REC_ENTRY);
        BigDecimal rateSum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            rateSum = rateSum.add(row.getBigDecimal("r_recadvancerate"));
        }
        boolean byRate = bill.getBoolean("ispayrate");
        model.beginInit();
        BigDecimal planned = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (byRate) {
                BigDecimal amount = i == rows.size() - 1 && rateSum.compareTo(Constants.ONE_HUNDRED) == 0
                        ? total.subtract(planned)
                        : total.multiply(row.getBigDecimal("r_recadvancerate")).divide(Constants.ONE_HUNDRED, precision,
                                RoundingMode.HALF_UP);
                planned = planned.add(amount);
                model.setValue("r_recadvanceamount", amount, i);
            } else {
                BigDecimal rate = total.signum() == 0 ? BigDecimal.ZERO
                        : row.getBigDecimal("r_recadvanceamount").multiply(Constants.ONE_HUNDRED).divide(total, 4,
                                RoundingMode.HALF_UP);
                model.setValue("r_recadvancerate", rate, i);
            }
        }
        model.endInit();
        view.updateView(REC_ENTRY);
    }

    /** 未关联收款金额: each plan row's amount less what is already received against it. */
    public static void changeUnRemainAmount(IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(REC_ENTRY);
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            model.setValue("r_unremainamount",
                    row.getBigDecimal("r_recadvanceamount").subtract(row.getBigDecimal("r_remainamount")), i);
        }
        model.endInit();
    }

    /**
     * 按收款条件重算: see reCalcuRecPlanAmountByContion(bill); without a plan from the condition
     * the rows are recalculated.
     */
    public static void reCalcuRecPlanAmountByContion(IFormView view) {
        if (rebuildFromCondition(view.getModel().getDataEntity(true))) {
            view.updateView(REC_ENTRY);
        } else {
            reCalcuRecPlanAmount(view);
        }
    }

    /**
     * 按收款条件生成收款计划: a receipt condition (bd_reccondition) plans receipts in its entry
     * "entry", one row each with itemname, rate (%), days (due that many days after the order date)
     * and isprepay (an advance receipt). The plan is rebuilt from it, amounts as above by rate, and
     * each row is settled by the settlement org of the first material row. A bill without such a
     * condition keeps its plan.
     */
    public static void reCalcuRecPlanAmountByContion(DynamicObject bill) {
        rebuildFromCondition(bill);
    }

    private static boolean rebuildFromCondition(DynamicObject bill) {
        DynamicObject condition = bill.getDynamicObject("reccondition");
        Object planned = condition == null ? null : condition.get("entry");
        if (!(planned instanceof List) || ((List<?>) planned).isEmpty()) {
            return false;
        }
        List<?> conditionRows = (List<?>) planned;
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(REC_ENTRY);
        rows.clear();
        DynamicObjectCollection materials = bill.getDynamicObjectCollection("billentry");
        Object settleOrg = materials.isEmpty() ? null : materials.get(0).get("entrysettleorg");
        Date bizDate = bill.getDate("bizdate");
        BigDecimal total = bill.getBigDecimal("totalallamount");
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        BigDecimal rateSum = BigDecimal.ZERO;
        BigDecimal amountSum = BigDecimal.ZERO;
        for (Object item : conditionRows) {
            DynamicObject conditionRow = (DynamicObject) item;
            BigDecimal rate = conditionRow.getBigDecimal("rate");
            rateSum = rateSum.add(rate);
            boolean last = item == conditionRows.get(conditionRows.size() - 1);
            BigDecimal amount = last && rateSum.compareTo(Constants.ONE_HUNDRED) == 0
                    ? total.subtract(amountSum)
                    : total.multiply(rate).divide(Constants.ONE_HUNDRED, precision, RoundingMode.HALF_UP);
            amountSum = amountSum.add(amount);
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            row.set("r_itemname", conditionRow.getString("itemname"));
            row.set("r_recadvancerate", rate);
            row.set("r_recadvanceamount", amount);
            row.set("r_needrecadvance", conditionRow.getBoolean("isprepay"));
            row.set("r_recsettleorg", settleOrg);
            if (bizDate != null) {
                Calendar due = Calendar.getInstance();
                due.setTime(bizDate);
                due.add(Calendar.DAY_OF_MONTH, conditionRow.getInt("days"));
                row.set("r_duedate", due.getTime());
            }
        }
        return true;
    }

    /** 结算币别变化: the plan amounts rounded to the new settlement currency's amount precision. */
    public static void reCalcuRecAmountByCurrency(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("settlecurrency");
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        int rows = model.getEntryRowCount(REC_ENTRY);
        for (int i = 0; i < rows; i++) {
            BigDecimal amount = (BigDecimal) model.getValue("r_recadvanceamount", i);
            model.setValue("r_recadvanceamount", amount == null ? BigDecimal.ZERO
                    : amount.setScale(precision, RoundingMode.HALF_UP), i);
        }
    }
}
