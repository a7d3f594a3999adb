/*
 * Drives a sales order form through BillView and FormHost, as a user would, and checks its kit
 * handling. Most tests start from kitOrder, which loads base data with the flag on and makes row 0
 * the kit parent K × 10. Others start from expanded, which also selects row 0 and runs expandkit,
 * leaving the parent and two child rows. Results are read from field values, enable and visible
 * states, and the newest view message, which carries its tip or confirm prefix. A pending confirm
 * is settled with FormHost.answerConfirm.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.servicehelper.MemoryStore;

/** The kit jobs of KitSalesPlugin on a sales order: a kit K of 10 expands into 20 × C1 and 15 × C2. */
class KitSalesPluginTest {

    /** A new order with kit sales on and one kit parent row K × 10. */
    private static BillView kitOrder() {
        KitData.store(true);
        BillView view = KitData.newOrder(false);
        kitRow(view.getModel(), 0);
        return view;
    }

    /** Makes the row a kit parent row K × 10. */
    private static void kitRow(IDataModel model, int row) {
        // The line type is set inside beginInit/endInit, which on the platform keeps field-change
        // events from firing. Only the producttype, material and qty changes after it go through
        // the plug-in.
        model.beginInit();
        model.setValue("linetype", KitData.LINE_1001, row);
        model.endInit();
        model.setValue("producttype", "B", row);
        model.setValue("material", KitData.KIT, row);
        model.setValue("qty", BigDecimal.TEN, row);
    }

    private static void select(BillView view, int... rows) {
        EntryGrid grid = view.getControl("billentry");
        // The first listed row also becomes the focused row. An empty array would fail on rows[0].
        grid.selectRows(rows, rows[0]);
    }

    private static BillView expanded() {
        BillView view = kitOrder();
        select(view, 0);
        view.invokeOperation("expandkit");
        return view;
    }

    private static Object value(BillView view, String key, int row) {
        return view.getModel().getValue(key, row);
    }

    private static String lastMessage(BillView view) {
        // Throws if the view has not shown any message yet.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void kitColumnsShowOnlyOnKitBills() {
        BillView kit = kitOrder();
        assertFalse(kit.isVisible("addrow"));
        assertTrue(kit.isVisible("kitqty"));
        KitData.store(false);
        BillView plain = FormHost.openNew("sm_salorder");
        assertFalse(plain.isVisible("kitqty"));
        assertFalse(plain.isVisible("expandkit"));
    }

    @Test
    void bindingLocksParentPricedByChildren() {
        BillView view = expanded();
        view.updateView("billentry");
        // Parent row 0 locks material and priceandtax. Child row 1 keeps priceandtax open but
        // locks price and entrysettleorg. These checks come after updateView of the entry.
        assertFalse(view.isEnable("material", 0));
        assertFalse(view.isEnable("priceandtax", 0));
        assertTrue(view.isEnable("priceandtax", 1));
        assertFalse(view.isEnable("price", 1));
        assertFalse(view.isEnable("entrysettleorg", 1));
    }

    @Test
    void pickersAreFilteredByRowKind() {
        BillView view = expanded();
        assertTrue(FormHost.clickF7(view, "material", 0).getListFilterParameter().getQFilters().toString()
                .contains("masterid.suite"));
        ListShowParameter lineTypes = FormHost.clickF7(view, "linetype", 1);
        assertTrue(lineTypes.getListFilterParameter().getQFilters().toString().contains(String.valueOf(KitData.LINE_1001)));
        // The new row gets index 3, after the parent and its two children. With no material, its
        // bom picker opens nothing and the view asks for a material.
        view.getModel().createNewEntryRow("billentry");
        assertNull(FormHost.clickF7(view, "bom", 3));
        assertEquals("tip: 请选择物料编码。", lastMessage(view));
    }

    @Test
    void insertIsRefusedWhileKitRowsExist() {
        BillView view = kitOrder();
        select(view, 0);
        assertFalse(view.invokeOperation("insertentry").isSuccess());
        assertEquals("tip: 存在套件产品，不允许使用该操作。", lastMessage(view));
    }

