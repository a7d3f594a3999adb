/*
 * Checks that the return-apply list lets a copy through when the selection holds only a bill with
 * a business type, and refuses it once the selection also holds a bill whose bill type number is
 * sm_returnapply_PROJ_BT_S. The store is cleared first so that bills left by other tests are not
 * in the list.
 */
package kd.scmc.sm.formplugin.returnap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReturnApplyNewListPluginTest {

    /**
     * Takes alternating field keys and values, so values needs an even length; an odd count makes
     * values[i + 1] throw ArrayIndexOutOfBoundsException. Returns the primary key the save
     * assigned.
     */
    private static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    @Test
    void copyOfSelectedProjectReturnsIsRefused() {
        MemoryStore.clear();
        long std = save("sm_returnapply", "billno", "TH-1", "biztype", save("bd_biztype", "number", "2101"));
        long proj = save("sm_returnapply", "billno", "TH-2", "billtype", save("bos_billtype", "number", "sm_returnapply_PROJ_BT_S"));
        ListView list = FormHost.openList("sm_returnapply");
        FormHost.selectRows(list, std);
        assertTrue(list.invokeOperation("copy").isSuccess());

        // One refused bill makes the whole copy fail, and its error is the last message.
        FormHost.selectRows(list, std, proj);
        assertFalse(list.invokeOperation("copy").isSuccess());
        List<String> messages = list.getMessages();
        assertEquals("error: 项目销售类型的退货申请单不允许新增。", messages.get(messages.size() - 1));
    }
}
