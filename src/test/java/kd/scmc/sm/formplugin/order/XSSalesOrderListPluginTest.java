/*
 * Checks that the sm_xssalorder list opens only while sm_salorder's enablexssalorderbill bill
 * parameter is on. With the parameter off, the list stays closed and reports a refusal message;
 * with it on, the list opens. Both lists are opened before any assertion runs, so the parameter is
 * left at TRUE afterwards.
 */
package kd.scmc.sm.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class XSSalesOrderListPluginTest {

    @Test
    void listOpensOnlyWhenNewChangeBillIsOn() {
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.FALSE);
        ListView refused = FormHost.openList("sm_xssalorder");
        SystemParamServiceHelper.setBillParameter("sm_salorder", "enablexssalorderbill", Boolean.TRUE);
        ListView opened = FormHost.openList("sm_xssalorder");

        assertFalse(refused.isOpened());
        // Only the first message is checked, and only by its prefix, so any text after the quoted
        // bill name may vary.
        assertTrue(refused.getMessages().get(0).startsWith("message: 销售订单未启用“新销售订单变更单”"));
        assertTrue(opened.isOpened());
    }
}
