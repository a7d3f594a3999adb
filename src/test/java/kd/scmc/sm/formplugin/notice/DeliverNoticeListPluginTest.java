/*
 * Opens the delivery notice list over bills built by NoticeData and checks the material names it
 * shows and the rules that refuse a copy. NoticeData.store runs before each test and
 * NoticeData.reset after it.
 */
package kd.scmc.sm.formplugin.notice;

import static kd.scmc.sm.formplugin.notice.NoticeData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class DeliverNoticeListPluginTest {

    @AfterEach
    void reset() {
        NoticeData.reset();
    }

    @BeforeEach
    void data() {
        NoticeData.store();
    }

    @Test
    void theListNamesTheMaterialsAndRefusesToCopyProjectBills() {
        Object plain = notice(Map.of(), Map.of()).getPkValue();
        Object project = notice(Map.of("billtype", PROJ_BILLTYPE), Map.of("materialname", "水泵(旧)")).getPkValue();
        // The list adds no org filter: bills of an org without the user's rights still show.
        PermissionServiceHelper.deny(SALES_ORG, "sm_delivernotice", null);
        ListView list = FormHost.openList("sm_delivernotice");

        assertEquals(2, list.getPlugins().size());
        // Rows come back in creation order; the project bill keeps the name stored on its own row.
        assertEquals("水泵", list.getRows().get(0).getDynamicObjectCollection("billentry").get(0).getString("materialname"));
        assertEquals("水泵(旧)", list.getRows().get(1).getDynamicObjectCollection("billentry").get(0).getString("materialname"));
        FormHost.selectRows(list, plain, project);
        // Having a project-type bill among the selection makes the copy fail with one error, even
        // with a plain bill beside it.
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals(List.of("error: 项目销售类型的发货通知单不允许新增。"), list.getMessages());
    }

    @Test
    void withKitSalesOnlyOneBillWithoutKitsIsCopied() {
        SystemParamServiceHelper.setAppParameter("sm", null, "kitsales", true);
        Object plain = notice(Map.of(), Map.of("producttype", "A")).getPkValue();
        Object kit = notice(Map.of(), Map.of("producttype", "B")).getPkValue();
        ListView list = FormHost.openList("sm_delivernotice");

        // With kit sales on, two selected bills fail as a batch, and a single bill with a kit row
        // fails too; both tips pile up on the list in that order.
        FormHost.selectRows(list, plain, kit);
        assertFalse(list.invokeOperation("copy").isSuccess());
        FormHost.selectRows(list, kit);
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals(List.of("tip: 不支持批量复制，请重新选择数据。", "tip: 物料明细中存在套件物料，不允许整单复制。"), list.getMessages());
    }
}
