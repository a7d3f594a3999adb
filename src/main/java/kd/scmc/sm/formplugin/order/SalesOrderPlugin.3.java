package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Bill plugin for the sales order form. It checks toolbar actions before they run, fills defaults
 * when entry rows are added, and sets field visibility and editability after data binding.
 */
@SdkDeprecated
public class SalesOrderPlugin  extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, EntryGridBindDataListener {

    @Override
	public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
            case "bar_logistics": {
                // The logistics record shares the order's id. If one exists it opens in edit mode,
                // otherwise a new one is started.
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
                // Modal display is set only when the parameter carries an open style.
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

	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		switch (itemKey) {
			case "rowterminate":{
				IDataModel bill = this.getModel();
				AbstractGrid entrys = this.getControl("billentry");
				int focusRows = entrys.getEntryState().getFocusRow();
				// Terminating is refused only when a row has focus and the bill is virtual.
				if (focusRows!=-1 && (Boolean) bill.getValue("isvirtualbill")) {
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
				int[] selectMaterialRows = ((EntryGrid) this.getControl("billentry")).getSelectRows();
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				// An empty selection ends the check without cancelling and without generating.
				if (selectMaterialRows == null || selectMaterialRows.length <= 0) {
					return;
				}
				IDataModel model = this.getModel();
				for(int i = 0 ; i < selectMaterialRows.length; i++) {
					int rowIndex = selectMaterialRows[i];
					String entryChangeType = (String) model.getValue("entrychangetype", rowIndex);
					// A single selected row marked as cancelled blocks the whole operation.
					if(ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
						String tip = String.format(ResManager.loadKDString("物料明细第%1$s行，当前变更方式为“取消”，不允许执行当前操作。",
								"SalesOrderPlugin_37", "scmc-sm-formplugin", new Object[0]), rowIndex + 1);
						getView().showTipNotification(tip);
						e.setCancel(true);
						return;
					}
				}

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
				if(rowIndexList.size() > 0) {
					// Row numbers are shown 1-based and joined with "、". Example: rows 0 and 2
					// give "1、3".
					String errorRows = rowIndexList.stream().map(String::valueOf).collect(Collectors.joining("、"));
					String tip = String.format(ResManager.loadKDString("物料明细第%s行的物料编码、计量单位、数量存在空值。",
							"SalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]), errorRows);
					getView().showConfirm(ResManager.loadKDString("物料编码、计量单位和数量存在空值。",
							"SalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
					// The dialog has no callback, so no plan is generated on this click.
					return;
				}
				//校验是否为套餐销售，并且是非标准产品
				if(KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())){
					for(int i = 0 ; i < selectMaterialRows.length; i++){
						int rowIndex = selectMaterialRows[i];
						String productType = (String) this.getModel().getValue("producttype", rowIndex);
						// In kit sales, every selected row must be a standard product before a
						// plan can be generated.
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

				Map<Integer, String> deliverEntryAndMaterialName = this.getDeliverEntry(dataEntity, selectMaterialRows);
				DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
				for(int i = 0 ; i < selectMaterialRows.length; i++) {
					int rowIndex = selectMaterialRows[i];
					DynamicObject billentry = (DynamicObject) billentrys.get(rowIndex);
					DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("orderdeliverentry");
					// At this point rowIndexList is always empty, because the empty-value check
					// above returns whenever it collected any rows. So here it holds only the
					// 1-based numbers of rows that already have a delivery plan.
					if(deliverEntry != null && deliverEntry.size() > 0) {
						rowIndexList.add(rowIndex + 1);
					}
				}
				// The click is cancelled and the user is asked first. Regeneration then happens in
				// confirmCallBack only on "Yes". The callback id must match the case there.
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
				// If no selected row has a plan yet, the plan is generated right away during the
				// before-click stage.
				this.generateDeliverPlan();
				break;
			}
			case "selconfig":{
				// Skips the checks if an earlier handler already cancelled the click.
				if(e.isCancel()){
					break;
				}
				AbstractGrid billentry = (AbstractGrid) this.getControl("billentry");
				int focusEntryRow = billentry.getEntryState().getFocusRow();
				if(focusEntryRow == -1){
					getView().showTipNotification(ResManager.loadKDString("请选择一条物料分录，再进行选配。",
							"SalesOrderPlugin_25", "scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				int[] selectrows = ((EntryGrid)billentry).getSelectRows();
				// Selecting configuration needs exactly one row. The focus row is the one that
				// gets used.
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
				// The configuration property is read from the material's master record, not from
				// the material itself.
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

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");

		// Try-with-resources makes sure the trace span is closed even if handling throws.
		try ( TraceSpan span = Tracer.create("SalesOrderPlugin", "afterAddRow: " + entryName)){
			if ("billentry".equals(entryName)) {
				List<Integer> rowIndexList = new ArrayList<>(8);
				for(RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					rowIndexList.add(rowIndex);
					DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
					// Rows under this business-type domain get the supplier owner type. All other
					// rows get the org owner type.
					if (bizType != null && "6".equals(bizType.getString("domain"))) {
						this.getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
					} else {
						this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
						Object owner = this.getModel().getValue("owner", rowIndex);
						// An owner already on the row is kept. Only an empty owner is filled from
						// the order org and the row's stock org.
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
				// A dimension whose id is 0 counts the same as no dimension.
				boolean hasDimension = ((recDimension!=null) && recDimension.getLong("id")!=0);
				if (!hasDimension) {
					//ispayrate为否时首付款可编辑，否则不可编辑
					if (this.getModel().getValue("ispayrate").equals(false)) {
						this.getView().setEnable(true, -1, "r_recadvanceamount");
					}else{
						this.getView().setEnable(false, -1, "r_recadvanceamount");
					}
					// Amounts are recalculated only when there is no receipt dimension.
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
					if (unit != null && rowDataEntities != null && rowDataEntities.length > 0) {
						// Only the first added row gets defaults, and they come from the focused
						// material row.
						int rowIndex = rowDataEntities[0].getRowIndex();
						if (rowIndex > -1) {
							int entryRowCount = model.getEntryRowCount("orderdeliverentry");
							// 跳过变更方式为“取消”的发货计划分录
							for(int i = 0; i< entryRowCount -1; i ++){
								if(rowIndex > i && !ChangeTypeEnum.CANCEL.getValue().equals(model.getValue("delentrychangetype", i))) {
									BigDecimal plantQty = (BigDecimal) model.getValue("d_planqty", i);
									qty = qty.subtract(plantQty);
								}
							}
							model.setValue("d_planunit", unit.getPkValue(), rowIndex);
							// Clamped at zero when earlier plans already exceed the order
							// quantity. Example: 100 - 60 - 70 = -30 becomes 0.
							if(qty.doubleValue()<0){
								qty=Constants.ZERO;
							}
							model.setValue("d_planqty", qty, rowIndex);
							model.setValue("d_plandeliverydate", deliveryDate, rowIndex);
							model.setValue("d_plandate", deliveryDate, rowIndex);
							// Pushes the values set above into the model cache.
							this.getModel().updateCache();
						}
					}
				}
			}
		}
	}

	public void initialize() {
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			// The listener is registered only when the form has a billentry grid.
			entry.addDataBindListener(this);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// The material grid is redrawn after any row deletion, from any entry.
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
				// Clicking a material row sets its unit on every delivery plan row, so delivery
				// rows always follow the row last clicked.
				for(int i = 0; i< entryRowCount; i ++){
					model.setValue("d_planunit", unit.getPkValue(), i);
				}
			}
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		try ( TraceSpan span = Tracer.create("SalesOrderPlugin", "afterBindData")){
			changeIsPayRate(this.getModel().getValue("ispayrate"));

			this.quotaDrawChangeCus();
			String inputamount = this.getPageCache().get("inputamount");
			// Input amount stays editable only when the page cache holds "1".
			if(!"1".equals(inputamount)){
				this.getView().setEnable(false, new String[]{"inputamount"});
			}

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

	private void visibleProjectSaleFields(DynamicObject billType) {
		IFormView view = this.getView();
		// Only bills of these two bill-type keys show the project-sales fields. Any other type, or
		// no type at all, hides them.
		if (billType != null && (billType.getPkValue().equals(2444376661550974976L)
				|| billType.getPkValue().equals(2444377969142024192L))) {
			view.setVisible(true, new String[]{"shipmentinvoice", "billingplantype"});
		} else {
			view.setVisible(false, new String[]{"shipmentinvoice", "billingplantype"});
		}
	}

}
