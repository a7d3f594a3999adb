/*
 * Handles sales order list events: permission checks around the change and change-log operations,
 * a data-collector hook on audit, startup upgrades, toolbar visibility, and a jump to the order
 * execution query report. After a successful "changelog" operation, it gathers the selected orders
 * whose main org passes a per-org permission check, then opens the "sm_xsalorderlog" list for
 * them. Before "change", it checks permission for the first selected row only. On each data bind
 * it runs the change-model upgrades and shows one of two toolbar groups. Clicking
 * "biz_billexecquery" queries the selected orders, derives their ids, orgs and date range, and
 * opens the new or old report depending on menu permission.
 */
package kd.scmc.sm.formplugin.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelFieldMappingUpgradeHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.business.helper.FeatureOpDataHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单列表插件
 */
public class SalesOrderListPlugin extends AbstractListPlugin {

	/**
	 * Does nothing unless the operation result exists and reports success, so a failed "changelog"
	 * never opens the log list.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The span name ends with the operate key, and try-with-resources closes it on every
		// return path.
		try (TraceSpan span = Tracer.create("SalesOrderListPlugin", "afterDoOperation" + args.getOperateKey())) {
			OperationResult operationResult = args.getOperationResult();
			if (operationResult == null) {
				return;
			}
			boolean success = operationResult.isSuccess();
			if (!success) {
				return;
			}
			if ("changelog".equals(args.getOperateKey())) {
				BillList billList = this.getView().getControl("billlistap");

				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (selectedRows == null || selectedRows.size() <= 0) {
					return;
				}
				// srcBillIds keeps each key once by checking contains before adding. hasPerOrgs
				// and noPerOrgs cache permission answers for this call only.
				List<Object> srcBillIds = new ArrayList<>();
				List<Long> hasPerOrgs = new ArrayList<>();
				List<Long> noPerOrgs = new ArrayList<>();
				for (int i = 0; i < selectedRows.size(); i++) {
					ListSelectedRow listSelectedRow = selectedRows.get(i);
					if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
						continue;
					}
					long mainOrgId = listSelectedRow.getMainOrgId();
					// With the caches, rows from orgs 100, 100 and 200 cost two permission checks:
					// the second row of org 100 reuses the first answer.
					boolean permitted = getUserPermission("01RKP4/KBG34", mainOrgId, hasPerOrgs, noPerOrgs);
					if (permitted) {
						Object srcBillId = listSelectedRow.getPrimaryKeyValue();
						if (srcBillIds.contains(srcBillId)) {
							continue;
						}
						srcBillIds.add(srcBillId);
					}
				}
				// If every row is skipped or denied, nothing opens and no message is shown.
				if (srcBillIds.size() == 0) {
					return;
				}

				// The log list opens in a new main tab and receives the permitted order keys
				// through the custom parameter "srcbillids".
				ListShowParameter param = new ListShowParameter();
				param.setBillFormId("sm_xsalorderlog");
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				param.setCustomParam("srcbillids", srcBillIds);
				this.getView().showForm(param);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate op = (FormOperate) args.getSource();
		try (TraceSpan span = Tracer.create("SalesOrderListPlugin", "beforeDoOperation" + op.getOperateKey())) {
			// Only the first selected row is checked. Its main org is passed to the permission
			// service together with the current user.
			if ("change".equals(op.getOperateKey())) {// 变更
				BillList billList = this.getView().getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (selectedRows != null && selectedRows.size() > 0) {
					ListSelectedRow listSelectedRow = selectedRows.get(0);
					if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
						Long orgID = listSelectedRow.getMainOrgId();
						int result = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getUserId()),
								orgID, "03", "sm", "sm_xsalorder", "47156aff000000ac");
						// Only a result of 0 shows the message and cancels the change. Any other
						// result lets it proceed.
						if (result == 0) {
							getView().showMessage(ResManager.loadKDString("无销售订单变更单新增权，请联系管理员。", "SalesOrderListPlugin_0",
									"scmc-sm-formplugin"));
							args.setCancel(true);
						}
					}
				}
			}
			// For audit on "sm_salorder", a data collector is registered if any selected order has
			// a recplanentry row whose r_controlsend equals "sm_salorder". One exists query covers
			// all selected keys.
			if ("audit".equals(op.getOperateKey()) && "sm_salorder".equals(op.getEntityId())) {
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();

				if (listSelectedData != null && listSelectedData.size() > 0) {
					Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
					QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
					qFilter.and("recplanentry.r_controlsend", "=", "sm_salorder");
					boolean exists = QueryServiceHelper.exists("sm_salorder",qFilter.toArray());
					if (exists) {
						// 业务数据采集
						String desc = ResManager.loadKDString("销售订单", "SM-P-160582", "scmc-sm-formplugin");
						FeatureOpDataHelper.addServiceDataCollector(desc);
					}
				}
			}
		}
	}

	/**
	 * 判断是否有权限 true 有权限：false 无权限
	 *
	 * @param permissionId
	 * @param mainOrgId
	 * @param hasPerOrgs
	 * @param noPerOrgs
	 * @return
	 */
	private boolean getUserPermission(String permissionId, long mainOrgId, List<Long> hasPerOrgs, List<Long> noPerOrgs) {
		// 如果有权限的数据中已存在当前组织，返回true
		if (hasPerOrgs.contains(mainOrgId)) {
			return true;
		}
		// 如果无权限的数据中已存在当前组织，返回false
		if (noPerOrgs.contains(mainOrgId)) {
			return false;
		}
		// The permission check uses the current user, the bill form id of the list control and the
		// app id of the list's show parameter.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		BillList billList = this.getView().getControl("billlistap");
		String formId = billList.getBillFormId();
		String appId = this.getView().getFormShowParameter().getAppId();

		int checkPermission = OrgHelper.checkPermission(userId, mainOrgId, appId, formId, permissionId);
		// Only a result of 1 counts as permitted. Every other value is cached in noPerOrgs, so
		// later rows of that org are denied without another call.
		if (1 == checkPermission) {
			hasPerOrgs.add(mainOrgId);
		} else {
			noPerOrgs.add(mainOrgId);
		}
		return 1 == checkPermission;
	}

