// Stand-in for the maker's amount plan context helper: the receipt plan context of a sales bill, and
// which plan columns show. A receipt dimension (bd_recpaydim) has members (bd_recpaydimember:
// recpaydim, member, entry colmap: businessbill, prfieldkey = the plan entry's field of the member,
// matfieldkey = the material entry's field); the plan shows the member columns of its dimension.
package kd.mpscmm.msbd.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanContextHelper {

    private AmountPlanContextHelper() {
    }

    /** The receipt plan (recplanentry) of the bill, splitting totalallamount (the amountandtax of billentry). */
    public static CommonContext getContext(String entityName) {
        return new CommonContext(entityName, "recplanentry", "r_recadvancerate", "r_recadvanceamount",
                "totalallamount", "ispayrate", "recdimension", "billentry", "amountandtax");
    }

    /** Shows the plan columns of the members of the bill's dimension and hides those of other dimensions. */
    public static void syncPlanColVisibility(IFormView view, DynamicObject bill) {
        long dimId = bill.getLong("recdimension");
        QFilter filter = new QFilter("colmap.businessbill", "=", bill.getDataEntityType().getName());
        Set<String> shown = new HashSet<>();
        Set<String> hidden = new HashSet<>();
        for (DynamicObject member : QueryServiceHelper.query("bd_recpaydimember", "recpaydim.id,colmap.prfieldkey",
                new QFilter[] {filter})) {
            String field = member.getString("colmap.prfieldkey");
            if (field != null && !field.isEmpty()) {
                (member.getLong("recpaydim.id") == dimId ? shown : hidden).add(field);
            }
        }
        hidden.removeAll(shown);
        view.setVisible(Boolean.TRUE, shown.toArray(new String[0]));
        view.setVisible(Boolean.FALSE, hidden.toArray(new String[0]));
    }
}
