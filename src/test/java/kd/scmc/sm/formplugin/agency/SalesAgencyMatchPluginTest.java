/*
 * Exercises the sales agency match form opened through FormShowParameter. storeBaseData allows
 * every permission except this form for deniedOrg, and saves units box and pcs and a material
 * whose master has base unit pcs and a conversion of box to 12 pcs. The tests cover the search
 * defaults; the query, which fills entry_a and entry_b from the bills named by the write-off type;
 * the conversion and limits on the settlement quantity; and the selection that manual settlement
 * needs.
 */
package kd.scmc.sm.formplugin.agency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class SalesAgencyMatchPluginTest {

    /**
     * Keys filled by storeBaseData: org is the permitted current org, deniedOrg is refused this
     * form, and material is the non-master record.
     */
    private long org, deniedOrg, box, pcs, material;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        PermissionServiceHelper.allowAll();
        org = save("bos_org", "number", "S1", "fissale", true);
        deniedOrg = save("bos_org", "number", "S2", "fissale", true);
        // Only deniedOrg is refused, and only for sm_salagencymatch, so the org lookup later
        // offers org alone.
        PermissionServiceHelper.deny(deniedOrg, "sm_salagencymatch", null);
        RequestContext.get().setOrgId(org);
        box = save("bd_measureunits", "number", "box", "precision", 0);
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        long master = save("bd_material", "number", "M1", "baseunit", MemoryStore.get("bd_measureunits", pcs));
        // With numerator 12 over denominator 1, one box is 12 pcs, so 2 box converts to 24 pcs
        // below.
        save("bd_multimeasureunit", "materialid", master, "measureunitid", box, "numerator", 12, "denominator", 1);
        // The material used on rows points to the master, which holds the base unit and the
        // conversion.
        material = save("bd_material", "number", "M1", "masterid", MemoryStore.get("bd_material", master));
    }

    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sm_salagencymatch");
        return FormHost.open(parameter);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void searchDefaultsToThePermittedOrgAndThisMonthAndFiltersBothBills() {
        FormView view = open();
        IDataModel model = view.getModel();
        assertEquals(org, ((DynamicObject) model.getValue("orgsearch")).getPkValue());
        // The expected start date is the first of the current month at midnight in the default
        // zone, the same value DateUtils.getStartDayOfCurMonth gives.
        Date start = Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(start, model.getValue("startdatesearch"));
        // Only the permitted sales orgs are offered: not the denied one, nor inventory or production orgs.
        save("bos_org", "number", "W1", "fisinventory", true);
        save("bos_org", "number", "P1", "fisproduce", true);
        assertEquals("[id in [" + org + "]]", FormHost.clickF7(view, "orgsearch", 0).getListFilterParameter().toString());
    }

    /** A stored bill of the org dated this many months from today, with a row of unsettled quantity and base quantity. */
    private static void bill(String entity, String orgField, String dateField, long billOrg, int months, String qty, String baseQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set(orgField, billOrg);
        // Dates are at midnight, shifted by whole months, so months -1 falls outside the
        // current-month search range.
        bill.set(dateField, Date.from(LocalDate.now().plusMonths(months).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("entrustunverifyqty", new BigDecimal(qty));
        row.set("entrustunverifybaseqty", new BigDecimal(baseQty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    @Test
    void queryListsTheBillsOfTheOrgAndMonthAndSettlementAsksForEqualBaseQtys() {
        // Each write-off type entry names a bill entity, its org and date fields, and
        // entrustunverifybaseqty as the write-off field; the query reads bills through these
        // names.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_writeofftype");
        DynamicObjectCollection bills = new DynamicObjectCollection(new DynamicObjectType("writeoffbillentry"), type);
        for (String[] bill : new String[][] {{"sm_salesagency", "org", "bizdate"}, {"im_saloutbill", "bizorg", "biztime"}}) {
            DynamicObject row = bills.addNew();
            row.set("writeoffbilltype", MemoryStore.get("bos_entityobject", save("bos_entityobject", "number", bill[0])));
            row.set("orgfield", bill[1]);
            row.set("datefield", bill[2]);
            row.set("wffield", "entrustunverifybaseqty");
        }
        type.set("writeoffbillentry", bills);
        SaveServiceHelper.save(new DynamicObject[] {type});
        // Of the four bills, only the first matches org and month on the agency side, with base
        // qty 24; deniedOrg and last month drop out. The sales out bill, with base qty 12, fills
        // entry_b.
        bill("sm_salesagency", "org", "bizdate", org, 0, "2", "24");
        bill("sm_salesagency", "org", "bizdate", deniedOrg, 0, "1", "12");
        bill("sm_salesagency", "org", "bizdate", org, -1, "1", "12");
        bill("im_saloutbill", "bizorg", "biztime", org, 0, "1", "12");

        FormView view = open();
        IDataModel model = view.getModel();
        model.setValue("wfscheme", save("bd_writeoffscheme", "number", "FA-1"));
        model.setValue("writeofftype", type.getPkValue());
        view.invokeOperation("query");
        assertEquals(1, model.getEntryRowCount("entry_a"));
        // The row's current settlement base qty starts at its full unsettled base qty of 24.
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) model.getValue("entrustunverifybaseqty_cur_a", 0)));
        assertEquals(1, model.getEntryRowCount("entry_b"));
        ((EntryGrid) view.getControl("entry_a")).selectRows(0);
        ((EntryGrid) view.getControl("entry_b")).selectRows(0);
        // Matching 24 against 12 is refused with a confirm about unequal base quantities.
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        assertEquals("confirm: 存在匹配双方本次结算基本数量不一致的数据，请重新选择。 [OK]", last(view.getMessages()));

        // Without an org, the query shows a tip asking for org and date range, and leaves both
        // entries empty.
        model.setValue("orgsearch", null);
        view.invokeOperation("query");
        assertEquals("tip: 请填写销售组织和日期范围。", last(view.getMessages()));
        assertEquals(0, model.getEntryRowCount("entry_a") + model.getEntryRowCount("entry_b"));
    }

    @Test
    void settlementQtyGivesTheBaseQtyWithinTheUnsettledOne() {
        FormView view = open();
        IDataModel model = view.getModel();
        // A box row whose base unit is pcs, with 24 pcs unsettled.
        int row = model.createNewEntryRow("entry_a");
        model.setValue("material_a", material, row);
        model.setValue("unit_a", box, row);
        model.setValue("baseunit_a", pcs, row);
        model.setValue("entrustunverifybaseqty_a", new BigDecimal("24"), row);
        // Entering 2 box gives 2 × 12 / 1 = 24 pcs, which is within the 24 unsettled, so the entry
        // is accepted.
        assertTrue(FormHost.enter(view, "entrustunverifyqty_cur_a", new BigDecimal("2"), row));
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) model.getValue("entrustunverifybaseqty_cur_a", row)));

        // 3 box would be 36 pcs, more than 24, so a tip is shown and the value reverts to 2.
        FormHost.enter(view, "entrustunverifyqty_cur_a", new BigDecimal("3"), row);
        assertEquals("tip: 本次结算基本数量不能超过未结算基本数量。", last(view.getMessages()));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) model.getValue("entrustunverifyqty_cur_a", row)));
        // Zero is refused with an error, and enter returns false.
        assertFalse(FormHost.enter(view, "entrustunverifyqty_cur_a", BigDecimal.ZERO, row));
        assertEquals("error: 本次结算数量应大于0。", last(view.getMessages()));
    }

    @Test
    void manualSettlementNeedsRowsOnBothSidesAndANewTypeClearsThem() {
        FormView view = open();
        IDataModel model = view.getModel();
        int a = model.createNewEntryRow("entry_a");
        int b = model.createNewEntryRow("entry_b");
        ((EntryGrid) view.getControl("entry_a")).selectRows(a);
        // Rows selected in entry_a alone are refused; a row must also be selected in entry_b.
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        assertEquals("tip: 请选择委托代销清单和销售出库单需要执行结算的数据。", last(view.getMessages()));
        ((EntryGrid) view.getControl("entry_b")).selectRows(b);
        assertTrue(view.invokeOperation("wfmanual").isSuccess());

        // Choosing a new write-off type empties both entries.
        model.setValue("writeofftype", save("bd_writeofftype", "number", "WT01"));
        assertEquals(0, model.getEntryRowCount("entry_a"));
        assertEquals(0, model.getEntryRowCount("entry_b"));
    }
}
