/*
 * Limits a sales bill's department list to the bill's org and every org below it in the bos_org
 * parent tree; a bill without an org leaves the list unfiltered.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The department list of a sales bill.
 */
public class DeptF7Helper {

    private DeptF7Helper() {
    }

    /** Only the departments of the bill's org: the org and the orgs below it (bos_org parent). */
    public static void beforeDept(ListShowParameter showParameter, DynamicObject bill, String deptKey) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        // All orgs are read once and the tree is walked in memory.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,parent", null);
        List<Long> ids = new ArrayList<>();
        ids.add((Long) org.getPkValue());
        // ids grows as the loop runs, so each org found is searched in turn; contains keeps out
        // duplicates and stops a cycle. Example: org 1, 2 under 1, 3 under 2 gives [1, 2, 3].
        for (int i = 0; i < ids.size(); i++) {
            for (DynamicObject row : orgs) {
                if (row.getLong("parent") == ids.get(i) && !ids.contains(row.getLong("id"))) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
    }
}
