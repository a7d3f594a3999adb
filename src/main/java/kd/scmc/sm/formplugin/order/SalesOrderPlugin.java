/*
 * Drives the sales order edit form. It registers itself on the form's grid, toolbars and base-data
 * fields, then reacts to framework events: it guards operations and toolbar clicks, narrows F7
 * lookups, keeps dependent fields in step and opens related forms and reports. Most edits flow
 * through propertyChanged, which dispatches on the changed field and writes other fields back
 * through the model; some writes are wrapped in beginInit/endInit or PropertyChangeHelper
 * stop/release pairs so they do not feed back into the handler. Kit sales add parent and child
 * rows linked by kitpid, where parent delivery fields are copied to children and child columns are
 * locked. Imported and API-created bills skip propertyChanged and are completed row by row in
 * beforeImportData and afterImportData, and delivery plans live in an orderdeliverentry collection
 * nested under each billentry row.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BackCalculationHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.BotpHelper;
import kd.scmc.sm.business.helper.FeatureOpDataHelper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalOrderBillHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.business.helper.SaleDataCtrlHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.business.pojo.ReturnResultInfo;
import kd.scmc.sm.consts.BizKitConst;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.PrepaymentCtrlStrategyEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.sm.extpoint.ISmAPIImportCasePlugin;

/**
 * 销售订单编辑页面
 */
