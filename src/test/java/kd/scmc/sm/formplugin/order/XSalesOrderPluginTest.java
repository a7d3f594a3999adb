/*
 * Tests the bill form of sm_xsalorder, the change bill built by ChangeBillData from an order. Each
 * test edits the in-memory bill, and open() saves it and opens the form by primary key. The tests
 * check which fields and buttons each row's change type unlocks: rows marked "C" are cancelled,
 * new rows get "A", and rows reopened by modify_entry or modify_rec get "B". They also cover the
 * toolbar checks, the change log shown for the bill's version, row deletion, line type and
 * discount rules, and kit price locking.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The old change bill sm_xsalorder, pushed from an audited sales order, with its plug-ins. */
class XSalesOrderPluginTest {
    /**
     * A field initialiser, so JUnit's new instance per test gives every test its own order and
     * change bill.
     */
    private final ChangeBillData data = new ChangeBillData();
    /**
     * Built but not yet stored; tests may change it freely until open() saves it.
     */
    private final DynamicObject bill = data.change("sm_xsalorder");

    /**
     * Reads the bill as the test built it, before the form opens; use the overload taking a view
     * to see what the form's operations changed.
     */
    private DynamicObject row(int i) {
        return bill.getDynamicObjectCollection("billentry").get(i);
    }

    /**
     * Reads through the opened form's model, where operations such as modify_entry and deletions
     * leave their results.
     */
    private static DynamicObject row(BillView view, int i) {
        return view.getModel().getDataEntity().getDynamicObjectCollection("billentry").get(i);
    }

    /** The valve row, its delivery plan and the second receipt plan row cancelled; then the bill opens. */
    private BillView openWithValveCancelled() {
        // Row 1 is cancelled, together with its first delivery plan row; the receipt plan row at
        // index 1 is cancelled too.
        row(1).set("entrychangetype", "C");
        row(1).getDynamicObjectCollection("orderdeliverentry").get(0).set("delentrychangetype", "C");
        bill.getDynamicObjectCollection("recplanentry").get(1).set("recentrychangetype", "C");
        return open();
    }

    private BillView open() {
        // Saving first is required, because openBill loads the bill by its primary key.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return FormHost.openBill("sm_xsalorder", bill.getPkValue());
    }

    @Test
    void openingLocksFieldsByChangeType() {
        BillView view = openWithValveCancelled();

        // The header org is locked while the reason stays open. On untouched row 0, qty is
        // editable but material is locked; cancelled row 1 locks qty. In the receipt plan, row 0
        // opens the rate but not the amount, and cancelled row 1 locks its item name.
        assertFalse(view.isEnable("org"));
        assertTrue(view.isEnable("reason"));
        FormHost.enter(view, "receiveaddress", "广州天河路1号", 0); // a header field the bill keeps open
        assertEquals("广州天河路1号", view.getModel().getValue("receiveaddress"));
        assertTrue(view.isEnable("qty", 0));
        assertFalse(view.isEnable("material", 0));
        assertFalse(view.isEnable("qty", 1));
        assertTrue(view.isEnable("r_recadvancerate", 0));
        assertFalse(view.isEnable("r_recadvanceamount", 0));
        assertFalse(view.isEnable("r_itemname", 1));
        assertTrue(view.isEnable("d_planqty", 0));
    }

    @Test
    void clickingACancelledRowOffersOnlyModify() {
        BillView view = openWithValveCancelled();

        // Selecting the cancelled row leaves modify_entry as the only way forward: delete, plan
        // row adding and its delivery plan qty are all locked. Selecting row 0 turns delete back
        // on.
        FormHost.clickRow(view, "billentry", 1);

        assertTrue(view.isEnable("modify_entry"));
        assertFalse(view.isEnable("deleterow"));
        assertFalse(view.isEnable("plan_addrow"));
        assertFalse(view.isEnable("d_planqty", 0));
        FormHost.clickRow(view, "billentry", 0);
        assertTrue(view.isEnable("deleterow"));
    }

