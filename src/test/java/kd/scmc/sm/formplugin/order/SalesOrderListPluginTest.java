/*
 * Checks the sales order list's operations on orders written straight to the store, so no form
 * plugin runs when they are created. The tests cover the change log and change limited by per-org
 * rights, and audit recording a feature row only for orders whose receipt plan controls delivery.
 * They also cover the one-time upgrade of change models when the list opens, and which execution
 * report opens for a selection. Each test starts from OrderData.store(), picks rows with
 * FormHost.selectRows, and reads back the shown forms and the messages in the order they were
 * raised.
 */
package kd.scmc.sm.formplugin.order;

import static kd.scmc.sm.formplugin.order.OrderData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class SalesOrderListPluginTest {

    @BeforeEach
    void setUp() {
        OrderData.store();
    }

    /** A stored order of the org, with a pump row when withRow, and the given receipt control. */
    private static Object order(long org, boolean withRow, String controlSend) {
        // Builds the order as raw data with status B and a zero business date. It always gets one
        // receipt plan row whose r_controlsend carries controlSend, and a material row only when
        // withRow is true; the stored primary key is returned.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("org", org);
        bill.set("bizdate", new Date(0));
        bill.set("billstatus", "B");
        if (withRow) {
            bill.getDynamicObjectCollection("billentry").addNew().set("material", OrderData.PUMP);
        }
        bill.getDynamicObjectCollection("recplanentry").addNew().set("r_controlsend", controlSend);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill.getPkValue();
    }

    @Test
    void changeLogOpensForTheOrdersWhoseOrgAllowsIt() {
        Object allowed = order(OrderData.ORG, true, "");
        Object denied = order(OrderData.STOCK_ORG, true, "");
        // The right is denied only in STOCK_ORG, so of the two selected orders just the one in ORG
        // reaches the log's srcbillids parameter.
        PermissionServiceHelper.deny(OrderData.STOCK_ORG, "sm_salorder", "01RKP4/KBG34");
        ListView list = FormHost.openList("sm_salorder");
        FormHost.selectRows(list, allowed, denied);

        list.invokeOperation("changelog");

        ListShowParameter log = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("sm_xsalorderlog", log.getBillFormId());
        assertEquals(List.of(allowed), log.getCustomParam("srcbillids"));
    }

    @Test
    void changeIsRefusedWithoutTheRightInTheFirstOrdersOrg() {
        Object pk = order(OrderData.ORG, true, "");
        // The denial is on the change bill entity in the selected order's org; the operation fails
        // and the list records exactly one message.
        PermissionServiceHelper.deny(OrderData.ORG, "sm_xsalorder", "47156aff000000ac");
        ListView list = FormHost.openList("sm_salorder");
        FormHost.selectRows(list, pk);

        assertFalse(list.invokeOperation("change").isSuccess());
        assertEquals(List.of("message: 无销售订单变更单新增权，请联系管理员。"), list.getMessages());
    }

    @Test
    void auditOfOrdersControllingDeliveryRecordsTheFeature() {
        Object plain = order(OrderData.ORG, true, "");
        Object controlled = order(OrderData.ORG, true, "sm_salorder");
        ListView list = FormHost.openList("sm_salorder");
        FormHost.selectRows(list, plain);
        list.invokeOperation("audit");
        // An order with an empty receipt control leaves sm_featureopdata without rows; the check
        // is repeated after auditing the controlled order.
        assertFalse(QueryServiceHelper.exists("sm_featureopdata", null));

        FormHost.selectRows(list, controlled);
        list.invokeOperation("audit");
        assertTrue(QueryServiceHelper.exists("sm_featureopdata", null));
    }

    @Test
    void openingUpgradesTheChangeModelsOnceAndShowsTheChangeTabs() {
        DynamicObjectCollection billTypes = new DynamicObjectCollection();
        // The change model starts with one bill type row; after the list opens, that row must
        // carry the other long id asserted below.
        billTypes.addNew().set("billtype", 2444376661550974976L);
        DynamicObject model = save("msbd_changemodel", "srcbillentity", "sm_salorder", "xbillentity", "sm_xssalorder",
                "billtypeentry", billTypes);
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);

        ListView list = FormHost.openList("sm_salorder");
        // The list is opened twice, and the model must still hold 14 field rows afterwards, which
        // would fail if the second opening added them again.
        FormHost.openList("sm_salorder");

        model = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "msbd_changemodel", null);
        DynamicObjectCollection fields = model.getDynamicObjectCollection("entryentity");
        assertEquals(14, fields.size());
        // Field rows keep their order: index 4 is associatedprobaseqty, and the entry keys run as
        // listed, with two of them on the header.
        assertEquals("associatedprobaseqty", fields.get(4).getString("fieldkey"));
        assertEquals(List.of("billentry", "billentry", "billentry", "billentry", "billentry", "sm_salorder", "sm_salorder",
                "billentry", "billentry", "recplanentry", "recplanentry", "billentry", "billentry", "billentry"),
                fields.stream().map(field -> field.getString("entrykey")).collect(Collectors.toList()));
        assertEquals(2444377969142024192L, model.getDynamicObjectCollection("billtypeentry").get(0).getLong("billtype"));
        // With the enablexssalorderbill parameter on, the list shows bizchange and hides
        // tblchange.
        assertTrue(list.isVisible("bizchange") && !list.isVisible("tblchange"));
    }

    @Test
    void executionReportNeedsOrdersWithMaterialsOfOneOrgForTheOldReport() {
        Object first = order(OrderData.ORG, true, "");
        Object other = order(OrderData.STOCK_ORG, true, "");
        Object empty = order(OrderData.ORG, false, "");
        ListView list = FormHost.openList("sm_salorder");
        // Four clicks, each adding one message. No selection gives the select-data tip, and the
        // order without rows gives the no-result tip. Orders of ORG and STOCK_ORG open the new
        // report for both orgs, recorded as "form: " plus the parameter. After the menu denial,
        // the same two-org selection gets the tip refusing cross-org queries instead of a form.
        FormHost.clickItem(list, "toolbarap", "biz_billexecquery");
        FormHost.selectRows(list, empty);
        FormHost.clickItem(list, "toolbarap", "biz_billexecquery");
        FormHost.selectRows(list, first, other);
        FormHost.clickItem(list, "toolbarap", "biz_billexecquery");
        PermissionServiceHelper.denyMenu("/JJVQ13HQZAJ", "1565953166313259008");
        FormHost.clickItem(list, "toolbarap", "biz_billexecquery");

        ReportShowParameter report = (ReportShowParameter) list.getShownForms().get(0);
        assertEquals("sm_salorderbillrpt_new", report.getFormId());
        // Here the head_org filter holds a Set of both orgs, while the single-order form test gets
        // a List with one org.
        assertEquals(Set.of(OrderData.ORG, OrderData.STOCK_ORG), report.getQueryParam().getFilter().getValue("head_org"));
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 查询结果无数据，请检查。", "form: " + report,
                "tip: 不允许跨组织查询数据，请重新选择。"), list.getMessages());
    }
}
