package kd.scmc.sm.formplugin.receivematch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

class ReceiveMatchWriteOffPluginTest {

    private long casType, arType;

    @BeforeEach
    void storeBaseData() {
        MemoryStore.clear();
        casType = writeOffType(WriteOffTypeIdConst.HXLB_ORDER_PLAN, "cas_recbill");
        arType = writeOffType(null, "ar_receivedbill");
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A write-off type whose bill entry names the sales order and the matched bill. */
    private static long writeOffType(Long id, String matchedBill) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_writeofftype");
        type.set("id", id);
        DynamicObjectCollection bills = new DynamicObjectCollection(new DynamicObjectType("writeoffbillentry"), type);
        for (String bill : new String[] {"sm_salorder", matchedBill}) {
            bills.addNew().set("writeoffbilltype", save("bos_entityobject", "number", bill));
        }
        type.set("writeoffbillentry", bills);
        SaveServiceHelper.save(new DynamicObject[] {type});
        return (Long) type.getPkValue();
    }

    private static FormView open(String billno) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sm_recmatch");
        parameter.setCustomParam("billno", billno);
        parameter.setCustomParam("r_recsettleorg", "华南公司");
        return FormHost.open(parameter);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void columnsFollowTheWriteOffTypeAndTheConfiguredDimensions() {
        DynamicObject member = save("bd_recpaydimember", "member", "bd_material", "enable", "1", "isrec", true);
        DynamicObjectCollection colmap = new DynamicObjectCollection(new DynamicObjectType("colmap"), member);
        colmap.addNew().set("businessbill", "sm_salorder");
        colmap.get(0).set("prfieldkey", "recplanentry.r_material");
        member.set("colmap", colmap);
        SaveServiceHelper.save(new DynamicObject[] {member});

        FormView view = open(null);
        assertTrue(view.isVisible("r_material_a"));
        assertFalse(view.isVisible("r_project_a"));
        assertFalse(view.isVisible("e_unlockamt_cur_b"));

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
        assertFalse(FormHost.enter(view, "r_unremainamount_cur_a", new BigDecimal("-5"), row));
        assertEquals("error: 本次匹配金额应大于0。", last(view.getMessages()));
        assertTrue(FormHost.enter(view, "r_unremainamount_cur_a", new BigDecimal("5"), row));

        FormHost.clickItem(view, "toolbarap", "btn_matchhistory");
        ListShowParameter history = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("sm_somatch", history.getBillFormId());
        assertEquals("XSDD-1", history.getCustomParam("billno"));
    }

    @Test
    void manualMatchNeedsSelectedRowsWithEqualAmountsPerDimension() {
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
        DynamicObject material = save("bd_material", "number", "M1", "name", "水泵", "masterid", master);

        FormView view = open("XSDD-1");
        IDataModel model = view.getModel();
        model.setValue("writeofftype", casType);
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
        assertEquals("error: 收款维度[按物料[水泵]]下：销售订单的本次匹配金额100与cas_recbill的本次匹配金额80不一致，请调整后重试。",
                last(view.getMessages()));

        model.setValue("e_unlockamt_cur_b", new BigDecimal("100"), b);
        assertTrue(view.invokeOperation("wfmanual").isSuccess());
    }

    @Test
    void writeOffFrameworkGetsTheFiltersOfTheCaller() {
        FormView view = open("XSDD-1");
        ReceiveMatchWriteOffPlugin plugin = (ReceiveMatchWriteOffPlugin) view.getPlugins().get(0);
        Map<String, Object> pageData = new HashMap<>();
        pageData.put("view", view);
        List<QFilter> filters = new ArrayList<>();
        plugin.addBillFilter("entry_a", "sm_salorder", filters, pageData);
        assertEquals("[billno = [XSDD-1]]", filters.toString());

        // An org that has not finished its receivable initialisation shows no advance receipts.
        view.getFormShowParameter().setCustomParam("settleorgnumber", "A1");
        filters.clear();
        plugin.addBillFilter("entry_b", "ar_receivedbill", filters, pageData);
        assertEquals("[1!=1]", filters.toString());

        String condition = plugin.addDefaultPageFilterConditon(view, "entry_a");
        assertTrue(condition.contains("r_recsettleorg.name") && condition.contains("XSDD-1"), condition);
        assertNull(plugin.addDefaultPageFilterConditon(view, "entry_c"));
        assertEquals("查询“收款单”时，需要指定结算组织和业务日期作为过滤条件。", plugin.wfQueryCheckMessage("收款单", "cas_recbill"));
    }
}
