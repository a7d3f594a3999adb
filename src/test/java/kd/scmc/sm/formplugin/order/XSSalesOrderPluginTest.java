/*
 * Exercises the plug-ins of the sm_xssalorder change bill against a bill that ChangeBillData
 * derives from an order. Most tests change the in-memory bill and shared settings (change model,
 * kit parameters, bill types) first, then call open(), which saves the bill and opens it in a
 * BillView. After that point, changes go through the view's model, and the tests read rows back
 * with row(view, i). In the tests, entry change type A marks added rows, B marks kept or modified
 * rows and C marks cancelled rows. Assertions cover toolbar refusals and their tips, row
 * cancellation, delivery-plan change types, import, kit expansion and field locks.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The new change bill sm_xssalorder, made from an audited sales order, with its plug-ins. */
class XSSalesOrderPluginTest {
    /**
     * JUnit creates a new test instance for each test method by default, so every test starts from
     * a freshly built order and change bill.
     */
    private final ChangeBillData data = new ChangeBillData();
    /**
     * Unsaved until open() saves it, so setup on its rows must happen before open().
     */
    private final DynamicObject bill = data.change("sm_xssalorder");

    /**
     * Reads the in-memory bill; once a view is open, use the row(view, i) overload to see the
     * view's state.
     */
    private DynamicObject row(int i) {
        return bill.getDynamicObjectCollection("billentry").get(i);
    }

    private static DynamicObject row(BillView view, int i) {
        return view.getModel().getDataEntity().getDynamicObjectCollection("billentry").get(i);
    }

    private static DynamicObject plan(DynamicObject row, int i) {
        return row.getDynamicObjectCollection("orderdeliverentry").get(i);
    }

    private BillView open() {
        // The bill is saved first so that openBill can load it by its primary key.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return FormHost.openBill("sm_xssalorder", bill.getPkValue());
    }

    /** The change model of the new change bill: row cancel on; qty may change, material not. */
    private static void changeModel() {
        // Each field row pairs an entry key and a field key with an enable flag; the tests check
        // qty editable and material locked after a cancelled kit child is reopened.
        DynamicObjectCollection fields = new DynamicObjectCollection();
        ChangeBillData.set(fields.addNew(), "entrykey", "billentry", "fieldkey", "qty", "enable", true);
        ChangeBillData.set(fields.addNew(), "entrykey", "billentry", "fieldkey", "material", "enable", false);
        ChangeBillData.save("msbd_changemodel", "xbillentity", "sm_xssalorder", "rowcancel", true, "entryentity", fields);
    }

    /** The pump row becomes a kit parent priced by its children, the valve row its child. */
    private void kit(String childChangeType) {
        // Kit handling only takes effect with the sm app parameter kitsales on.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        // The shared kitpid 7 links the valve row to the pump row; childChangeType lets a test
        // start the child cancelled (C) or kept (B).
        ChangeBillData.set(row(0), "producttype", "B", "kitpid", 7L, "pricemodel", "B");
        ChangeBillData.set(row(1), "producttype", "C", "kitpid", 7L, "pricemodel", "B", "kittransfermodel", "A",
                "entrychangetype", childChangeType);
    }

    @Test
    void selConfigOnlyOnRowsWithoutBusiness() {
        row(0).set("associatedqty", new BigDecimal("2"));
        row(1).set("entrychangetype", "C");
        BillView view = open();

        // Row 1 is cancelled, so the first click is refused with the cancelled-row tip.
        FormHost.clickRow(view, "billentry", 1);
        assertFalse(FormHost.clickItem(view, "tbmainentry", "selconfig"));
        // Row 0 has an associated quantity of 2, so the second click is refused with the tip
        // requiring associated quantities to be zero.
        FormHost.clickRow(view, "billentry", 0);
        assertFalse(FormHost.clickItem(view, "tbmainentry", "selconfig"));
        // Once the view is open, the value is cleared through the model; clearing it on the
        // in-memory bill would leave the view unchanged.
        view.getModel().setValue("associatedqty", BigDecimal.ZERO, 0);
        assertTrue(FormHost.clickItem(view, "tbmainentry", "selconfig"));

        // The expected order of the messages follows the order of the two refused clicks.
        assertEquals(List.of("tip: 取消行不允许选配。",
                "tip: 关联数量/关联应收数量/关联确认数量/关联采购数量/已调拨申请数量/已退库数量等于0时，才允许变更配置号。"),
                view.getMessages().subList(0, 2));
    }

