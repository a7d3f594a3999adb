package kd.scmc.sm.formplugin.order;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.ReportShowParameter;
import kd.bos.session.SHAUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Sales order form plugin.
 */
@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
        EntryGridBindDataListener {


    /**
     * 打开选中订单的旧单据执行报表
     */
    private void showOldBillExecReport(Long orgId, Set<Long> billIds, Date bizDate) {
        ReportShowParameter formParam = initReportParameter("sm_salorderbillrpt");

        // 设置页面id（由组织和单据id计算SHA256）
        StringBuilder pageID = new StringBuilder("sm_salorderbillrpt");
        // The set's toString output depends on its iteration order, so the same bill ids yield the
        // same page id only when iterated in the same order.
        StringBuilder append = pageID.append("_").append(orgId).append(billIds);
        String sha256PageID = SHAUtils.getSHA256StrJava(append.toString());
        formParam.setPageId(sha256PageID);

        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("selectbill", billIds);
        filter.addFilterItem("orgfield", orgId);
        // Start and end are both the business date, which limits the report to that single day.
        filter.addFilterItem("startdate", bizDate);
        filter.addFilterItem("enddate", bizDate);
        filter.addFilterItem("billstatusfield", "A");
        filter.addFilterItem("rowstatusfield", "C");
        filter.addFilterItem("closestatusfield", "C");
        formParam.setQueryParam(queryParam);

        getView().showForm(formParam);
    }

    /**
     * 菜单权限校验 <br/>
     * true：有权限  false：无权限
     */
    private boolean hasPermission(Map<String, Set<String>> noPermMenuMap, String appId, String menuId) {
        // A null or empty map means no menu is restricted, so access is granted.
        if (noPermMenuMap == null || noPermMenuMap.isEmpty()) {
            return true;
        }
        // 应用下无权限菜单集合包含该菜单时才无权限
        Set<String> noPermMenus = noPermMenuMap.get(appId);
        // An app with no entry has no restricted menus.
        if (noPermMenus == null) {
            return true;
        }

        return !noPermMenus.contains(menuId);
    }

    /**
     * 初始化报表参数
     */
    private ReportShowParameter initReportParameter(String entityId) {
        ReportShowParameter formParam = new ReportShowParameter();
        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formParam.setPermissionItemId("47150e89000000ac"); // 权限项id(固定)
        formParam.setFormId(entityId);

        return formParam;
    }

}