	/**
	 * Each upgrade call passes the source bill, a field list and a parameter constant to the
	 * helper. These calls run on every data bind of the list.
	 */
	@Override
	public void afterBindData(EventObject e) {
		// 升级变更模型字段映射参数
		List<String> srcBills = Collections.singletonList("sm_salorder");
		List<String> sourceFields = Collections.singletonList("arjoinamount");
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, sourceFields,
				MsbdDbParamConst.MAP_UPGRADE_ARJOINAMOUNT);

		sourceFields = Arrays.asList(new String[] { "profitcenter", "cprofitcenter" });
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, sourceFields,
				MsbdDbParamConst.UPGRADE_SALORDER_PROFITCENTER);

		sourceFields = Arrays.asList(new String[] { "associatedproqty", "associatedprobaseqty" });
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, sourceFields,
				MsbdDbParamConst.UPGRADE_SALORDER_ASSOCIATEDPROQTY);

		List<String> recFields = Arrays.asList(
				new String[] { "reccondition", "recdimension", "wbs", "project", "r_project", "r_wbs" });
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, recFields,
				MsbdDbParamConst.UPGRADE_SALORDER_RECDIMENSION_CONDI);

		List<String> projectFields = Arrays.asList(new String[] { "bizwbssrcenitiy", "shipmentinvoice", "billingplantype" });
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(srcBills, projectFields,
				MsbdDbParamConst.UPGRADE_SALORDER_PROJECT);

		// The bill-type upgrade receives a single source-to-target pair under the key
		// "upgrade_order_billtype".
		Map<Long, Long> billTypeMap = new HashMap<Long, Long>(4);
		billTypeMap.put(2444376661550974976L, 2444377969142024192L);
		ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelBillType("sm_salorder", billTypeMap,
				"upgrade_order_billtype");

		Boolean enablexssalorderbill = (Boolean) BillParameterHelper.getSalesOrderParameter("enablexssalorderbill");
		// When the parameter is true, the "biz" change items are shown and
		// "tblchange"/"tblchanglog" are hidden. When it is false, the reverse happens, so only one
		// group is ever visible.
		if (enablexssalorderbill) {
			// 页签控制
			getView().setVisible(Boolean.TRUE, new String[] { "bizchange", "bizchangelog", "tblbizchangeresume" });
			getView().setVisible(Boolean.FALSE, new String[] { "tblchange", "tblchanglog" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "bizchange", "bizchangelog", "tblbizchangeresume" });
			getView().setVisible(Boolean.TRUE, new String[] { "tblchange", "tblchanglog" });
		}
	}

	/**
	 * 控制点击动作事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String clickKey = evt.getItemKey();
		// Only "biz_billexecquery" is handled. Other item keys fall through to the default branch
		// with no action.
		switch (clickKey) {
			case "biz_billexecquery" :
				linkBillExecQuery();
				break;
			default :
				break;
		}
	}

	/**
	 * 跳转执行查询报表
	 */
	private void linkBillExecQuery() {
		IListView iListView = (IListView) this.getView();
		ListSelectedRowCollection selectRows = iListView.getSelectedRows();
		// An empty selection shows a tip and stops before any query runs.
		if (CommonUtils.isNull(selectRows)) {
			iListView.showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "SM-W-760483", "scmc-sm-formplugin"));
			return;
		}
		// 过滤的订单ID
		Set<Object> orderIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		QFilter qFilterID = new QFilter("id", "in", orderIds);
		// The filter billentry.material > 0 keeps only orders with a material on an entry. If none
		// of the selection qualifies, the next check shows a tip.
		QFilter material = new QFilter("billentry.material", ">", 0);
		DynamicObjectCollection billList = QueryServiceHelper.query("sm_salorder",
				"id,bizdate,org", new QFilter[]{qFilterID, material});

		if (CommonUtils.isNull(billList)) {
			iListView.showTipNotification(
					ResManager.loadKDString("查询结果无数据，请检查。", "SM-W-112450", "scmc-sm-formplugin"));
			return;
		}
		// Sets remove any repeated id or org in the query rows. The date list keeps only non-null
		// bizdates.
		Set<Long> ids = new HashSet<>(billList.size());
		Set<Long> orgSet = new HashSet<>(billList.size());
		List<Date> dateList = new ArrayList<>(billList.size());
		for (DynamicObject bill : billList) {
			ids.add(bill.getLong("id"));
			orgSet.add(bill.getLong("org"));
			Date billDate = bill.getDate("bizdate");
			if (billDate != null) {
				dateList.add(billDate);
			}
		}
		// For three orders with bizdates, minDate is the earliest and maxDate the latest. If no
		// order has a bizdate, both stay null and are passed on as report filter values.
		Date minDate = null;
		Date maxDate = null;
		if (!dateList.isEmpty()) {
			minDate = Collections.min(dateList);
			maxDate = Collections.max(dateList);
		}
		handleReportPermission(iListView, orgSet, ids, minDate, maxDate);
	}

	/**
	 * 处理报表权限
	 *
	 * @param iListView 列表视图
	 * @param orgSet    组织集合
	 * @param ids       订单ID集合
	 * @param minDate   最小日期
	 * @param maxDate   最大日期
	 */
	private void handleReportPermission(IListView iListView, Set<Long> orgSet, Set<Long> ids, Date minDate, Date maxDate) {
		RequestContext requestContext = RequestContext.get();
		long userId = requestContext.getCurrUserId();

		// 配置参数
		String smAppId = "/JJVQ13HQZAJ";
		Set<String> appIdSet = new HashSet<>();// 记录应用ID
		appIdSet.add(smAppId);
		String newReportMenuId = "1565953166313259008";// 订单执行查询报表（新版）
		String oldReportMenuId = "/ZLCCDN=TGKQ";// 订单执行查询报表（旧版）

		// 获取批量无权限菜单
		Map<String, Set<String>> noPermMenuMap = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIdSet);
		// 检查新版和旧版报表的查看权限
		boolean hasNewReportPermission = hasPermission(noPermMenuMap, smAppId, newReportMenuId);
		boolean hasOldReportPermission = hasPermission(noPermMenuMap, smAppId, oldReportMenuId);
		// If both reports are denied, an error shows and nothing opens. If both are allowed, the
		// new report wins.
		if (!hasNewReportPermission && !hasOldReportPermission) {
			// 无查看权限，给出通知
			iListView.showErrorNotification(
					ResManager.loadKDString("无“订单执行查询报表”的“查询”权限，请联系管理员。", "SM-E-466220", "scmc-sm-formplugin"));
			return;
		}
		if (hasNewReportPermission) {
			// 显示新版报表
			showNewBillExecReport(orgSet, ids, minDate, maxDate);
		} else {
			// 显示旧版报表
			showOldBillExecReport(orgSet, ids, minDate, maxDate);
		}
	}

	/**
	 * 检查无权限菜单中是否包含指定的菜单ID
	 *
	 * @param noPermMenuMap 无权限菜单映射
	 * @param appId         应用ID
	 * @param menuId        菜单ID
	 * @return 如果有权限返回 true，否则返回 false
	 */
	private boolean hasPermission(Map<String, Set<String>> noPermMenuMap, String appId, String menuId) {
		// A null or empty map, or no entry for the app, counts as permitted. Only an explicit
		// listing of the menu id denies it.
		if (noPermMenuMap == null || noPermMenuMap.isEmpty()) {
			return true; // 有权限
		}
		Set<String> noPermMenus = noPermMenuMap.get(appId);
		if (noPermMenus == null) {
			return true; // 有权限
		}
		return !noPermMenus.contains(menuId);
	}

	/**
	 * 显示新版报表
	 *
	 * @param orgSet  组织集合
	 * @param ids     订单ID集合
	 * @param minDate 最小日期
	 * @param maxDate 最大日期
	 */
	private void showNewBillExecReport(Set<Long> orgSet, Set<Long> ids, Date minDate, Date maxDate) {
		ReportShowParameter formParam = initReportParameter("sm_salorderbillrpt_new");
		// The page id is the SHA-256 of the form id, "_", and the string forms of the org set and
		// id set, so the id depends on exactly which orgs and orders were selected.
		StringBuilder pageID = new StringBuilder("sm_salorderbillrpt_new");
		pageID.append("_").append(orgSet).append(ids);
		String sha256PageID = SHAUtils.getSHA256StrJava(pageID.toString());
		formParam.setPageId(sha256PageID);

		ReportQueryParam queryParam = new ReportQueryParam();
		// Only the new report receives the custom parameter "isFormBill" = "1". It takes the whole
		// org set as head_org.
		queryParam.getCustomParam().put("isFormBill", "1");
		FilterInfo filter = queryParam.getFilter();
		filter.addFilterItem("selectbill", ids);
		filter.addFilterItem("head_org", orgSet);
		filter.addFilterItem("startdate", minDate);
		filter.addFilterItem("enddate", maxDate);
		// Both reports get the same fixed status filters: "A" for bill status, "C" for row status
		// and "C" for close status.
		filter.addFilterItem("billstatusfield", "A");
		filter.addFilterItem("rowstatusfield", "C");
		filter.addFilterItem("closestatusfield", "C");

		formParam.setQueryParam(queryParam);
		getView().showForm(formParam);
	}

	/**
	 * 显示旧版报表
	 *
	 * @param orgSet  组织集合
	 * @param ids     订单ID集合
	 * @param minDate 最小日期
	 * @param maxDate 最大日期
	 */
	private void showOldBillExecReport(Set<Long> orgSet, Set<Long> ids, Date minDate, Date maxDate) {
		// The old report accepts one org only. A selection spanning orgs shows a tip and opens
		// nothing. orgSet cannot be empty here, because the query returned rows.
		if (orgSet.size() > 1) {
			getView().showTipNotification(
					ResManager.loadKDString("不允许跨组织查询数据，请重新选择。", "SM-W-767530", "scmc-sm-formplugin"));
			return;
		}
		// This filter is a single Long in "orgfield", not a set as in the new report.
		Long orgId = orgSet.iterator().next();
		ReportShowParameter formParam = initReportParameter("sm_salorderbillrpt");
		StringBuilder pageID = new StringBuilder("sm_salorderbillrpt");
		pageID.append("_").append(orgSet).append(ids);
		String sha256PageID = SHAUtils.getSHA256StrJava(pageID.toString());
		formParam.setPageId(sha256PageID);

		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filter = queryParam.getFilter();
		filter.addFilterItem("selectbill", ids);
		filter.addFilterItem("orgfield", orgId);
		filter.addFilterItem("startdate", minDate);
		filter.addFilterItem("enddate", maxDate);
		filter.addFilterItem("billstatusfield", "A");
		filter.addFilterItem("rowstatusfield", "C");
		filter.addFilterItem("closestatusfield", "C");

		formParam.setQueryParam(queryParam);
		getView().showForm(formParam);
	}

	/**
	 * 初始化报表参数
	 *
	 * @param entityId 实体ID
	 * @return 报表参数
	 */
	private ReportShowParameter initReportParameter(String entityId) {
		// Both reports open in a new main tab under the same permission item. Only the form id
		// differs.
		ReportShowParameter formParam = new ReportShowParameter();
		formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formParam.setPermissionItemId("47150e89000000ac");
		formParam.setFormId(entityId);
		return formParam;
	}

}
