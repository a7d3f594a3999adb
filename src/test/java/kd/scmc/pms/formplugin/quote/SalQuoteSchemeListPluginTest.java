/*
 * Exercises the quote scheme list with the sales price model parameter switched off, over one
 * new-mode and one old-mode scheme saved by storeSchemes. By default the list shows only old-mode
 * schemes, unless it is opened with the custom parameter that marks a strategy lookup. A search
 * drops that default, and copying a new-mode scheme is refused.
 */
package kd.scmc.pms.formplugin.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class SalQuoteSchemeListPluginTest {

    private Object newMode;
    private Object oldMode;

    @BeforeEach
    void storeSchemes() {
        MemoryStore.clear();
        // The parameter is set off before the schemes are saved; the refusal in the copy test
        // depends on it.
        SystemParamServiceHelper.setAppParameter("sm", null, "salepricemodel", Boolean.FALSE);
        newMode = save(true);
        oldMode = save(false);
    }

    private static Object save(boolean isNewMode) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("plat_quotescheme");
        obj.set("isnewmode", isNewMode);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    /**
     * Keys come back in row order; the expectations list newMode before oldMode, matching the
     * order in which they were saved.
     */
    private static List<Object> pks(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void listDefaultsToTheOldModeUnlessOpenedFromTheStrategyF7() {
        ListView list = FormHost.openList("sm_quotescheme");
        ListShowParameter fromF7 = new ListShowParameter();
        fromF7.setBillFormId("sm_quotescheme");
        // Marking the list as opened from the strategy lookup removes the default mode filter.
        fromF7.setCustomParam("schemeList_isFrom_strategyF7", "1");
        ListView f7List = (ListView) FormHost.open(fromF7);

        // The third common filter column defaults to "0", so only the old-mode scheme is listed.
        assertEquals(List.of("0"), list.getCommonFilterColumns().get(2).getDefaultValues());
        assertEquals(List.of(oldMode), pks(list));
        assertTrue(f7List.getCommonFilterColumns().get(2).getDefaultValues().isEmpty());
        assertEquals(List.of(newMode, oldMode), pks(f7List));
    }

    @Test
    void searchDropsTheDefaultModeFilter() {
        ListView list = FormHost.openList("sm_quotescheme");

        // A search with no values clears the HASINIT page cache entry, and both schemes come back.
        FormHost.search(list, Collections.emptyMap());

        assertNull(list.getPageCache().get("HASINIT"));
        assertEquals(List.of(newMode, oldMode), pks(list));
    }

    @Test
    void copyOfANewModeSchemeIsRefusedWhileThePriceModelIsOff() {
        ListView list = FormHost.openList("sm_quotescheme");

        // A new-mode scheme cannot be copied while the parameter is off; the only message asks the
        // user to enable it.
        FormHost.selectRows(list, newMode);
        boolean copied = list.invokeOperation("copy").isSuccess();

        assertFalse(copied);
        assertEquals(List.of("tip: 请启用供应链参数“销售价格启用价格模型”。"), list.getMessages());
    }
}
