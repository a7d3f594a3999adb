/*
 * Guards the delivery notice list's copy operation and supplies a material-aware list data
 * provider. On copy, the selected rows' bills are queried, and a project-sales business or bill
 * type cancels the operation with an error. When kit sales is enabled, copy is also cancelled if
 * the selected rows carry more than one primary key, or if the current row's bill has any entry
 * whose product type is not standard. Each check calls args.setCancel and shows a notification
 * rather than throwing.
 */
package kd.scmc.sm.formplugin.notice;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.provider.MateriaListDataProvider;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.formplugin.tpl.BillTplListPlugin;

public class DeliverNoticeListPlugin extends BillTplListPlugin {
	
	private static final Log log = LogFactory.getLog(DeliverNoticeListPlugin.class);
	
	/**
	 * Left empty and without a super call, so the parent's filter logic does not run for this
	 * list.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {

	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// The provider is built from the entry's material name and material field keys.
		args.setListDataProvider(new MateriaListDataProvider("billentry.materialname", "billentry.material"));
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = getView();
		if ("copy".equals(operateKey)) {
			BillList billList = view.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// 有选中行
			if (selectedRows != null && !selectedRows.isEmpty()) {
				// A cancel from this check does not end the method, so the kit-sale checks below
				// can still run and show their own tip.
				checkBizOrBillType(selectedRows, view, args);
			}
		}
		// With kit sales off, the method returns here and super.beforeDoOperation is never called.
		if (!KitSalesHelper.isKitSale()) {
			return;
		}
		
		try (TraceSpan span = Tracer.create("DeliverNoticeListPlugin",
				"beforeDoOperation: " + args.getSource())) {

			if (args.getSource() instanceof FormOperate) {
				String opKey = ((FormOperate) args.getSource()).getOperateKey();
				// 复制
				if ("copy".equals(opKey)) {
					BillList billList = (BillList) this.getControl("billlistap");
					// Several rows pass only if all share the first row's key: keys 7,7,7 pass,
					// while 7,7,9 cancel when the third row is compared.
					if (billList.getSelectedRows() != null && billList.getSelectedRows().size() > 1) {
						// 选多条复制
						Object firstPrimaryKey = billList.getSelectedRows().get(0).getPrimaryKeyValue();
						ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
						for (int i = 1; i < listSelectedRows.size(); i++) {
							if (!firstPrimaryKey.equals(listSelectedRows.get(i).getPrimaryKeyValue())) {
								args.setCancel(true);
								view.showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "DeliverNoticeListPlugin_0", "scmc-sm-formplugin", new Object[0]));
								return;
							}
						}
					}
					// 选一条复制
					ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
					if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
						// Loads the bill with only producttype requested, which is then read from
						// each billentry row.
						DynamicObject currRowData = BusinessDataServiceHelper.loadSingle(
								listSelectedRow.getPrimaryKeyValue(), "sm_delivernotice", "producttype");
						DynamicObjectCollection entry = currRowData.getDynamicObjectCollection("billentry");

						if (entry != null && entry.size() > 0) {
							for (Iterator iterator = entry.iterator(); iterator.hasNext();) {
								DynamicObject entryInfo = (DynamicObject) iterator.next();
								String productType = entryInfo.getString("producttype");
								// Standard entries are skipped. The first entry of any other type,
								// including an empty one, cancels the copy and breaks, so only one
								// tip is shown.
								if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
									continue;
								}

								// 不允许套件整单复制
								args.setCancel(true);
								view.showTipNotification(ResManager.loadKDString("物料明细中存在套件物料，不允许整单复制。", "DeliverNoticeListPlugin_1", "scmc-sm-formplugin", new Object[0]));
								break;
							}
						}
					} else {
						// 无当前选中行时不再继续处理
						return;
					}
				}
			}
		}

		// Reached only in kit-sale mode; a copy cancelled by the kit-entry check still gets here.
		super.beforeDoOperation(args);
	}
	
	/**
	 * Queries the business and bill type numbers for all selected ids in one call. The first bill
	 * of project-sales type shows an error, cancels the operation and stops the scan.
	 */
	private void checkBizOrBillType(ListSelectedRowCollection selectedRows, IFormView view, BeforeDoOperationEventArgs args) {
		Object[] ids = new Object[selectedRows.size()];
		for (int i = 0; i < selectedRows.size(); i++) {
			ids[i] = selectedRows.get(i).getPrimaryKeyValue();
		}
		QFilter idFilter = new QFilter("id", "in", ids);
		String bizTypeNumber;
		String billTypeNumber;
		DynamicObjectCollection collections = QueryServiceHelper.query("sm_delivernotice",
				"id,billtype.number,biztype.number", new QFilter[] { idFilter });

		// When no bills match the ids, nothing is cancelled.
		if (collections == null || collections.isEmpty()) {
			return;
		}
		for (DynamicObject bill : collections) {

			bizTypeNumber = bill.getString("biztype.number");
			billTypeNumber = bill.getString("billtype.number");
			// 项目销售
			if ("250".equals(bizTypeNumber) || "sm_delivernotice_PROJ_BT_S".equals(billTypeNumber)) {
				view.showErrorNotification(ResManager.loadKDString("项目销售类型的发货通知单不允许新增。", "DeliverNoticePlugin_7", "scmc-sm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			
		}
	}
	
}
