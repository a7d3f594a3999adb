/*
 * Checks how a sales order fills and limits its salesperson, sales group and department. Each test
 * starts from a department under the test org, a user whose main org is that department, a sales
 * group created by the org, and a valid salesperson linking the user and the group. orderOfTheOrg
 * opens a new order with the org and bill type entered. The current org on the request context is
 * reset after each test.
 */
package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class BillBizInfoPluginTest {

    private TplData data;
    private DynamicObject dept;
    private DynamicObject group;
    private DynamicObject operator;

    /** Salesperson S01 (user 1, phone 13800000000, department 100101) of the org's sales group. */
    @BeforeEach
    void setUp() {
        data = new TplData();
        dept = TplData.save("bos_org", "number", "100101", "parent", data.org);
        DynamicObject user = TplData.save("bos_user", "id", 1L, "phone", "13800000000", "mainorg", dept);
        group = TplData.save("bd_operatorgroup", "number", "XSZ01", "operatorgrouptype", "XSZ", "enable", "1",
                "createorg", data.org);
        // operatorgrpid is given the group's id, not the group object.
        operator = TplData.save("bd_operator", "number", "S01", "operatorid", user, "operatorgrpid", group.getPkValue(),
                "invalid", false);
    }

    private BillView orderOfTheOrg() {
        BillView view = FormHost.openNew("sm_salorder");
        FormHost.enter(view, "org", data.org.getPkValue(), 0);
        FormHost.enter(view, "billtype", data.billType.getPkValue(), 0);
        return view;
    }

    @AfterEach
    void noCurrentOrg() {
        // Resets the org the first test puts on the request context, so it does not carry into
        // other tests.
        RequestContext.get().setOrgId(0L);
    }

    @Test
    void newOrderTakesTheValidSalespersonOfTheCurrentUser() {
        RequestContext.get().setOrgId((Long) data.org.getPkValue());
        // An invalid salesperson is not taken as the default, so the new order has none.
        operator.set("invalid", true);
        TplData.save(operator);
        assertNull(FormHost.openNew("sm_salorder").getModel().getValue("operator"));

        operator.set("invalid", false);
        TplData.save(operator);
        IDataModel model = FormHost.openNew("sm_salorder").getModel();
        assertEquals(operator.getPkValue(), ((DynamicObject) model.getValue("operator")).getPkValue());
        assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("operatorgroup")).getPkValue());
        // The department matches the main org of the salesperson's user.
        assertEquals(dept.getPkValue(), ((DynamicObject) model.getValue("dept")).getPkValue());
    }

    @Test
    void salespersonBringsGroupDepartmentAndPhoneAndClearingTheGroupClearsThem() {
        BillView view = orderOfTheOrg();
        IDataModel model = view.getModel();

        FormHost.enter(view, "operator", operator.getPkValue(), 0);
        assertEquals(group.getPkValue(), ((DynamicObject) model.getValue("operatorgroup")).getPkValue());
        assertEquals(dept.getPkValue(), ((DynamicObject) model.getValue("dept")).getPkValue());
        assertEquals("13800000000", ((Label) view.getControl("operatorphone")).getText());
        assertTrue(view.isEnable("operatorgroup"));

        // S02 has no user, so there is no phone; the label stays empty both on the open order and
        // when a stored order with S02 is opened.
        DynamicObject noUser = TplData.save("bd_operator", "number", "S02", "operatorgrpid", group.getPkValue(),
                "invalid", false);
        FormHost.enter(view, "operator", noUser.getPkValue(), 0);
        assertNull(((Label) view.getControl("operatorphone")).getText());
        DynamicObject stored = TplData.save("sm_salorder", "org", data.org, "operator", noUser);
        assertNull(((Label) FormHost.openBill("sm_salorder", stored.getPkValue()).getControl("operatorphone")).getText());

        // Clearing the group also clears the salesperson and the department it brought.
        FormHost.enter(view, "operatorgroup", null, 0);
        assertNull(model.getValue("operator"));
        assertNull(model.getValue("dept"));
    }

    @Test
    void lookUpListsKeepToTheSalesGroupsAndDepartmentsOfTheOrg() {
        BillView none = FormHost.openNew("sm_salorder");
        FormHost.enter(none, "billtype", data.billType.getPkValue(), 0);
        // Without an org the salesperson lookup does not open, and a tip asks for the sales org.
        assertNull(FormHost.clickF7(none, "operator", 0));
        assertEquals("tip: 请选择销售组织。", none.getMessages().get(0));

        BillView view = orderOfTheOrg();
        // S02 is invalid, and the lookup's filters exclude it: querying with them finds only S01.
        TplData.save("bd_operator", "number", "S02", "operatorgrpid", group.getPkValue(), "invalid", true);
        QFilter[] operators = FormHost.clickF7(view, "operator", 0).getListFilterParameter().getAllFilters()
                .toArray(new QFilter[0]);
        assertEquals(operator.getPkValue(), QueryServiceHelper.queryOne("bd_operator", "id", operators).get("id"));
        assertEquals(1, QueryServiceHelper.query("bd_operator", "id", operators).size());
        // Only the org's sales group can be picked, and the departments offered are the org itself
        // and its child department.
        assertEquals("[id in [" + group.getPkValue() + "]]",
                FormHost.clickF7(view, "operatorgroup", 0).getListFilterParameter().toString());
        assertEquals("[id in [" + data.org.getPkValue() + ", " + dept.getPkValue() + "]]",
                FormHost.clickF7(view, "dept", 0).getListFilterParameter().toString());
    }

    @Test
    void groupIsolationRefusesToSaveWithoutSalesperson() {
        // Group isolation is an sm parameter of this org; with it on, the group field is locked
        // and the page cache holds isdraw as "false".
        SystemParamServiceHelper.setAppParameter("sm", (Long) data.org.getPkValue(), "foperatorgroupisolate", true);
        BillView view = orderOfTheOrg();
        assertFalse(view.isEnable("operatorgroup"));
        assertEquals("false", view.getPageCache().get("isdraw"));

        // Save is refused until a salesperson is entered.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("tip: 当前销售组织已启用业务组数据隔离，请填写销售员。", view.getMessages().get(0));
        FormHost.enter(view, "operator", operator.getPkValue(), 0);
        assertTrue(view.invokeOperation("save").isSuccess());
    }
}