    @Test
    void toolbarGate() {
        // With no bizdate, bar_save stops with the date tip, which is why that tip is the first
        // message.
        bill.set("bizdate", null);
        BillView view = open();
        // Once the permission item passed here is denied, bar_changedetail is refused with the
        // permission error.
        PermissionServiceHelper.deny(null, "sm_xsalorder", "01RKP4/KBG34");

        assertFalse(FormHost.clickItem(view, "advcontoolbarap2", "bar_save"));
        assertFalse(FormHost.clickItem(view, "advcontoolbarap2", "bar_changedetail"));
        PermissionServiceHelper.allowAll();
        // Deleting the stored bill under the open form makes bar_refresh fail with the not-found
        // error, the third message.
        MemoryStore.delete("sm_xsalorder", bill.getPkValue());
        assertFalse(FormHost.clickItem(view, "advcontoolbarap2", "bar_refresh"));
        assertEquals(List.of("tip: 请选择变更单日期。", "error: 无操作权限。", "error: 数据不存在，可能已被删除。"),
                view.getMessages());
    }

    @Test
    void changeDetailShowsTheLogOfThisVersion() {
        BillView view = open();
        view.invokeOperation("changedetail");
        // No log is stored yet, so changedetail opens nothing.
        assertTrue(view.getShownForms().isEmpty(), "no log of this version: nothing to show");
        // Two logs point at the same order and bill; only the one with srcbillversion "1" is
        // shown, so the version "0" log is passed over.
        ChangeBillData.save("sm_xsalorderlog", "srcbillid", data.order.getPkValue(), "xbillid", bill.getPkValue(),
                "srcbillversion", "0", "xmdjson_tag", "{\"old\":1}");
        ChangeBillData.save("sm_xsalorderlog", "srcbillid", data.order.getPkValue(), "xbillid", bill.getPkValue(),
                "srcbillversion", "1", "xmdjson_tag", "{\"qty\":[10,12]}");

        view.invokeOperation("changedetail");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("sm_mdlogshow", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("{\"qty\":[10,12]}", shown.getCustomParam("mdlog"));
    }

    @Test
    void modifyEntryReopensTheSelectedRow() {
        BillView view = openWithValveCancelled();

        // Without a selected row modify_entry fails, leaving the select-a-row tip as the first
        // message.
        assertFalse(view.invokeOperation("modify_entry").isSuccess());
        view.<EntryGrid>getControl("billentry").selectRows(1);
        view.invokeOperation("modify_entry");

        assertEquals("tip: 请选择一行进行操作。", view.getMessages().get(0));
        // modify_entry turns the cancelled row and its delivery plan row from "C" to "B". It
        // reopens qty but not material, and swaps which of modify_entry and deleterow is enabled.
        assertEquals("B", row(view, 1).getString("entrychangetype"));
        assertEquals("B", row(view, 1).getDynamicObjectCollection("orderdeliverentry").get(0).getString("delentrychangetype"));
        assertTrue(view.isEnable("qty", 1));
        assertFalse(view.isEnable("material", 1));
        assertFalse(view.isEnable("modify_entry"));
        assertTrue(view.isEnable("deleterow"));
    }

    @Test
    void modifyRecRecalculatesTheReceiptPlan() {
        // The receipt plan amounts below derive from this total: the expected 1050 is 70 % of
        // 1500.
        bill.set("totalallamount", new BigDecimal("1500"));
        BillView view = openWithValveCancelled();
        view.<EntryGrid>getControl("recplanentry").selectRows(1);

        // The toolbar click and the operation run in sequence. Afterwards row 1's advance amount
        // and its unremain amount both hold 1050, and the row is "B" again with only the rate
        // editable.
        FormHost.clickItem(view, "advcontoolbarap2", "modify_rec");
        view.invokeOperation("modify_rec");

        DynamicObject plan = view.getModel().getDataEntity().getDynamicObjectCollection("recplanentry").get(1);
        assertEquals(0, new BigDecimal("1050").compareTo(plan.getBigDecimal("r_recadvanceamount")));
        assertEquals(0, new BigDecimal("1050").compareTo(plan.getBigDecimal("r_unremainamount")));
        assertEquals("B", plan.getString("recentrychangetype"));
        assertTrue(view.isEnable("r_recadvancerate", 1));
        assertFalse(view.isEnable("r_recadvanceamount", 1));
    }

    @Test
    void deleteCancelsRowsWithoutBusiness() {
        // A non-zero associatedqty marks row 0 as having business, so deleting it is refused with
        // the tip naming row 1 (the count is 1-based).
        row(0).set("associatedqty", new BigDecimal("2"));
        BillView view = open();
        IDataModel model = view.getModel();
        // Gives row 1 an extra delivery plan row before the deletions.
        model.setEntryCurrentRowIndex("billentry", 1);
        model.createNewEntryRow("orderdeliverentry");

        model.deleteEntryRows("billentry", new int[] {0, 1});
        model.deleteEntryRow("billentry", 0);
        model.deleteEntryRow("billentry", 1);

        // No row is really removed: row 0 keeps "B", and row 1 becomes "C" with one delivery plan
        // row, itself "C", and qty locked.
        assertEquals(2, model.getEntryRowCount("billentry"));
        assertEquals("B", row(view, 0).getString("entrychangetype"));
        assertEquals("C", row(view, 1).getString("entrychangetype"));
        assertEquals(1, row(view, 1).getDynamicObjectCollection("orderdeliverentry").size());
        assertEquals("C", row(view, 1).getDynamicObjectCollection("orderdeliverentry").get(0).getString("delentrychangetype"));
        assertFalse(view.isEnable("qty", 1));
        assertEquals(List.of("tip: 第1行物料明细已发生业务，无法删除。"), view.getMessages());
    }

    @Test
    void newRowsAreAddNewAndReallyDeleted() {
        BillView view = open();
        IDataModel model = view.getModel();

        // New rows start as "A" with material editable and modify_entry off. Deleting a new row
        // really removes it, bringing the count back to 2.
        int row = model.createNewEntryRow("billentry");
        int plan = model.createNewEntryRow("recplanentry");

        assertEquals("A", model.getValue("entrychangetype", row));
        assertTrue(view.isEnable("material", row));
        assertFalse(view.isEnable("modify_entry"));
        assertEquals("A", model.getValue("recentrychangetype", plan));
        model.deleteEntryRow("billentry", row);
        assertEquals(2, model.getEntryRowCount("billentry"));
    }

    @Test
    void lineTypeAndDiscountChanges() {
        BillView view = open();
        IDataModel model = view.getModel();
        int added = model.createNewEntryRow("billentry");
        model.setValue("material", data.pump.getPkValue(), added);

        // Discount type "C" is refused with the first tip and cleared to "".
        model.setValue("discounttype", "C", 0);
        // Switching row 0 to the service line type sets supplytrans to false and locks it. On the
        // added row, which holds a material, the switch first asks to confirm, and Yes clears the
        // material.
        model.setValue("linetype", data.service.getPkValue(), 0);
        model.setValue("linetype", data.service.getPkValue(), added);
        FormHost.answerConfirm(view, MessageBoxResult.Yes);

        assertEquals("", model.getValue("discounttype", 0));
        assertFalse((Boolean) model.getValue("supplytrans", 0));
        assertFalse(view.isEnable("supplytrans", 0));
        assertEquals(null, model.getValue("material", added));
        assertEquals("tip: 旧变更不支持折扣方式为“折扣额”，请切换到新变更。", view.getMessages().get(0));
        assertTrue(view.getMessages().get(1).endsWith("切换“行类型”将清除当前分录物料信息，是否切换？ [YesNo]"));
    }

    @Test
    void kitRowsFollowTheirPriceModel() {
        // With kitsales on, row 0 is the parent ("B") and row 1 the child ("C") of kit 7, both
        // with price model "B". The parent's price is locked, while the child's price is open and
        // its stock org and supplier are locked.
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        ChangeBillData.set(row(0), "producttype", "B", "kitpid", 7L, "pricemodel", "B");
        ChangeBillData.set(row(1), "producttype", "C", "kitpid", 7L, "pricemodel", "B", "kittransfermodel", "A");

        BillView view = open();

        assertFalse(view.isEnable("priceandtax", 0));
        assertTrue(view.isEnable("priceandtax", 1));
        assertFalse(view.isEnable("e_stockorg", 1));
        assertFalse(view.isEnable("supplier", 1));
    }
}
