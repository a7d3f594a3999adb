/*
 * Drives the change-order list. It refuses to open when "enablexssalorderbill" is true, the
 * reverse of the check in XSSalesOrderListPlugin. The list never shows rows whose changestatus is
 * "D". After a successful "changedetail", it loads the "sm_xsalorderlog" record for the current
 * row and shows its stored JSON in a modal "sm_mdlogshow" form.
 */
package kd.scmc.sm.formplugin.order;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单变更单列表插件
 */
public class XSalesOrderListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> listFilter = e.getQFilters();
		// The condition is appended to the filters already collected, so it narrows the list on
		// top of any user or scheme filters.
		QFilter f = new QFilter("changestatus", "!=", "D");
		listFilter.add(f);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		Boolean enablexssalorderbill = (Boolean) BillParameterHelper.getSalesOrderParameter("enablexssalorderbill");
		if (enablexssalorderbill) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("销售订单已启用新销售订单变更单，请使用“新订单变更处理”。",
					"XSalesOrderListPlugin_1", "scmc-sm-formplugin"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// A "changedetail" that returns validation errors exits before super.afterDoOperation
		// runs, so the base handling is skipped for it.
		if ("changedetail".equals(afterDoOperationEventArgs.getOperateKey())) {
			if (afterDoOperationEventArgs.getOperationResult() != null
					&& afterDoOperationEventArgs.getOperationResult().getValidateResult() != null
					&& afterDoOperationEventArgs.getOperationResult().getValidateResult()
							.getValidateErrors().size() > 0) {
				return;
			}
		}
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (operationResult == null) {
			return;
		}

		boolean success = operationResult.isSuccess();
		if (!success) {
			return;
		}
		if ("changedetail".equals(afterDoOperationEventArgs.getOperateKey())) {
			BillList billList = this.getView().getControl("billlistap");

			// Only the current selected row is used, not the whole selection.
			ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
			if (lsr != null && lsr.getPrimaryKeyValue() != null) {
				// The primary key is cast to Long, so the list's key type must be Long.
				Long xBillID = (Long) lsr.getPrimaryKeyValue();
				// The log is found by matching xbillid to the row key and is read through the
				// cache loader.
				QFilter qFilter1 = new QFilter("xbillid", "=", xBillID);
				DynamicObject xSalOrderBillLog = BusinessDataServiceHelper
						.loadSingleFromCache("sm_xsalorderlog", new QFilter[] { qFilter1 });
				// A missing log record shows the tip. A record whose "xmdjson_tag" is empty shows
				// nothing at all.
				if (!CommonUtils.isNull(xSalOrderBillLog)) {
					String xMDJson = xSalOrderBillLog.getString("xmdjson_tag");
					if (!CommonUtils.isNull(xMDJson)) {
						FormShowParameter fsp = new FormShowParameter();
						fsp.setFormId("sm_mdlogshow");
						fsp.getOpenStyle().setShowType(ShowType.Modal);
						fsp.setCaption("");
						fsp.setCustomParam("mdlog", xMDJson);
						getView().showForm(fsp);
					}
				} else {
					getView().showTipNotification(ResManager.loadKDString("无变更日志可查看。",
							"XSalesOrderListPlugin_0", "scmc-sm-formplugin"));
				}

			}
		}
	}
}