    @Test
    void newChildIsAddedBelowItsParent() {
        BillView view = kitOrder();
        select(view, 0);
        // The child goes to row 1, directly under the parent, and shares the parent's kitpid and
        // kitproduct. Running newchild on that child is refused, and the message counts rows from
        // 1, so index 1 reads as row 2.
        view.invokeOperation("newchild");
        assertEquals("C", value(view, "producttype", 1));
        assertEquals(value(view, "kitpid", 0), value(view, "kitpid", 1));
        assertEquals(KitData.KIT_M, ((DynamicObject) value(view, "kitproduct", 1)).getPkValue());
        select(view, 1);
        assertFalse(view.invokeOperation("newchild").isSuccess());
        assertEquals("tip: 物料明细第2行，产品类别=“套件父项”，才允许增子行。", lastMessage(view));
    }

    @Test
    void expandKitAppendsTheBomComponents() {
        BillView view = expanded();
        // Worked numbers: K × 10 expands to 20 × C1 and 15 × C2, which is 2 and 1.5 per kit, for
        // three rows in all. The parent takes the BOM and the children take line type LINE_2001.
        // Expanding again asks before overwriting.
        assertEquals(3, view.getModel().getEntryRowCount("billentry"));
        assertEquals(KitData.BOM, ((DynamicObject) value(view, "bom", 0)).getPkValue());
        assertEquals(0, new BigDecimal(20).compareTo((BigDecimal) value(view, "qty", 1)));
        assertEquals(0, new BigDecimal(15).compareTo((BigDecimal) value(view, "qty", 2)));
        assertEquals(KitData.LINE_2001, ((DynamicObject) value(view, "linetype", 2)).getPkValue());
        select(view, 0);
        view.invokeOperation("expandkit");
        assertEquals("confirm: 物料明细第1行，已存在子项，是否覆盖？ [YesNo]", lastMessage(view));
    }

    @Test
    void reExpandingAKitKeepsTheLocksOfTheRowsBelow() {
        BillView view = kitOrder();
        // A second kit parent goes to row 1. Expanding row 0 inserts two children and pushes that
        // parent to row 3. Re-expanding with Yes must leave row 3 a parent with entrysettleorg
        // enabled, while child row 1 stays locked.
        kitRow(view.getModel(), view.getModel().createNewEntryRow("billentry"));
        select(view, 0);
        view.invokeOperation("expandkit");
        view.updateView("billentry");
        assertTrue(view.isEnable("entrysettleorg", 3) && !view.isEnable("entrysettleorg", 1));
        select(view, 0);
        view.invokeOperation("expandkit");
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals("B", value(view, "producttype", 3));
        assertTrue(view.isEnable("entrysettleorg", 3));
        assertFalse(view.isEnable("entrysettleorg", 1));
    }

