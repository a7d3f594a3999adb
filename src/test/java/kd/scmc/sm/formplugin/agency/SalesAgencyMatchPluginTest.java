package kd.scmc.sm.formplugin.agency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class SalesAgencyMatchPluginTest {

    private long org, deniedOrg, box, pcs, material;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        PermissionServiceHelper.allowAll();
        org = save("bos_org", "number", "S1", "fissale", true);
        deniedOrg = save("bos_org", "number", "S2", "fissale", true);
        PermissionServiceHelper.deny(deniedOrg, "sm_salagencymatch", null);
        RequestContext.get().setOrgId(org);
        box = save("bd_measureunits", "number", "box", "precision", 0);
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        long master = save("bd_material", "number", "M1", "baseunit", MemoryStore.get("bd_measureunits", pcs));
        save("bd_multimeasureunit", "materialid", master, "measureunitid", box, "numerator", 12, "denominator", 1);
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
        Date start = Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(start, model.getValue("startdatesearch"));
        // Only the permitted sales orgs are offered: not the denied one, nor inventory or production orgs.
        save("bos_org", "number", "W1", "fisinventory", true);
        save("bos_org", "number", "P1", "fisproduce", true);
        assertEquals("[id in [" + org + "]]", FormHost.clickF7(view, "orgsearch", 0).getListFilterParameter().toString());

        SalesAgencyMatchPlugin plugin = (SalesAgencyMatchPlugin) view.getPlugins().get(0);
        List<QFilter> filters = new ArrayList<>();
        model.setValue("enddatesearch", null);
        plugin.addBillFilter("entry_b", "im_saloutbill", filters, Collections.singletonMap("model", model));
        assertEquals("[bizorg = [" + org + "], biztime >= [" + start + "]]", filters.toString());
        assertEquals("请填写销售组织和日期范围。", plugin.wfQueryCheckMessage("委托代销清单", "sm_salesagency"));
    }

    @Test
    void settlementQtyGivesTheBaseQtyWithinTheUnsettledOne() {
        FormView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entry_a");
        model.setValue("material_a", material, row);
        model.setValue("unit_a", box, row);
        model.setValue("baseunit_a", pcs, row);
        model.setValue("entrustunverifybaseqty_a", new BigDecimal("24"), row);
        assertTrue(FormHost.enter(view, "entrustunverifyqty_cur_a", new BigDecimal("2"), row));
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) model.getValue("entrustunverifybaseqty_cur_a", row)));

        FormHost.enter(view, "entrustunverifyqty_cur_a", new BigDecimal("3"), row);
        assertEquals("tip: 本次结算基本数量不能超过未结算基本数量。", last(view.getMessages()));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) model.getValue("entrustunverifyqty_cur_a", row)));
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
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        assertEquals("tip: 请选择委托代销清单和销售出库单需要执行结算的数据。", last(view.getMessages()));
        ((EntryGrid) view.getControl("entry_b")).selectRows(b);
        assertTrue(view.invokeOperation("wfmanual").isSuccess());

        model.setValue("writeofftype", save("bd_writeofftype", "number", "WT01"));
        assertEquals(0, model.getEntryRowCount("entry_a"));
        assertEquals(0, model.getEntryRowCount("entry_b"));
    }
}
