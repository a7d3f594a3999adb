// Stand-in for the maker's amount plan helper: works out the plan rows of a bill on its view. Each
// plan row splits a base: the rows of the bill that match it on the members of the plan's dimension
// (bd_recpaydimember: a plan field prfieldkey holds the value of the row field matfieldkey; see
// AmountPlanContextHelper), or the bill total without a dimension. The rate (%) gives the amount
// when the rate is entered; otherwise the amount gives the rate.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private AmountPlanHelper() {
    }

    public static void calAmountPlanForView(CommonContext ctx, IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        Map<String, String> members = new LinkedHashMap<>();
        long dimId = bill.getLong(ctx.getDimensionField());
        if (dimId != 0L) {
            QFilter filter = new QFilter("recpaydim.id", "=", dimId);
            filter.and(new QFilter("colmap.businessbill", "=", ctx.getEntityName()));
            for (DynamicObject member : QueryServiceHelper.query("bd_recpaydimember",
                    "colmap.prfieldkey,colmap.matfieldkey", new QFilter[] {filter})) {
                members.put(member.getString("colmap.prfieldkey"), member.getString("colmap.matfieldkey"));
            }
        }
        boolean byRate = bill.getBoolean(ctx.getByRateField());
        DynamicObject currency = bill.containsProperty("settlecurrency") ? bill.getDynamicObject("settlecurrency") : null;
        int precision = currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
        for (DynamicObject plan : bill.getDynamicObjectCollection(ctx.getPlanEntry())) {
            BigDecimal base = members.isEmpty() ? bill.getBigDecimal(ctx.getTotalField()) : BigDecimal.ZERO;
            if (!members.isEmpty()) {
                for (DynamicObject row : bill.getDynamicObjectCollection(ctx.getRowEntry())) {
                    if (matches(plan, row, members)) {
                        base = base.add(row.getBigDecimal(ctx.getRowAmountField()));
                    }
                }
            }
            if (byRate) {
                plan.set(ctx.getAmountField(), base.multiply(plan.getBigDecimal(ctx.getRateField()))
                        .divide(HUNDRED, precision, RoundingMode.HALF_UP));
            } else {
                plan.set(ctx.getRateField(), base.signum() == 0 ? BigDecimal.ZERO
                        : plan.getBigDecimal(ctx.getAmountField()).multiply(HUNDRED).divide(base, 2, RoundingMode.HALF_UP));
            }
        }
        view.updateView(ctx.getPlanEntry());
    }

    private static boolean matches(DynamicObject plan, DynamicObject row, Map<String, String> members) {
        for (Map.Entry<String, String> member : members.entrySet()) {
            if (!Objects.equals(plan.getLong(member.getKey()), row.getLong(member.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
