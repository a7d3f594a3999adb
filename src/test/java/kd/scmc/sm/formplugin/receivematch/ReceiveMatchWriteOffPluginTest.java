/*
 * Tests the receipt-matching form sm_recmatch, where entry_a lists sales order receipt-plan rows
 * and entry_b lists the bills of the chosen write-off type. Before each test the store is cleared
 * and two write-off types are saved. One uses the HXLB_ORDER_PLAN id and pairs orders with
 * cas_recbill, the other gets an assigned id and pairs them with ar_receivedbill. The tests change
 * the writeofftype and custom parameters, then read columns, rows and messages. They cover which
 * columns show, validation of the match amount, the history link, the manual match check per
 * dimension and the query filters.
 */
package kd.scmc.sm.formplugin.receivematch;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

class ReceiveMatchWriteOffPluginTest {

    /**
     * These write-off type ids are set fresh before each test and are chosen on the form through
     * setValue("writeofftype").
     */
    private long casType, arType;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        // Each bill row names the entity, its org field, date field and write-off amount field;
        // both types share the same sales order row.
        String[] order = {"sm_salorder", "r_recsettleorg", "bizdate", "r_unremainamount"};
        casType = writeOffType(WriteOffTypeIdConst.HXLB_ORDER_PLAN, order, new String[] {"cas_recbill", "e_settleorg", "bizdate", "e_unlockamt"});
        // The null id leaves the key to the save, while casType keeps the fixed constant.
        arType = writeOffType(null, order, new String[] {"ar_receivedbill", "org", "bizdate", "e_unsettledamt"});
    }

    /**
     * The values are alternating field names and values, and an odd count would index past the
     * array.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A write-off type whose bill entry names the sales order and the matched bill: number, org, date and write-off field. */
    private static long writeOffType(Long id, String[]... billRows) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_writeofftype");
        type.set("id", id);
        // Each writeoffbillentry row points at a newly saved bos_entityobject whose number is the
        // bill's entity name.
        DynamicObjectCollection bills = new DynamicObjectCollection(new DynamicObjectType("writeoffbillentry"), type);
        for (String[] bill : billRows) {
            DynamicObject row = bills.addNew();
            row.set("writeoffbilltype", save("bos_entityobject", "number", bill[0]));
            row.set("orgfield", bill[1]);
            row.set("datefield", bill[2]);
            row.set("wffield", bill[3]);
        }
        type.set("writeoffbillentry", bills);
        SaveServiceHelper.save(new DynamicObject[] {type});
        // The key is unboxed into a long field, so the save must have assigned one even when the
        // id was null.
        return (Long) type.getPkValue();
    }

    private static FormView open(String billno) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sm_recmatch");
        parameter.setCustomParam("billno", billno);
        // The settlement org is passed by name, matching the south org saved in the query test.
        parameter.setCustomParam("r_recsettleorg", "华南公司");
        return FormHost.open(parameter);
    }

    private static String last(List<String> messages) {
        // The last message is taken, and an empty list would throw.
        return messages.get(messages.size() - 1);
    }

    @Test
    void columnsFollowTheWriteOffTypeAndTheConfiguredDimensions() {
        // The dimension member maps sm_salorder to recplanentry.r_material, which makes the
        // r_material_a column appear while no project dimension exists.
        DynamicObject member = save("bd_recpaydimember", "member", "bd_material", "enable", "1", "isrec", true);
        DynamicObjectCollection colmap = new DynamicObjectCollection(new DynamicObjectType("colmap"), member);
        colmap.addNew().set("businessbill", "sm_salorder");
        colmap.get(0).set("prfieldkey", "recplanentry.r_material");
        member.set("colmap", colmap);
        SaveServiceHelper.save(new DynamicObject[] {member});

        FormView view = open(null);
        assertTrue(view.isVisible("r_material_a"));
        assertFalse(view.isVisible("r_project_a"));
        // With no write-off type chosen, the receipt amount column of entry_b stays hidden.
        assertFalse(view.isVisible("e_unlockamt_cur_b"));

        // Choosing a type shows its own amount column, hides the other type's, and retitles the
        // bizdate_b header.
        view.getModel().setValue("writeofftype", casType);
        EntryGrid grid = view.getControl("entry_b");
        assertTrue(view.isVisible("e_unlockamt_cur_b"));
        assertFalse(view.isVisible("e_unsettledamt_cur_b"));
        assertEquals("业务日期", ((LocaleString) grid.getColumnProperty("bizdate_b", "header")).getLocaleValue());
        view.getModel().setValue("writeofftype", arType);
        assertTrue(view.isVisible("e_unsettledamt_cur_b"));
        assertEquals("收款日期", ((LocaleString) grid.getColumnProperty("bizdate_b", "header")).getLocaleValue());
    }

    @Test
    void matchAmountsMustBePositiveAndHistoryOpensTheOrderRecords() {
        FormView view = open("XSDD-1");
        int row = view.getModel().createNewEntryRow("entry_a");
        // A negative match amount is refused with an error, and a positive one is accepted.
        assertFalse(FormHost.enter(view, "r_unremainamount_cur_a", new BigDecimal("-5"), row));
        assertEquals("error: 本次匹配金额应大于0。", last(view.getMessages()));
        assertTrue(FormHost.enter(view, "r_unremainamount_cur_a", new BigDecimal("5"), row));
        // Other fields take any text, and may be cleared.
        assertTrue(FormHost.enter(view, "billno_a", "XSDD-2", row));
        assertTrue(FormHost.enter(view, "billno_a", null, row));

        // The history button opens the sm_somatch list, passing this form's billno on.
        FormHost.clickItem(view, "toolbarap", "btn_matchhistory");
        ListShowParameter history = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("sm_somatch", history.getBillFormId());
        assertEquals("XSDD-1", history.getCustomParam("billno"));
    }

    @Test
    void manualMatchNeedsSelectedRowsWithEqualAmountsPerDimension() {
        // One dimension maps r_material on both bills, so rows of both grids are grouped by
        // material within it.
        DynamicObject dim = save("bd_recpaydim", "name", "按物料");
        DynamicObject member = save("bd_recpaydimember", "recpaydim", dim, "member", "bd_material");
        DynamicObjectCollection colmap = new DynamicObjectCollection(new DynamicObjectType("colmap"), member);
        for (String bill : new String[] {"sm_salorder", "cas_recbill"}) {
            DynamicObject map = colmap.addNew();
            map.set("businessbill", bill);
            map.set("prfieldkey", "r_material");
            map.set("matfieldkey", "r_material");
        }
        member.set("colmap", colmap);
        SaveServiceHelper.save(new DynamicObject[] {member});
        DynamicObject master = save("bd_material", "number", "M1", "name", "水泵");
        // The material row points at its master through masterid; the order row uses the material
        // and the receipt row the master, and the message at 396 reports them in one group.
        DynamicObject material = save("bd_material", "number", "M1", "name", "水泵", "masterid", master);

        FormView view = open("XSDD-1");
        IDataModel model = view.getModel();
        model.setValue("writeofftype", casType);
        // Running wfmanual with no selected rows only gives a tip.
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        assertEquals("tip: 请选择销售订单和预收款需要执行匹配的数据。", last(view.getMessages()));

        int a = model.createNewEntryRow("entry_a");
        model.setValue("recdimension_a", dim.getPkValue(), a);
        model.setValue("r_material_a", material.getPkValue(), a);
        model.setValue("r_unremainamount_cur_a", new BigDecimal("100"), a);
        int b = model.createNewEntryRow("entry_b");
        model.setValue("recdimension_b", dim.getPkValue(), b);
        model.setValue("r_material_b", master.getPkValue(), b);
        model.setValue("e_unlockamt_cur_b", new BigDecimal("80"), b);
        ((EntryGrid) view.getControl("entry_a")).selectRows(a);
        ((EntryGrid) view.getControl("entry_b")).selectRows(b);
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        // A mismatch of 100 against 80 in the dimension group is an error naming the dimension and
        // the material.
        assertEquals("error: 收款维度[按物料[水泵]]下：销售订单的本次匹配金额100与cas_recbill的本次匹配金额80不一致，请调整后重试。",
                last(view.getMessages()));

        model.setValue("e_unlockamt_cur_b", new BigDecimal("100"), b);
        // Equal amounts of 100 let the manual match succeed.
        assertTrue(view.invokeOperation("wfmanual").isSuccess());

        // A receipt row with no dimension forms a group that no order row shares.
        int b2 = model.createNewEntryRow("entry_b");
        model.setValue("e_unlockamt_cur_b", new BigDecimal("30"), b2);
        ((EntryGrid) view.getControl("entry_b")).selectRows(new int[] {b, b2}, b2);
        // The group of dimensionless rows has 0 on the order side against 30, so it fails even
        // though the dimension group balances.
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        assertEquals("error: 销售订单（无收款维度）的本次匹配金额0与cas_recbill（无收款维度）的本次匹配金额30不一致，请调整后重试。",
                last(view.getMessages()));

        // Rows with no dimension at all pass the plug-in's check, not the page's balance.
        int a2 = model.createNewEntryRow("entry_a");
        model.setValue("r_unremainamount_cur_a", new BigDecimal("50"), a2);
        ((EntryGrid) view.getControl("entry_a")).selectRows(a2);
        ((EntryGrid) view.getControl("entry_b")).selectRows(b2);
        assertFalse(view.invokeOperation("wfmanual").isSuccess());
        // The refusal here comes as a confirmation with OK, not as the plug-in's error.
        assertEquals("confirm: 本次匹配金额不相等，请重新选择。 [OK]", last(view.getMessages()));
    }

    /** A stored sales order of 2024-05-06 with a receipt plan row per settlement org and unreceived amount. */
    private static void order(String billno, Object... plan) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", billno);
        // The order date is fixed at the start of the day in the system zone, so that the bizdate
        // parameter set later selects it.
        order.set("bizdate", Date.from(LocalDate.of(2024, 5, 6).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        for (int i = 0; i < plan.length; i += 2) {
            DynamicObject row = order.getDynamicObjectCollection("recplanentry").addNew();
            row.set("r_recsettleorg", plan[i]);
            row.set("r_unremainamount", new BigDecimal((String) plan[i + 1]));
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    /** A stored receipt dated this many days from today, with header values and one row of its entry. */
    private static void receipt(String entity, int days, Object[] header, Object... row) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("bizdate", Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entry"), bill);
        // Header pairs and row pairs are walked together up to the longer array; the first row
        // value creates the single entry row, and later values reuse it.
        for (int i = 0; i < Math.max(header.length, row.length); i += 2) {
            if (i < header.length) {
                bill.set((String) header[i], header[i + 1]);
            }
            if (i < row.length) {
                (rows.isEmpty() ? rows.addNew() : rows.get(0)).set((String) row[i], row[i + 1]);
            }
        }
        // The built collection replaces the bill's entry before the save.
        bill.set("entry", rows);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    @Test
    void queryListsTheOrderAndReceiptRowsThatPassTheFiltersOfThePage() {
        DynamicObject south = save("bos_org", "number", "A1", "name", "华南公司");
        DynamicObject north = save("bos_org", "number", "A2", "name", "华北公司");
        // XSDD-1 has a south plan of 100 and a north plan of 40; XSDD-2 has south 70.
        order("XSDD-1", south, "100", north, "40");
        order("XSDD-2", south, "70");
        // There are three receipts: south today 60, north today 50, and south tomorrow 30.
        receipt("cas_recbill", 0, new Object[0], "e_settleorg", south, "e_unlockamt", new BigDecimal("60"));
        receipt("cas_recbill", 0, new Object[0], "e_settleorg", north, "e_unlockamt", new BigDecimal("50"));
        receipt("cas_recbill", 1, new Object[0], "e_settleorg", south, "e_unlockamt", new BigDecimal("30"));

        FormView view = open("XSDD-1");
        IDataModel model = view.getModel();
        model.setValue("wfscheme", save("bd_writeoffscheme", "number", "FA-1").getPkValue());
        model.setValue("writeofftype", casType);
        // Without the order date no order is listed; the org's receipts up to today are.
        assertEquals("tip: 查询“销售订单”时，需要指定结算组织和订单日期作为过滤条件。", last(view.getMessages()));
        assertEquals(0, model.getEntryRowCount("entry_a"));
        // Only the south receipt dated today is kept: the north one fails the org filter and
        // tomorrow's fails the date.
        assertEquals(1, model.getEntryRowCount("entry_b"));
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) model.getValue("e_unlockamt_cur_b", 0)));

        view.getFormShowParameter().setCustomParam("bizdate", "2024-05-06");
        view.invokeOperation("query");
        // Once the date is given, only XSDD-1's south plan row is listed, with its 100.
        assertEquals(1, model.getEntryRowCount("entry_a"));
        assertEquals("XSDD-1", model.getValue("billno_a", 0));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("r_unremainamount_cur_a", 0)));

        // An org that has not finished its receivable initialisation shows no advance receipts.
        receipt("ar_receivedbill", 0, new Object[] {"org", south}, "e_unsettledamt", new BigDecimal("80"));
        // The org is now also named by number, A1, before switching to the ar_receivedbill type.
        view.getFormShowParameter().setCustomParam("settleorgnumber", "A1");
        model.setValue("writeofftype", arType);
        // The south advance receipt of 80 stays hidden until an ar_init record marks the org's
        // initialisation finished and the query is run again.
        assertEquals(0, model.getEntryRowCount("entry_b"));
        save("ar_init", "org", south, "isfinishinit", true);
        view.invokeOperation("query");
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) model.getValue("e_unsettledamt_cur_b", 0)));
    }
}
