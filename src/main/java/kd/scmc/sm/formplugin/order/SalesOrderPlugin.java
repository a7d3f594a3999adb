package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.FeatureOpDataHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售订单编辑页面
 */
@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
		EntryGridBindDataListener {
	private static final Log log = LogFactory.getLog(SalesOrderPlugin.class);

	private static final BigDecimal ZERO = BigDecimal.ZERO;
	private static final BigDecimal ONE = BigDecimal.ONE;
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	private static final String BLANK = " ";
	private static final String[] deliverColumns = { "e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays",
			"deliverdelaydays" };

	public static final String TAXRATE_FILTER = "taxrate_filter";
	public static final String GENDELIVERPLAN = "gendeliverplan";
	public static final String SELCONFIG = "selconfig";
	private static final String EXPANDKITPARENTROW = "expandKitParentRow";

	private static final String SM_DELIVER_NOTICE = "sm_delivernotice";
	private static final String IM_SAL_OUT_BILL = "im_saloutbill";
	private static final String BIZTYPE_PRO_NUMBER = "405";

	/**
	 * Each control may be absent from a given layout, so every registration is skipped when the
	 * control is null. This plugin is the single listener for all of them.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final EntryGrid entry = getControl("billentry");
		if (entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}

		final Toolbar toolbar = (Toolbar) this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}

		// 结算组织
		final BasedataEdit entrySettleOrg = (BasedataEdit) this.getView().getControl("entrysettleorg");
		if (null != entrySettleOrg) {
			entrySettleOrg.addBeforeF7SelectListener(this);
		}

		final Toolbar deliverToolbar = (Toolbar) this.getView().getControl("tbdeliverentry");
		if (deliverToolbar != null) {
			deliverToolbar.addItemClickListener(this);
		}
		// 货主
		final BasedataEdit ownerEdit = (BasedataEdit) this.getView().getControl("owner");
		if (ownerEdit != null) {
			ownerEdit.addBeforeF7SelectListener(this);
		}

		// 仓库
		final BasedataEdit warehoudeEdit = (BasedataEdit) this.getView().getControl("warehouse");
		if (warehoudeEdit != null) {
			warehoudeEdit.addBeforeF7SelectListener(this);
		}

		final BasedataEdit taxrateid = getView().getControl("taxrateid");
		if (taxrateid != null) {
			taxrateid.addBeforeF7SelectListener(this);
		}
		// 物料
		final BasedataEdit material = getView().getControl("material");
		if (material != null) {
			material.addBeforeF7SelectListener(this);
		}
		// 客户
		final BasedataEdit customer = getView().getControl("customer");
		if (customer != null) {
			customer.addBeforeF7SelectListener(this);
		}
		// 收货客户
		final BasedataEdit reccustomer = getView().getControl("reccustomer");
		if (reccustomer != null) {
			reccustomer.addBeforeF7SelectListener(this);
		}
		// 结算客户
		final BasedataEdit settleCustmer = getView().getControl("settlecustomer");
		if (settleCustmer != null) {
			settleCustmer.addBeforeF7SelectListener(this);
		}
		// 收款客户
		final BasedataEdit payCustomer = getView().getControl("payingcustomer");
		if (payCustomer != null) {
			payCustomer.addBeforeF7SelectListener(this);
		}
		// 发货组织
		final BasedataEdit e_stockorg = getView().getControl("e_stockorg");
		if (e_stockorg != null) {
			e_stockorg.addBeforeF7SelectListener(this);
		}
		// 供应商
		final BasedataEdit supplier = getView().getControl("supplier");
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}
		// 采购组织
		final BasedataEdit purorg = getView().getControl("purorg");
		if (purorg != null) {
			purorg.addBeforeF7SelectListener(this);
		}

		// 审核工具栏
		final Toolbar audit = (Toolbar) this.getView().getControl("bar_audit");
		if (audit != null) {
			audit.addItemClickListener(this);
		}
		// 新增工具栏
		final Toolbar bar_new = (Toolbar) this.getView().getControl("bar_new");
		if (bar_new != null) {
			bar_new.addItemClickListener(this);
		}
		// 价目表
		final BasedataEdit priceList = getView().getControl("pricelist");
		if (priceList != null) {
			priceList.addBeforeF7SelectListener(this);
		}
		final BasedataEdit recCondition = getControl("reccondition");
		if (recCondition != null) {
			recCondition.addBeforeF7SelectListener(this);
		}

		final BasedataEdit recDimension = getControl("recdimension");
		if (recDimension != null) {
			recDimension.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void entryGridBindData(final EntryGridBindDataEvent e) {
		// The try-with-resources block closes the trace span on the early return as well.
		try (final TraceSpan entryGridBindData = Tracer.create("SalesOrderPlugin", "entryGridBindData")) {
			final Object source = e.getSource();
			// 只处理物料明细分录的绑定
			if (source instanceof EntryGrid && !"billentry".equals(((EntryGrid) source).getEntryKey())) {
				return;
			}

			// Kit columns are adjusted only in kit-sale mode, while the supply defaults below are
			// applied to every bound row.
			boolean iskit = KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName());
			if (iskit) {
				final List<RowDataEntity> rows = e.getRows();
				setKitColumnEnables(rows);
			}

			final List<RowDataEntity> rows = e.getRows();
			setSupplytransDefaultEntry(rows);
		}
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		try (final TraceSpan afterCreateNewData = Tracer.create("SalesOrderPlugin", "afterCreateNewData")) {
			final String billcretype = (String) getPageCache().get("billcretype");
			// Defaults are filled only for manually created bills, so imported or generated bills
			// keep their incoming values.
			if (!BillImportHelper.isManual(billcretype)) {
				return;
			}
			// The owner is set before billcretype is marked manual and before the owner type and
			// supply defaults are applied.
			SalesOrgHelper.setOwner(getModel());

			getModel().setValue("billcretype", "0");
			setOwnerTypeDefault();
			setSupplytransDefault();

		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		final AbstractOperate operate = (AbstractOperate) args.getSource();
		final String key = operate.getOperateKey();
		// The operate key is part of the span name, so each operation is traced separately.
		try (final TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeDoOperation: " + key)) {
			if ("plan_newentry".equals(key)) {
				if (!isMatSelected()) {
					args.setCancel(true);
					getView().showErrorNotification(ResManager.loadKDString("请先选定物料明细行，再新增发货计划。",
							"SalesOrderPlugin_0", "scmc-sm-formplugin", new Object[0]));
					return;
				}
				boolean cancelKit = false;
				final EntryGrid entry = getControl("billentry");
				final int[] selectRows = entry.getSelectRows();
				// The operation is cancelled if any one selected row has the cancel change type,
				// even when other rows are valid.
				for (final int selectRowIndex : selectRows) {
					final String entryChangeType = (String) getModel().getValue("entrychangetype", selectRowIndex);
					if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
						args.setCancel(true);
						getView()
								.showTipNotification(ResManager.loadKDString("当前物料明细的变更方式为“取消”，不允许执行当前操作。",
										"SalesOrderPlugin_38", "scmc-sm-formplugin", new Object[0]));
						return;
					}

				}
				final boolean iskit = KitSalesHelper.isKitSale(getPageCache(),
						getModel().getDataEntityType().getName());
				// In kit mode, a single non-standard row among the selection blocks adding plan
				// rows for the whole selection.
				if (iskit) {
					for (final int selectRowIndex : selectRows) {
						final String productType = (String) getModel().getValue("producttype", selectRowIndex);
						if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
							cancelKit = true;
							break;
						}
					}
				}
				if (cancelKit) {
					args.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("物料明细的产品类别为“标准产品”时，才允许对发货计划分录进行“增行”操作。",
							"SalesOrderPlugin_30", "scmc-sm-formplugin", new Object[0]));
					return;
				}
			} else if ("plan_deleteentry".equals(key)) {
				final boolean iskit = KitSalesHelper.isKitSale(getPageCache(),
						getModel().getDataEntityType().getName());
				if (iskit) {
					// Deleting uses the grid's current row, not the multi-row selection. A
					// negative index means no row is current.
					final int materialEntryIndex = getModel().getEntryCurrentRowIndex("billentry");
					if (materialEntryIndex < 0) {
						args.setCancel(true);
						getView().showErrorNotification(ResManager.loadKDString("请选定物料明细行后再删除发货计划。",
								"SalesOrderPlugin_32", "scmc-sm-formplugin", new Object[0]));
						return;
					}
					final String productType = (String) getModel().getValue("producttype", materialEntryIndex);
					if (!ProductTypeEnum.STANDARD.getValue().equals(productType)) {
						args.setCancel(true);
						getView()
								.showTipNotification(ResManager.loadKDString("物料明细的产品类别为“标准产品”时，才允许对发货计划分录进行“删行”操作。",
										"SalesOrderPlugin_31", "scmc-sm-formplugin", new Object[0]));
						return;
					}
				}
				// This check runs for every bill, so in kit mode a row that passed the checks
				// above is also checked for the cancel change type.
				final int materialEntryIndex = getModel().getEntryCurrentRowIndex("billentry");
				if (materialEntryIndex < 0) {
					args.setCancel(true);
					getView().showErrorNotification(ResManager.loadKDString("请选定物料明细行后再删除发货计划。",
							"SalesOrderPlugin_32", "scmc-sm-formplugin", new Object[0]));
					return;
				}
				final String entryChangeType = (String) getModel().getValue("entrychangetype", materialEntryIndex);
				if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
					args.setCancel(true);
					getView().showTipNotification(ResManager.loadKDString("当前物料明细的变更方式为“取消”，不允许执行当前操作。",
							"SalesOrderPlugin_38", "scmc-sm-formplugin", new Object[0]));
					return;
				}
			} else if ("change".equals(key)) {
				final DynamicObject org = (DynamicObject) getModel().getValue("org");
				// Without an org on the bill, no permission check is made and the change proceeds.
				if (org != null) {
					final Long orgId = (Long) org.getPkValue();

					final int result = PermissionServiceHelper.checkPermission(
							Long.valueOf(RequestContext.get().getUserId()), orgId, "03", "sm", "sm_xsalorder",
							"47156aff000000ac");
					// A result of 0 means the user lacks the right for that org, so the change is
					// cancelled after the message.
					if (result == 0) {
						getView().showMessage(ResManager.loadKDString("无销售订单变更单新增权，请联系管理员。",
								"SalesOrderPlugin_1", "scmc-sm-formplugin", new Object[0]));
						args.setCancel(true);
					}
				}
			} else if ("matchamount".equals(key)) {
				// 收款计划首行没有结算组织时不能匹配预收款
				final DynamicObject billEntry = getModel().getEntryRowEntity("recplanentry", 0);
				if (billEntry != null && billEntry.getDynamicObject("r_recsettleorg") != null) {
					return;
				}
				getView().showTipNotification(ResManager.loadKDString(
						"请维护收款计划分录行的结算组织后再匹配预收款。", "SalesOrderPlugin_23", "scmc-sm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			} else if ("expandkit".equals(key)) {
				final Date bizDate = (Date) getModel().getValue("bizdate");
				// Expanding a kit needs the order date. When it is empty the operation is
				// cancelled; otherwise the method returns without further checks.
				if (null == bizDate) {
					getView().showTipNotification(ResManager.loadKDString("请维护“订单日期”字段。",
							"SalesOrderPlugin_36", "scmc-sm-formplugin", new Object[0]));
					args.setCancel(true);
				}
				return;
			} else if ("audit".equals(key) && "sm_salorder".equals(getView().getEntityId())) {
				String auditOpDesc = "";
				boolean isPayControlBySal = isPayControlBySal();
				// When the payment plan controls delivery by sales order, a data collector is
				// registered under the localized description and the view is refreshed.
				if (isPayControlBySal) {
					auditOpDesc = ResManager.loadKDString("销售订单", "SM-P-160582", "scmc-sm-formplugin",
							new Object[0]);
					FeatureOpDataHelper.addServiceDataCollector(auditOpDesc);
					this.getView().invokeOperation("refresh");
				}
			} else {
				super.beforeDoOperation(args);
			}
		}
	}

	/**
	 * Returns true if any payment plan row has r_controlsend equal to sm_salorder. A null or empty
	 * payment plan gives false.
	 */
	private boolean isPayControlBySal() {
		boolean payControlBySal = false;
		DynamicObjectCollection recPlanEntry = getModel().getEntryEntity("recplanentry");
		if (recPlanEntry != null && !recPlanEntry.isEmpty()) {
			for (DynamicObject recPlanEntryItem : recPlanEntry) {
				if ("sm_salorder".equals(recPlanEntryItem.getString("r_controlsend"))) {
					payControlBySal = true;
					break;
				}
			}
		}
		return payControlBySal;
	}
}
