/*
 * Exercises the quote strategy list with the sales price model parameter switched on, over one
 * new-mode and one old-mode strategy. On open, the mode filter defaults to "1" and HASINIT is set
 * to "1", unless a stored filter scheme exists for the form. A search drops both, and copy is
 * refused for several selected rows or for an old-mode row.
 */
package kd.scmc.pms.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.FilterColumn;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SalQuoteStrategyListPluginTest {

    private Object newMode;
    private Object oldMode;

    @BeforeEach
    void storeStrategies() {
        MemoryStore.clear();
        // The current user is "1", the same text as the last column of the filter scheme row
        // inserted by the first test.
        RequestContext.get().setUserId("1");
        SystemParamServiceHelper.setAppParameter("sm", null, "salepricemodel", Boolean.TRUE);
        newMode = save(true);
        oldMode = save(false);
    }

    private static Object save(boolean isNewMode) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("plat_quotestrategy");
        obj.set("isnewmode", isNewMode);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    private static List<Object> pks(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void listDefaultsToTheModeOfThePriceModelParameter() {
        ListView list = FormHost.openList("sm_quotestrategy");
        // The scheme row is inserted after the first open and deleted after the second, so only
        // withDefaultScheme sees it.
        DB.execute(DBRoute.of("sys"), "INSERT INTO t_bas_filterscheme VALUES ('s1', 'sm_quotestrategy', 1, '1')", null);
        ListView withDefaultScheme = FormHost.openList("sm_quotestrategy");
        DB.execute(DBRoute.of("sys"), "DELETE FROM t_bas_filterscheme WHERE fschemeid = 's1'", null);

        List<String> columns = list.getCommonFilterColumns().stream().map(FilterColumn::getFieldName)
                .collect(Collectors.toList());
        // The columns come in this order, so index 2, used below, is isnewmode.
        assertEquals(List.of("createorg", "status", "isnewmode"), columns);
        assertEquals(List.of("1"), list.getCommonFilterColumns().get(2).getDefaultValues());
        assertEquals("1", list.getPageCache().get("HASINIT"));
        assertEquals(List.of(newMode), pks(list));
        // With a stored filter scheme present, the list skips its default and leaves HASINIT
        // unset.
        assertNull(withDefaultScheme.getPageCache().get("HASINIT"));
    }

    @Test
    void searchDropsTheDefaultModeFilter() {
        ListView list = FormHost.openList("sm_quotestrategy");

        // A search with no values clears HASINIT and lists both modes.
        FormHost.search(list, Collections.emptyMap());

        assertNull(list.getPageCache().get("HASINIT"));
        assertEquals(List.of(newMode, oldMode), pks(list));
    }

    @Test
    void copyIsRefusedForSeveralStrategiesOrTheOtherMode() {
        ListView list = FormHost.openList("sm_quotestrategy");

        // Two selected rows are refused as a batch copy; the old-mode row alone is refused with a
        // tip to disable the parameter. The messages are expected in that order.
        FormHost.selectRows(list, newMode, oldMode);
        boolean severalCopied = list.invokeOperation("copy").isSuccess();
        FormHost.selectRows(list, oldMode);
        boolean oldModeCopied = list.invokeOperation("copy").isSuccess();

        assertFalse(severalCopied);
        assertFalse(oldModeCopied);
        assertEquals(List.of("tip: 不支持批量复制，请重新选择数据。", "tip: 请禁用供应链参数“销售价格启用价格模型”。"),
                list.getMessages());
    }
}