@SdkDeprecated
public class SalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
		EntryGridBindDataListener {
	/**
	 * Shared logger; afterDoOperation and the import handlers write failure text and elapsed
	 * milliseconds to it.
	 */
	private static final Log log = LogFactory.getLog(SalesOrderPlugin.class);

	private static final BigDecimal ZERO = BigDecimal.ZERO;
	private static final BigDecimal ONE = BigDecimal.ONE;
	/**
	 * Divisor for percentage rates in the delivery-limit formulas: a rate of 10 scales a quantity
	 * by (100 + 10) / 100.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	private static final String BLANK = " ";
	/**
	 * Kit-child delivery columns that setKitDeliverColumnEnable toggles as a group when a kit
	 * child is delivered by component; the same five names also appear literally in that method.
	 */
	private static final String[] deliverColumns = { "e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays",
			"deliverdelaydays" };

	/**
	 * Page-cache key for the allowed tax-rate ids; changeMaterial reads it under the same literal
	 * text.
	 */
	public static final String TAXRATE_FILTER = "taxrate_filter";
	/**
	 * Toolbar item key and also the callback id of the regenerate-plan confirm box, so
	 * confirmCallBack can match the answer to that prompt.
	 */
	public static final String GENDELIVERPLAN = "gendeliverplan";
	public static final String SELCONFIG = "selconfig";
	/**
	 * Page-cache key that, while it holds a value, makes setKitDeliverColumnEnable skip all work.
	 */
	private static final String EXPANDKITPARENTROW = "expandKitParentRow";

	/**
	 * Control-step values for which a receipt plan row may edit its prepayment control strategy;
	 * the methods that check them compare against the same literals.
	 */
	private static final String SM_DELIVER_NOTICE = "sm_delivernotice";
	private static final String IM_SAL_OUT_BILL = "im_saloutbill";
	/**
	 * Business type number that limits material lookups to product- or outsourcing-enabled
	 * materials in beforeF7Select.
	 */
	private static final String BIZTYPE_PRO_NUMBER = "405";

	/**
	 * Attaches this plugin to the form's controls before data is shown. Each control is fetched by
	 * key and null-checked, so a layout without that control is skipped. The billentry grid gets
	 * row-click and data-bind listeners, the toolbars get item-click listeners that lead to
	 * beforeItemClick and itemClick, and each base-data field listed gets the F7 listener that
	 * beforeF7Select uses to narrow or cancel its lookup.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Row clicks drive entryRowClick and row binding drives entryGridBindData, both of which
		// only act on this grid's key.
		final EntryGrid entry = getControl("billentry");
		if (entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}

		// Clicks on the material entry toolbar, such as gendeliverplan, selconfig and
		// rowterminate, reach beforeItemClick and itemClick through this listener.
		final Toolbar toolbar = this.getView().getControl("tbmainentry");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}

		// 结算组织
		final BasedataEdit entrySettleOrg = this.getView().getControl("entrysettleorg");
		if (null != entrySettleOrg) {
			entrySettleOrg.addBeforeF7SelectListener(this);
		}

		// The delivery-plan toolbar carries plan_addrow, which beforeItemClick checks for a
		// focused material row.
		final Toolbar deliverToolbar = this.getView().getControl("tbdeliverentry");
		if (deliverToolbar != null) {
			deliverToolbar.addItemClickListener(this);
		}
		// 货主
		final BasedataEdit ownerEdit = this.getView().getControl("owner");
		if (ownerEdit != null) {
			ownerEdit.addBeforeF7SelectListener(this);
		}

		// 仓库
		final BasedataEdit warehouseEdit = this.getView().getControl("warehouse");
		if (warehouseEdit != null) {
			warehouseEdit.addBeforeF7SelectListener(this);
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
		final BasedataEdit settleCustomer = getView().getControl("settlecustomer");
		if (settleCustomer != null) {
			settleCustomer.addBeforeF7SelectListener(this);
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
		final Toolbar audit = this.getView().getControl("bar_audit");
		if (audit != null) {
			audit.addItemClickListener(this);
		}
		// 新增工具栏
		final Toolbar bar_new = this.getView().getControl("bar_new");
		if (bar_new != null) {
			bar_new.addItemClickListener(this);
		}
		// 价目表
		final BasedataEdit priceList = getView().getControl("pricelist");
		// The price list F7 needs a customer first, which beforeF7Select enforces.
		if (priceList != null) {
			priceList.addBeforeF7SelectListener(this);
		}
		// Receipt condition and receipt dimension lookups are limited to audited, enabled records
		// in beforeF7Select.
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

	/**
	 * Re-applies row-level enable states each time material rows are bound to the grid. For kit
	 * sales the child rows get their delivery and quantity locks first; then every bound row has
	 * supplytrans forced off and locked when its line type does not ship from stock or it is a kit
	 * parent or child.
	 */
	@Override
	public void entryGridBindData(final EntryGridBindDataEvent e) {
		try (final TraceSpan entryGridBindData = Tracer.create("SalesOrderPlugin", "entryGridBindData")) {
			final Object source = e.getSource();
			// 只处理物料明细分录的绑定
			if (source instanceof EntryGrid && !"billentry".equals(((EntryGrid) source).getEntryKey())) {
				return;
			}

			// KitSalesHelper decides from the page cache and entity name whether this bill uses
			// kit sales; the same test gates every kit branch in this class.
			boolean iskit = KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName());
			if (iskit) {
				final List<RowDataEntity> rows = e.getRows();
				setKitColumnEnables(rows);
			}

			final List<RowDataEntity> rows = e.getRows();
			setSupplytransDefaultEntry(rows);
		}
	}

	/**
	 * Fills defaults for a bill created by hand. Imported and API bills return early here and are
	 * completed in afterImportData instead.
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		try (final TraceSpan afterCreateNewData = Tracer.create("SalesOrderPlugin", "afterCreateNewData")) {
			// billcretype in the page cache separates manual, import and API creation;
			// propertyChanged and the import handlers branch on it too.
			final String billcretype = getPageCache().get("billcretype");
			if (!BillImportHelper.isManual(billcretype)) {
				return;
			}
			SalesOrgHelper.setOwner(getModel());

			// Marks the bill as created manually; the import path in afterImportData stores 1 in
			// the same field.
			getModel().setValue("billcretype", "0");
			// Ownertype is set on every existing row from the business type, and supplytrans is
			// then forced off and locked where the line type or kit role requires it.
			setOwnerTypeDefault();
			setSupplytransDefault();

		}
	}

	/**
	 * Validates an operation before it runs and cancels it with a notification when a precondition
	 * fails. plan_newentry needs a current material row and selected rows that are not cancelled
	 * and, for kit sales, all standard; plan_deleteentry needs a current row that is not
	 * cancelled; change needs create permission on the change bill; matchamount needs a settle org
	 * on the first receipt-plan row; expandkit needs an order date. Only operation keys not
	 * matched here reach super.beforeDoOperation.
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		final AbstractOperate operate = (AbstractOperate) args.getSource();
		final String key = operate.getOperateKey();
		try (final TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeDoOperation: " + key)) {
			if ("plan_newentry".equals(key)) {
				// isMatSelected looks at the model's current row, while the checks below walk the
				// grid's selected rows; both must pass.
				if (!isMatSelected()) {
					args.setCancel(true);
					getView().showErrorNotification(ResManager.loadKDString("请先选定物料明细行，再新增发货计划。",
							"SalesOrderPlugin_0", "scmc-sm-formplugin", new Object[0]));
					return;
				}
				boolean cancelKit = false;
				final EntryGrid entry = getControl("billentry");
				final int[] selectRows = entry.getSelectRows();
				// One cancelled row among the selection is enough to cancel the whole add.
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
				// In kit sales every selected row must be standard; the first kit parent or child
				// found stops the add.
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
				// In kit sales the current row must also be standard; the current-row and
				// cancellation checks below then run for every bill type.
				if (iskit) {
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
				// The permission check runs only when the bill has a sales org; it asks for the
				// current user's right on sm_xsalorder under that org, and a result of 0 cancels
				// with a message.
				final DynamicObject org = (DynamicObject) getModel().getValue("org");
				if (org != null) {
					final Long orgId = (Long) org.getPkValue();

					final int result = PermissionServiceHelper.checkPermission(
							Long.valueOf(RequestContext.get().getUserId()), orgId, "03", "sm", "sm_xsalorder",
							"47156aff000000ac");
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
				// expandkit is cancelled only when the order date is empty; either way this branch
				// returns without reaching super.
				final Date bizDate = (Date) getModel().getValue("bizdate");
				if (null == bizDate) {
					getView().showTipNotification(ResManager.loadKDString("请维护“订单日期”字段。",
							"SalesOrderPlugin_36", "scmc-sm-formplugin", new Object[0]));
					args.setCancel(true);
				}
				return;
			} else if ("audit".equals(key) && "sm_salorder".equals(getView().getEntityId())) {
				String auditOpDesc = "";
				boolean isPayControlBySal = isPayControlBySal();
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
	 * Returns true as soon as any receipt-plan row has r_controlsend equal to sm_salorder; a
	 * missing or empty receipt-plan entry gives false.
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

    

    /**
     * Runs follow-up work once an operation has finished, keyed by operation key. Deleting receipt
     * rows reruns the plan amount helpers, matchamount and matchrecord open matching pages in new
     * tabs with bill data as custom parameters, save relocks ownertype, a failed submit redraws
     * the material grid, and a successful preinvoicing either asks the receivables service for
     * invoice-request ids or pushes the lines to financial receivables and then opens what was
     * created.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        FormOperate operate = (FormOperate) e.getSource();
        switch (operateKey) {
            case "rec_deleteentry":
            	SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
            	SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
                break;
            case "matchamount":
                // Fixed group number handed unchanged to the sm_recmatch form as its wfGroupNum
                // parameter.
                String wfGroupNum = "HXLBFZ-XSDDYSK";
                FormShowParameter param = new FormShowParameter();
                param.setFormId("sm_recmatch");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setCustomParam("wfGroupNum",wfGroupNum);
                param.setCustomParam("billno",this.getModel().getValue("billno"));
                // The paying customer and settlement currency are passed by display name, not by
                // id; empty fields leave the parameter unset.
                DynamicObject customer = (DynamicObject) this.getModel().getValue("payingcustomer");
                if(customer!=null){
                	param.setCustomParam("customer", customer.getString("name"));
                }
                DynamicObject settlecurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
                if(settlecurrency!=null){
                	param.setCustomParam("settlecurrency",settlecurrency.getString("name"));
                }
                DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("recplanentry");
                // Only the first receipt-plan row's settle org is sent, as name and number; a
                // missing row or org leaves both parameters unset.
                if(recEntrys!=null && recEntrys.size() > 0 && recEntrys.get(0).getDynamicObject("r_recsettleorg")!=null){
                	param.setCustomParam("r_recsettleorg", recEntrys.get(0).getDynamicObject("r_recsettleorg").getString("name"));
                	param.setCustomParam("settleorgnumber", recEntrys.get(0).getDynamicObject("r_recsettleorg").getString("number"));
                }
                // The order date is sent as yyyy-MM-dd text; an empty date omits the parameter.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date bizDate = (Date)this.getModel().getValue("bizdate");
                if(bizDate!=null){
                	String formatDate = simpleDateFormat.format(bizDate);
                	param.setCustomParam("bizdate", formatDate);
                }
                this.getView().showForm(param);
                break;
            case "matchrecord":
                // Opens the sm_somatch list in a new tab, passing billno so that page can find
                // this order's records.
                ListShowParameter recordParam = new ListShowParameter();
                recordParam.setBillFormId("sm_somatch");
                recordParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                recordParam.setCustomParam("billno",this.getModel().getValue("billno"));
                this.getView().showForm(recordParam);
                break;
            case "save":
                // Save can change the business type, so the ownertype enable state is recomputed
                // from it afterwards.
                setOwnerTypeEnable();
                break;
            case "submit":
                boolean isSuccess = e.getOperationResult().isSuccess();
                if(!isSuccess){
                    // A failed submit redraws the material grid so its rows show the model's
                    // current values again.
                    this.getView().updateView("billentry");
                }
                break;
            case "preinvoicing":
                OperationResult opRes = e.getOperationResult();
                // Stops on a missing or failed result, and when the PreOriginalParam option is
                // empty; the option's value chooses the onlytax or allamount branch below.
                if(opRes==null || !opRes.isSuccess()) break;
                String preParam = operate.getOption().getVariableValue("PreOriginalParam","");
                if(StringUtils.isEmpty(preParam)) break;
                //仅生成税额的开票申请单，调用应收 AutoGenerateOriginalService 接口生成开票申请单
                if("onlytax".equals(preParam)){
                    // Successful primary keys are cast to Long and sent with the entity name to
                    // the receivables service, whose result map is read for success, originalIds
                    // and errMsg.
                    List<Long> srcBillIdList = new ArrayList<>(16);
                    for(Object pkID : opRes.getSuccessPkIds()){
                        srcBillIdList.add((Long)pkID);
                    }
                    try {
                        Map<String,Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ar",
                                "AutoGenerateOriginalService", "getOriginalIds", new Object[]{srcBillIdList, "sm_salorder"});
                        // A null result from the service shows nothing; a false success shows its
                        // errMsg as a tip.
                        if (result != null) {
                            if (Boolean.TRUE.equals(result.get("success"))) {
                                Set<Long> originalIdSet = (Set<Long>) result.get("originalIds");
                                showPreInvoicingTargetBillForm("sim_original_bill",originalIdSet);
                            } else {
                                String errMsg = result.get("errMsg").toString();
                                this.getView().showTipNotification(errMsg);
                            }
                        }
                    } catch (KDException ke1) {
                        String ke1Msg = ExceptionUtils.getExceptionStackTraceMessage(ke1);
                        log.info("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：" + ke1Msg);
                        this.getView().showTipNotification(ke1Msg);
                    } catch (Exception ex1) {
                        String ex1Msg = ExceptionUtils.getExceptionStackTraceMessage(ex1);
                        log.error("调用 应收 AutoGenerateOriginalService接口生成开票申请异常，返回为：", ex1Msg);
                        this.getView().showTipNotification(ex1Msg);
                    }
                }
                //全额的开票申请单，按固定转换规则下推生成财务应收单
                if("allamount".equals(preParam)){
                    // Fixed conversion rule id; every material row is a push source whose value is
                    // this bill's id, pushed from billentry to ar_finarbill with the save
                    // operation.
                    String ruleId = "1683415860846315520";
                    Long billID = (Long)this.getModel().getValue("id");
                    DynamicObjectCollection matEntrys = this.getModel().getEntryEntity("billentry");
                    if(matEntrys!=null && matEntrys.size()>0){
                        // Maps each material row's entry id to the bill id, e.g. two rows under
                        // bill 7 give two entries both pointing at 7.
                        Map<Long,Long> sourceIdMap = new HashMap<>(matEntrys.size());
                        for(DynamicObject row : matEntrys){
                            sourceIdMap.put((Long)row.getPkValue(),billID);
                        }
                        ReturnResultInfo rrInfo = BotpHelper.botpGenerateTargetBill(sourceIdMap, ruleId, "sm_salorder",
                                "billentry", "ar_finarbill", "save", null,true);
                        // The success list may hold Long ids, id strings or loaded objects; each
                        // is turned into a Long, empty strings and other types are dropped, and
                        // the resulting set decides whether a list or a single bill opens.
                        if (rrInfo.isSuccess() && rrInfo.getSuccessList()!=null) {
                            List<Object> finarBillList = rrInfo.getSuccessList();
                            Set<Long> finarBillIdSet = new HashSet<>(finarBillList.size());
                            for (Object tb : finarBillList) {
                                if (tb instanceof Long) {
                                    finarBillIdSet.add((Long)tb);
                                }else if(tb instanceof String){
                                    if(kd.bos.dataentity.utils.StringUtils.isNotEmpty((String)tb)) {
                                        finarBillIdSet.add(Long.valueOf((String) tb));
                                    }
                                }else if(tb instanceof DynamicObject){
                                    finarBillIdSet.add((Long)((DynamicObject) tb).getPkValue());
                                }
                            }
                            showPreInvoicingTargetBillForm("ar_finarbill",finarBillIdSet);
                        } else {
                            // The failure reason prefers the summary message, falls back to the
                            // detail message, and is an empty string when both are blank.
                            String errMsg = "";
                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getMessage())) {
                                log.info("销售订单下推财务应收单失败，失败原因：" + rrInfo.getMessage());
                                errMsg = rrInfo.getMessage();
                            } else if(kd.bos.dataentity.utils.StringUtils.isNotBlank(rrInfo.getDetailMessage())){
                                log.info("销售订单下推财务应收单失败，失败原因：" + rrInfo.getDetailMessage());
                                errMsg = rrInfo.getDetailMessage();
                            }
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("销售订单下推财务应收单失败，原因：%1$s。",
                                    "SalesOrderPlugin_34", "scmc-sm-formplugin", new Object[0]),errMsg));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the bills created by preinvoicing in a new tab. More than one id opens a list of
     * targetEntityKey filtered to those ids and flagged preoriginal; exactly one id opens that
     * bill's edit page; a null or empty set opens nothing.
     */
    private void showPreInvoicingTargetBillForm(String targetEntityKey, Set<Long> targetBillIdSet){
        if(targetBillIdSet!=null && targetBillIdSet.size()>1){
            ListShowParameter targetBillListParam = new ListShowParameter();
            targetBillListParam.setBillFormId(targetEntityKey);//表单 Form Id
            targetBillListParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);//展示形式，新增标签页
            targetBillListParam.getCustomParams().put("preoriginal",Boolean.TRUE);//自定义参数：预生成开票申请标志
            targetBillListParam.getListFilterParameter().getQFilters().add(new QFilter("id","in",targetBillIdSet));
            this.getView().showForm(targetBillListParam);
        }else if(targetBillIdSet!=null && targetBillIdSet.size()==1){
            Long targetBillId = 0L;
            // With exactly one element, iterating the set just picks that element.
            for(Long tid : targetBillIdSet){
                targetBillId = tid;
            }
            BillShowParameter targetBillEditParam = new BillShowParameter();
            targetBillEditParam.setFormId(targetEntityKey);
            targetBillEditParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);//展示形式，新增标签页
            targetBillEditParam.setPkId(targetBillId);
            this.getView().showForm(targetBillEditParam);
        }
    }

    /**
     * Narrows the F7 lookup list for the field being selected, or cancels the lookup with a tip
     * when a field it depends on is empty. A first switch lets a page-cache flag from
     * PluginConnectControllHelper turn this listener off for eight of the fields; the second
     * switch then builds QFilters for each field.
     */
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        String fieldKey = e.getProperty().getName();

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The sales org and business type are read once up front because several field cases below
        // depend on them.
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");

        switch (fieldKey)
        {
            case "material":
            case "dept":
            case "operator":
            case "customer":
            case "entrysettleorg":
            case "owner":
            case "project":
            case "taxrateid":
                // When the flag is set the method returns before any filter is built, so these
                // fields keep the lookup's own filters.
                if(PluginConnectControllHelper.isStopListener(this.getPageCache(),"beforeF7Select")){
                    return;
                }
                break;
            default:
                break;
        }

		try (TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeF7Select: " + e.getProperty().getName()))
		{
            switch (fieldKey)
            {
                case "e_stockorg":
                    // The delivery org lookup only requires that a sales org is chosen; no extra
                    // filter is added.
                    if (org == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "SalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    else
                    {
                        break;
                    }
                case "material":
                    // For business types whose domain is 6, only materials whose master enables
                    // VMI are listed.
                    if (bizType != null && "6".equals(bizType.getString("domain")))
                    {
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(q1);
                    }

                    // SaleDataCtrlHelper builds a material restriction from the bill; a null
                    // result adds no filter.
                    QFilter allowMaterialQFilter = SaleDataCtrlHelper.getAllowMaterialQFilter(this.getModel().getDataEntity(false));
                    if(allowMaterialQFilter!=null) showParameter.getListFilterParameter().getQFilters().add(allowMaterialQFilter);

                    // In kit sales the row's product type picks materials: kit parents see only
                    // materials with a non-blank kittransfermodel, while kit children and standard
                    // rows see only those whose kittransfermodel is a single space.
                    if (KitSalesHelper.isKitSale(this.getPageCache(),this.getModel().getDataEntityType().getName())){
                        // 套件销售：按当前行的产品类型过滤物料
                        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                        String productType = (String)this.getModel().getValue("producttype",rowIndex);
                        if(ProductTypeEnum.KITPARENT.getValue().equals(productType)){//套件父项
                            QFilter suiteFilter = new QFilter("kittransfermodel", "!=", " ");
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)
                                || ProductTypeEnum.STANDARD.getValue().equals(productType) ){ //套件子项、标准品
                            QFilter suiteFilter = new QFilter("kittransfermodel", "=", " ");
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                        }
                    }

                    // Business type 405 lists materials whose master enables outsourcing or
                    // production; the or call joins the two conditions into one filter.
                    if (bizType != null && BIZTYPE_PRO_NUMBER.equals(bizType.getString("number")))
                    {
                        QFilter proFilter = new QFilter("masterid.enableproduct", "=", Boolean.TRUE);
                        QFilter outFilter = new QFilter("masterid.enableoutsource", "=", Boolean.TRUE);
                        outFilter.or(proFilter);
                        showParameter.getListFilterParameter().getQFilters().add(outFilter);
                    }
                    break;
                case "owner":
                    // Ownertype is read from the grid's current row, while the delivery org comes
                    // from the F7 event's row.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                    if("bos_org".equals(this.getModel().getValue("ownertype",rowIndex)))
                    {
                        DynamicObject deliverOrg = (DynamicObject)this.getModel().getValue("e_stockorg",e.getRow());
                        if(deliverOrg==null){
                            this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "SalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }
                        // The owner list is the account-org range of the row's delivery org; when
                        // that range is empty or null the list falls back to all orgs flagged
                        // fisaccounting.
                        List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long)deliverOrg.getPkValue());
                        if(ownerArray==null || ownerArray.size()==0){
                            QFilter ownerFilter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }else {
                            QFilter ownerFilter = new QFilter("id", "in", ownerArray);
                            showParameter.getListFilterParameter().setFilter(ownerFilter);
                        }
                    }
                    else if(OwnerTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("ownertype",rowIndex)))
                    {
                        // Supplier owners must enable VMI, be audited (status C), enabled, have
                        // supplier status number ZCGYS, and be visible to the sales org through
                        // BaseDataHelper; setQFilters passes all five together.
                        QFilter q1 = new QFilter("enablevmi","=",Boolean.TRUE);
                        QFilter q2 = new QFilter("status","=","C");
                        QFilter q3 = new QFilter("enable","=","1");
                        QFilter q4 = new QFilter("supplier_status.number","=","ZCGYS");
                        QFilter q5 = BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(), (Long)org.getPkValue(), false);
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1,q2,q3,q4,q5));
                    }
                    break;
                case "warehouse":
                    DynamicObject entryinvOrg = (DynamicObject) getModel().getValue("e_stockorg", e.getRow());
                    if (entryinvOrg == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择发货组织。", "SalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Warehouses come from the inventory service's getAllWarehouseIDs for the
                    // row's delivery org number, and the list is limited to those ids.
                    Long[] allWhs = (Long[]) IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs", new Object[] { entryinvOrg.getString("number") });
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                    break;
                case "customer":
                    // Customers must not block orders and must have 1 in bizfunction; business
                    // type 230 also requires consignment, and SaleDataCtrlHelper may add a further
                    // restriction.
                    QFilter blockedorder = new QFilter("blockedorder", "=", "0");
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    QFilter customerFilter = blockedorder.and(bizfunction);
                    if(bizType != null){
                        if("230".equals(bizType.getString("number"))){
                            QFilter consignment = new QFilter("consignment", "=", Boolean.TRUE);
                            customerFilter = customerFilter.and(consignment);
                        }
                    }

                    QFilter allowCusQFilter = SaleDataCtrlHelper.getAllowCustomerQFilter(this.getModel().getDataEntity(false));
                    if(allowCusQFilter!=null) customerFilter.and(allowCusQFilter);

                    showParameter.getListFilterParameter().getQFilters().add(customerFilter);
                    break;
                case "supplier":
                    DynamicObject purOrg = (DynamicObject) getModel().getValue("purorg");
                    if (purOrg == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "SalesOrderPlugin_16", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Suppliers must not be on purchase hold, must have 1 in bizfunction, be
                    // audited, enabled and of a fixed supplier status id, and be assigned to the
                    // chosen purchase org.
                    QFilter purchasehold = new QFilter("purchasehold", "=", Boolean.FALSE);
                    purchasehold.and(QFilter.like("bizfunction", "%1%"));
                    purchasehold.and(new QFilter("status", "=", "C"));
                    purchasehold.and(new QFilter("enable", "=", "1"));
                    purchasehold.and(new QFilter("supplier_status", "=", Long.valueOf(880835462149703680L)));
                    QFilter supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long)purOrg.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(purchasehold.and(supplierOrgFilter));
                    break;
                case "purorg":
                    // A purchase org filter applies only to rows marked supplytrans; other rows
                    // open the lookup unfiltered.
                    Boolean supplytrans = (Boolean) getModel().getValue("supplytrans", e.getRow());
                    if (!supplytrans.booleanValue()) {
                        break;
                    }
                    DynamicObject entrysettleorg = (DynamicObject) getModel().getValue("entrysettleorg", e.getRow());
                    if (entrysettleorg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择结算组织。", "SalesOrderPlugin_17", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // Allowed purchase orgs come from the sales org and the row's settle org; a
                    // null or empty set adds no filter.
                    Set<Long> orgs = SalesOrgHelper.getAllPurOrgs((Long)org.getPkValue(), (Long)entrysettleorg.getPkValue());
                    if (orgs != null && orgs.size() > 0) {
                        QFilter orgAll = new QFilter("id", "in", orgs);
                        showParameter.getListFilterParameter().getQFilters().add(orgAll);
                    }
                    break;
                case "pricelist":
                    DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
                    if(customer==null){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "SalesOrderPlugin_22", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The price list filter is built by PriceListF7Helper from the whole bill,
                    // after a customer has been confirmed.
                    showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
                    break;
                case "entrysettleorg":
                    // SalesOrgHelper applies the settle-org range for the sales org directly to
                    // the show parameter.
                    SalesOrgHelper.getAccountSettleOrgRange(showParameter,(Long)org.getPkValue());
                    break;
                case "recdimension":
                    // Receipt dimensions must be audited, enabled and flagged as receivable.
                    QFilter dimStatus = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    QFilter dimEnable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    QFilter dimIsPay = new QFilter("isrec", "=", Boolean.TRUE);
                    showParameter.getListFilterParameter().getQFilters().add(dimStatus.and(dimEnable).and(dimIsPay));
                    break;
                case "reccondition":
                    // Receipt conditions must be audited and enabled, and their recpaydim must
                    // either be receivable or be unset (id 0).
                    QFilter qFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                    QFilter withDim = new QFilter("recpaydim.isrec", "=", Boolean.TRUE);
                    QFilter noDim = new QFilter("recpaydim", "=", 0L);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter.and(withDim.or(noDim)));
                    break;
                default:
                    break;
            }
		}
	}

    @Override
	public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
            case "bar_logistics": {
                // A logistics record is looked up by this order's id; if one exists it opens in
                // edit status, otherwise in add-new status, and the order's id and billno are
                // passed as custom parameters either way.
                Long orderId = (Long) this.getModel().getValue("id");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("sm_logisticsinfo");
                QFilter filter = new QFilter("id", "=", orderId);
                DynamicObject object = BusinessDataServiceHelper.loadSingle("sm_logisticsinfo", "id",
                        new QFilter[] { filter });
                if (object == null) {
                    fsp.setStatus(OperationStatus.ADDNEW);
                } else {
                    fsp.setStatus(OperationStatus.EDIT);
                    fsp.setPkId(object.getPkValue());
                }
                fsp.setCustomParam("id", orderId);
                fsp.setCustomParam("billno", this.getModel().getValue("billno"));
                if (fsp.getOpenStyle() != null) {
                    fsp.getOpenStyle().setShowType(ShowType.Modal);// 模态弹出
                }
                this.getView().showForm(fsp);
                break;
            }
			case "historicalpricequery":
				this.showHistoricalPriceRpt();
				break;
			case "selconfig":
				showProductConfigForm();
				break;
			case "biz_billexecquery":
				linkBillExecQuery();
				break;
			default:
		      break;
		}
	}

	/**
	 * Checks toolbar clicks before they run and cancels them with a message when they cannot
	 * proceed. rowterminate is refused on virtual bills, plan_addrow and gendeliverplan need a
	 * focused material row, and selconfig needs exactly one row with a configurable material.
	 * gendeliverplan also runs the whole plan generation from here, either at once or after a
	 * confirm box.
	 */
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		switch (itemKey) {
			case "rowterminate":{
				IDataModel bill = this.getModel();
				AbstractGrid entrys = this.getControl("billentry");
				int focusRow = entrys.getEntryState().getFocusRow();
				// With no focused row the virtual-bill test is skipped and the termination
				// proceeds.
				if (focusRow!=-1 && (Boolean) bill.getValue("isvirtualbill")) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("单据“%1$s”为虚单，不允许%2$s。", "SalesOrderPlugin_11", "scmc-sm-formplugin"), bill.getValue("billno"),ResManager.loadKDString("终止", "SalesOrderPlugin_6", "scmc-sm-formplugin")));
					e.setCancel(true);
					return;
				}
				break;
			}
			case "plan_addrow": {
				AbstractGrid entry = this.getControl("billentry");
				int focusRow = entry.getEntryState().getFocusRow();
				if (focusRow == -1) {
					getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。", "SalesOrderPlugin_2", "scmc-sm-formplugin"));
					e.setCancel(true);
					return;
				}
				break;
			}
			case "gendeliverplan": {
				AbstractGrid entry = this.getControl("billentry");
				int focusRow = entry.getEntryState().getFocusRow();
				if (focusRow == -1) {
					getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。",
							"SalesOrderPlugin_2", "scmc-sm-formplugin"));
					e.setCancel(true);
					return;
				}
				// The focus check uses the grid state, while the checks and generation below work
				// on the grid's selected rows.
				int[] selectMaterialRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				if (selectMaterialRows == null || selectMaterialRows.length <= 0) {
					return;
				}
				IDataModel model = this.getModel();
				// Reports the first selected row whose change type is cancel, as a 1-based row
				// number.
				for(int i = 0 ; i < selectMaterialRows.length; i++) {
					int rowIndex = selectMaterialRows[i];
					String entryChangeType = (String) model.getValue("entrychangetype", rowIndex);
					if(ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
						String tip = String.format(ResManager.loadKDString("物料明细第%1$s行，当前变更方式为“取消”，不允许执行当前操作。",
								"SalesOrderPlugin_37", "scmc-sm-formplugin", new Object[0]), rowIndex + 1);
						getView().showTipNotification(tip);
						e.setCancel(true);
						return;
					}
				}

				// Collects 1-based numbers of selected rows missing a unit or material or with a
				// null or zero quantity, e.g. selected rows 0 and 2 both lacking a unit give 1、3.
				List<Integer> rowIndexList = new ArrayList<>(16);
				for(int i = 0 ; i < selectMaterialRows.length; i++) {
					int rowIndex = selectMaterialRows[i];
					DynamicObject unit = (DynamicObject) model.getValue("unit", selectMaterialRows[i]);
					BigDecimal qty = (BigDecimal) model.getValue("qty", selectMaterialRows[i]);
					DynamicObject material = (DynamicObject) model.getValue("material", selectMaterialRows[i]);
					if(unit == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0 || material == null) {
						rowIndexList.add(rowIndex + 1);
					}
				}
				// Rows with missing data show an OK-only box and return before any plan is
				// generated.
				if(rowIndexList.size() > 0) {
					String errorRows = rowIndexList.stream().map(String::valueOf).collect(Collectors.joining("、"));
					String tip = String.format(ResManager.loadKDString("物料明细第%s行的物料编码、计量单位、数量存在空值。",
							"SalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]), errorRows);
					getView().showConfirm(ResManager.loadKDString("物料编码、计量单位和数量存在空值。",
							"SalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
					return;
				}
				//校验是否为套餐销售，并且是非标准产品
				if(KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())){
					for(int i = 0 ; i < selectMaterialRows.length; i++){
						int rowIndex = selectMaterialRows[i];
						String productType = (String) this.getModel().getValue("producttype", rowIndex);
						if(!ProductTypeEnum.STANDARD.getValue().equals(productType)){
							DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
							String materialCode = KitSalesHelper.getMaterialCode(material);
							String materialName = KitSalesHelper.getMaterialName(material);
							String tip = String.format(ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），产品类别=“标准产品”，才允许生成发货计划。",
									"SalesOrderPlugin_29", "scmc-sm-formplugin", new Object[0]), rowIndex + 1,
									materialName, materialCode);
							getView().showTipNotification(tip);
							e.setCancel(true);
							return;
						}
					}
				}

				// rowIndexList is empty here, since a non-empty list returned above, and it is
				// reused to collect the selected rows that already have plan rows.
				Map<Integer, String> deliverEntryAndMaterialName = this.getDeliverEntry(dataEntity, selectMaterialRows);
				DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
				for(int i = 0 ; i < selectMaterialRows.length; i++) {
					int rowIndex = selectMaterialRows[i];
					DynamicObject billentry = billentrys.get(rowIndex);
					DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("orderdeliverentry");
					if(deliverEntry != null && deliverEntry.size() > 0) {
						rowIndexList.add(rowIndex + 1);
					}
				}
				// Existing plans lead to a Yes/No box whose callback id matches confirmCallBack;
				// the click is cancelled and generation waits for the answer.
				if (deliverEntryAndMaterialName != null && rowIndexList.size() > 0) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("gendeliverplan", this);
					String errorRows = rowIndexList.stream().map(String::valueOf).collect(Collectors.joining("、"));
					String tips = String.format(ResManager.loadKDString("物料明细第%s行已存在发货计划。",
							"SalesOrderPlugin_7", "scmc-sm-formplugin", new Object[0]), errorRows);
					this.getView().showConfirm(
							ResManager.loadKDString("分录行物料已经存在发货计划，是否重新生成？",
									"SalesOrderPlugin_9", "scmc-sm-formplugin", new Object[0]),
							tips,
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
					e.setCancel(true);
					return;
				}
				// No existing plans: the plan is generated now and the click continues.
				this.generateDeliverPlan();
				break;
			}
			case "selconfig":{
				// A click already cancelled by another listener is left alone.
				if(e.isCancel()){
					break;
				}
				AbstractGrid billentry = this.getControl("billentry");
				int focusEntryRow = billentry.getEntryState().getFocusRow();
				if(focusEntryRow == -1){
					getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。",
							"SalesOrderPlugin_25", "scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				int[] selectrows = ((EntryGrid)billentry).getSelectRows();
				// Configuration works on one row, so a multi-row selection is refused even when a
				// row has focus.
				if(selectrows != null && selectrows.length > 1){
					getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。",
							"SalesOrderPlugin_25", "scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				DynamicObject material = (DynamicObject)this.getModel().getValue("material", focusEntryRow);
				if(material == null){
					getView().showTipNotification(ResManager.loadKDString("请先维护物料，再进行选配。",
							"SalesOrderPlugin_26", "scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				// The configurable flag is read from the material's master record, and only CONFIG
				// materials may be configured; itemClick then opens the configuration dialog.
				if(!MaterialConfigPropertiesEnum.CONFIG.getValue().equals(material.getDynamicObject("masterid").getString("configproperties"))){
					getView().showTipNotification(ResManager.loadKDString("请选择配置属性为“配置件”的物料，再进行选配。",
							"SalesOrderPlugin_27", "scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				break;
			}
			default:
				break;
		}
	}



	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		switch(key) {
			case "gendeliverplan": 
				if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
					this.generateDeliverPlan();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills defaults in newly added rows, by entry. New material rows get an ownertype from the
	 * business type (supplier for domain 6, org otherwise, with an owner from SalesOrgHelper when
	 * empty), kit locks and defaults, and the supplytrans rule. New receipt-plan rows, when no
	 * receipt dimension is set, reset the advance amount column and rerun the plan amounts. A new
	 * delivery-plan row is prefilled from the focused material row.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");

		try ( TraceSpan span = Tracer.create("SalesOrderPlugin", "afterAddRow: " + entryName)){
			if ("billentry".equals(entryName)) {
				List<Integer> rowIndexList = new ArrayList<>(8);
				for(RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					rowIndexList.add(rowIndex);
					// The business type is read again for each added row, though it is a header
					// value.
					DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
					if (bizType != null && "6".equals(bizType.getString("domain"))) {
						this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
					} else {
						this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
						Object owner = this.getModel().getValue("owner", rowIndex);
						if(owner == null) {
							SalesOrgHelper.setOwner(rowIndex,this.getModel(), org, rowDataEntity.getDataEntity().getDynamicObject("e_stockorg"), this.getPageCache());
						}
					}
				}

				//设置物料分录中的套餐销售相关字段，并且设置相关字段的默认值
				if(KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())){
					setKitColumnEnable(rowIndexList);
					setKitDeliverColumnDefault(rowIndexList);
				}

				//设置物料分录中supplytrans的默认值和能否编辑
				setSupplytransDefaultAndEnable(rowIndexList);
			}

			//收款计划分录行添加，recdimension为空时，重新计算收款计划金额
			if ("recplanentry".equals(entryName)) {
				DynamicObject recDimension = (DynamicObject) this.getModel().getValue("recdimension");
				// A dimension counts only when it is present with a non-zero id.
				boolean hasDimension = ((recDimension!=null) && recDimension.getLong("id")!=0);
				if (!hasDimension) {
					//ispayrate为否时首付款可编辑，否则不可编辑
					if (this.getModel().getValue("ispayrate").equals(false)) {
						this.getView().setEnable(true, -1, "r_recadvanceamount");
					}else{
						this.getView().setEnable(false, -1, "r_recadvanceamount");
					}
					SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
					SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
				}
			} else if ("orderdeliverentry".equals(entryName)) {
				AbstractGrid entry = this.getControl("billentry");
				int focusRow = entry.getEntryState().getFocusRow();
				if (focusRow > -1) {
					IDataModel model = this.getModel();
					DynamicObject unit = (DynamicObject) model.getValue("unit", focusRow);
					BigDecimal qty = (BigDecimal) model.getValue("qty", focusRow);
					Date deliveryDate = (Date) model.getValue("deliverydate", focusRow);
					// Only the first added row is filled, and only when the focused material row
					// has a unit.
					if (unit != null && rowDataEntities != null && rowDataEntities.length > 0) {
						int rowIndex = rowDataEntities[0].getRowIndex();
						if (rowIndex > -1) {
							// Prefills the remaining quantity: rows before the new one are
							// subtracted unless cancelled. With qty 100 and earlier rows of 30 and
							// 50, the new row at index 2 gets 20; with earlier rows of 60 and 50
							// the result of -10 is clamped to zero.
							int entryRowCount = model.getEntryRowCount("orderdeliverentry");
							// 跳过变更方式为“取消”的发货计划分录
							for(int i = 0; i< entryRowCount -1; i ++){
								if(rowIndex > i && !ChangeTypeEnum.CANCEL.getValue().equals(model.getValue("delentrychangetype", i))) {
									BigDecimal planQty = (BigDecimal) model.getValue("d_planqty", i);
									qty = qty.subtract(planQty);
								}
							}
							model.setValue("d_planunit", unit.getPkValue(), rowIndex);
							if(qty.doubleValue()<0){
								qty=Constants.ZERO;
							}
							model.setValue("d_planqty", qty, rowIndex);
							// The new plan row takes the material row's delivery date as both its
							// plan date and plan delivery date.
							model.setValue("d_plandeliverydate", deliveryDate, rowIndex);
							model.setValue("d_plandate", deliveryDate, rowIndex);
							this.getModel().updateCache();
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the data-bind listener on billentry during initialization; registerListener adds the
	 * same listener to the same grid.
	 */
	public void initialize() {
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addDataBindListener(this);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Any deleted row, in any entry, redraws the material grid.
		this.getView().updateView("billentry");
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		Control c = (Control) e.getSource();
		int row = e.getRow();
		String key = c.getKey();
		if (row > -1 && "billentry".equals(key)) {
			IDataModel model = this.getModel();
			DynamicObject unit = (DynamicObject) model.getValue("unit", row);
			if (unit != null) {
				int entryRowCount = model.getEntryRowCount("orderdeliverentry");
				for(int i = 0; i< entryRowCount; i ++){
					model.setValue("d_planunit", unit.getPkValue(), i);
				}
			}
		}

	}

	/**
	 * Sets form-level enable and visibility once the bill is shown: advance amount versus rate
	 * columns, the customer lock for quotation-sourced orders, the inputamount lock, which change
	 * buttons appear, ownertype, supplytrans, settlement currency and taxamount enable states, and
	 * project-sale fields.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		try ( TraceSpan span = Tracer.create("SalesOrderPlugin", "afterBindData")){
			changeIsPayRate(this.getModel().getValue("ispayrate"));

			this.quotaDrawChangeCus();
			// inputamount in the page cache must be 1 for the header inputamount field to stay
			// editable.
			String inputamount = this.getPageCache().get("inputamount");
			if(!"1".equals(inputamount)){
				this.getView().setEnable(false, new String[]{"inputamount"});
			}

			// The sales order parameter enablexssalorderbill picks between the bizchange and
			// bizchange-resume buttons and the older bar_change button.
			Boolean enablexssalorderbill = (Boolean) BillParameterHelper.getSalesOrderParameter("enablexssalorderbill");
			// 销售订单启用变更时，显示新的“变更”按钮，隐藏原来的变更
			if (enablexssalorderbill) {
				this.getView().setVisible(true, new String[]{"bizchange"});
				this.getView().setVisible(false, new String[]{"bar_change"});
				this.getView().setVisible(true, new String[]{"bar_bizchangeresume"});

			} else {
				this.getView().setVisible(false, new String[]{"bizchange"});
				this.getView().setVisible(true, new String[]{"bar_change"});
				this.getView().setVisible(false, new String[]{"bar_bizchangeresume"});

			}

			//设置“货主类别”是否可编辑
			this.setOwnerTypeEnable();

			//设置supplytrans默认值
			this.setSupplytransDefault();

			//设置“结算币别”是否可编辑
			this.setSettleCurrencyEnable();

			//设置“含税金额”是否可编辑
			this.setTaxAmountEnable();

			//单据类型为项目销售时显示相关字段
			DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
			visibleProjectSaleFields(billType);
		}


	}

	/**
	 * Shows shipmentinvoice and billingplantype only for two fixed bill type ids, compared with
	 * equals on the pk; any other or empty bill type hides them. It runs on bind and when billtype
	 * changes.
	 */
	private void visibleProjectSaleFields(DynamicObject billType) {
		IFormView view = this.getView();
		if (billType != null && (billType.getPkValue().equals(2444376661550974976L)
				|| billType.getPkValue().equals(2444377969142024192L))) {
			view.setVisible(true, new String[]{"shipmentinvoice", "billingplantype"});
		} else {
			view.setVisible(false, new String[]{"shipmentinvoice", "billingplantype"});
		}
	}

    /**
     * Reacts to field edits on manually created bills, dispatching on the changed field.
     * Single-value header cases read the first change only; row cases loop over every ChangeData
     * and mostly act when CommonUtils.isRealChanged reports a real change. Branches write
     * dependent fields through setValue, and kit branches copy a parent row's value to every child
     * that shares its kitpid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Imported and API bills skip this handler; their derived fields are filled in
        // afterImportData.
        String billcretype = getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype))
            return;
        // A stop flag set by PropertyChangeHelper makes every change ignored until it is released,
        // which is how reverting writes below avoid re-entering this method.
        if (PropertyChangeHelper.isStopPropertyChange(getPageCache()))
            return;
        //销售组织

        DynamicObject org = (DynamicObject)getModel().getValue("org");

        try (TraceSpan traceSpan =
                     Tracer.create("SalesOrderPlugin", "propertyChanged: " + e.getProperty().getName())) {


            String fieldKey = e.getProperty().getName();
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change's new value is kept here.
            Object newValue = changeSet[0].getNewValue();
            // One loop index is shared by every case below.
            int i = 0;

            switch (fieldKey) {

                case "totalallamount":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        // 重新计算分配金额并全额分配
                        SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                    }
                    break;
                case "reccondition":
                    // Only a real change to a non-empty condition acts; clearing the condition
                    // leaves the plan as it is.
                    if (CommonUtils.isRealChanged(changeSet[0]) && changeSet[0].getNewValue() != null) {
                        Object recDim = getModel().getValue("recdimension");
                        // The condition's dimension fills recdimension only when it is empty; the
                        // write is done between beginInit and endInit and the field is then
                        // redrawn.
                        if (recDim == null) {
                            DynamicObject recPayDim = ((DynamicObject)newValue).getDynamicObject("recpaydim");
                            getModel().beginInit();
                            getModel().setValue("recdimension", recPayDim);
                            getModel().endInit();
                            this.getView().updateView("recdimension");
                        }
                        // After the dimension, plan columns are synced, amounts are recalculated
                        // from the condition, unassigned amounts updated, and on sm_xssalorder
                        // cancelled receipt rows are locked.
                        AmountPlanContextHelper.syncPlanColVisibility(this.getView(), getModel().getDataEntity());
                        // 重新计算分配金额并全额分配
                        SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                        setRecChangeLineEnable();
                    }
                    break;
                case "ispayrate":
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        changeIsPayRate(newValue);
                    }
                    break;
                case "r_recadvancerate":
                    // Every real change reruns the whole-plan recalculation, so a change touching
                    // several rows runs it once per row.
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 重新计算分配金额并全额分配
                            SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                            SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                        }
                    }
                    break;
                case "r_recadvanceamount":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 重新计算分配金额并全额分配
                            SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                            int rowIndex = changeSet[i].getRowIndex();
                            // r_unremainamount is the new advance amount less r_remainamount, with
                            // nulls as zero, e.g. new amount 1000 with 300 already remained gives
                            // 700; clearing the amount gives -300.
                            BigDecimal needRemainAmount =
                                (getModel().getValue("r_remainamount", rowIndex) == null? BigDecimal.ZERO :
                                    (BigDecimal)getModel().getValue("r_remainamount", rowIndex));
                            // 未分配金额 = 新金额减去已分配金额
                            BigDecimal newAmount = changeSet[i].getNewValue() == null ? BigDecimal.ZERO : (BigDecimal)changeSet[i].getNewValue();
                            getModel().setValue("r_unremainamount", newAmount.subtract(needRemainAmount), rowIndex);
                        }
                    }
                    break;
                case "r_needrecadvance":
                    // Only the first real change is applied, because of the break.
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndex = changeSet[i].getRowIndex();
                            // 要求预收款不为是时，清空关联单号
                            if (changeSet[i].getNewValue() instanceof Boolean && !changeSet[i].getNewValue().equals(Boolean.TRUE)) {
                                getModel().setValue("r_relbillno", null, rowIndex);
                            }
                            setControlStepEnable((Boolean)changeSet[i].getNewValue(), rowIndex);
                            break;
                        }
                    }
                    break;
                case "r_controlsend":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndex = changeSet[i].getRowIndex();
                            // Only the first real change is applied. The enable state follows the
                            // string form of its new value, so a null arrives as the text "null".
                            setPrePayCtrlStrategyEnable(String.valueOf(changeSet[i].getNewValue()), rowIndex);
                            break;
                        }
                    }
                    break;
                case "r_prepayctrlstrategy":
                    // Clearing the strategy while the row still has a control step writes the old
                    // value back; a non-empty old value does not meet this condition again.
                    Object oldValue = changeSet[0].getOldValue();
                    int rowIndex = changeSet[0].getRowIndex();
                    Object controlSend = getModel().getValue("r_controlsend", rowIndex);
                    // 预收款控制策略为空且控制环节不为空时，预收款控制策略不能清空
                    if (CommonUtils.isNull(newValue) && !CommonUtils.isNull(controlSend)) {
                        // 预收款控制策略回写为改变前的值
                        getModel().setValue("r_prepayctrlstrategy", oldValue, rowIndex);
                    }
                    break;
                case "d_plandate":
                    // The plan delivery date follows the plan date on each changed row, as
                    // afterAddRow also sets both to the same value.
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            rowIndex = changeSet[i].getRowIndex();
                            getModel().setValue("d_plandeliverydate", changeSet[i].getNewValue(), rowIndex);
                        }
                    }
                    break;
                case "e_stockorg":
                    // For each real change the warehouse is cleared, since its lookup depends on
                    // the delivery org, the owner is re-derived from the new org, and a kit parent
                    // passes the org to its children.
                    List<RowDataEntity> rows = new ArrayList<>();
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            RowDataEntity rowDataEntity = new RowDataEntity(changeSet[i].getRowIndex(),
                                getModel().getEntryRowEntity("billentry", changeSet[i].getRowIndex()));
                            rows.add(rowDataEntity);
                            getModel().setValue("warehouse", null, changeSet[i].getRowIndex());
                            DynamicObject stock = (DynamicObject)getModel().getValue("e_stockorg", changeSet[i].getRowIndex());
                            SalesOrgHelper.setOwner(changeSet[i].getRowIndex(), getModel(), org, stock, getPageCache());
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    // 获取所有子项
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "e_stockorg");
                                }
                            }
                        }
                    }
                    // Lot enable states are refreshed once for all rows whose delivery org
                    // changed.
                    LotCacheHelper.setLotEnable(rows, this.getView(), this.getPageCache());
                    break;
                case "entrysettleorg":
                    // Rows marked supplytrans clear their purchase org with an empty string, since
                    // the purchase org lookup depends on the settle org.
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            Boolean supplytrans = (Boolean)getModel().getValue("supplytrans", changeSet[i].getRowIndex());
                            if (fieldKey.equals("entrysettleorg") && supplytrans) {
                                getModel().setValue("purorg", "", changeSet[i].getRowIndex());
                            }
                        }
                    }
                    break;
                case "ownertype":
                    for (i = 0; i < changeSet.length; i++) {
                        // A non-empty ownertype clears the owner; supplier owners force
                        // supplytrans off and lock it, others unlock it.
                        if (changeSet[i].getNewValue() != null && !"".equals(changeSet[i].getNewValue())) {
                            getModel().setValue("owner", null, changeSet[i].getRowIndex());
                            //如果是供应商则暂不支持调拨
                            if (OwnerTypeEnum.SUPPLIER.getValue().equals(changeSet[i].getNewValue())) {
                                getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                            else {
                                this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                        }
                        else {
                            // An emptied ownertype is restored to its old value with the stop flag
                            // set, so the restore is ignored by this handler.
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("ownertype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        }
                    }
                    break;
                // No break follows, so a bill type change also runs the business type and org
                // handling below.
                case "billtype":
                    visibleProjectSaleFields((DynamicObject)newValue);
                case "biztype":
                case "org":
                    //设置所有者类型默认值
                    setOwnerTypeDefault();
                    //设置所有者类型控制
                    setOwnerTypeEnable();
                    break;
                case "material":
                    // Fields the change model keeps uneditable are read once for the kit enable
                    // calls below.
                    IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
                    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
                    for (i = 0; i < changeSet.length; i++) {
                        ChangeData changeData = changeSet[i];
                        DynamicObject dataEntity = changeData.getDataEntity();
                        // Any new material, changed or not, copies its day control and advance and
                        // delay days into the row, or zeros them when the material has no day
                        // control.
                        if (changeSet[i].getNewValue() != null){
                            DynamicObject material =(DynamicObject) changeSet[i].getNewValue();
                            boolean iscontrolday = material.getBoolean("iscontrolday");
                            int row  = changeSet[i].getRowIndex();
                            if(iscontrolday){
                                int deliveradvanceddays = material.getInt("deliveradvdays");
                                int deliverdelaydays = material.getInt("deliverdelaydays");
                                getModel().setValue("iscontrolday",true,row);
                                getModel().setValue("deliveradvdays",deliveradvanceddays,row);
                                getModel().setValue("deliverdelaydays",deliverdelaydays,row);
                            }else {
                                getModel().setValue("iscontrolday",false,row);
                                getModel().setValue("deliveradvdays",0,row);
                                getModel().setValue("deliverdelaydays",0,row);
                            }
                        }
                        //物料变更时，更新排程单位为销售单位
                        DynamicObjectCollection salOrderEntryDeliver =(DynamicObjectCollection) dataEntity.get("orderdeliverentry");
                        if(salOrderEntryDeliver != null){
                            for (DynamicObject entry: salOrderEntryDeliver
                                 ) {
                                entry.set("d_planunit",dataEntity.getDynamicObject("unit"));
                            }
                            this.getView().updateView("orderdeliverentry");
                        }

                        // A real change drops a tax rate the new material does not allow, clears
                        // the four delivery limits, copies quantity control and delivery rates
                        // from the material, and clears minimum order, supplytrans, purchase org
                        // and supplier.
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            Object newvalue = changeSet[i].getNewValue();
                            changeMaterial(newvalue, row);
                            getModel().setValue("deliverqtydown", null, row);
                            getModel().setValue("deliverqtyup", null, row);
                            getModel().setValue("deliverbaseqtydown", null, row);
                            getModel().setValue("deliverbaseqtyup", null, row);
                            //物料变更时，自动更新 是否控制数量
                            if (changeSet[i].getNewValue() != null) {
                                DynamicObject material = (DynamicObject)changeSet[i].getNewValue();
                                //mpscmm_product  是否控制数量
                                boolean isControlQty = material.getBoolean("iscontrolqty");
                                //sm_salorder  是否控制数量
                                getModel().setValue("iscontrolqty", isControlQty, row);
                                //如果控制数量为是，则更新上下限
                                if (isControlQty) {
                                    //mpscmm_product  交货率上限
                                    BigDecimal deliverRateUp = material.getBigDecimal("dlivrateceiling");
                                    //mpscmm_product  交货率下限
                                    BigDecimal deliverRateDown = material.getBigDecimal("dlivratefloor");
                                    getModel().setValue("deliverrateup", deliverRateUp, row);
                                    getModel().setValue("deliverratedown", deliverRateDown, row);
                                }
                            }
                            //物料变更时，清空最小起订量
                            getModel().setValue("minorderbaseqty", BigDecimal.ZERO, row);
                            //物料变更时，清空是否调拨及调入组织或供应商
                            getModel().setValue("supplytrans", Boolean.FALSE, row);
                            getModel().setValue("purorg", null, row);
                            getModel().setValue("supplier", null, row);
                            // In kit sales the row's kit locks are reapplied and, for a kit child,
                            // its delivery fields are filled from its parent.
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                setOneKitColumnEnable(row, unEnableProperty);
                                setKitDeliverColumnDefault(Collections.singletonList(row));
                            }
                        }
                    }
                    break;
                case "qty":
                case "auxqty":
                    List<RowDataEntity> rowsQty = new ArrayList<>();
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();

                            // On sm_salorder, or on rows added in a change bill, rows whose
                            // quantity goes to or from zero are collected for lot enable; e.g. 0
                            // to 5 and 5 to 0 are collected, 5 to 8 is not.
                            if ("sm_salorder".equals(getModel().getDataEntityType().getName())
                                || ChangeTypeEnum.ADDNEW.getValue().equals(getModel().getValue("entrychangetype", row))) {

                                BigDecimal newQty = (BigDecimal)changeSet[i].getNewValue();
                                BigDecimal oldQty = (BigDecimal)changeSet[i].getOldValue();
                                if (newQty == null) {
                                    newQty = BigDecimal.ZERO;
                                }
                                if (oldQty == null) {
                                    oldQty = BigDecimal.ZERO;
                                }
                                if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                                    RowDataEntity rowDataEntity =
                                        new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                    rowsQty.add(rowDataEntity);
                                }
                                else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                                    RowDataEntity rowDataEntity =
                                        new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                    rowsQty.add(rowDataEntity);
                                }
                            }

                            //更新上下限
                            deliverUpAndDownCalc(row);

                            //计算最小起订量
                            calcMinOrderBaseQty(row);

                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                //如果主项的数量变化，则子项数量相应变化
                                calcChildRowQty(row);
                            }
                        }
                    }
                    LotCacheHelper.setLotEnable(rowsQty, this.getView(), this.getPageCache());
                    break;
                case "deliverrateup":
                case "deliverratedown":
                    //交货率上下限变化，更新行上下限并同步到子项
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            // A changed rate recomputes the row's limits; a kit parent copies the
                            // changed rate itself to its children.
                            deliverUpAndDownCalc(row);

                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                }
                            }
                        }
                    }
                    break;
                case "iscontrolqty":
                    // changeIsControlQty resets rates for each row; kit parents then copy
                    // iscontrolqty to their children whether or not the value really changed.
                    changeIsControlQty(changeSet);
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            int parentRowIndex = changeSet[i].getRowIndex();
                            String productType = (String)getModel().getValue("producttype", parentRowIndex);
                            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolqty");
                            }
                        }
                    }
                    break;
                case "istax":
                    EntryGrid entry = this.getControl("billentry");
                    if (entry != null) {
                        // Adds the data-bind listener again, then updates the price column states,
                        // the taxamount lock and the whole material grid.
                        entry.addDataBindListener(this);
                    }
                    changeIsTax();
                    setTaxAmountEnable();
                    doRefresh(null);
                    break;
                case "taxamount": //修改含税金额，则重算另外的字段值
                    // A page-cache ispresent or taxamount flag set to true leaves the whole
                    // handler at once.
                    if ("true".equals(getPageCache().get("ispresent")))
                        return;
                    if ("true".equals(getPageCache().get("taxamount")))//禁止循环更新
                        return;
                    DynamicObject bill = getModel().getDataEntity(true);
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndexNew = changeSet[i].getRowIndex();
                            Object oldValueTaxAmount = changeSet[i].getOldValue();
                            oldValueTaxAmount = oldValueTaxAmount == null ? BigDecimal.ZERO : oldValueTaxAmount;
                            // Rows whose tax amount falls outside zero to amountandtax are
                            // reverted inside checkChangeTaxAmount, and the loop stops at the
                            // first such row; valid rows are back-calculated and redrawn one by
                            // one.
                            if (checkChangeTaxAmount(oldValueTaxAmount, rowIndexNew)) {
                                //按含税金额反算本行
                                BackCalculationHelper.backCalculationByTaxAmount(bill, new int[] {rowIndexNew});
                                //refresh一行
                                this.getView().updateView("billentry", rowIndexNew);
                            }
                            else {
                                break;
                            }
                        }
                    }
                    // Header totals are recomputed from the whole bill and written field by field,
                    // then the six header total fields are redrawn; this runs even after a
                    // rejected row.
                    Map<String, BigDecimal> entryTotalAmount = AmountCalcHelper.calcTotalAmount(getModel().getDataEntity(true));
                    for (Map.Entry<String, BigDecimal> entrySet : entryTotalAmount.entrySet()) {
                        getModel().setValue(entrySet.getKey(), entrySet.getValue());
                    }
                    doRefreshHeadAmount();
                    break;
                case "unit":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // The changed row's plan units follow the new unit, plan quantities
                            // are rounded to its precision, limits are recomputed, and kit parents
                            // rescale their children.
                            DynamicObject dataEntity = changeSet[i].getDataEntity();
                            //更新排程单位
                            changeDeliverUnit(dataEntity);
                            //更新排程数量
                            changeDeliverQty(dataEntity);
                            int row = changeSet[i].getRowIndex();
                            deliverUpAndDownCalc(row);
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                calcChildRowQty(row);
                            }
                        }
                    }
                    break;
                case "iscontrolday":
                    //套件管理，父项的是否控制到天及提前/延迟天数同步到子项
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        // 获取所有子项
                        int parentRowIndex = changeSet[0].getRowIndex();
                        String productType = (String)getModel().getValue("producttype", parentRowIndex);
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                            setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolday");
                            setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliveradvdays");
                            setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverdelaydays");
                        }
                    }
                    //是否控制到天变化时，更新提前/延迟天数
                    if (changeSet[0].getNewValue() instanceof Boolean) {
                        // Turning day control off clears both day counts on the row.
                        if (changeSet[0].getNewValue().equals(Boolean.FALSE)) {
                            getModel().setValue("deliveradvdays", null, changeSet[0].getRowIndex());
                            getModel().setValue("deliverdelaydays", null, changeSet[0].getRowIndex());

                        }
                        else if (CommonUtils.isRealChanged(changeSet[0])) {
                            String productType =
                                (String)getModel().getValue("producttype", changeSet[0].getRowIndex());
                            // Turning it on gives a kit child its parent's day counts and any
                            // other row its material's counts; a missing parent or material leaves
                            // them unchanged.
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())
                                && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                                //获取父项
                                DynamicObject parentEntry = getParentEntry(changeSet[0].getRowIndex());
                                if (parentEntry != null) {
                                    getModel().setValue("deliveradvdays",
                                        parentEntry.getInt("deliveradvdays"), changeSet[0].getRowIndex());
                                    getModel().setValue("deliverdelaydays",
                                        parentEntry.getInt("deliverdelaydays"), changeSet[0].getRowIndex());
                                }
                            }
                            else {
                                DynamicObject material = (DynamicObject)getModel().getValue("material", changeSet[0].getRowIndex());
                                if (material != null) {
                                    int deliveradvanceddays = material.getInt("deliveradvdays");
                                    int deliverdelaydays = material.getInt("deliverdelaydays");
                                    getModel().setValue("deliveradvdays", deliveradvanceddays, changeSet[0].getRowIndex());
                                    getModel().setValue("deliverdelaydays", deliverdelaydays, changeSet[0].getRowIndex());
                                }
                            }
                        }
                    }
                    break;
                case "supplier":
                    // 供应商变化，设置子项供应商
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "supplier");
                                }
                            }
                        }
                    }
                    break;
                case "purorg":
                    // 采购组织变化，设置子项采购组织
                    for (i = 0; i < changeSet.length; i++) {
                        // A new purchase org clears the supplier, since the supplier lookup
                        // depends on it, and kit parents pass the org to their children.
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 采购组织变化，设置供应商为空
                            getModel().setValue("supplier", null, changeSet[i].getRowIndex());
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "purorg");
                                }
                            }
                        }
                    }
                    break;
                case "supplytrans":
                    for (i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            // 是否调拨为是时，清空采购组织
                            if (changeSet[i].getNewValue() instanceof Boolean) {
                                // supplytrans set to true clears the purchase org on that row.
                                Boolean supplytrans = (Boolean)changeSet[i].getNewValue();
                                if (supplytrans) {
                                    getModel().setValue("purorg", null, changeSet[i].getRowIndex());
                                }
                            }
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                // 获取所有子项
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "supplytrans");
                                }
                            }
                        }
                    }
                    break;
                case "settlecurrency":
                    // A real change of settlement currency recalculates receipt amounts for the
                    // currency before the plan amounts and unassigned amounts.
                    if (CommonUtils.isRealChanged(changeSet[0])) {
                        // 重新计算分配金额并全额分配
                        SalOrderRecPlanHelper.reCalcuRecAmountByCurrency(getModel());
                        SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
                        SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
                    }
                    break;
                case "customer":
                    //切换客户清空价目表
                    getModel().setValue("pricelist", null);
                    break;
                case "kittransfermodel":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    //判断是否能改变套件传导模式
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    String entityId = getView().getEntityId();
                                    // On change bills the transfer model may change only when the
                                    // parent and all its children have zero associated base qty
                                    // and zero base return qty; e.g. a parent with return qty 2
                                    // blocks the change.
                                    if ("sm_xsalorder".equals(entityId)
                                        || "sm_xssalorder".equals(entityId)) {
                                        boolean isCanChange = true;
                                        BigDecimal parentAssociatedBaseQty =
                                            (BigDecimal)getModel().getValue("associatedbaseqty", parentRowIndex);
                                        BigDecimal parentBaseBackQty =
                                            (BigDecimal)getModel().getValue("basebackqty", parentRowIndex);
                                        // 父项基本单位关联数量不为0，或基本单位退货数量不为0，则不允许修改传导模式
                                        if (parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0 || parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0
                                            && parentBaseBackQty.compareTo(BigDecimal.ZERO) != 0) {
                                            isCanChange = false;
                                        }
                                        for (Integer childIndex : childIndexList) {
                                            BigDecimal childAssociatedBaseQty =
                                                (BigDecimal)getModel().getValue("associatedbaseqty", childIndex);
                                            BigDecimal childBaseBackQty = (BigDecimal)getModel().getValue("basebackqty", childIndex);
                                            // 任意子项基本单位关联数量不为0，或基本单位退货数量不为0，则不允许修改传导模式
                                            if (childAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0 || childAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0
                                                && childBaseBackQty.compareTo(BigDecimal.ZERO) != 0) {
                                                isCanChange = false;
                                                break;
                                            }
                                        }
                                        // 不能修改传导模式，不往下执行
                                        if (!isCanChange) {
                                            // Returning leaves the whole handler, so the child
                                            // rows keep their current enable states and values.
                                            return;
                                        }
                                    }
                                    // The new model is passed on so the child enable states use it
                                    // rather than reading the row again; the children then take
                                    // the parent's delivery values.
                                    String kitTransferModel =
                                        changeSet[i].getNewValue() == null ? null : changeSet[i].getNewValue().toString();
                                    setChildDeliverColumnEnable(childIndexList, kitTransferModel);

                                    setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                                }
                            }
                        }
                    }
                    break;
                case "deliverydate":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    // A kit parent's delivery date is copied to every child.
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "deliverydate");
                                }
                            }
                        }
                    }
                    break;
                case "deliveradvdays":
                case "deliverdelaydays":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String)getModel().getValue("producttype", parentRowIndex);
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    // A changed advance or delay day count is copied to the
                                    // children together with the parent's day-control flag.
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, fieldKey);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "iscontrolday");
                                }
                            }
                        }
                    }
                    break;
                case "producttype":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                String productType;
                                // A row becoming a kit parent deletes all delivery-plan rows and
                                // forces supplytrans off.
                                if (ProductTypeEnum.KITPARENT.getValue().equals(changeSet[i].getNewValue())) {
                                    getModel().deleteEntryData("orderdeliverentry");
                                    getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                }
                                // 标准行按行类型是否出库控制是否调拨
                                productType = (String)changeSet[i].getNewValue();
                                if (StringUtils.isEmpty(productType)
                                    || !ProductTypeEnum.STANDARD.getValue().equals(productType)) {

                                }
                                else {
                                    // 行类型是否出库 得到行类型配置信息
                                    DynamicObject lineType =
                                        (DynamicObject)getModel().getValue("linetype", changeSet[i].getRowIndex());
                                    // 不出库，禁用
                                    if (lineType != null) {
                                        Boolean storageout = lineType.getBoolean("storageout");
                                        if (!storageout) {
                                            this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), "supplytrans");
                                            getModel().setValue("supplytrans", Boolean.FALSE, changeSet[i].getRowIndex());
                                        }
                                        else {
                                            this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), "supplytrans");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "linetype":

                    for (i = 0; i < changeSet.length; i++) {
                        // Only the enable state follows the new line type here; the supplytrans
                        // value itself is not changed.
                        if (CommonUtils.isRealChanged(changeSet[i]) && changeSet[i].getNewValue() != null) {
                            DynamicObject lineType = (DynamicObject)changeSet[i].getNewValue();
                            if (lineType != null && !lineType.getBoolean("storageout")) {
                                this.getView().setEnable(Boolean.FALSE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                            else {
                                this.getView().setEnable(Boolean.TRUE, changeSet[i].getRowIndex(), "supplytrans");
                            }
                        }
                    }
                    break;
                case "recdimension":
                    changeRecDimension();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Builds the amount-plan context for this entity and lets AmountPlanHelper recompute the plan
     * on the view when the receipt dimension changes.
     */
    private void changeRecDimension() {
        CommonContext context = AmountPlanContextHelper.getContext(getModel().getDataEntityType().getName());
        AmountPlanHelper.calAmountPlanForView(context, this.getView());
    }

    /**
     * 是否可控数量改变行为，影响到收发货上下限
     *
     * @param changeSet
     */
    private void changeIsControlQty(ChangeData[] changeSet) {
        // For each changed row with a Boolean value: turning quantity control on gives a kit child
        // its parent's delivery rates and any other row its material's ceiling and floor (zero
        // with no material); turning it off zeros both rates. Non-Boolean values and kit children
        // without a parent leave the rates as they are.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            IDataModel model = this.getModel();
            if (newValue instanceof Boolean) {
                boolean isControlQty = (Boolean) newValue;
                if (isControlQty) {
                    String productType = (String) model.getValue("producttype", rowIndex);
                    if (KitSalesHelper.isKitSale(this.getPageCache(), model.getDataEntityType().getName())
                            && ProductTypeEnum.KITCHILD.getValue().equals(productType)) { // 套件组合子件
                        DynamicObject parentEntry = this.getParentEntry(rowIndex); // 销售套件
                        if (parentEntry != null) {
                            model.setValue("deliverrateup", parentEntry.getBigDecimal("deliverrateup"), rowIndex);
                            model.setValue("deliverratedown", parentEntry.getBigDecimal("deliverratedown"), rowIndex);
                        }
                    } else {
                        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
                        if (material != null) {
                            BigDecimal deliverRateUp = material.getBigDecimal("dlivrateceiling");
                            BigDecimal deliverRateDown = material.getBigDecimal("dlivratefloor");
                            model.setValue("deliverrateup", deliverRateUp, rowIndex);
                            model.setValue("deliverratedown", deliverRateDown, rowIndex);
                        } else {
                            model.setValue("deliverrateup", ZERO, rowIndex);
                            model.setValue("deliverratedown", ZERO, rowIndex);
                        }
                    }
                } else {
                    model.setValue("deliverrateup", ZERO, rowIndex);
                    model.setValue("deliverratedown", ZERO, rowIndex);
                }
            }
        }
    }

    /**
     * 比例预收
     *
     */
    private void changeIsPayRate(Object newValue) {
        // In rate mode the advance rate is editable and the amount locked in every receipt row;
        // otherwise the reverse. A non-Boolean value, such as null, changes nothing.
        if (newValue instanceof Boolean) {
            boolean isPayRate = (Boolean) newValue;
            if (isPayRate) {
                this.getView().setEnable(Boolean.FALSE, -1, "r_recadvanceamount");
                this.getView().setEnable(Boolean.TRUE, -1, "r_recadvancerate");
            } else {
                this.getView().setEnable(Boolean.TRUE, -1, "r_recadvanceamount");
                this.getView().setEnable(Boolean.FALSE, -1, "r_recadvancerate");
            }
        }
    }

    private void changeIsTax() {
        // When the inputamount page flag is not 1 only the header field is locked. Otherwise, on
        // bills not entered by amount, tax-inclusive bills leave only priceandtax editable among
        // the four price columns and tax-exclusive bills only price; bills entered by amount are
        // left as they are.
        boolean isTax = (Boolean) this.getModel().getValue("istax");
        if (!"1".equals(this.getPageCache().get("inputamount"))) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "inputamount" });
        } else {
            Boolean inputamount = (Boolean) this.getModel().getValue("inputamount");
            int rowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < rowCount; i++) {
                if (isTax && !inputamount) {
                    this.getView().setEnable(Boolean.TRUE, i, "priceandtax");
                    this.getView().setEnable(Boolean.FALSE, i, "price", "amount", "amountandtax");
                } else if (!isTax && !inputamount) {
                    this.getView().setEnable(Boolean.FALSE, i, "priceandtax", "amount", "amountandtax");
                    this.getView().setEnable(Boolean.TRUE, i, "price");
                }
            }
        }
    }

    private boolean isMatSelected() {
        // Uses the model's current row index; -1 means no material row is current.
        Integer index = this.getModel().getEntryCurrentRowIndex("billentry");
        return index >= 0;
    }

    /**
     * @Description 物料变化携带物料税码
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeMaterial(Object newValue, int rowIndex) {
        // Clears the row's tax rate when it is not in the page-cache list. The cached text loses
        // its first and last characters and is split on underscores: inner text 11_22 gives ids 11
        // and 22, so a tax rate with pk 33 is cleared without raising change events and then
        // redrawn. An empty or one-character list clears nothing.
        if (newValue != null && this.getModel().getValue("taxrateid", rowIndex) != null) {
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrateid", rowIndex);
            String taxrate_filter = this.getPageCache().get("taxrate_filter");
            if (kd.bos.util.StringUtils.isNotEmpty(taxrate_filter) && taxrate_filter.length() > 1) {
                taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                String[] taxrateIds = taxrate_filter.split("_");
                if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
                    this.getModel().beginInit();
                    this.getModel().setValue("taxrateid", null, rowIndex);
                    this.getModel().setValue("taxrate", null, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("taxrateid", rowIndex);
                    this.getView().updateView("taxrate", rowIndex);
                }
            }

        }
    }

    /**
     * 上下限数量：根据收发货上下限和数量计算
     * 
     * @param row
     */
    private void deliverUpAndDownCalc(int row) {
        // Derives delivery limits from quantity and rates: up = qty × (100 + rate up) / 100 and
        // down = qty × (100 − rate down) / 100, rounded to each unit's precision and rounding
        // mode. With qty 200, rate up 10, rate down 5 and precision 2, the limits are 220.00 and
        // 190.00; base quantities use the base unit. A missing unit or base unit clears all four
        // limits.
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", row);
        BigDecimal baseQty = (BigDecimal) this.getModel().getValue("baseqty", row);
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", row);
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", row);
        if (unit != null && baseUnit != null) {
            int precision = unit.getInt("precision");
            int precisionaccount = BillTplHelper.getRoundMode(unit);
            int basePrecision = baseUnit.getInt("precision");
            int basePrecisionaccount = BillTplHelper.getRoundMode(baseUnit);
            BigDecimal deliverrateup = (BigDecimal) this.getModel().getValue("deliverrateup", row);
            BigDecimal deliverratedown = (BigDecimal) this.getModel().getValue("deliverratedown", row);
            BigDecimal deliverqtyup = qty.multiply(HUNDRED.add(deliverrateup)).divide(HUNDRED, precision,
                    precisionaccount);
            BigDecimal deliverbaseqtyup = baseQty.multiply(HUNDRED.add(deliverrateup)).divide(HUNDRED, basePrecision,
                    basePrecisionaccount);
            BigDecimal deliverqtydown = qty.multiply(HUNDRED.subtract(deliverratedown)).divide(HUNDRED, precision,
                    precisionaccount);
            BigDecimal deliverbaseqtydown = baseQty.multiply(HUNDRED.subtract(deliverratedown)).divide(HUNDRED, basePrecision,
                    basePrecisionaccount);
            this.getModel().setValue("deliverqtyup", deliverqtyup, row);
            this.getModel().setValue("deliverbaseqtyup", deliverbaseqtyup, row);
            this.getModel().setValue("deliverqtydown", deliverqtydown, row);
            this.getModel().setValue("deliverbaseqtydown", deliverbaseqtydown, row);
        } else {
            this.getModel().setValue("deliverqtyup", null, row);
            this.getModel().setValue("deliverbaseqtyup", null, row);
            this.getModel().setValue("deliverqtydown", null, row);
            this.getModel().setValue("deliverbaseqtydown", null, row);
        }
    }

    /**
     * 计算最小起订量（基本）
     *
     */
    private void calcMinOrderBaseQty(int row) {
        // Converts the material's minimum order quantity from its sales unit to the row's base
        // unit with BillTplHelper.getDesQtyConv. It stays zero when the material, sales unit, base
        // unit or minimum is missing, or the minimum is zero.
        BigDecimal minOrderBaseQty = BigDecimal.ZERO;
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
        if (material != null) {
            BigDecimal minOrderQty = material.getBigDecimal("minorderqty");
            DynamicObject salesUnit = material.getDynamicObject("salesunit");
            DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", row);
            if (baseUnit != null && salesUnit != null && minOrderQty != null && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
                minOrderBaseQty = BillTplHelper.getDesQtyConv(material.getDynamicObject("masterid"), salesUnit, minOrderQty,
                        baseUnit);
            }
        }
        this.getModel().setValue("minorderbaseqty", minOrderBaseQty, row);
    }

    /**
     * Redraws the material grid: all of it when no rows are given or more than ten are, otherwise
     * only the quote refresh fields of each given row, e.g. three rows with five fields make
     * fifteen updates. A null field list redraws nothing.
     */
    private void doRefresh(int[] selectRows) {
        boolean batchRefresh = false;
        if (selectRows == null) {
            this.getView().updateView("billentry");
        } else {
            if (selectRows.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            if (batchRefresh) {
                this.getView().updateView("billentry");
            } else {
                String[] propNames = BillTplHelper.getEntryRefreshFields("quote");
                if (propNames == null) {
                    return;
                }
                for (int i = 0; i < selectRows.length; i++) {
                    for (String prop : propNames) {
                        this.getView().updateView(prop, selectRows[i]);
                    }
                }
            }
        }

    }

    private void doRefreshHeadAmount() {
        // Redraws both sets of header totals, the bill amounts and the cur-prefixed ones, after
        // their values were written.
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");

        this.getView().updateView("curtotalallamount");
        this.getView().updateView("curtotaltaxamount");
        this.getView().updateView("curtotalamount");
    }

    /**
     * @Description 获取选中分录中已有发货计划的行：行号与物料名称的映射
     *
     * @param dataEntity
     * @param selectRows
     */
    public static Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
        // Maps each selected row that already has delivery-plan rows to its material name, keyed
        // by the row's seq rather than its index; selected rows without plans are left out, giving
        // an empty map when none have plans.
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject parent = dataEntity.getDynamicObjectCollection("billentry").get(selectRows[i]);
            DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection("orderdeliverentry");
            String materialName = parent.getString("materialname");
            int rowInt = parent.getInt("seq");
            if (deliverEntry.size() > 0) {
                map.put(rowInt, materialName);
            }
        }
        return map;
    }

    // 生成发货计划：为选中的订单分录重建发货计划分录
    private void generateDeliverPlan() {
        // Rebuilds the plan of each row selected in the grid at call time. Plain orders clear the
        // old plan rows; change bills (sm_xsalorder, sm_xssalorder) drop rows added in this change
        // and mark the rest cancelled, so they stay on record. Each row then gets one new plan row
        // carrying the full quantity, unit and delivery date, typed UPDATE on sm_salorder and
        // ADDNEW on change bills.
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityName = this.getModel().getDataEntityType().getName();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject parent = dataEntity.getDynamicObjectCollection("billentry").get(selectRows[i]);
            DynamicObject unit = parent.getDynamicObject("unit");
            BigDecimal qty = parent.getBigDecimal("qty");
            Date deliverydate = parent.getDate("deliverydate");
            DynamicObjectCollection deliver = parent.getDynamicObjectCollection("orderdeliverentry");
            if (deliver != null) {
                if (!"sm_xsalorder".equals(entityName) && !"sm_xssalorder".equals(entityName)) {
                    deliver.clear();
                } else {
                    // On a change bill with one ADDNEW row and one earlier row, the ADDNEW row is
                    // removed, the earlier row becomes cancelled, and the new row is added after
                    // it.
                    Iterator<DynamicObject> it = deliver.iterator();
                    while (it.hasNext()) {
                        DynamicObject deliverEntry = it.next();
                        if (ChangeTypeEnum.ADDNEW.getValue().equals(deliverEntry.getString("delentrychangetype"))) {
                            it.remove();
                        } else {
                            deliverEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                        }
                    }
                }
                DynamicObject deliverEntry = deliver.addNew();
                deliverEntry.set("seq", 1);
                deliverEntry.set("d_planunit", unit);
                deliverEntry.set("d_planqty", qty);
                deliverEntry.set("d_plandate", deliverydate);
                deliverEntry.set("d_plandeliverydate", deliverydate);
                if ("sm_salorder".equals(this.getModel().getDataEntityType().getName())) {
                    deliverEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                }
                if ("sm_xsalorder".equals(entityName) || "sm_xssalorder".equals(entityName)) {
                    deliverEntry.set("delentrychangetype", ChangeTypeEnum.ADDNEW.getValue());
                }
            }
        }
        // The rows were edited directly on the data entity, so the plan grid is redrawn once after
        // all rows are done.
        this.getView().updateView("orderdeliverentry");
    }

    /**
     * Writes the row's unit into d_planunit at each plan index through the model, then redraws the
     * plan grid.
     */
    private void changeDeliverUnit(DynamicObject dataEntity) {
        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection) dataEntity.get("orderdeliverentry");
        if (salOrderEntryDeliver != null) {
            int i = 0;
            while (i < salOrderEntryDeliver.size()) {
                this.getModel().setValue("d_planunit", dataEntity.getDynamicObject("unit"), i);
                i++;
            }
            this.getView().updateView("orderdeliverentry");
        }
    }

    /**
     * Rounds each plan quantity to the new unit's precision and rounding mode without converting
     * between units, e.g. 10.456 at precision 2 becomes 10.46 or 10.45 depending on the mode. With
     * no unit the quantities are left as they are.
     */
    private void changeDeliverQty(DynamicObject dataEntity) {
        DynamicObjectCollection salOrderEntryDeliver = (DynamicObjectCollection) dataEntity.get("orderdeliverentry");
        if (salOrderEntryDeliver != null) {
            int i = 0;
            while (i < salOrderEntryDeliver.size()) {
                DynamicObject entryInfo = salOrderEntryDeliver.get(i);
                BigDecimal qty = entryInfo.getBigDecimal("d_planqty");
                DynamicObject unit = dataEntity.getDynamicObject("unit");
                if (unit != null) {
                    int precision = unit.getInt("precision");
                    int precisionaccount = BillTplHelper.getRoundMode(unit);
                    qty = qty.setScale(precision, precisionaccount);
                    this.getModel().setValue("d_planqty", qty, i);
                }
                ++i;
            }
        }
    }

	/**
	 * Completes a bill after import or API creation, cancelling rows with messages when they break
	 * a rule. The import path marks the bill as imported, copies kit parent fields into children,
	 * defaults delivery date, ownertype, delivery limits, day counts and minimum order per row,
	 * optionally back-calculates prices from amounts, then fills the receipt condition, dimension
	 * and plan. The API path normalises gift rows, checks back-calculation inputs and lets
	 * extension plugins decide how the bill is completed. Both end with a kit owner check.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		long start = System.currentTimeMillis();
		try (TraceSpan span = Tracer.create("SalesOrderPlugin", "afterImportData")) {
			String url = RequestContext.get().getClientUrl();
			// Requests whose client URL contains appendentryrows are skipped completely.
			if (url != null && url.contains("appendentryrows"))
				return;
			String billcretype = this.getPageCache().get("billcretype");
			IDataModel model = this.getModel();
			DynamicObject bill = model.getDataEntity(true);
			// inputamount marks bills entered by amount, whose prices are back-calculated from
			// amounts below; an empty value counts as false.
			Boolean inputamount = (Boolean) model.getValue("inputamount");
			if (inputamount == null)
				inputamount = Boolean.FALSE;

			/*
			 * 系统内引入数据
			 */
			if (BillImportHelper.isImport(billcretype)) {
				model.setValue("billcretype", "1");
				DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
				// 套件父项逻辑
				boolean isKitTransfer = false;
				DynamicObject currentParentInfo = null;
				boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());

				// 取值
				DynamicObject billType = (DynamicObject) model.getValue("billtype");
				DynamicObject bizType = (DynamicObject) model.getValue("biztype");
				for (int i = 0; i < billentrys.size(); i++) {
					DynamicObject billentry = billentrys.get(i);
					// 套件处理逻辑
					if (isKitSales) {
						boolean hasKitProduct = false;
						// 准备套件的比对字段
						String productType = billentry.getString("producttype");
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							// 判断父项中的转化模式
							String transferModel = billentry.getString("kittransfermodel");
							// 转化模式为 KIT 的，需要把父项的值同步到其子项上
							if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								isKitTransfer = true;
							} else {
								isKitTransfer = false;
							}
							currentParentInfo = billentry;
							hasKitProduct = true;
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							// 转化模式为 KIT 时，同一套件下的子项取父项的值
							if (isKitTransfer && currentParentInfo != null && (currentParentInfo
									.getLong("kitpid") == billentry.getLong("kitpid"))) {
								// 父项与子项的库存组织不同时，清空子项货主
								DynamicObject parentStockOrg = currentParentInfo.getDynamicObject("e_stockorg"); // 父项库存组织
								DynamicObject childStockOrg = billentry.getDynamicObject("e_stockorg"); // 子项库存组织
								// Missing stock orgs count as 0, so a parent and child both
								// without one count as the same org and the child keeps its owner.
								Long parentStockId = 0L;
								Long childStockId = 0L;
								if (parentStockOrg != null) {
									parentStockId = (Long) parentStockOrg.getPkValue();
								}
								if (childStockOrg != null) {
									childStockId = (Long) childStockOrg.getPkValue();
								}
								if (!(childStockId.equals(parentStockId))) {
									billentry.set("owner", null);
								}
								// 传递的套件父项值
								for (final String field : BizKitConst.getSycKitParentFields_suite()) {
									billentry.set(field, currentParentInfo.get(field));
								}
							}
							// 不管什么模式，都需要赋值给子项
							if (currentParentInfo != null && (currentParentInfo
									.getLong("kitpid") == billentry.getLong("kitpid"))) {
								// 传递的套件父项值
								for (final String field : BizKitConst.getSycKitParentFields()) {
									billentry.set(field, currentParentInfo.get(field));
								}
							}

							hasKitProduct = true;
						}

						// 不支持的单据类型下，套件父项或子项不允许引入
						if (billType != null && hasKitProduct && BizKitConst.getNotSupportBillType()
								.contains(billType.getString("number"))) {
							String msg = String.format(
									ResManager.loadKDString(
											"业务类型为费用类销售、委托代销、受托生产和VMI销售，产品类别仅限于标准产品，请重新尝试修改。",
											"SalesOrderPlugin_35", "scmc-sm-formplugin",
											new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
							continue;
						}

						// 如果产品不是标准产品，并且货主类型是供应商，则清空货主并把货主类型改为组织
						if (!ProductTypeEnum.STANDARD.getValue().equals(productType)
								&& OwnerTypeEnum.SUPPLIER.getValue().equals(billentry.get("ownertype"))) {
							billentry.set("owner", null);
							billentry.set("ownertype", OwnerTypeEnum.ORG.getValue());
						}
					}

					// 交货日期
					Calendar instance = Calendar.getInstance();
					instance.set(Calendar.HOUR_OF_DAY, 0);
					instance.set(Calendar.MINUTE, 0);
					instance.set(Calendar.SECOND, 0);
					instance.set(Calendar.MILLISECOND, 0);
					Date time = instance.getTime();// 当天零点
					Date deliverdate = (Date) billentry.get("deliverydate");
					if (deliverdate == null || time.compareTo(deliverdate) == 0) {// 等于当天
						Date bizdate = (Date) model.getValue("bizdate");
						billentry.set("deliverydate", bizdate);
					}

					// Domain 6 business types make every row's owner a supplier, overriding the
					// imported value.
					if (bizType != null && "6".equals(bizType.getString("domain"))) {
						// 业务领域为 6 时，货主类型设为供应商
						billentry.set("ownertype", OwnerTypeEnum.SUPPLIER.getValue());
					}

					// 销售单位
					DynamicObject unit = billentry.getDynamicObject("unit");
					BigDecimal qty = billentry.getBigDecimal("qty");
					BigDecimal baseQty = billentry.getBigDecimal("baseqty");

					Boolean isControlQty = (Boolean) billentry.get("iscontrolqty");
					DynamicObject baseUnit = billentry.getDynamicObject("baseunit");

					// 发货控制 -- 数量控制 下限、上限
					if (isControlQty && (unit != null && baseUnit != null)) {
						BigDecimal deliverRateUp = billentry.getBigDecimal("deliverrateup");
						BigDecimal deliverRateDown = billentry
								.getBigDecimal("deliverratedown");
						if (deliverRateUp != null && deliverRateDown != null) {
							int precision = unit.getInt("precision");
							int baseprecision = baseUnit.getInt("precision");

							BigDecimal deliverQtyUp = qty.multiply(ONE.add(deliverRateUp.divide(HUNDRED, 10, 4)))
									.setScale(precision, BillTplHelper.getRoundMode(unit));
							BigDecimal deliverQtyDown = qty.multiply(ONE.subtract(deliverRateDown.divide(HUNDRED, 10, 4)))
									.setScale(precision, BillTplHelper.getRoundMode(unit));
							BigDecimal deliverBaseQtyUp = baseQty.multiply(ONE.add(deliverRateUp.divide(HUNDRED, 10, 4)))
									.setScale(baseprecision, BillTplHelper.getRoundMode(baseUnit));
							BigDecimal deliverBaseQtyDown = baseQty.multiply(ONE.subtract(deliverRateDown.divide(HUNDRED, 10, 4)))
									.setScale(baseprecision, BillTplHelper.getRoundMode(baseUnit));

							billentry.set("iscontrolqty", Boolean.TRUE);
							billentry.set("deliverrateup", deliverRateUp);
							billentry.set("deliverratedown", deliverRateDown);

							billentry.set("deliverqtyup", deliverQtyUp);
							billentry.set("deliverqtydown", deliverQtyDown);
							billentry.set("deliverbaseqtyup", deliverBaseQtyUp);
							billentry.set("deliverbaseqtydown", deliverBaseQtyDown);
						}
					} else {
						// Rows without quantity control get zero rates and limits equal to the
						// quantity itself, so the allowed range is exactly the ordered amount.
						billentry.set("deliverrateup", ZERO);
						billentry.set("deliverratedown", ZERO);

						billentry.set("deliverqtyup", qty);
						billentry.set("deliverqtydown", qty);
						billentry.set("deliverbaseqtyup", baseQty);
						billentry.set("deliverbaseqtydown", baseQty);
					}

					// 发货控制 -- 时间控制 提前天数、滞后天数
					Boolean isControlDay = (Boolean) billentry.get("iscontrolday");
					// Rows without day control get zero advance and delay days.
					if (!isControlDay) {
						billentry.set("deliveradvdays", ZERO);
						billentry.set("deliverdelaydays", ZERO);
					}

					// 取最小订货量-销售基本单位
					BigDecimal minOrderBaseQty = BigDecimal.ZERO;
					DynamicObject masterMat = billentry.getDynamicObject("material.masterid");
					BigDecimal minOrderQty = billentry.getBigDecimal("material.minorderqty");
					DynamicObject salesUnit = billentry.getDynamicObject("material.salesunit");
					// The minimum order in sales units is multiplied by MaterialHelper's unit
					// conversion factor; a minimum of 2 with a factor of 12 gives 24 base units.
					// Any missing input leaves zero.
					if (masterMat != null && baseUnit != null && salesUnit != null && minOrderQty != null
							&& BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
						BigDecimal muConv = MaterialHelper.getMUConv((Long) masterMat.getPkValue(), salesUnit, baseUnit,
								true);
						minOrderBaseQty = minOrderQty.multiply(muConv);
					}
					billentry.set("minorderbaseqty", minOrderBaseQty);
				}
				if (isKitSales) {
					// Kit bills get default owners for rows that have none, once every row has
					// been processed.
					setDefOwner(bill, billentrys);
				}
				// 反算引入
				if (inputamount) {
					for (int i = 0; i < billentrys.size(); i++) {
						DynamicObject billentry = billentrys.get(i);
						String discountType = billentry.getString("discounttype");
						BigDecimal discountRate = billentry.getBigDecimal("discountrate");
						BigDecimal qty = billentry.getBigDecimal("qty");
						Boolean isPresent = billentry.getBoolean("ispresent");
						if (isPresent == null) {
							isPresent = Boolean.FALSE;
						}
						if (!isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
							// 单位折扣（率）为100时，不允许进行后续计算
							if (discountRate != null && Constants.ONE_HUNDRED.compareTo(discountRate) == 0) {
								String msg = String.format(ResManager.loadKDString("单位折扣(率)为100，无法反算价格，请修改。",
										"SalesOrderPlugin_39", "scmc-sm-formplugin", new Object[] {}));
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
						BigDecimal amount = billentry.getBigDecimal("amount");
						BigDecimal amountAndTax = billentry.getBigDecimal("amountandtax");
						if (isPresent) {
							if (amount == null || BigDecimal.ZERO.compareTo(amount) != 0 || amountAndTax == null
									|| BigDecimal.ZERO.compareTo(amountAndTax) != 0) {
								String msg = String.format(
										ResManager.loadKDString("赠品行的“金额”和“价税合计”应该是0，请修改。",
												"SalesOrderPlugin_41",
												"scmc-sm-formplugin",
												new Object[] {}));
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
						// 数量为0时无法反算
						if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
							String msg = String.format(ResManager.loadKDString("数量为0，无法反算价格，请修改。",
									"SalesOrderPlugin_40", "scmc-sm-formplugin", new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
						}
					}
					// The whole bill is back-calculated and the header amounts filled only when no
					// row was cancelled.
					if (!e.isCancel()) {
						boolean isTax = (boolean) this.getModel().getValue("istax");
						BackCalculationHelper.backCalculationWholeBillIsTax(bill, isTax,
								model);
						BackCalculationHelper.calHeadAmount(bill, isTax);
					}
				}
				if (!e.isCancel()) {
					long end1 = System.currentTimeMillis();
					log.info("setMaterialEntry time:" + (end1 - start));
					// A missing receipt condition is taken from the customer's default; the
					// receipt dimension then comes from the condition, loaded from cache when the
					// condition object does not carry recpaydim.
					DynamicObject recCond = bill.getDynamicObject("reccondition");
					if (recCond == null) {
						// 设置默认值 收款条件
						DynamicObject customer = bill.getDynamicObject("customer");
						if (customer != null) {
							recCond = customer.getDynamicObject("receivingcondid");
							if (recCond != null) {
								bill.set("reccondition", recCond);
							}
						}
					}
					if (recCond != null && (bill.getDynamicObject("recdimension") == null)) {
						Object recDim;
						if (recCond.containsProperty("recpaydim")) {
							recDim = recCond.get("recpaydim");
						} else {
							recDim = BusinessDataServiceHelper.loadSingleFromCache(recCond.getPkValue(),
									"bd_reccondition", "id,recpaydim");
						}
						bill.set("recdimension", recDim);
					}
					SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(model.getDataEntity(true));
					long end2 = System.currentTimeMillis();
					log.info("calculateAmount time:" + (end2 - end1));
					// 初始化默认收款计划
					Object billEntrySettleOrg = null;
					if (!(billentrys == null || billentrys.size() <= 0)) {
						DynamicObject dynamicObject = billentrys.get(0);
						billEntrySettleOrg = dynamicObject.get("entrysettleorg");
					}
					setDefaultRecPlanEntry(getModel().getDataEntity(true), billEntrySettleOrg);
				}

			} else if (BillImportHelper.isApi(billcretype)) {
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				// 判断是否开启套件
				boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
				boolean isTax = (Boolean) this.getModel().getValue("istax");
				DynamicObject billType = (DynamicObject) model.getValue("billtype");
				for (int i = 0; i < billEntrys.size(); i++) {
					DynamicObject billEntry = billEntrys.get(i);

					// 判断是套件父项或子项
					if (isKitSales) {
						boolean hasKitProduct = false;
						// API rows of kit type on unsupported bill types are cancelled, but unlike
						// the import path the row's remaining handling still runs.
						String productType = billEntry.getString("producttype");
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
								|| ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							hasKitProduct = true;
						}
						// 不支持的单据类型下，套件父项或子项不允许引入
						if (billType != null && hasKitProduct && BizKitConst.getNotSupportBillType()
								.contains(billType.getString("number"))) {
							String msg = String.format(
									ResManager.loadKDString(
											"业务类型为费用类销售、委托代销、受托生产和VMI销售，产品类别仅限于标准产品，请重新尝试修改。",
											"SalesOrderPlugin_35", "scmc-sm-formplugin",
											new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
						}
					}
					Boolean isPresent = (Boolean) billEntry.getBoolean("ispresent");
					if (isPresent == null) {
						isPresent = Boolean.FALSE;
					}
					// 赠品行：按单价设置折扣类型和折扣率，金额类字段取0
					if (isPresent) {
						if (isTax) {
							if (BigDecimalUtil.isZero(billEntry.getBigDecimal("priceandtax"))) {
								billEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billEntry.set("discountrate", Constants.ZERO);
							} else {
								billEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billEntry.set("discountrate", Constants.ONE_HUNDRED);
							}
						} else {
							if (BigDecimalUtil.isZero(billEntry.getBigDecimal("price"))) {
								billEntry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								billEntry.set("discountrate", Constants.ZERO);
							} else {
								billEntry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
								billEntry.set("discountrate", Constants.ONE_HUNDRED);
							}
						}
						billEntry.set("amount", Constants.ZERO);
						billEntry.set("curamount", Constants.ZERO);
						billEntry.set("taxamount", Constants.ZERO);
						billEntry.set("curtaxamount", Constants.ZERO);
						billEntry.set("discountamount", Constants.ZERO);
						billEntry.set("amountandtax", Constants.ZERO);
						billEntry.set("curamountandtax", Constants.ZERO);
					}
					// 反算引入
					if (inputamount) {
						String discountType = billEntry.getString("discounttype");
						BigDecimal discountRate = billEntry.getBigDecimal("discountrate");
						BigDecimal qty = billEntry.getBigDecimal("qty");
						// Gift rows skip the discount-100 check, since they were set to rate 100
						// just above.
						if (!isPresent && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
							// 单位折扣（率）为100时，不允许进行后续计算
							if (discountRate != null && Constants.ONE_HUNDRED.compareTo(discountRate) == 0) {
								String msg = String.format(ResManager.loadKDString("单位折扣(率)为100，无法反算价格，请修改。",
										"SalesOrderPlugin_39", "scmc-sm-formplugin", new Object[] {}));
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
						// 判断数量是否是零
						if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
							String msg = String.format(ResManager.loadKDString("数量为0，无法反算价格，请修改。",
									"SalesOrderPlugin_40", "scmc-sm-formplugin", new Object[] {}));
							e.setCancel(true);
							e.addCancelMessage(i, 0, msg);
						}
					}
				}
				if (!e.isCancel()) {
					// Extension plugins registered for the API import case may answer whether
					// amounts are recalculated; only the first answer is used, and with none the
					// map passed to completeBillInfo stays empty.
					List<Boolean> isCalAmountList = PluginProxy.create(null, ISmAPIImportCasePlugin.class, "SCMC_SM_API_IMPORT_RECALAMOUNT", null)
							.callReplace(plugin -> plugin.isCalAmount(bill));
					Map<Object, Object> conditionMap = new HashMap<>(1);
					if (isCalAmountList != null && !isCalAmountList.isEmpty() && isCalAmountList.get(0) != null) {
						conditionMap.put("isCalAmount", isCalAmountList.get(0));
					}
					// 补全单据信息
					SalOrderBillHelper.completeBillInfo(Collections.singletonList(bill), conditionMap);
				}
			}

			// 引入或API场景
			if (BillImportHelper.isImport(billcretype) || BillImportHelper.isApi(billcretype)) {
				// 判断是否开启套件
				boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
				// Rows are walked in order and each kit child is compared with the latest parent
				// above it; children with no parent above them are skipped.
				if (isKitSales) {
					// 校验套件父项与子项的货主是否相同
					DynamicObject currentParentInfo = null;
					DynamicObjectCollection entrys = getModel().getEntryEntity("billentry");
					for (int i = 0; entrys != null && i < entrys.size(); ++i) {
						DynamicObject entry = entrys.get(i);
						// 判断产品是套件父子
						String productType = entry.getString("producttype");
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							currentParentInfo = entry;
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							if (currentParentInfo == null) {
								continue;
							}
							// 判断套件父项与子件货主是否相同
							Long parentOwnerId = 0L;
							DynamicObject parentOwner = currentParentInfo.getDynamicObject("owner");
							if (parentOwner != null) {
								parentOwnerId = (Long) parentOwner.getPkValue();
							}
							Long childOwnerId = 0L;
							DynamicObject childOwner = entry.getDynamicObject("owner");
							if (childOwner != null) {
								childOwnerId = (Long) childOwner.getPkValue();
							}
							if (!(parentOwnerId.equals(childOwnerId))) {
								String parentMaterialName = KitSalesHelper
										.getMaterialName(currentParentInfo.getDynamicObject("material"));
								String parentMaterialCode = KitSalesHelper
										.getMaterialCode(currentParentInfo.getDynamicObject("material"));
								String msg = String.format(ResManager.loadKDString(
										"套件父项“%1$s（%2$s）”及子项的“货主”必须相同，请维护。",
										"KitSalesImportPlugin_9",
										"scmc-sm-formplugin", new Object[] {}),
										parentMaterialName, parentMaterialCode);
								e.setCancel(true);
								e.addCancelMessage(i, 0, msg);
							}
						}
					}
				}
			}
		}
	}

    /**
     * Prepares imported receipt-plan rows: each is typed UPDATE, a blank settle org takes the
     * first material row's, and a blank unassigned amount becomes the advance amount less the
     * remained amount, e.g. 500 − 200 = 300. A null bill does nothing.
     */
    private static void setDefaultRecPlanEntry(DynamicObject bill, Object billEntrySettleOrg) {
        if (bill == null) {
            return;
        }
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("recplanentry");
        for (DynamicObject entry : payEntrys) {
            if (entry == null) {
                continue;

            }

            entry.set("recentrychangetype", ChangeTypeEnum.UPDATE.getValue());

            DynamicObject entrySettleOrg = entry.getDynamicObject("r_recsettleorg");
            if ((entrySettleOrg == null) && (billEntrySettleOrg != null)) {
                entry.set("r_recsettleorg", billEntrySettleOrg);
            }
            BigDecimal unRemainAmount = entry.getBigDecimal("r_unremainamount");
            BigDecimal recAmount = entry.getBigDecimal("r_recadvanceamount");
            if (BigDecimalUtil.isBlank(unRemainAmount) && BigDecimalUtil.isNotBlank(recAmount)) {
                BigDecimal remainAmount = entry.getBigDecimal("r_remainamount");
                unRemainAmount = recAmount.subtract(remainAmount);
                entry.set("r_unremainamount", unRemainAmount);
            }
        }
    }

    /**
     * Locks the customer when the first material row came from a quotation and unlocks it
     * otherwise; an empty material entry leaves the lock as it is.
     */
    private void quotaDrawChangeCus() {
        DynamicObjectCollection billentry = this.getModel().getEntryEntity("billentry");
        if ((billentry != null) && (billentry.size() != 0)) {
            String srcbillentity = (String) billentry.get(0).get("srcbillentity");
            if (srcbillentity.equals("sm_quotationbill")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"customer"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"customer"});
            }
        }
    }

    /**
     * Rejects imports of two bill types paid in cash before the rows are built. It acts only on
     * import, reads the bill type number through BillImportHelper, and sets the import not to fire
     * afterImportData for a rejected bill. The span is closed in finally with any close error
     * added as suppressed, the same as try-with-resources.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        long start = System.currentTimeMillis();
        TraceSpan span = Tracer.create("SalesOrderPlugin", "beforeImportData");
        Throwable primaryError = null;
        try {
            String url = RequestContext.get().getClientUrl();
            if ((url != null) && (url.contains("appendentryrows"))) {
                return;
            }

            String cretype = this.getPageCache().get("billcretype");
            if (!BillImportHelper.isImport(cretype)) {
                return;
            }

            Object billType = e.getSourceData().get("billtype");
            Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(billType);
            if (billtypeMap == null) {
                return;
            }

            String billtypeNumber = (String) billtypeMap.get("number");
            String paymode = (String) e.getSourceData().get("paymode");
            if ((paymode == null) || (billtypeNumber == null)) {
                return;
            }

            // The service bill type is compared exactly and its message set as the import's cancel
            // message; the agency type is compared ignoring case and its message added for row 0.
            if ((billtypeNumber.equals("sm_SalesOrder_SERV_BT_S")) && (paymode.equals("CASH"))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("服务类销售订单的付款方式应为赊销。", "SalesOrderPlugin_12",
                        "scmc-sm-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
            }

            if ((billtypeNumber.equalsIgnoreCase("sm_SalesOrder_Agency_BT_S")) && (paymode.equals("CASH"))) {
                e.setCancel(true);
                e.addCancelMessage(0, 0,
                        ResManager.loadKDString("委托代销订单的付款方式应为赊销。", "SalesOrderPlugin_19", "scmc-sm-formplugin",
                                new Object[0]));
                e.setFireAfterImportData(false);
            }

        } catch (Throwable thrown) {
            primaryError = thrown;
            throw thrown;
        } finally {
            if (span != null) {
                if (primaryError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        // Early returns leave before this point, so only imports that reach the end are timed.
        long end2 = System.currentTimeMillis();

        log.info("saleorder beforeImportData time:" + (end2 - start));
    }

    private void setRecChangeLineEnable() {
        // Only on sm_xssalorder: every property of each cancelled receipt-plan row is locked.
        String entityId = getView().getEntityId();
        if ((entityId == null) || (!"sm_xssalorder".equals(entityId))) {
            return;
        }
        int i;
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();

        String[] allEntryProperties = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");

        int entryRowCount = getModel().getEntryRowCount("recplanentry");
        for (i = 0; i < entryRowCount; i++) {
            if ((getModel().getValue("recentrychangetype", i) != null) && (ChangeTypeEnum.CANCEL.getValue()
                    .equals(getModel().getValue("recentrychangetype", i)))) {
                this.getView().setEnable(Boolean.FALSE, i, allEntryProperties);
            }
        }
    }

    private void setOwnerTypeEnable() {
        // Ownertype stays editable only when there is no business type or its number is 210; any
        // other business type locks it in every row.
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if ((bizType != null) && (!"210".equals(bizType.getString("number")))) {
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{"ownertype"});
        } else {
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"ownertype"});
        }
    }

    private void setOwnerTypeDefault() {
        // Overwrites ownertype in every material row: supplier for business type domain 6, org
        // otherwise.
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if ((bizType != null) && ("6".equals(bizType.getString("domain")))) {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), i);
            }
        } else {
            int entryRowCount = this.getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), i);
            }
        }
    }

    private void setSettleCurrencyEnable() {
        // Any material row sourced from conm_salcontract locks the settlement currency; otherwise
        // it stays editable.
        DynamicObjectCollection matentrys = (DynamicObjectCollection) this.getModel().getValue("billentry");
        boolean isFromCont = false;
        for (int j = 0; j < matentrys.size(); j++) {
            DynamicObject matentry = matentrys.get(j);
            if (matentry != null) {
                String matsrcbillentity = matentry.getString("srcbillentity");

                if ("conm_salcontract".equals(matsrcbillentity)) {
                    isFromCont = true;
                }
            }
        }
        if (isFromCont) {
            getView().setEnable(Boolean.FALSE, new String[]{"settlecurrency"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{"settlecurrency"});
        }
    }

    private void setSupplytransDefault() {
        // For each material row, a line type that does not ship from stock, or a kit parent or
        // child role, forces supplytrans off and locks it; other rows are left as they are.
        int entryRowCount = this.getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", i);
            if ((lineType != null) && (!lineType.getBoolean("storageout"))) {
                setSupplytans(i);
            }
            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String) this.getModel().getValue("producttype", i);
                if ((ProductTypeEnum.KITPARENT.getValue().equals(productType)) || (
                        ProductTypeEnum.KITCHILD.getValue().equals(productType))) {
                    setSupplytans(i);
                }
            }
        }
    }

    /**
     * Forces supplytrans to false and locks it on one row; setSupplytransDefault,
     * setSupplytransDefaultAndEnable and setSupplytransDefaultEntry all use it.
     */
    public void setSupplytans(int rowIndex) {
        this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"supplytrans"});
    }

    /**
     * Same rule as setSupplytransDefault, applied to the given row indexes after rows are added.
     */
    private void setSupplytransDefaultAndEnable(List<Integer> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return;
        }
        for (Integer rowIndex : rows) {
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex.intValue());
            if ((lineType != null) && (!lineType.getBoolean("storageout"))) {
                setSupplytans(rowIndex.intValue());
            }
            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String) this.getModel().getValue("producttype", rowIndex.intValue());
                if ((!ProductTypeEnum.KITPARENT.getValue().equals(productType)) && (
                        !ProductTypeEnum.KITCHILD.getValue().equals(productType))) {
                    continue;
                }
                setSupplytans(rowIndex.intValue());
            }
        }
    }

    /**
     * Same rule again, applied to rows as they are bound to the grid.
     */
    private void setSupplytransDefaultEntry(List<RowDataEntity> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return;
        }
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
            if ((lineType != null) && (!lineType.getBoolean("storageout"))) {
                setSupplytans(rowIndex);
            }
            if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
                String productType = (String) this.getModel().getValue("producttype", rowIndex);
                if ((!ProductTypeEnum.KITPARENT.getValue().equals(productType)) && (
                        !ProductTypeEnum.KITCHILD.getValue().equals(productType))) {
                    continue;
                }
                setSupplytans(rowIndex);
            }
        }
    }

    public void afterCopyData(EventObject e) {
        // A copied bill recomputes each receipt row's unassigned amount as advance amount less
        // remained amount, with nulls as zero, e.g. 800 − 0 = 800.
        super.afterCopyData(e);
        DynamicObjectCollection recEntrys = this.getModel().getEntryEntity("recplanentry");
        if ((recEntrys == null) || (recEntrys.isEmpty())) {
            return;
        }
        for (DynamicObject recEntry : recEntrys) {
            BigDecimal recAdvanceAmount = recEntry.getBigDecimal("r_recadvanceamount") == null ? BigDecimal.ZERO
                    : recEntry.getBigDecimal("r_recadvanceamount");
            BigDecimal needRemainAmount = recEntry.getBigDecimal("r_remainamount") == null ? BigDecimal.ZERO
                    : recEntry.getBigDecimal("r_remainamount");
            recEntry.set("r_unremainamount", recAdvanceAmount.subtract(needRemainAmount));
        }
    }

    private void showHistoricalPriceRpt() {
        // With no material among the selected rows, the tip says whether rows were selected
        // without material or nothing was selected.
        if (CollectionUtils.isEmpty(getSelectedMaterialIdList())) {
            EntryGrid entryGrid = this.getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            if ((selectRows != null) && (selectRows.length > 0)) {
                getView().showTipNotification(ResManager.loadKDString("物料编码不能为空。", "SalesOrderPlugin_18",
                        "scmc-sm-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择物料明细分录行。", "SalesOrderPlugin_2",
                        "scmc-sm-formplugin", new Object[0]));
            }
            return;
        }
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("sal_historicalprice_new");

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        parameter.setQueryParam(createHistoricalPriceRptParams());
        this.getView().showForm(parameter);
    }

    private ReportQueryParam createHistoricalPriceRptParams() {
        // Filters the historical price report by this bill's org, business type, customer,
        // department, operator group and operator, plus the selected materials. The date window
        // ends at the order date and starts one year earlier plus one day, so it spans one year
        // inclusive; with no order date no window is set.
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        DynamicObject billData = getModel().getDataEntity();
        filter.addFilterItem("orgfield", getBaseDataPkValue("org"));
        Date date = billData.getDate("bizdate");
        if (date != null) {
            filter.addFilterItem("startdate", DateUtils.addDays(DateUtils.addYears(date, -1), 1));

            filter.addFilterItem("enddate", date);
        }
        filter.addFilterItem("biztypefield", getBaseDataPkValue("biztype"));
        filter.addFilterItem("customerfield", getBaseDataPkValue("customer"));
        filter.addFilterItem("deptfield", getBaseDataPkValue("dept"));
        filter.addFilterItem("operatorgroupfield", getBaseDataPkValue("operatorgroup"));

        filter.addFilterItem("operatorfield", getBaseDataPkValue("operator"));

        filter.addFilterItem("virtualfield", Boolean.valueOf(true));
        // The price source entity is the entity record of this form, loaded from cache by its
        // entity id.
        filter.addFilterItem("pricesourceentityfield",
                BusinessDataServiceHelper.loadSingleFromCache(getView().getEntityId(), "bos_entityobject"));

        filter.addFilterItem("materialfield", getSelectedMaterialIdList());
        return queryParam;
    }

    private Set<Object> getSelectedMaterialIdList() {
        // Collects master material ids of the selected rows; rows sharing a master material count
        // once and rows without material are skipped.
        Set<Object> ids = new HashSet();
        EntryGrid entryGrid = this.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null) {
            return ids;
        }
        for (int index : selectRows) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
            if (material != null) {
                ids.add(material.getDynamicObject("masterid").getPkValue());
            }
        }
        return ids;
    }

    private Object getBaseDataPkValue(String field) {
        // Returns the pk of a header base-data field, or null when it is empty.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(field);
        return obj != null ? obj.getPkValue() : null;
    }

    private void showProductConfigForm() {

        AbstractGrid billentry = this.getControl("billentry");
        // Opens the product configuration dialog at 1000 by 780 for the focused row, passing
        // delivery org and master material ids as text (empty when missing), order and delivery
        // dates, the configured code id (0 when none) and issale 2. The close callback selconfig
        // hands the result to closedCallBack.
        int focusEntryRow = billentry.getEntryState().getFocusRow();
        if (focusEntryRow == -1) {
            return;
        }

        IDataModel model = this.getModel();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pdm_productconfig");

        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("780");
        param.getOpenStyle().setInlineStyleCss(style);

        Map<String, Object> customParams = new HashMap();

        DynamicObject materialsalinfo = (DynamicObject) model.getValue("material", focusEntryRow);
        DynamicObject material = materialsalinfo != null ? materialsalinfo.getDynamicObject("masterid") : null;
        String materialid = material == null ? "" : String.valueOf(material.getPkValue());

        DynamicObject deliveryOrg = (DynamicObject) model.getValue("e_stockorg", focusEntryRow);
        String orgid = deliveryOrg == null ? "" : String.valueOf(deliveryOrg.getPkValue());

        Object datetime = model.getValue("bizdate");
        Object deliverydatetime = model.getValue("deliverydate", focusEntryRow);

        DynamicObject configuredcode = (DynamicObject) model.getValue("configuredcode", focusEntryRow);
        long configcodeid = configuredcode == null ? 0L : ((Long) configuredcode.getPkValue()).longValue();

        customParams.put("org", orgid);
        customParams.put("material", materialid);
        customParams.put("datetime", datetime);
        customParams.put("deliverdatetime", deliverydatetime);
        customParams.put("configcode", Long.valueOf(configcodeid));
        customParams.put("issale", "2");
        param.setCustomParams(customParams);
        param.setCloseCallBack(new CloseCallBack(this, "selconfig"));
        this.getView().showForm(param);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        // Writes the configCodeBack value from the dialog into the focused row's configured code;
        // a close without return data changes nothing.
        if ((e.getReturnData() != null) && ("selconfig".equals(actionId))) {
            HashMap<String, Long> returnData = (HashMap) e.getReturnData();
            Long configCode = returnData.get("configCodeBack");

            AbstractGrid billentry = this.getControl("billentry");
            int focusEntryRow = billentry.getEntryState().getFocusRow();
            this.getModel().setValue("configuredcode", configCode, focusEntryRow);
        }
    }

    /**
     * Computes the change model's uneditable billentry fields once and applies kit enable states
     * to each bound row with the row's own transfer model.
     */
    private void setKitColumnEnables(List<RowDataEntity> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return;
        }
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            setKitDeliverColumnEnable(rowIndex, null, unEnableProperty);
        }
    }

    /**
     * Applies kit enable states to one row with the transfer model read from that row.
     */
    private void setOneKitColumnEnable(int rowIndex, String[] unEnableProperty) {
        setKitDeliverColumnEnable(rowIndex, null, unEnableProperty);
    }

    /**
     * Same as setKitColumnEnables, for added rows given by index.
     */
    private void setKitColumnEnable(List<Integer> rows) {
        if ((rows == null) || (rows.size() == 0)) {
            return;
        }
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        for (Integer row : rows) {
            int rowIndex = row.intValue();
            setKitDeliverColumnEnable(rowIndex, null, unEnableProperty);
        }
    }

    /**
     * Applies kit enable states to the children using the transfer model passed in rather than
     * each row's stored value.
     */
    private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
        if ((childEntryList == null) || (childEntryList.size() == 0)) {
            return;
        }
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
        for (Integer childEntry : childEntryList) {
            int childEntryIndex = childEntry.intValue();
            setKitDeliverColumnEnable(childEntryIndex, transferModel, unEnableProperty);
        }
    }

    /**
     * Copies one column from the parent row to each child through setValue, so each write goes
     * through normal change handling on the child row.
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
        if ((childIndexList == null) || (childIndexList.size() == 0)) {
            return;
        }
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (Integer childIndex : childIndexList) {
            int childRowIndex = childIndex.intValue();
            getModel().setValue(column, parentEntry.get(column), childRowIndex);
        }
    }

    // 设置套件子件的交付类字段可编辑性
    private void setKitDeliverColumnEnable(int rowIndex, String transfermodel, String[] unEnableProperty) {

        // Sets edit states on kit child rows; other rows, sm_xsalorder bills and calls while
        // expandKitParentRow is cached do nothing. A child whose parent has a BOM and a
        // non-adjustable kit structure gets quantity, aux quantity, unit and material locked;
        // otherwise aux quantity is unlocked when the row has an aux unit. Delivery columns then
        // follow the transfer model, and six other delivery fields are always locked.
        String productType = (String) getModel().getValue("producttype", rowIndex);
        String entityId = this.getView().getEntityId();
        if ("sm_xsalorder".equals(entityId)) {
            return;
        }

        // 判断是否是展开行事件触发，是则不处理
        String kitBillId = getPageCache().get("expandKitParentRow");
        if (!StringUtils.isEmpty(kitBillId)) {
            return;
        }

        // 套件子件行，根据套件父件控制数量、辅助数量等字段的可编辑性
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            DynamicObject parentRow = getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                // 有套件BOM且套件结构不可调整
                if (kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {

                    // 数量、辅助数量、单位、物料不可编辑
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"qty", "auxqty", "unit", "material"});
                } else if ("sm_xsalorder".equals(entityId)) {
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {// 取消行不处理
                        // 有辅助单位，辅助数量可编辑
                        DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                        }
                    }
                } else if ("sm_xssalorder".equals(entityId)) {
                    Set<String> unEnableColumns = new HashSet<>(8);
                    if (unEnableProperty != null && unEnableProperty.length > 0) {
                        unEnableColumns.addAll(Arrays.asList(unEnableProperty));
                    }
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    // Rows added in this change may always unlock aux quantity; other rows may not
                    // when they are cancelled or aux unit is among the change model's locked
                    // fields.
                    if ((ChangeTypeEnum.CANCEL.getValue().equals(changeType)
                            || unEnableColumns.contains("auxunit"))
                            && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                        // 非新增行的取消行或辅助单位不可编辑时，不处理
                    } else {
                        DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                        if (auxUnit != null) {
                            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                        }
                    }
                } else {
                    DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                    if (auxUnit != null) {
                        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                    }
                }
            }
        }


        // 套件子件行，设置交付属性可编辑性；套件父件行，不处理
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            // With no model passed in, the child's own stored transfer model is used.
            if (transfermodel == null) {
                transfermodel = (String) getModel().getValue("kittransfermodel", rowIndex);
            }
            // Children delivered as a kit take delivery org, date and day control from the parent,
            // so those columns are locked.
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) { // 按套件交付，设置交付属性字段不可编辑

                getView().setEnable(Boolean.FALSE, rowIndex,
                        new String[]{"e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays",
                                "deliverdelaydays"});
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) { // 按子件交付，设置交付属性字段可编辑
                // 取消行不可编辑，不可编辑字段中的非新增行不可编辑，其余可编辑
                if ("sm_xssalorder".equals(entityId)) {
                    Set<String> unEnableColumns = new HashSet<>(8);
                    if (unEnableProperty != null && unEnableProperty.length > 0) {
                        unEnableColumns.addAll(Arrays.asList(unEnableProperty));
                    }
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    // Children delivered by component on sm_xssalorder check each delivery column:
                    // cancelled rows lock it, columns locked by the change model stay locked
                    // except on new rows, and the rest are editable.
                    for (String column : deliverColumns) {
                        if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        } else if ((unEnableColumns.contains(column)
                                && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType))) {
                            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{column});
                        } else {
                            getView().setEnable(Boolean.TRUE, rowIndex, new String[]{column});
                        }
                    }
                // 取消行不可编辑
                } else if ("sm_xsalorder".equals(entityId)) {
                    String changeType = (String) getModel().getValue("entrychangetype", rowIndex);
                    if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        getView().setEnable(Boolean.FALSE, rowIndex, deliverColumns);
                    }
                } else {
                    getView().setEnable(Boolean.TRUE, rowIndex,
                            new String[]{"e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays",
                                    "deliverdelaydays"});
                }
            }

            // 交付类其他字段带出，不可编辑
            getView().setEnable(Boolean.FALSE, rowIndex,
                    new String[]{"iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg",
                            "supplier"});
        }
    }

    // 设置套件子件交付相关字段默认值
    private void setKitDeliverColumnDefault(List<Integer> childIndexList) {

        // Fills each kit child's delivery fields from its parent, found through kitpid and
        // remembered per kitpid so later children of the same parent reuse the lookup. Rows that
        // are not kit children, and children without a parent row, are left as they are.
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

        Map<Long, DynamicObject> parentMap = new HashMap<>();
        for (int childRowIndex : childIndexList) {

            String productType = (String) getModel().getValue("producttype", childRowIndex);
            // 套件子件
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {

                Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
                DynamicObject parentEntry = parentMap.get(pID);
                if (parentEntry == null) {
                    parentEntry = getParentEntry(childRowIndex);
                    parentMap.put(pID, parentEntry);
                }

                // 交付页签字段设置默认值，为套件父件的值
                if (parentEntry != null) {
                    setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                }
            }
        }
    }

    /**
     * Fills every listed row from the given parent row, without checking each row's product type.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {

        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }

        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (int childRowIndex : childIndexList) {
            setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
        }
    }

    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        // Copies fourteen fields from parent to child in a fixed order. Purchase org is written
        // before supplier and ownertype before owner; the purorg and ownertype change handlers
        // clear supplier and owner, so this order leaves the parent's values in place.
        getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex);
        getModel().setValue("e_stockorg", parentEntry.get("e_stockorg"), childRowIndex);
        getModel().setValue("deliverydate", parentEntry.get("deliverydate"), childRowIndex);
        getModel().setValue("iscontrolday", parentEntry.get("iscontrolday"), childRowIndex);
        getModel().setValue("deliveradvdays", parentEntry.get("deliveradvdays"), childRowIndex);
        getModel().setValue("deliverdelaydays", parentEntry.get("deliverdelaydays"), childRowIndex);
        getModel().setValue("iscontrolqty", parentEntry.get("iscontrolqty"), childRowIndex);
        getModel().setValue("deliverratedown", parentEntry.get("deliverratedown"), childRowIndex);
        getModel().setValue("deliverrateup", parentEntry.get("deliverrateup"), childRowIndex);
        getModel().setValue("supplytrans", parentEntry.get("supplytrans"), childRowIndex);
        getModel().setValue("purorg", parentEntry.get("purorg"), childRowIndex);
        getModel().setValue("supplier", parentEntry.get("supplier"), childRowIndex);
        getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex);
        getModel().setValue("owner", parentEntry.get("owner"), childRowIndex);
    }

    private DynamicObject getParentEntry(int childRowIndex) {
        // Scans all material rows and returns the first kit parent with the child's kitpid, or
        // null when none exists.
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
        Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
        DynamicObject parentEntry = null;
        for (DynamicObject entry : entrys) {

            Long entryPid = entry.getLong("kitpid");
            String productType = entry.getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid == pID.longValue()) {
                parentEntry = entry;
                break;
            }
        }
        return parentEntry;
    }

    private List<Integer> getAllChildEntry(int parentRowIndex) {
        // Lists the indexes of all kit child rows sharing the parent's kitpid, in row order.
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = parentEntry.getLong("kitpid");
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && pID == parentPid.longValue()) {
                childEntryList.add(i);
            }
        }
        return childEntryList;
    }

    private void calcChildRowQty(Integer parentRowIndex) {

        // 含套件的销售单才计算该逻辑
        if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
            // Rescales children only for a kit parent that has a BOM and a non-adjustable kit
            // structure. Each child's base quantity is parent base qty × child kitqty / parentqty,
            // rounded to the child's base unit; e.g. parent base qty 3 with kitqty 2 and parentqty
            // 1 gives 6. The result is converted to the child's sales unit and written to qty.
            String productType = (String) getModel().getValue("producttype", parentRowIndex);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {

                DynamicObject kitBom = (DynamicObject) getModel().getValue("bom", parentRowIndex);
                DynamicObject parentMaterial = (DynamicObject) getModel().getValue("material", parentRowIndex);
                // 有套件BOM且套件结构不可调整
                if (kitBom != null && parentMaterial != null && KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))) {
                    List<Integer> allChildIndexList = getAllChildEntry(parentRowIndex);
                    for (Integer childRowIndex : allChildIndexList) {

                        BigDecimal parentBaseQty = (BigDecimal) getModel().getValue("baseqty", parentRowIndex);
                        BigDecimal kitQty = (BigDecimal) getModel().getValue("kitqty", childRowIndex);
                        BigDecimal parentQty = (BigDecimal) getModel().getValue("parentqty", childRowIndex);

                        DynamicObject baseUnit = (DynamicObject) getModel().getValue("baseunit", childRowIndex);
                        DynamicObject material = (DynamicObject) getModel().getValue("material", childRowIndex);
                        DynamicObject unit = (DynamicObject) getModel().getValue("unit", childRowIndex);

                        // 父件基本数量或父件数量为空或为0，无法计算
                        if (parentBaseQty == null || parentBaseQty.compareTo(BigDecimal.ZERO) == 0 || parentQty == null || parentQty.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }

                        // 子件数量，销售单位，基本单位，物料为空，无法计算
                        if (kitQty == null || unit == null || baseUnit == null || material == null) {
                            continue;
                        }

                        DynamicObject masterMaterial = material.getDynamicObject("masterid");

                        // 基本单位精度和舍入规则
                        int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                        RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                        // 子件基本数量 = 套件父件基本数量 * 子件数量 / 父件数量
                        BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                        // 换算销售单位数量
                        BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                        getModel().setValue("qty", qty, childRowIndex);
                    }

                }
            }
        }

    }

    /**
     * 检查修改后的税额是否正确。比较规则是：含税时税额应大于等于0且小于等于价税合计。
     *
     * @param oldValue 修改前的税额
     * @param rowIndex 行号
     */
    private boolean checkChangeTaxAmount(Object oldValue, int rowIndex) {

        // On tax-inclusive bills the tax amount must lie between zero and amountandtax: with
        // amountandtax 113 a tax of 120 is reverted, a tip shown and false returned. Tax-exclusive
        // bills always pass. The revert is written with the stop flag set so propertyChanged
        // ignores it.
        boolean passFlag = true;
        IDataModel model = getModel();

        boolean isTax = (boolean) model.getValue("istax");
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", rowIndex);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);

        boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0 || taxAmount.compareTo(BigDecimal.ZERO) < 0);
        if (taxAmountCheck) {

            // 暂停属性变更联动
            PropertyChangeHelper.stopPropertyChange(getPageCache());
            // 回退税额
            getModel().setValue("taxamount", oldValue, rowIndex);
            PropertyChangeHelper.releasePropertyChange(getPageCache());
            getView().showTipNotification(ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "SM-E-157704", "scmc-sm-formplugin", new Object[0]));
            passFlag = false;
        }

        return passFlag;
    }

    private void setDefOwner(DynamicObject bill, DynamicObjectCollection billEntrys) {

        // Gives kit-bill rows a default owner when the row has a sales org and stock org, no
        // owner, and an empty or org ownertype. Results are cached per org pair, keyed like
        // 100owner200 for org pks 100 and 200; a null default is cached too, so that pair is not
        // asked again, and a found owner is loaded from bos_org.
        DynamicObject org = bill.getDynamicObject("org");
        // 默认货主缓存Map<key, defOwner> key:销售组织id + "owner" + 库存组织id
        Map<String, Object> ownerCache = new HashMap<>();

        for (int i = 0; i < billEntrys.size(); i++) {
            DynamicObject billEntry = billEntrys.get(i);
            DynamicObject stockOrg = billEntry.getDynamicObject("e_stockorg");
            // 货主
            DynamicObject owner = billEntry.getDynamicObject("owner");
            // 货主类型
            Object ownerType = billEntry.get("ownertype");

            // 销售组织、库存组织不为空，货主为空且货主类型为空或为组织时，带出默认货主
            if (org != null && stockOrg != null && owner == null
                    && (ownerType == null || OwnerTypeEnum.ORG.getValue().equals((String) ownerType))) {

                String ownerCacheKey = org.getPkValue() + "owner" + stockOrg.getPkValue();
                if (isCached(ownerCache, ownerCacheKey)) {
                    billEntry.set("owner", ownerCache.get(ownerCacheKey));
                } else {

                    Long ownerId = SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());

                    if (ownerId == null) {
                        ownerCache.put(ownerCacheKey, null);
                    } else {
                        // 查询货主,设置货主
                        DynamicObject defOwner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
                        ownerCache.put(ownerCacheKey, defOwner);
                        billEntry.set("owner", defOwner);
                    }
                }
            }
        }
    }

    /*
     * 设置是否可以修改税额
     */
    private void setTaxAmountEnable() {

        // Tax amount is editable in every row only on tax-inclusive bills, the same istax gate
        // checkChangeTaxAmount applies.
        final String[] fields = new String[]{"taxamount"};

        // 税额字段根据含税标记控制,含税才可录入
        boolean isTax = (boolean) getModel().getValue("istax");
        if (isTax) {
            getView().setEnable(Boolean.TRUE, -1, fields);
        } else {
            getView().setEnable(Boolean.FALSE, -1, fields);
        }
    }

    private boolean isCached(Map<String, Object> map, String key) {
        // Uses containsKey, so a key stored with a null owner still counts as cached.
        return map.containsKey(key);
    }

    private void updateControlStepAndShipLock() {
        // For each receipt-plan row, the control step is editable only when advance receipt is
        // required, and the prepayment strategy only when the step is a delivery notice or sales
        // out bill.
        int rowCount = getModel().getEntryRowCount("recplanentry");
        for (int index = 0; index < rowCount; index++) {
            Boolean needRecAdvance = (Boolean)getModel().getValue("r_needrecadvance", index);
            if (needRecAdvance) {
                getView().setEnable(Boolean.TRUE, index, "r_controlsend");
            } else {
                getView().setEnable(Boolean.FALSE, index, "r_controlsend");
            }

            // String.valueOf turns an empty step into the text null, which matches neither value
            // and locks the strategy.
            String controlSend = String.valueOf(getModel().getValue("r_controlsend", index));
            if ("sm_delivernotice".equals(controlSend) || "im_saloutbill".equals(controlSend)) {
                getView().setEnable(Boolean.TRUE, index, "r_prepayctrlstrategy");
            } else {
                getView().setEnable(Boolean.FALSE, index, "r_prepayctrlstrategy");
            }
        }
    }

    private void setControlStepEnable(Boolean needRecAdvance, int rowIndex) {
        // Requiring advance receipt unlocks the control step; otherwise the step is locked and
        // both the step and the strategy are cleared.
        if (needRecAdvance) {
            getView().setEnable(Boolean.TRUE, rowIndex, "r_controlsend");
        } else {
            getView().setEnable(Boolean.FALSE, rowIndex, "r_controlsend");
            // 清空管控节点及预付款控制策略
            getModel().setValue("r_controlsend", null, rowIndex);
            getModel().setValue("r_prepayctrlstrategy", null, rowIndex);
        }
    }

    /**
     * 受控节点为销售交货单或销售出库单时,预付款控制策略可以编辑
     */
    private void setPrePayCtrlStrategyEnable(String controlSend, int rowIndex) {
        // An empty step locks and clears the strategy; a delivery notice or sales out bill step
        // unlocks it; any other step locks it. Every non-empty step sets the strategy to full
        // prepayment limit.
        if (CommonUtils.isNull(controlSend)) {
            getView().setEnable(Boolean.FALSE, rowIndex, "r_prepayctrlstrategy");
            getModel().setValue("r_prepayctrlstrategy", null, rowIndex);
        } else if ("sm_delivernotice".equals(controlSend) || "im_saloutbill".equals(controlSend)) {
            getView().setEnable(Boolean.TRUE, rowIndex, "r_prepayctrlstrategy");
            getModel().setValue("r_prepayctrlstrategy", PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue(), rowIndex);
        } else {
            getView().setEnable(Boolean.FALSE, rowIndex, "r_prepayctrlstrategy");
            getModel().setValue("r_prepayctrlstrategy", PrepaymentCtrlStrategyEnum.FULL_PREPAYMENT_LIMIT.getValue(), rowIndex);
        }
    }

    /**
     * 联查订单执行报表
     */
    private void linkBillExecQuery() {
        // Opens the order execution report for this one bill, with its org id and order date.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Set<Long> billIds = new HashSet<>();
        Long billId = (Long) model.getValue("id");
        billIds.add(billId);
        DynamicObject org = (DynamicObject) model.getValue("org");
        Long orgId = org.getLong("id");
        Date bizDate = (Date) model.getValue("bizdate");
        this.handleReportPermission(view, orgId, billIds, bizDate);
    }

    /**
     * 订单执行报表权限处理
     * 优先检验新报表权限，有权限则打开新报表，无权限则检验旧报表权限
     * 均无权限时提示无查询权限
     * @param view
     * @param orgId
     * @param billIds
     * @param bizDate
     */
    private void handleReportPermission(IFormView view, Long orgId, Set<Long> billIds, Date bizDate) {
        // Looks up the current user's menus without permission in a fixed app and checks two fixed
        // menu ids. The new report opens when its menu is allowed, the old one when only that is
        // allowed, and an error shows when neither is.
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();
        String smAppId = "/JJVQ13HQZAJ";
        Set<String> appIdSet = new HashSet<>();
        appIdSet.add(smAppId);
        // 新报表菜单
        String newReportMenuId = "1565953166313259008";
        // 旧报表菜单
        String oldReportMenuId="/ZLCCDN=TGKQ";
        Map<String, Set<String>> noPermMenuMap = PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIdSet);
        boolean hasNewReportPermission = this.hasPermission(noPermMenuMap, smAppId, newReportMenuId);
        boolean hasOldReportPermission = this.hasPermission(noPermMenuMap, smAppId, oldReportMenuId);
        if (!hasNewReportPermission && !hasOldReportPermission) {
            view.showErrorNotification(ResManager.loadKDString("无“订单执行查询报表”的“查询”权限，请联系管理员。", "SM-E-466220", "scmc-sm-formplugin", new Object[0]));
            return;
        }
        if (hasNewReportPermission) {
            // 打开新报表
            this.showNewBillExecReport(orgId, billIds, bizDate);
        } else {
            // 打开旧报表
            this.showOldBillExecReport(orgId, billIds, bizDate);
        }
    }

    /**
     * 打开新版订单执行报表
     * @param orgId 组织
     * @param billIds 销售订单id
     * @param bizDate 业务日期
     */
    private void showNewBillExecReport(Long orgId, Set<Long> billIds, Date bizDate) {
        // The page id is the SHA-256 of the report id, an underscore, the org id and the id set's
        // text, e.g. org 100 and bill 5 hash sm_salorderbillrpt_new_100[5], so the same order
        // always maps to the same page id. Both date filters are the order date and the three
        // status filters are fixed.
        ReportShowParameter formParam = this.initReportParameter("sm_salorderbillrpt_new");
        // 以组织和订单id生成sha256的pageID
        StringBuilder pageID = new StringBuilder("sm_salorderbillrpt_new");
        // 销售订单组织，销售订单ID
        StringBuilder append = pageID.append("_").append(orgId).append(billIds);
        String sha256PageID = SHAUtils.getSHA256StrJava(append.toString());
        formParam.setPageId(sha256PageID);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("isFormBill", "1");
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("selectbill", billIds);
        filter.addFilterItem("head_org", Collections.singletonList(orgId));
        filter.addFilterItem("startdate", bizDate);
        filter.addFilterItem("enddate", bizDate);
        filter.addFilterItem("billstatusfield", "A");
        filter.addFilterItem("rowstatusfield", "C");
        filter.addFilterItem("closestatusfield", "C");
        formParam.setQueryParam(queryParam);
        this.getView().showForm(formParam);
    }

    /**
     * 打开选中订单的旧单据执行报表
     */
    private void showOldBillExecReport(Long orgId, Set<Long> billIds, Date bizDate) {
        // Same as the new report except for the report id, org passed as a single orgfield value,
        // and no isFormBill flag.
        ReportShowParameter formParam = initReportParameter("sm_salorderbillrpt");

        // 设置页面id（由组织和单据id计算SHA256）
        StringBuilder pageID = new StringBuilder("sm_salorderbillrpt");
        StringBuilder append = pageID.append("_").append(orgId).append(billIds);
        String sha256PageID = SHAUtils.getSHA256StrJava(append.toString());
        formParam.setPageId(sha256PageID);

        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("selectbill", billIds);
        filter.addFilterItem("orgfield", orgId);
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
        // Permission is denied only when the app's set of unpermitted menus contains the menu; a
        // null or empty map, or no entry for the app, counts as permitted.
        if (noPermMenuMap == null || noPermMenuMap.isEmpty()) {
            return true;
        }
        // 应用下无权限菜单集合包含该菜单时才无权限
        Set<String> noPermMenus = noPermMenuMap.get(appId);
        if (noPermMenus == null) {
            return true;
        }

        return !noPermMenus.contains(menuId);
    }

    /**
     * 初始化报表参数
     */
    private ReportShowParameter initReportParameter(String entityId) {
        // Both execution reports open in a new tab under the same fixed permission item id.
        ReportShowParameter formParam = new ReportShowParameter();
        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formParam.setPermissionItemId("47150e89000000ac"); // 权限项id(固定)
        formParam.setFormId(entityId);

        return formParam;
    }
}