    @Test
    void planModifyNeedsARowThatIsNotCancelled() {
        row(1).set("entrychangetype", "C");
        BillView view = open();

        FormHost.clickRow(view, "billentry", 1);
        assertFalse(FormHost.clickItem(view, "tbdeliverentry", "plan_modifyrow"));
        FormHost.clickRow(view, "billentry", 0);
        assertTrue(FormHost.clickItem(view, "tbdeliverentry", "plan_modifyrow"));

        // Exactly one message is expected: the refusal for row 1. The later click on row 0 adds
        // nothing.
        assertEquals(List.of("tip: 当前物料明细的变更方式为“取消”，不允许执行当前操作。"), view.getMessages());
    }

    @Test
    void deleteRowZeroesTheRowWhenRowCancelIsOn() {
        changeModel();
        // Row 0 already has a delivery-plan row (the next test reads it without adding one), so
        // this new type-A plan makes two. The expected single plan afterwards means the new plan
        // row is removed and the existing one turns to C.
        ChangeBillData.set(row(0).getDynamicObjectCollection("orderdeliverentry").addNew(), "delentrychangetype", "A",
                "d_planqty", BigDecimal.ONE);
        BillView view = open();
        view.<EntryGrid>getControl("billentry").selectRows(0);

        // With row cancel on in the change model, deleterow keeps the row but cancels it: qty and
        // amount become zero.
        FormHost.clickItem(view, "tbmainentry", "deleterow");

        assertEquals(0, row(view, 0).getBigDecimal("qty").signum());
        assertEquals(0, row(view, 0).getBigDecimal("amountandtax").signum());
        assertEquals(1, row(view, 0).getDynamicObjectCollection("orderdeliverentry").size());
        assertEquals("C", plan(row(view, 0), 0).getString("delentrychangetype"));
        // The unselected second row keeps its quantity of 4.
        assertEquals(0, new BigDecimal("4").compareTo(row(view, 1).getBigDecimal("qty")));
    }

    @Test
    void changeTypeOfARowMovesItsDeliveryPlan() {
        BillView view = open();
        IDataModel model = view.getModel();

        // Line type is cleared first; the cancel-then-restore round trip must put back data.goods.
        model.setValue("linetype", null, 0);
        model.setValue("entrychangetype", "C", 0);
        // Captured between the two changes, because the same plan row is switched back to B by the
        // next step.
        String cancelled = plan(row(view, 0), 0).getString("delentrychangetype");
        model.setValue("entrychangetype", "B", 0);

        assertEquals(data.goods.getPkValue(), ((DynamicObject) model.getValue("linetype", 0)).getPkValue());
        assertEquals("C", cancelled);
        assertEquals("B", plan(row(view, 0), 0).getString("delentrychangetype"));
    }

    @Test
    void toolbarClicksRecalculateThePlanAndReopenKits() {
        changeModel();
        kit("C");
        // The receipt-plan amounts checked below are derived from this 1500 total.
        bill.set("totalallamount", new BigDecimal("1500"));
        BillView view = open();
        view.<EntryGrid>getControl("billentry").selectRows(0);

        // The first receipt-plan row must come out at 450 for both the advance amount and the
        // unremain amount, out of the 1500 total.
        FormHost.clickItem(view, "advcontoolbarap2", "rec_modifyrow");
        DynamicObject rec = view.getModel().getDataEntity().getDynamicObjectCollection("recplanentry").get(0);
        assertEquals(0, new BigDecimal("450").compareTo(rec.getBigDecimal("r_recadvanceamount")));
        assertEquals(0, new BigDecimal("450").compareTo(rec.getBigDecimal("r_unremainamount")));
        // With the kit parent selected, modifyrow reopens the cancelled child; the change model
        // then allows qty and keeps material locked.
        FormHost.clickItem(view, "tbmainentry", "modifyrow");

        assertEquals("B", row(view, 1).getString("entrychangetype"));
        assertTrue(view.isEnable("qty", 1));
        assertFalse(view.isEnable("material", 1));
    }