    @Test
    void deletingAParentTakesItsChildren() {
        BillView view = expanded();
        select(view, 0);
        // Deleting a parent first asks, and Yes removes the parent together with both children.
        // Later, kitstructctl in the store is changed after the order is already open, and
        // deleting a child is then refused. The setting is therefore read at delete time.
        assertFalse(view.invokeOperation("deleteentry").isSuccess());
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("billentry"));
        view = expanded();
        MemoryStore.get("bd_materialsalinfo", KitData.KIT).set("kitstructctl", "B");
        select(view, 1);
        assertFalse(view.invokeOperation("deleteentry").isSuccess());
        assertTrue(lastMessage(view).endsWith("对应套件父项“K1”在物料销售信息中单据套件结构控制为“可调整”时，才允许删行。"));
    }

    @Test
    void deletingAllChildrenFreesTheParentMaterial() {
        BillView view = expanded();
        assertFalse(view.isEnable("material", 0));
        // Removing both children at once succeeds, keeps the parent, unlocks its material and
        // moves the selection back to row 0.
        select(view, 1, 2);
        assertTrue(view.invokeOperation("deleteentry").isSuccess());
        assertEquals(1, view.getModel().getEntryRowCount("billentry"));
        assertTrue(view.isEnable("material", 0));
        assertEquals(0, ((EntryGrid) view.getControl("billentry")).getSelectRows()[0]);
    }

    @Test
    void aChildKeepsItsKitWhenItsMaterialChanges() {
        BillView view = kitOrder();
        // The parent's settle org is set before the child exists. After its material changes, the
        // child still has type C, price model B, kit qty 1 and that org.
        view.getModel().setValue("entrysettleorg", KitData.ORG, 0);
        select(view, 0);
        view.invokeOperation("newchild");
        FormHost.clickF7(view, "material", 1);
        view.getModel().setValue("material", KitData.C1, 1);
        assertEquals("C", value(view, "producttype", 1));
        assertEquals("B", value(view, "pricemodel", 1));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) value(view, "kitqty", 1)));
        assertEquals(KitData.ORG, ((DynamicObject) value(view, "entrysettleorg", 1)).getPkValue());
    }

    @Test
    void productTypeChangesAreGuarded() {
        BillView view = expanded();
        // While children exist, switching the parent to C or A is undone and it stays B. Only the
        // message from the last attempt is checked.
        view.getModel().setValue("producttype", "C", 0);
        assertEquals("B", value(view, "producttype", 0));
        view.getModel().setValue("producttype", "A", 0);
        assertEquals("B", value(view, "producttype", 0));
        assertEquals("tip: 已经存在套件子项，不允许切换产品类别。", lastMessage(view));
    }

    @Test
    void childrenFollowTheParentTransferModelAndSettleOrg() {
        BillView view = expanded();
        // Transfer model and settle org set on the parent reach child row 2. Clearing the parent's
        // transfer model to empty text is reverted to B.
        view.getModel().setValue("kittransfermodel", "B", 0);
        view.getModel().setValue("entrysettleorg", KitData.ORG, 0);
        assertEquals("B", value(view, "kittransfermodel", 2));
        assertEquals(KitData.ORG, ((DynamicObject) value(view, "entrysettleorg", 2)).getPkValue());
        view.getModel().setValue("kittransfermodel", "", 0);
        assertEquals("B", value(view, "kittransfermodel", 0));
    }

    @Test
    void aNewBomClearsTheChildrenOnceConfirmed() {
        BillView view = expanded();
        // Clearing the bom first makes the next set a change from null. The new BOM stays unset
        // until the confirm gets Yes, which applies it and removes both children.
        view.getModel().setValue("bom", null, 0);
        view.getModel().setValue("bom", KitData.BOM, 0);
        assertNull(value(view, "bom", 0));
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals(KitData.BOM, ((DynamicObject) value(view, "bom", 0)).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("billentry"));
    }

    @Test
    void aNewLineTypeClearsTheKitOnceConfirmed() {
        BillView view = expanded();
        // No keeps LINE_1001 on the parent. Yes removes the children and clears the parent's
        // material.
        FormHost.enter(view, "linetype", KitData.LINE_2001, 0);
        FormHost.answerConfirm(view, MessageBoxResult.No);
        assertEquals(KitData.LINE_1001, ((DynamicObject) value(view, "linetype", 0)).getPkValue());
        FormHost.enter(view, "linetype", KitData.LINE_2001, 0);
        FormHost.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("billentry"));
        assertNull(value(view, "material", 0));
    }

    @Test
    void aCopiedKitIsRelinked() {
        BillView view = expanded();
        Object oldPid = value(view, "kitpid", 0);
        // After copy the parent has a new pk, its kitpid equals that pk, and child row 2 points to
        // it as well.
        view.invokeOperation("copy");
        Object newPid = value(view, "kitpid", 0);
        assertFalse(oldPid.equals(newPid));
        assertEquals(view.getModel().getEntryRowEntity("billentry", 0).getPkValue(), newPid);
        assertEquals(newPid, value(view, "kitpid", 2));
    }

    @Test
    void inventoryQueryForgetsTheF7Row() {
        BillView view = kitOrder();
        FormHost.clickF7(view, "material", 0);
        // Opening the material picker on row 0 caches the row index as the text "0". The inventory
        // query removes that key.
        assertEquals("0", view.getPageCache().get("SELECT_MATERIALROW"));
        view.invokeOperation("scmcinvquery");
        assertNull(view.getPageCache().get("SELECT_MATERIALROW"));
    }
}
