/*
 * Checks that opening the sale price list's list view upgrades its permission data once. The
 * upgrade copies user data rules, role data rule entries, and operation rules with their objects
 * and directors from the app id "0TQ1AD/TH/J9" to the app id "/JJVQ13HQZAJ". The first three tests
 * delete the flag key in t_sm_dbparam beforehand so that the upgrade runs again, then seed rows
 * under the first app id and query the copies under the second. The last test checks that the
 * adjust bill number link opens that bill read-only.
 */
package kd.scmc.pms.formplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.helper.SmDbParamServiceHelper;

class SalePriceListListPluginTest {

    @Test
    void openingTheListUpgradesThePriceListPermissionsOnce() {
        // Removing this flag is what lets the next list open perform the upgrade again.
        DB.execute(DBRoute.of("scm"), "DELETE FROM t_sm_dbparam WHERE fkey = ?",
                new Object[] {"sm_salepricelist_dataperm_upgraded"});
        // One user data rule for user 7 and data rule 11 under the source app id is the only input
        // the copy count below depends on.
        DB.execute(DBRoute.permission, "INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid,"
                + " fdataruleid, fdimid, fisincludesub, fdimtype, fcreatorid, fmodifierid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {9001L, 7L, "0TQ1AD/TH/J9", "sm_salepricelist", "47150e89000000ac", 11L, 1L, "1", "bos_org", 1L, 1L});

        // Opening twice while the assertion expects exactly one copy shows that the second open,
        // finding the flag set to "1", copies nothing more.
        FormHost.openList("sm_salepricelist");
        FormHost.openList("sm_salepricelist");

        assertEquals("1", SmDbParamServiceHelper.getValue("sm_salepricelist_dataperm_upgraded"));
        assertEquals(1, (int) DB.query(DBRoute.permission, "SELECT COUNT(*) FROM t_perm_userdatarule WHERE fappid = ?"
                + " AND fuserid = ? AND fdataruleid = ?", new Object[] {"/JJVQ13HQZAJ", 7L, 11L},
                rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void underTheOldRoleDataRuleModelTheRuleSetsAreCopied() {
        DB.execute(DBRoute.of("scm"), "DELETE FROM t_sm_dbparam WHERE fkey = ?",
                new Object[] {"sm_salepricelist_dataperm_upgraded"});
        DB.execute(DBRoute.basedata, "INSERT INTO t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum,"
                + " fdataruleid) VALUES (?, ?, ?, ?, ?, ?)", new Object[] {9101L, 31L, 1L, "0TQ1AD/TH/J9", "sm_salepricelist", 500L});
        DB.execute(DBRoute.basedata, "INSERT INTO t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum,"
                + " fdataruleid) VALUES (?, ?, ?, ?, ?, ?)", new Object[] {9102L, 31L, 2L, "0TQ1AD/TH/J9", "sm_salepricelist", 501L});
        // The old role data rule model makes the upgrade copy rule-set entries; the finally block
        // restores the new model even if opening throws, so other tests are unaffected.
        PermCommonUtil.setRoleDataRuleNewModel(false);
        try {
            FormHost.openList("sm_salepricelist");
        } finally {
            PermCommonUtil.setRoleDataRuleNewModel(true);
        }

        // Each copied entry of the rule set points at the copy of its own data rule.
        assertEquals(2, (int) DB.query(DBRoute.basedata, "SELECT COUNT(DISTINCT fdataruleid) FROM t_perm_datarules_entry"
                + " WHERE fbizappid = ? AND fid = ? AND fdataruleid NOT IN (?, ?)", new Object[] {"/JJVQ13HQZAJ", 31L, 500L, 501L},
                rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    void eachCopiedRuleObjectAndItsDirectorKeepTheirOwnRule() {
        DB.execute(DBRoute.of("scm"), "DELETE FROM t_sm_dbparam WHERE fkey = ?",
                new Object[] {"sm_salepricelist_dataperm_upgraded"});
        // The template inserts operation rules r0 (public), r1 and r2 (not public), which differ
        // only in id, public flag and name.
        String rule = "INSERT INTO t_perm_operationrule (fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid,"
                + " fispreset, frule, foperationkey, fname, fdescription) VALUES (?, '1', 'save', 'sm_salepricelist', ?,"
                + " '0TQ1AD/TH/J9', '0', 'r', 'save', ?, 'd')";
        DB.execute(DBRoute.basedata, rule, new Object[] {"r0", "1", "public"});
        DB.execute(DBRoute.basedata, rule, new Object[] {"r1", "0", "ruleA"});
        DB.execute(DBRoute.basedata, rule, new Object[] {"r2", "0", "ruleB"});
        String obj = "INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid)"
                + " VALUES (?, ?, ?, 'sm_salepricelist', ?, ?)";
        // Objects o0, o1 and o2 have sequences 0, 1 and 2; o0 is disabled and o1 and o2 are
        // enabled.
        DB.execute(DBRoute.basedata, obj, new Object[] {"o0", "r0", 0L, "0", "0TQ1AD/TH/J9"});
        DB.execute(DBRoute.basedata, obj, new Object[] {"o1", "r1", 1L, "1", "0TQ1AD/TH/J9"});
        DB.execute(DBRoute.basedata, obj, new Object[] {"o2", "r2", 2L, "1", "0TQ1AD/TH/J9"});
        // The public rule's (disabled) object is already under the new app, so o0 is not copied.
        DB.execute(DBRoute.basedata, obj, new Object[] {"o9", "r0", 0L, "0", "/JJVQ13HQZAJ"});
        // Only o1 gets a director (5), so only its copy should carry one.
        DB.execute(DBRoute.basedata, "INSERT INTO t_perm_director (fid, foperationruleobjid, fdirectorid, forgid)"
                + " VALUES (?, ?, ?, ?)", new Object[] {"d1", "o1", 5L, 1L});

        FormHost.openList("sm_salepricelist");

        // The join requires both the object and its rule under the new app id, so o9, whose rule
        // r0 stays under the source app, yields no row. Expected rows: sequence 1 ruleA with
        // director 5, and sequence 2 ruleB with no director.
        assertEquals(List.of("1 ruleA 5", "2 ruleB null"), DB.query(DBRoute.basedata, "SELECT o.fseq, r.fname, d.fdirectorid"
                + " FROM t_perm_operationruleobj o JOIN t_perm_operationrule r ON o.foperationruleid = r.fid"
                + " LEFT JOIN t_perm_director d ON d.foperationruleobjid = o.fid WHERE o.fbizappid = ? AND r.fbizappid = ?"
                + " ORDER BY o.fseq", new Object[] {"/JJVQ13HQZAJ", "/JJVQ13HQZAJ"}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        // For an object with no director, the left join leaves the column null,
                        // and concatenation turns it into "null".
                        rows.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getString(3));
                    }
                    return rows;
                }));
    }

    @Test
    void adjustBillNumberLinkOpensTheAdjustBill() {
        // The entry row carries adjust bill id 7001, which the link is expected to open.
        MemoryStore.clear();
        DynamicObject priceList = BusinessDataServiceHelper.newDynamicObject("sm_salepricelist");
        DynamicObject adjusted = priceList.getDynamicObjectCollection("priceentryentity").addNew();
        adjusted.set("adjustbillid", 7001L);
        adjusted.set("adjustbillno", "TJ-7001");
        SaveServiceHelper.save(new DynamicObject[] {priceList});
        ListView list = FormHost.openList("sm_salepricelist");

        FormHost.clickHyperLink(list, "adjustbillno", priceList.getPkValue(), adjusted.getPkValue());
        // Row key -1 matches no entry row, so this click must open nothing; hence exactly one
        // shown form.
        FormHost.clickHyperLink(list, "adjustbillno", priceList.getPkValue(), -1L);

        List<?> shown = list.getShownForms();
        assertEquals(1, shown.size());
        BillShowParameter bill = (BillShowParameter) shown.get(0);
        // The opened form is the adjust bill, with the stored id, in view status.
        assertEquals(List.of("sm_salepriceadjust", 7001L, OperationStatus.VIEW),
                List.of(bill.getFormId(), bill.getPkId(), bill.getStatus()));
    }
}