    @Test
    void importNeedsTheNewChangeBillAndKeepsPlansInStep() {
        changeModel();
        List<Map<String, Object>> source = List.of(Map.of("billno", "XSDD-0002-X1", "org", Map.of("number", "1001"),
                "billentry", List.of(Map.of("material", Map.of("number", "M001"), "qty", new BigDecimal("5"),
                        "priceandtax", BigDecimal.TEN, "amountandtax", new BigDecimal("50"), "entrychangetype", "C",
                        "orderdeliverentry", List.of(Map.of("delentrychangetype", "B"), Map.of("delentrychangetype", "A"))),
                        Map.of("material", Map.of("number", "M002"), "qty", BigDecimal.ONE, "priceandtax", BigDecimal.TEN,
                                "amountandtax", BigDecimal.TEN, "entrychangetype", "B",
                                "orderdeliverentry", List.of(Map.of("delentrychangetype", "C"))))));

        // Still refused here, because the bill parameter has not yet been enabled; each refused
        // source row gets one message.
        List<String> refused = FormHost.importData("sm_xssalorder", source);
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);
        FormHost.importData("sm_xssalorder", source);

        assertEquals(List.of("row 1: 请先启用“基础服务云>公共设置>单据参数”中销售订单的“启用新销售订单变更单”。"), refused);
        List<DynamicObject> stored = MemoryStore.all("sm_xssalorder");
        assertEquals(2, stored.size());
        // The second stored bill is taken as the imported one.
        DynamicObject imported = stored.get(1);
        DynamicObject cancelled = imported.getDynamicObjectCollection("billentry").get(0);
        // The source row's entrychangetype C makes it a cancellation, so its quantity of 5 is
        // zeroed.
        assertEquals(0, cancelled.getBigDecimal("qty").signum());
        // Its two source plans (B and A) collapse into one plan marked C, and the kept M002 row's
        // plan is set to B even though the source said C.
        assertEquals(1, cancelled.getDynamicObjectCollection("orderdeliverentry").size());
        assertEquals("C", plan(cancelled, 0).getString("delentrychangetype"));
        assertEquals("B", plan(imported.getDynamicObjectCollection("billentry").get(1), 0).getString("delentrychangetype"));
        // The total is 10, because only the kept row's amount counts and the cancelled row's 50 is
        // dropped.
        assertEquals(0, BigDecimal.TEN.compareTo(imported.getBigDecimal("totalallamount")));
    }

    @Test
    void rowsAddedOnAChangeBillMadeByChangeAreNewAndAKitExpandsOnceOverThem() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);
        DynamicObjectCollection bom = new DynamicObjectCollection();
        // Each entry is a part number, a BOM quantity numerator and a denominator, e.g. P1 at 3/2
        // per kit.
        for (String[] part : new String[][] {{"P1", "3", "2"}, {"P2", "5", "1"}}) {
            DynamicObjectCollection attributes = new DynamicObjectCollection();
            attributes.addNew().set("fbasedataid_id", 1001L);
            DynamicObject master = ChangeBillData.save("bd_material", "number", part[0], "suite", false,
                    "serviceattribute", attributes);
            ChangeBillData.save("bd_materialsalinfo", "number", part[0], "masterid", master, "status", "C", "enable", "1",
                    "pricemodel", " ", "kittransfermodel", " ", "kitreturnmodel", " ", "kitstructctl", " ");
            ChangeBillData.set(bom.addNew(), "entrymaterial", master, "qtynumerator", new BigDecimal(part[1]),
                    "qtydenominator", new BigDecimal(part[2]));
        }
        DynamicObject kitMaster = ChangeBillData.save("bd_material", "number", "KA", "suite", true);
        DynamicObject kit = ChangeBillData.save("bd_materialsalinfo", "number", "KA", "masterid", kitMaster,
                "kitstructctl", "A", "kittransfermodel", "A", "enable", "1");
        ChangeBillData.save("msbd_kitbom", "number", "BOM-KA", "material", kitMaster, "status", "C", "enable", "1",
                "entryentity", bom);
        // The order gets a bill date and bill type 210 before it is saved, so that its change
        // operation can run.
        ChangeBillData.set(data.order, "bizdate", new Date(), "biztype", ChangeBillData.save("bd_biztype", "number", "210"));
        SaveServiceHelper.save(new DynamicObject[] {data.order});
        BillView order = FormHost.openBill("sm_salorder", data.order.getPkValue());
        order.invokeOperation("change");
        // The change operation shows the new change bill form, which is opened from the order's
        // shown forms.
        BillView view = (BillView) FormHost.open(order.getShownForms().get(0));
        IDataModel model = view.getModel();

        int row = model.createNewEntryRow("billentry");
        model.setValue("producttype", "B", row);
        model.setValue("material", kit, row);
        model.setValue("qty", new BigDecimal("4"), row);
        // The same kit row is expanded twice; the expected count below still allows only one set
        // of children.
        for (int i = 0; i < 2; i++) {
            view.<EntryGrid>getControl("billentry").selectRows(row);
            view.invokeOperation("expandkit");
        }
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        assertEquals("B", model.getValue("entrychangetype", 0));
        // The count adds the kit row and its two children, P1 and P2, once each, after the
        // existing rows.
        assertEquals(row + 3, model.getEntryRowCount("billentry"));
        for (int i = row; i < row + 3; i++) {
            assertEquals("A", model.getValue("entrychangetype", i));
        }
    }

    @Test
    void reExpandingAKitReplacesItsOldAndItsNewChildren() {
        kit("B");
        // A third row, added as new (A), is made a second child of the same kit parent 7.
        ChangeBillData.set(bill.getDynamicObjectCollection("billentry").addNew(), "material", row(1).get("material"),
                "producttype", "C", "kitpid", 7L, "entrychangetype", "A");
        DynamicObjectCollection attributes = new DynamicObjectCollection();
        attributes.addNew().set("fbasedataid_id", 1001L);
        DynamicObject part = ChangeBillData.save("bd_material", "number", "P1", "suite", false, "serviceattribute", attributes);
        ChangeBillData.save("bd_materialsalinfo", "number", "P1", "masterid", part, "status", "C", "enable", "1",
                "pricemodel", " ", "kittransfermodel", " ", "kitreturnmodel", " ", "kitstructctl", " ");
        DynamicObjectCollection bom = new DynamicObjectCollection();
        ChangeBillData.set(bom.addNew(), "entrymaterial", part, "qtynumerator", BigDecimal.ONE, "qtydenominator", BigDecimal.ONE);
        // The pump row's kit BOM holds a single part, P1, at 1/1.
        row(0).set("bom", ChangeBillData.save("msbd_kitbom", "number", "BOM-M001", "status", "C", "enable", "1",
                "entryentity", bom));
        ChangeBillData.set(bill, "bizdate", new Date(), "biztype", ChangeBillData.save("bd_biztype", "number", "210"));
        BillView view = open();

        view.<EntryGrid>getControl("billentry").selectRows(0);
        view.invokeOperation("expandkit");
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        // Both the old child (B) and the new child (A) are replaced by the one P1 child, leaving
        // two rows.
        assertEquals(2, view.getModel().getEntryRowCount("billentry"));
        assertEquals(part.getPkValue(), row(view, 1).getDynamicObject("material").getDynamicObject("masterid").getPkValue());
    }

    @Test
    void deletingAKitParentKeepsOnlyOldCancelledRows() {
        changeModel();
        kit("C");
        row(0).set("entrychangetype", "C");
        BillView view = open();
        // The cache value names row 1 as cancelled on the old bill.
        view.getPageCache().put("XOrderOldCancelRows", "1");
        // Row objects are captured before the delete and read afterwards, so the assertions see
        // the state of the entries that were deleted.
        DynamicObject parent = row(view, 0);
        DynamicObject child = row(view, 1);

        view.getModel().deleteEntryRows("billentry", new int[] {0, 1});

        // The parent, set to C here but not listed in the cache, goes back to B; only the listed
        // child stays C.
        assertEquals("B", parent.getString("entrychangetype"));
        assertEquals("C", child.getString("entrychangetype"));
    }

    @Test
    void displayLocksKitPricesProjectFieldsAndSupplyTransfer() {
        changeModel();
        kit("B");
        // The bill type becomes 250, and the child row is given a WBS source of pmts_demand_list,
        // a receivable joined amount and the service line type.
        bill.set("biztype", ChangeBillData.save("bd_biztype", "number", "250"));
        ChangeBillData.set(row(1), "bizwbssrcenitiy", "pmts_demand_list", "arjoinamount", BigDecimal.ONE,
                "linetype", data.service);

        BillView view = open();

        // The parent's price is locked because it is priced by its children, while the child's
        // price stays editable.
        assertFalse(view.isEnable("priceandtax", 0));
        assertTrue(view.isEnable("priceandtax", 1));
        // Which of the child's settings locks which field is not separated here; the parent, which
        // lacks them, keeps wbs editable.
        assertFalse(view.isEnable("e_stockorg", 1));
        assertFalse(view.isEnable("wbs", 1));
        assertFalse(view.isEnable("shipmentinvoice", 1));
        assertTrue(view.isEnable("wbs", 0));
        assertFalse(view.isEnable("supplytrans", 1));
    }
}
