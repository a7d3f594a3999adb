/*
 * Tests the list of the sm_xsalorder bill. Rows whose changestatus is "D" are left out of the
 * list. The list refuses to open once the sm_salorder parameter enablexssalorderbill is on. The
 * changedetail operation either opens sm_mdlogshow modally with the stored log JSON or leaves a
 * tip. Each test starts from an empty store, and save() builds the rows it needs from field/value
 * pairs.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class XSalesOrderListPluginTest {

    /**
     * Runs before every test so rows and parameters from one test never change another test's
     * counts, such as the single row expected below.
     */
    @BeforeEach
    void clear() {
        MemoryStore.clear();
        SystemParamServiceHelper.clearParameters();
    }

    /**
     * Arguments alternate field name and value; an odd count fails at values[i + 1]. Returns the
     * primary key so tests can match list rows or link log rows to the saved bill.
     */
    private static Object save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    @Test
    void listHidesDeletedChanges() {
        Object kept = save("sm_xsalorder", "billno", "X1", "changestatus", "A");
        save("sm_xsalorder", "billno", "X2", "changestatus", "D");

        ListView list = FormHost.openList("sm_xsalorder");

        // Of the "A" and "D" bills, only the "A" one is listed, so the count is 1 and that row's
        // key is the kept bill's.
        assertEquals(1, list.getRows().size());
        assertEquals(kept, list.getRows().get(0).getPkValue());
    }

    @Test
    void listRefusesToOpenWhenNewChangeBillIsOn() {
        // The switch lives on the sales order bill sm_salorder, yet it is the list of sm_xsalorder
        // that refuses to open.
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);

        ListView list = FormHost.openList("sm_xsalorder");

        assertFalse(list.isOpened());
        assertEquals(List.of("message: 销售订单已启用新销售订单变更单，请使用“新订单变更处理”。"), list.getMessages());
    }

    @Test
    void changeDetailShowsTheChangeLogOrATip() {
        Object logged = save("sm_xsalorder", "billno", "X1");
        Object unlogged = save("sm_xsalorder", "billno", "X2");
        // Only the first bill gets a log row, linked through xbillid, so the second changedetail
        // must fall back to the tip.
        save("sm_xsalorderlog", "xbillid", logged, "xmdjson_tag", "{\"qty\":[1,2]}");
        ListView list = FormHost.openList("sm_xsalorder");

        FormHost.selectRows(list, logged);
        list.invokeOperation("changedetail");
        FormHost.selectRows(list, unlogged);
        list.invokeOperation("changedetail");

        // Only the logged bill opened a form; the unlogged one added a tip, so the messages hold
        // the form entry first and the tip second.
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("sm_mdlogshow", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("{\"qty\":[1,2]}", shown.getCustomParam("mdlog"));
        assertEquals(List.of("form: " + shown, "tip: 无变更日志可查看。"), list.getMessages());
    }
}
