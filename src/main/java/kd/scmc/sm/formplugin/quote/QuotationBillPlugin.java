/*
 * Drives the quotation bill form: it filters lookup lists, validates and recomputes entry prices
 * and discounts when cells change, defaults tax rate, line type and expiry date, and keeps kit
 * child rows of the "billentry" grid in step with their kit parent row. Rows of one kit share a
 * "kitpid" value, and the kit helpers find parents and children by scanning the grid for it. State
 * passes between events through the page cache: the allowed tax-rate list, a cached default line
 * type, the previous line type awaiting a confirm answer, and a flag that stops propertyChanged
 * from reacting to the plugin's own writes. queryTaxrate must run (on bind and on "bizdate"
 * change) before the tax-rate lookup or changeMaterial can use the allowed list.
 */
package kd.scmc.sm.formplugin.quote;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.OperationBizStatusHelper;
import kd.scmc.sm.business.helper.PriceListF7Helper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.consts.Constants;
import kd.scmc.sm.consts.SimpleBillTplEntryConst;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.MaterialConfigPropertiesEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;
import kd.scmc.sm.util.QFBuilder;

/**
 * 报价单
 */
public class QuotationBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
	// 可选税率过滤
	public static final String TAXRATE_FILTER = "taxrate_filter";
	// 有效期
	public static final String EXPIRYDATE = "expirydate";
	/**
	 * Page-cache key read only by setKitDeliverColumnEnable: while a non-empty value is stored
	 * under it, that method returns without touching any editable state.
	 */
	private static final String EXPANDKITPARENTROW = "expandKitParentRow";
	// 选配
	public static final String SELCONFIG = "selconfig";
	/**
	 * 用于缓存行类型id 
	 */
	private static final String CACHE_KEY_DEF_LINETYPEID = "cache_key_def_linetype_id";
	/**
	 * 修改行类型确认标识
	 */
	private static final String CONFIRM_LINETYPE = "confirm_linetype";
	
	/**
	 * Page-cache key holding the primary key, as text, of the line type a row had before a change
	 * that needs confirmation; changeLineType writes it and the "No" branch of confirmCallBack
	 * reads it back to restore the row.
	 */
	private static final String CACHE_LINETYPE = "cache_linetype";

	/**
	 * Every control lookup is null-checked, so the same plugin can run on a form layout that lacks
	 * any of these fields; the toolbar listener is what routes the "selconfig" button through
	 * beforeItemClick and then itemClick.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 单据体分录插件
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addDataBindListener(this);
		}
		// 订货客户
		BasedataEdit customer = (BasedataEdit) getView().getControl("customer");
		if (customer != null) {
			customer.addBeforeF7SelectListener(this);
		}
		// 税率
		BasedataEdit taxrateid = (BasedataEdit) getView().getControl("taxrateid");
		if (taxrateid != null) {
			taxrateid.addBeforeF7SelectListener(this);
		}
		// 部门
		BasedataEdit dept = (BasedataEdit) getView().getControl("dept");
		if (dept != null) {
			dept.addBeforeF7SelectListener(this);
		}
		// 业务员
		BasedataEdit operator = (BasedataEdit) getView().getControl("operator");
		if (operator != null) {
			operator.addBeforeF7SelectListener(this);
		}
		// 项目
		BasedataEdit project = (BasedataEdit) getView().getControl("project");
		if (project != null) {
			project.addBeforeF7SelectListener(this);
		}
		// 价目表
		BasedataEdit priceList = (BasedataEdit) getView().getControl("pricelist");
		if (priceList != null) {
			priceList.addBeforeF7SelectListener(this);
		}
		// 选配
		BasedataEdit configuredcode =(BasedataEdit) getView().getControl("configuredcode");
		if(configuredcode != null){
			configuredcode.addBeforeF7SelectListener(this);
		}
		Toolbar tbmainentry = (Toolbar) getView().getControl("advcontoolbarap");
		if (tbmainentry != null) {
			tbmainentry.addItemClickListener(this);
		}
	}

	/**
	 * New bills get an expiry date one month from today; afterCopyData sets the same default, so a
	 * copied bill never keeps the source's expiry date.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 有效期默认值：当前日期 +1月
		setExpirydate();
	}

	/**
	 * The allowed tax-rate list is computed here so it is already in the page cache when the user
	 * first opens the tax-rate lookup or picks a material.
	 */
	@Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据单据状态设置按钮
        OperationBizStatusHelper.setEnableByBizStatus(getView());
        // 单据加载时获取税率组
        queryTaxrate();
    }
	
	/**
	 * entryGridBindData only runs for grids this plugin is registered on, so the bind listener is
	 * added here as well as in registerListener and initialize.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 单据体分录插件
		EntryGrid entryGrid = this.getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}

	/**
	 * Runs whenever grid rows are bound, so must-input flags, kit column editability and the
	 * discount-rate scale are applied again to every row the grid redraws, not only when the
	 * driving field changes.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// 根据单据上价格是否含税控制单价或含税单价必录
		Boolean istax = (Boolean) getModel().getValue("istax");
		setPriceMustInput(istax);
		// 根据单据体各物料行上子件传递模式控制套件模式下的价格金额列是否可输入
		setKitColumnEnables(e.getRows());
		// 根据本位币币别小数显示设置折扣率小数位数
		setDiscountRateScale(getModel().getValue("settlecurrency"));
	}

	/**
	 * Only the "expandkit" operation is checked: cancelling it while "bizdate" is empty stops the
	 * operation from running and shows the reason; every other operation passes through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 获取操作
		final AbstractOperate operate = (AbstractOperate) args.getSource();
		// 获取操作参数
		final String key = operate.getOperateKey();

		try (final TraceSpan span = Tracer.create("QuotationBillPlugin", "beforeDoOperation: " + key)) {
			switch (key) {
			case "expandkit":
				// 展开套件前，报价日期不能为空
				final Date bizDate = (Date) this.getModel().getValue("bizdate");
				if (bizDate == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请维护“报价日期”字段。", "QuotationBillPlugin_10", "scmc-sm-formplugin"));
					args.setCancel(true);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Closing or reopening changes the bill's business status, so button enable states are
	 * recomputed from that status after either operation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
        if("bizclose".equals(e.getOperateKey()) || "bizunclose".equals(e.getOperateKey())){
            //关闭按钮后刷新界面按钮
            OperationBizStatusHelper.setEnableByBizStatus(getView());
        }
	}

	/**
	 * Every lookup handled here needs a sales organisation first; without "org" the lookup is
	 * cancelled before any field-specific filter is added.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "QuotationBillPlugin_5", "scmc-sm-formplugin"));
			e.setCancel(true);
			return;
		}
		switch (fieldKey) {
		case "customer":// 订货客户
			// Added to the list's existing filters, keeping only customers whose "bizfunction"
			// text contains "1".
			QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
			showParameter.getListFilterParameter().getQFilters().add(bizfunction);
			break;
		case "taxrateid":// 税率
			String taxrateFilter = getPageCache().get(TAXRATE_FILTER);
			// The cached value is a JSON string, so dropping its first and last character removes
			// the quotes. Example: ids 101 and 205 are stored as "\"101_205\"", stripped to
			// "101_205", then split on "_" into [101, 205] for an "in" filter.
			taxrateFilter = taxrateFilter == null ? "" : taxrateFilter.substring(1, taxrateFilter.length()-1);
			if (StringUtils.isNotEmpty(taxrateFilter)) {
				String[] taxrateIds = taxrateFilter.split("_");
				List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
				for (String id : taxrateIds) {
					if (id != null && !"".equals(id)) {
						taxrateIdList.add(Long.valueOf(id));
					}
				}
				QFilter filter = new QFilter("id", "in", taxrateIdList);
				showParameter.getListFilterParameter().setFilter(filter);
				break;
			} else {
				// With no cached list, a condition that is never true replaces the filter, so the
				// lookup shows an empty list rather than every tax rate.
				QFilter filter = QFilter.of("1=-1");
				showParameter.getListFilterParameter().setFilter(filter);
				break;
			}
		case "pricelist":// 价目表
			// The price-list filter is built from the whole bill, and the customer is required;
			// when it is missing the lookup is cancelled and no filter is set.
			DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");

			if (customer == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择订货客户。", "QuotationBillPlugin_6", "scmc-sm-formplugin"));
				e.setCancel(true);
				break;
			}
			// 设置价目表过滤条件
			showParameter.getListFilterParameter().setFilter(PriceListF7Helper.getPriceListFilter(this.getModel().getDataEntity(true)));
			break;
		case "configuredcode":
			// Configuration codes are narrowed to the master material of the current row; a row
			// with no material, or no master, opens the list with no material filter.
			int rowIndex=getModel().getEntryCurrentRowIndex("billentry");
			DynamicObject material =(DynamicObject)getModel().getValue("material", rowIndex);
			if(material!=null && material.getDynamicObject("masterid")!=null ) {
				QFilter qFilter = new QFilter("material","=", material.getDynamicObject("masterid").getPkValue());
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// The kit block only handles rows added to "billentry": it applies price and delivery-days
		// editability and copies delivery days from each child's parent row.
		super.afterAddRow(e);
		// 检验开启套件销售
		if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
			String entryName = e.getEntryProp().getName();
			if ("billentry".equals(entryName)) {
				// 设置套件模式下价格字段的编辑状态
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				List<Integer> rowIndexs = new ArrayList<>(rowDataEntities.length);
				for (int i = 0; i < rowDataEntities.length; i++) {
					RowDataEntity rowDataEntity = rowDataEntities[i];
					rowIndexs.add(rowDataEntity.getRowIndex());
				}
				// 设置套件模式下价格字段和交货天数字段的编辑状态
				setKitColumnEnable(rowIndexs);
				// 设置套件模式下交货天数字段的默认值
				setKitDeliverColumnDefault(rowIndexs);
			}
		}
		// 自定义业务单据新增行时，初始化行类型
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// A row whose line type is already filled (for example by a copy or a kit expansion) is
		// left alone; only empty ones get the business type's default.
		for (int i = 0; i < rowDataEntities.length; i++) {
			RowDataEntity rowDataEntity = rowDataEntities[i];
			int rowIndex = rowDataEntity.getRowIndex();
			// 判断增加行的时候行类型是否有值,不为空则说明已经赋值
			DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);
			if (CommonUtils.isNull(lineType))
				initNewDataEntry(rowIndex);
		}
		// The default line type is cached only for the length of one afterAddRow call, so adding
		// many rows at once costs one lookup, and a later add reads the current business type
		// again.
		getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
	}

	/**
	 * Writes the default line type with change handling stopped; propertyChanged also ignores
	 * line-type changes whose old value is null, so this write never raises the confirm dialog.
	 */
	private void initNewDataEntry(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject bizType = (DynamicObject) model.getValue("biztype");
		PropertyChangeHelper.stopPropertyChange(this.getPageCache());
		getModel().setValue("linetype", getDefLineTypeFromPageCache(bizType), rowIndex);
		PropertyChangeHelper.releasePropertyChange(this.getPageCache());
	}

	/**
	 * Returns null when there is no business type, its key is 0, or it has no default line type
	 * (null or 0); a null or 0 result is not cached, so it is looked up again for each row.
	 * Example: biztype with default line type 7 caches "7", and the next row reads 7 from the
	 * cache.
	 */
	private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
		if (biztype == null || Objects.equals(0L, biztype.getPkValue()))
			return null;

		String lineTypeIDCache = getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
		if (StringUtils.isNotEmpty(lineTypeIDCache))
			return Long.valueOf(lineTypeIDCache);

		Long lineTypeID = BizTypeHelper.getDefaultLineType((Long) biztype.getPkValue());
		if (lineTypeID == null || Objects.equals(0L, lineTypeID))
			return null;

		getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
		return lineTypeID;
	}
	
	/**
	 * Third registration point for the grid bind listener, alongside registerListener and
	 * beforeBindData.
	 */
	public void initialize(){
		// 单据体分录插件
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addDataBindListener(this);
		}
	}
	//删除行后更新物料编码以及以下各列信息
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// The whole grid is redrawn after a delete so remaining rows show their renumbered
		// sequence and dependent columns.
		super.afterDeleteRow(e);
		getView().updateView("billentry");
	}
	
	/**
	 * The copied salesperson is looked up again with the condition that it is not invalid; if none
	 * is found, both operator and operator group are cleared, so a copy never keeps an invalidated
	 * salesperson.
	 */
	@Override
	public void afterCopyData(EventObject e){
		BillModel model = (BillModel) e.getSource();
				
		if(model.getValue("operator") != null){
			DynamicObject operator = (DynamicObject) model.getValue("operator");
			
			QFBuilder qf = new QFBuilder();
			qf.add("id","=",operator.getPkValue());
			qf.and("invalid","=",Boolean.FALSE);
			
			operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator", qf.toArray());
			if(operator == null){
				model.setValue("operator",null);
				model.setValue("operatorgroup",null);
			}
		}
		
		// 有效期默认值：当前日期 +1月
		setExpirydate();
	}

	/**
	 * 该方法在事件被触发之前引发。
	 * 注册[TBar Item Click MouseDown]事件的监听。
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e){
		// Guards the "selconfig" button: it needs exactly one focused row whose material's master
		// has the configuration property CONFIG. Any failure cancels the click, so itemClick and
		// the configuration form are only reached when all checks pass; an already-cancelled event
		// is left as is.
		String itemKey = e.getItemKey();
		switch(itemKey){
		case "selconfig":// 选配
			if(e.isCancel()){
				break;
			}
			AbstractGrid billentry = this.getControl("billentry");
			int focusEntryRow = billentry.getEntryState().getFocusRow();
			if(focusEntryRow == -1){
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条物料分录，再进行选配。", "QuotationBillPlugin_7", "scmc-sm-formplugin"));
				e.setCancel(true);
				return;
			}
			else{
				int[] selectrows = ((EntryGrid) billentry).getSelectRows();
				if(selectrows != null && selectrows.length > 1){					
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择一条物料分录，再进行选配。", "QuotationBillPlugin_7", "scmc-sm-formplugin"));
					e.setCancel(true);
					return;					
				}
			}
			
			DynamicObject material = (DynamicObject)this.getModel().getValue("material",focusEntryRow);
			if(material == null){
				this.getView().showTipNotification(
						ResManager.loadKDString("请先维护物料，再进行选配。", "QuotationBillPlugin_8", "scmc-sm-formplugin"));
				e.setCancel(true);
				return;
			}
			if(!(MaterialConfigPropertiesEnum.CONFIG.getValue()).equals(material.getDynamicObject("masterid").getString("configproperties"))){
				this.getView().showTipNotification(
					ResManager.loadKDString("请选择配置属性为“配置件”的物料，再进行选配。", "QuotationBillPlugin_9", "scmc-sm-formplugin"));
				e.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 界面按钮单击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Opens the product configuration form; beforeItemClick has already checked the focused
		// row for this key.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch(itemKey){
		case SELCONFIG:// 选配
			showProductConfigForm();
			break;
		default:
			break;
		}
	}

	/**
	 * Every helper that writes model values from inside this handler stops change handling first;
	 * this early return is what keeps those writes from re-entering the cases below.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (PropertyChangeHelper.isStopPropertyChange(getPageCache())) {
			return;
		}
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		switch (propName) {
		// The discount is checked against the new price first; when changeDiscountInfo rejects it,
		// the edited price has already been put back, so the other price is only recomputed from
		// an accepted value.
		case "price":
		case "priceandtax":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int rowIndex = valueSet[i].getRowIndex();
					if (changeDiscountInfo(rowIndex, valueSet[i], propName))
						calculatePrice(rowIndex);
				}
			}
			break;
		// The rate percentage is copied from the chosen tax-rate record, or set to 0 when the rate
		// is cleared, before the dependent price is recomputed with it.
		case "taxrateid":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int rowIndex = valueSet[i].getRowIndex();
					DynamicObject taxRateID = (DynamicObject) valueSet[i].getNewValue();
					if (taxRateID != null)
						getModel().setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
					else
						getModel().setValue("taxrate", 0, rowIndex);
					calculatePrice(rowIndex);
				}
			}
			break;
		// A negative value is replaced with 0 and a tip is shown; on a kit parent row the new
		// value is then copied to every child row of that kit.
		case "delivdays":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int rowIndex = valueSet[i].getRowIndex();
					int delivdays = (int) valueSet[i].getNewValue();
					if (delivdays < 0) {
						this.getView().showTipNotification(ResManager.loadKDString("交货天数不能为负数。",
								"QuotationBillPlugin_1", "scmc-sm-formplugin"));
						this.getModel().setValue("delivdays", BigDecimal.ZERO, rowIndex);
					}
					// 套件销售
					if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
						int parentRowIndex = valueSet[i].getRowIndex();
						String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
						// 套件子件的交货天数同步为套件父项的交货天数
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
							setKitDeliverColumnValue(childIndexList, parentRowIndex, "delivdays");
						}
					}
				}
			}
			break;
		// A failed check puts the edited discount type or rate back to its old value; prices are
		// not recomputed here.
		case "discounttype":
		case "discountrate":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int rowIndex = valueSet[i].getRowIndex();
					changeDiscountInfo(rowIndex, valueSet[i], propName);
				}
			}
			break;
		// changeMaterial clears the row's price, discount, tax and project data first; in kit mode
		// the row's editability and delivery-days default are then set from its kit parent.
		case "material":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int rowIndex = valueSet[i].getRowIndex();
					changeMaterial((DynamicObject) valueSet[i].getNewValue(), rowIndex);
					// 套件销售
					if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
						setOneKitColumnEnable(rowIndex);
						setKitDeliverColumnDefault(Collections.singletonList(rowIndex));
					}
				}
			}
			break;
		// The allowed tax-rate list depends on "bizdate", so it is rebuilt whenever the date
		// really changes.
		case "bizdate": // 业务日期
			// 当业务日期变化时，重新查询税率组
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					queryTaxrate();
				}
			}
			break;
		// In kit mode a quantity change on a parent row recalculates its children's quantities;
		// calcChildRowQty ignores rows that are not kit parents.
		case "qty":
		case "auxqty":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int row = valueSet[i].getRowIndex();
					// 套件销售
					if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
						calcChildRowQty(row);
					}
				}
			}
			break;
		// The quantity is rounded to the new unit's precision and rounding mode. Example:
		// precision 2 with a half-up mode turns 2.345 into 2.35; the kit children are then
		// recalculated from the parent.
		case "unit":
			for (int i = 0; i < valueSet.length; i++) {
				if (CommonUtils.isRealChanged(valueSet[i])) {
					int rowIndex = valueSet[i].getRowIndex();
					DynamicObject unit = (DynamicObject) valueSet[i].getNewValue();
					if (valueSet[i].getNewValue() != null) {
						int precision = unit.getInt("precision");
						int precisionaccount = BillTplHelper.getRoundMode(unit);
						BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
						qty = qty.setScale(precision, precisionaccount);
						this.getModel().setValue("qty", qty, rowIndex);
						this.getView().updateView("qty", rowIndex);
					}
					// 套件销售
					if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
						calcChildRowQty(rowIndex);
					}
				}
			}
			break;
		// Header field, so only the first change entry matters. When turning tax inclusion off
		// would leave a unit discount above its net price, checkDiscount reports the rows and the
		// flag is set back to TRUE.
		case "istax":
			if (!CommonUtils.isRealChanged(valueSet[0]))
				break;
			Boolean istax = (Boolean) valueSet[0].getNewValue();
			if (checkDiscount(istax)) {
				setPriceMustInput((Boolean) valueSet[0].getNewValue());
			} else
				getModel().setValue("istax", Boolean.TRUE);
			break;
		case "settlecurrency":
			// 根据本位币币别小数显示设置折扣率小数位数
			setDiscountRateScale(valueSet[0].getNewValue());
			break;
		// The price-list filter depends on the customer, so any customer change clears the chosen
		// price list.
		case "customer":
			getModel().setValue("pricelist", null);
			break;
		// Only kit parent rows matter: their children's delivery-days editability follows the new
		// transfer model, and their delivery days are reset to the parent's.
		case "kittransfermodel":
			// 检验开启套件销售
			if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						int parentRowIndex = valueSet[i].getRowIndex();
						String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
							String kitTransferModel = valueSet[i].getNewValue() == null ? null
									: valueSet[i].getNewValue().toString();
							setChildDeliverColumnEnable(childIndexList, kitTransferModel);
							setKitDeliverColumnDefault(childIndexList, parentRowIndex);
						}
					}
				}
			}
			break;
		// Changes from an empty line type are skipped, so the default set when a row is added
		// never asks for confirmation.
		case "linetype":
			for (int i = 0; i < valueSet.length; i++) {
				// 修改行类型 如果不为空
				if (CommonUtils.isRealChanged(valueSet[i]) && valueSet[i].getOldValue() != null) {
					changeLineType(valueSet[i].getOldValue(), valueSet[i].getNewValue(), valueSet[i].getRowIndex());
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 修改行类型
	 * 
	 * @param oldValue
	 *            之前类型
	 * @param newValue
	 *            现在类型
	 * @param rowIndex
	 *            所在行索引
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// 行类型为空时，恢复为原始值
		if (oldValue != null && newValue == null) {
			// Clearing a line type is not allowed: the old key is written back with change
			// handling stopped, so this restore does not arrive here again as a new change.
			PropertyChangeHelper.stopPropertyChange(getPageCache());
			this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			PropertyChangeHelper.releasePropertyChange(getPageCache());
		} else {
			// 检验开启套件销售:套件物料不用判断物料属性
			if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
				// 开启后 表格中的套件父项和套件子件 也都会触发修改行类型事件
				String productType = (String) this.getModel().getValue("producttype", rowIndex);
				// In kit mode only standard rows are checked; kit parent and child rows accept a
				// new line type without a prompt.
				if (!ProductTypeEnum.STANDARD.getValue().equals(productType))
					return;
			}
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
			DynamicObject materialMaster = (material != null) ? material.getDynamicObject("masterid") : null;
			// 如果物料服务属性包含 行类型 则不弹出提示
			if (materialMaster != null && newValue != null) {
				DynamicObjectCollection materialServiceAttribute = materialMaster
						.getDynamicObjectCollection("serviceattribute");
				// 判断物料服务属性不为空的情况
				if (materialServiceAttribute != null) {
					// 过滤出物料服务属性id
					List<Object> attributeIds = materialServiceAttribute.stream()
							.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
					// 获取行类型的服务属性id
					long newServiceAttributeId = ((DynamicObject) newValue).getDynamicObject("serviceattribute")
							.getLong("id");
					// 行类型的服务属性id在(物料服务属性id列表里就不弹出提示,给与直接修改)
					if (attributeIds.contains(newServiceAttributeId)) {
						// The material already offers the new line type's service attribute, so
						// the change is kept and no prompt is shown.
						return;
					}
				}
			}
			// The row index travels as the confirm dialog's custom value and is parsed back in
			// confirmCallBack; the old line type is cached so a "No" answer can restore it.
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
			getView().showConfirm(ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "BillTplPlugin_29",
					"scmc-sm-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null,
					String.valueOf(rowIndex));
			// 将上次一行类型数据缓存:空时 转为null
			getView().getPageCache().put(CACHE_LINETYPE, (oldValue == null) ? null : ((DynamicObject) oldValue).getPkValue().toString());
		}
	}

	/**
	 * Yes: "changeForceRowMaterial" is put in the page cache only while the material is cleared,
	 * so handlers run by that write can see that the clearing was confirmed; clearing the material
	 * then runs changeMaterial through propertyChanged. No: the cached line type is written back
	 * in init mode and the cell is refreshed, so no further change handling or prompt follows.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		if (CONFIRM_LINETYPE.equals(event.getCallBackId())) {
			if (event.getCustomVaule() == null)
				return;
			int rowIndex = Integer.parseInt(event.getCustomVaule());
			if (event.getResult() == MessageBoxResult.Yes) {
				// 切换行类型的点击是确认
				getPageCache().put("changeForceRowMaterial","true");
				// 调用changeMaterial物料按钮清除方法
				getModel().setValue("material", null, rowIndex);
				// 清除缓存标识
				getPageCache().remove("changeForceRowMaterial");
			} else {
				// 取消重置数据
				String lineTypeId = getView().getPageCache().get(CACHE_LINETYPE);
				getModel().beginInit();
				getModel().setValue("linetype", (lineTypeId == null ? null : Long.parseLong(lineTypeId)), rowIndex);
				getModel().endInit();
				getView().updateView("linetype", rowIndex);
			}
		}
	}

	/**
	 * 根据单据上价格是否含税控制单价或含税单价必录
	 * 
	 * @param istax
	 */
	private void setPriceMustInput(Boolean istax) {
		// Exactly one price column is required at a time: the tax-inclusive price when "istax" is
		// true, otherwise the net price.
		AmountEdit priceAndTaxControl = (AmountEdit) getView().getControl("priceandtax");
		AmountEdit priceControl = (AmountEdit) getView().getControl("price");
		// 根据是否含税设置单价和含税单价必录
		if (istax) {
			priceAndTaxControl.setMustInput(true);
			priceControl.setMustInput(false);
		} else {
			priceAndTaxControl.setMustInput(false);
			priceControl.setMustInput(true);
		}
	}

	/**
	 * 查询税率组表中可使用的税率
	 */
	private void queryTaxrate() {
		// 查询日期：业务日期
		// 生效日期小于等于业务日期；
		// 失效日期大于业务日期；失效日期为空；
		// 禁用为否；
		Date bizTime = (Date) getModel().getValue("bizdate");
		// Only rates valid on "bizdate" and enabled are kept. Their keys are joined with "_" and
		// stored as JSON under TAXRATE_FILTER for beforeF7Select and changeMaterial. An empty
		// result removes the cached value.
		QFilter q1 = new QFilter("activedate", "<=", bizTime);
		QFilter q2 = new QFilter("expdate", ">", bizTime);
		QFilter q3 = q2.or(QFilter.isNull("expdate"));
		q1.and(q3).and(new QFilter("enable", "=", "1"));
		// 查询结果ID，用于存放符合条件的id
		Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id",
				new QFilter[] { q1 });

		List taxratelist = new ArrayList(bdTaxrate.size());
		// 遍历查询结果存放id
		Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxrate.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, DynamicObject> next = iterator.next();
			Object pkValue = next.getValue().getPkValue();
			taxratelist.add(pkValue.toString());
		}
		// ID集合放入缓存用以过滤
		if (taxratelist.size() > 0) {
			getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_", taxratelist)));
		} else {
			getPageCache().remove(TAXRATE_FILTER);
		}
	}

	/**
	 * 根据选择的物料变更信息
	 * 
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeMaterial(DynamicObject newValue, int rowIndex) {
		// 缓存属性变更不触发另一个属性变更
		PropertyChangeHelper.stopPropertyChange(getPageCache());
		// All resets and defaults below are written with change handling stopped, so they do not
		// start discount checks, price recomputation or kit handling for this row.
		getModel().setValue("price", null, rowIndex);
		getModel().setValue("priceandtax", null, rowIndex);
		getModel().setValue("discountrate", null, rowIndex);
		// 清空税率
		getModel().setValue("taxrateid", null, rowIndex);
		getModel().setValue("taxrate", null, rowIndex);
		// 交货天数默认为0
		getModel().setValue("delivdays", 0, rowIndex);
		// 带出项目：默认为空
		getModel().setValue("project", null, rowIndex);
		// 清空选配码
		getModel().setValue("configuredcode", null, rowIndex);
		// The tax rate of the material's master takes precedence; the customer's tax rate is only
		// used when the master has none, and the rate percentage is read from the tax-rate record
		// in both cases.
		if (newValue != null) {
			DynamicObject masterMaterial = newValue.getDynamicObject("masterid");
			if (masterMaterial != null && masterMaterial.getDynamicObject("taxrate") != null) {
				getModel().setValue("taxrateid", masterMaterial.getDynamicObject("taxrate").getPkValue(), rowIndex);
				DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
						new QFilter[] { new QFilter("id", "=", masterMaterial.getDynamicObject("taxrate").getPkValue()) });
				getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), rowIndex);
			} else {
				// 带出订货客户默认填入税率
				DynamicObject customer = (DynamicObject) getModel().getValue("customer");
				if (customer != null && customer.getDynamicObject("taxrate") != null) {
					getModel().setValue("taxrateid", customer.getDynamicObject("taxrate").getPkValue(), rowIndex);
					DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
							new QFilter[] { new QFilter("id", "=", customer.getDynamicObject("taxrate").getPkValue()) });
					getModel().setValue("taxrate", customerTaxrate.getBigDecimal("taxrate"), rowIndex);
				}

			}
			// 税率过滤
			if (newValue != null && getModel().getValue("taxrateid", rowIndex) != null) {
				DynamicObject taxrate = (DynamicObject) getModel().getValue("taxrateid", rowIndex);
				// 从页面缓存获取可选税率组
				String taxrate_filter = getPageCache().get(TAXRATE_FILTER);
				taxrate_filter = taxrate_filter == null ? "" : taxrate_filter.substring(1, taxrate_filter.length() - 1);
				// 转换并判断是否存在
				String[] taxrateIds = taxrate_filter.split("_");
				// A defaulted tax rate outside the allowed list for "bizdate" is cleared in init
				// mode, and the two cells are refreshed explicitly so the grid shows the cleared
				// values.
				if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
					// 缓存属性变更不触发另一个属性变更
					getModel().beginInit();
					getModel().setValue("taxrateid", null, rowIndex);
					getModel().setValue("taxrate", null, rowIndex);
					getModel().endInit();
					// 更新物料所在行
					getView().updateView("taxrateid", rowIndex);
					getView().updateView("taxrate", rowIndex);
				}
			}
		}
		// 属性变更触发开启
		PropertyChangeHelper.releasePropertyChange(getPageCache());

	}

	/**
	 * 修改折扣信息
	 * 
	 * @param rowIndex
	 * @param changeData
	 * @param propName
	 */
	private boolean changeDiscountInfo(int rowIndex, ChangeData changeData, String propName) {

		// 判断折扣方式
		String discountType = (String) this.getModel().getValue("discounttype", rowIndex);
		// 无折扣
		if (DiscountTypeEnum.NULL.getValue().equals(discountType))
			this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
		// 折扣率(%)
		else if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
			// A rate above 100 is rejected, and the edited field is restored from the change's old
			// value. Example: 120 is rejected, while 100 and 0 are accepted.
			if (discountRate != null && discountRate.compareTo(Constants.ONE_HUNDRED) > 0) {
				this.revertEntryValue(changeData, rowIndex, propName);
				this.getView().showTipNotification(ResManager.loadKDString("折扣方式为“折扣率(%)”时，单位折扣(率)范围为：0≤单位折扣(率)≤100。",
						"QuotationBillPlugin_2", "scmc-sm-formplugin"));
				return false;
			}
		}
		// 单位折扣额
		else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal discountAmount = (BigDecimal) this.getModel().getValue("discountrate", rowIndex);
			// 判断含税价格是否打钩
			boolean isTax = (boolean) this.getModel().getValue("istax");
			// For a unit discount amount, the limit is the tax-inclusive price when "istax" is on
			// and the net price otherwise. Example: net price 50 with discount 60 is rejected and
			// reverted.
			if (isTax) {
				// 含税
				BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
				// 判断折扣额是否大于含税单价，大于的弹框提示
				if (discountAmount.compareTo(priceAndTax) > 0) {
					this.revertEntryValue(changeData, rowIndex, propName);
					this.getView().showTipNotification(
							ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于含税单价。", "QuotationBillPlugin_3",
									"scmc-sm-formplugin"));
					return false;
				}
			} else {
				// 不含税
				BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
				// 判断折扣额是否大于单价，大于的弹框提示
				if (discountAmount.compareTo(price) > 0) {
					this.revertEntryValue(changeData, rowIndex, propName);
					this.getView().showTipNotification(
							ResManager.loadKDString("折扣方式为“单位折扣额”时，单位折扣(率)不能大于单价。", "QuotationBillPlugin_4",
									"scmc-sm-formplugin"));
					return false;
				}
			}
		}
		// true means the discount fits the current price, or no check applied; callers recompute
		// prices only on true.
		return true;
	}

	/**
	 * 恢复字段之前的值
	 */
	private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {

		// The old value is written back with change handling stopped, so the revert is not checked
		// again as a new edit.
		PropertyChangeHelper.stopPropertyChange(getPageCache());
		this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
		PropertyChangeHelper.releasePropertyChange(getPageCache());
	}

	/**
	 * 根据税率计算单价或含税单价
	 * 
	 * @param rowIndex
	 */
	private void calculatePrice(int rowIndex) {

		// The percentage is divided by 100 without a scale; dividing by 100 always gives a finite
		// decimal, so this cannot throw. Example: rate 13 becomes 0.13.
		BigDecimal price = (BigDecimal) this.getModel().getValue("price", rowIndex);
		BigDecimal priceAndTax = (BigDecimal) this.getModel().getValue("priceandtax", rowIndex);
		BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
		// 百分数需要转换
		taxRate = taxRate.divide(Constants.ONE_HUNDRED);

		Boolean istax = (Boolean) this.getModel().getValue("istax");
		getModel().beginInit();
		// Tax-inclusive: price = priceandtax / (1 + rate) at scale 10, half-up, so 113 with rate
		// 0.13 gives 100.0000000000. Otherwise priceandtax = price × (1 + rate), so 100 gives
		// 113.00. Writes happen in init mode, and both columns are refreshed afterwards.
		if (istax) {
			// 含税，无税单价=含税单价/（1+税率）
			price = priceAndTax.divide((BigDecimal.ONE.add(taxRate)), 10, BigDecimal.ROUND_HALF_UP);
			this.getModel().setValue("price", price, rowIndex);

			// 不含税，含税单价=不含税单价*（1+税率）
		} else {

			priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
			this.getModel().setValue("priceandtax", priceAndTax, rowIndex);
		}
		getModel().endInit();

		this.getView().updateView("price", rowIndex);
		this.getView().updateView("priceandtax", rowIndex);

	}

	/**
	 * 设置有效期默认值：当前日期 +1月
	 */
	private void setExpirydate() {
		// plusMonths keeps the day of month but moves it back to the last valid day when the next
		// month is shorter.
		LocalDate expirydate = LocalDate.now().plusMonths(1);
		this.getModel().setValue(EXPIRYDATE, expirydate);
	}

	/**
	 * 折扣信息验证：当不含税时，不能出现折扣方式为“单位折扣额”并且折扣金额>单价的情况。
	 */
	private boolean checkDiscount(Boolean isTax) {
		// 检验结果默认验证通过
		Boolean checkResult = Boolean.TRUE;
		// 不含税时判断折扣
		if(isTax == false) {
			// Runs only when tax inclusion is being turned off. Every row with a unit discount
			// above its net price is collected by sequence number and reported in one message.
			// Example: rows 2 and 5 show as "2、5".
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("billentry");
		
			List<String> errorMsgList = new ArrayList<String>(8);
			for (DynamicObject entry : entrys) {
				String discountType = entry.getString("discounttype");
				if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
					BigDecimal dicountRate = entry.getBigDecimal("discountrate");
					BigDecimal price = entry.getBigDecimal("price");
					if(dicountRate.compareTo(price) > 0) {
						checkResult = Boolean.FALSE;
						errorMsgList.add(entry.getString("seq"));
					}
				}
			}
			if(checkResult == false && errorMsgList.size()>0) {
				String errorRows = errorMsgList.stream().map(String::valueOf).collect(Collectors.joining("、"));
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("“含税”切换为“否”时，物料明细第%1$s行“单位折扣(率)”不能大于“单价”，请修改。", "BillTplPlugin_28",
								"scmc-sm-formplugin"), errorRows));
			}
		}		
		// 判断通过返回ture ，否则返回false
		return checkResult;
	}

	/**
	 * 显示选配界面
	 */
	private void showProductConfigForm(){
		// Opens the configuration form as a modal dialog, sized 1000 by 780. It passes the master
		// material id as text ("" when none), "bizdate", the row's current configuration code id
		// (0 when none), "org" as 0 and "issale" as "2". The callback id SELCONFIG routes the
		// result to closedCallBack.
		AbstractGrid billentry = this.getControl("billentry");
		int focusEntryRow = billentry.getEntryState().getFocusRow();
		if(focusEntryRow == -1){
			return;
		}
		// 表单model
		IDataModel model = this.getModel();

		FormShowParameter param = new FormShowParameter();
		param.setFormId("pdm_productconfig");
		param.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss style = new StyleCss();
		style.setWidth("1000");
		style.setHeight("780");
		param.getOpenStyle().setInlineStyleCss(style);
		//父子界面参数
		Map<String, Object> customParams = new HashMap<>();
		DynamicObject materialsalinfo = (DynamicObject) this.getModel().getValue("material",focusEntryRow);
		DynamicObject material = (materialsalinfo!=null) ? materialsalinfo.getDynamicObject("masterid") : null;
		String materialid= material == null ? "" : String.valueOf(material.getPkValue());
		Object datetime = model.getValue("bizdate");
		DynamicObject configuredcode = (DynamicObject)model.getValue("configuredcode",focusEntryRow);
		long configcodeid = configuredcode == null ? 0 : ((Long) configuredcode.getPkValue()).longValue();
		customParams.put("org",0l);
		customParams.put("material",materialid);
		customParams.put("datetime",datetime);
		customParams.put("configcode",configcodeid);
		customParams.put("issale","2");
		param.setCustomParams(customParams);
		param.setCloseCallBack(new CloseCallBack(this, SELCONFIG));

		this.getView().showForm(param);
	}

	/**
	 * The returned "configCodeBack" id is written to the row that has focus when the form closes.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		if (e.getReturnData() != null && SELCONFIG.equals(actionId)) {
			@SuppressWarnings("unchecked")
			HashMap<String, Long> returnData = (HashMap<String, Long>) e.getReturnData();
			Long configCode = returnData.get("configCodeBack");
			AbstractGrid billentry = this.getControl("billentry");
			int focusEntryRow = billentry.getEntryState().getFocusRow();
			this.getModel().setValue("configuredcode", configCode,focusEntryRow);
		}
	}

	/**
	 * 设置套餐模式下价格字段的编辑状态
	 * @param rows
	 */
	private void setKitColumnEnables(List<RowDataEntity> rows){
		// Called from grid binding with the bound rows; a null transfer or price model makes each
		// check read the row's own field.
		if (rows==null || rows.size() == 0)
			return;
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			// 传入null 表示按当前字段值判断，是否可编辑
			setKitPriceColumnEnable(rowIndex, null);
			// 套件交货天数字段控制
			setKitDeliverColumnEnable(rowIndex, null);
		}
	}

	/**
	 * 设置套餐模式下价格字段的编辑状态
	 * @param rowIndex
	 */
	private void setOneKitColumnEnable(int rowIndex) {
		// 传入null 表示按当前字段值判断，是否可编辑
		setKitPriceColumnEnable(rowIndex, null);
		// 套件交货天数字段控制
		setKitDeliverColumnEnable(rowIndex, null);
	}

	/**
	 * 设置套餐模式下价格字段的编辑状态
	 * @param rows
	 */
	private void setKitColumnEnable(List<Integer> rows){
		// Same per-row checks as above, used after rows are added, where only row indexes are
		// known.
		if (rows==null || rows.size() == 0)
			return;
		for (int rowIndex: rows) {
			// 传入null 表示按当前字段值判断，是否可编辑
			setKitPriceColumnEnable(rowIndex, null);
			// 套件交货天数字段控制
			setKitDeliverColumnEnable(rowIndex, null);
		}
	}

	/**
	 * 套件子件交货天数字段控制
	 * @param childEntryList	子件列表
	 * @param transferModel	套件传递模式
	 */
	private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
		// The transfer model passed in is the new value from the parent row, and it is applied to
		// each child because the child's own field may not hold it yet.
		if (childEntryList==null || childEntryList.size() == 0)
			return;
		for (Integer childEntryIndex : childEntryList) {
			// 套件交货天数字段控制
			setKitDeliverColumnEnable(childEntryIndex, transferModel);
		}
	}

	/**
	 * 套件子件交货天数默认值
	 * @param childIndexList	子件索引
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList){
		// Parents are cached by "kitpid" so several children of one kit cause a single grid scan;
		// rows that are not kit children are skipped.
		if (childIndexList==null || childIndexList.size() == 0)
			return;
		// 为套件子件默认父件的交货天数
		Map<Long, DynamicObject> parentMap = new HashMap<>();
		for (int childRowIndex : childIndexList) {
			String productType = (String) this.getModel().getValue("producttype", childRowIndex);
			// 套件子件默认父件的交货天数
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				Long pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
				DynamicObject parentEntry = parentMap.get(pID);
				if (parentEntry == null) {
					parentEntry = getParentEntry(childRowIndex);
					parentMap.put(pID, parentEntry);
				}
				// 设置子件的交货天数默认值
				if (parentEntry != null) {
					setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
				}
			}
		}
	}

	/**
	 * 获取当前子件的父件分录对象
	 * @param childRowIndex   子件行索引
	 * @return               父件分录对象
	 */
	private DynamicObject getParentEntry(int childRowIndex) {
		// Scans every row for the kit parent with the same "kitpid" as the child; returns null
		// when none is found.
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("billentry");
		Long pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
		DynamicObject parentEntry = null;
		for (DynamicObject entry : entrys) {
			Long entryPid = entry.getLong("kitpid");
			String productType = entry.getString("producttype");
			// 子件的套件父项是一致的
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
				parentEntry = entry;
				break;
			}
		}
		return parentEntry;
	}
	/**
	 * 套件子件交货天数默认值
	 * @param childIndexList	子件索引集合
	 * @param parentRowIndex	父件索引
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
		// The parent row is given directly, so every listed index gets the parent's "delivdays"
		// without any product-type check.
		if (childIndexList==null || childIndexList.size() == 0)
			return;
		// 为套件子件默认父件的交货天数
		DynamicObject parentEntry = this.getModel()
				.getEntryRowEntity("billentry", parentRowIndex);
		// 设置子件的交货天数默认值
		for (int childRowIndex : childIndexList) {
			setKitDeliverOneColumnDefault(childRowIndex, parentEntry);

		}
	}

	/**
	 * 设置子件的交货天数默认值
	 * @param childRowIndex		子件索引
	 * @param parentEntry		父件
	 */
	private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
		// Copies the parent's value with normal change handling, so the delivdays case in
		// propertyChanged also runs for the child row.
		this.getModel().setValue("delivdays", parentEntry.get("delivdays"), childRowIndex);
	}

	/**
	 * 控制明细上不可控的字段
	 * @param rowIndex	行索引
	 * @param priceModel	传入null 表示按当前字段值判断，是否可编辑
	 */
	private void setKitPriceColumnEnable(int rowIndex, String priceModel){
		// Parents read their own "pricemodel" and ignore the argument. A CHILD model locks the kit
		// price and amount columns on the parent row, and a PARENT model on a child row locks them
		// there; any other model unlocks them. Standard rows are not touched.
		Set<String> enableColumn = new HashSet<String>();
		enableColumn.addAll(Arrays.asList(SimpleBillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
		if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", rowIndex);
			priceModel = parentEntry.getString("pricemodel");
			// 套件父项的定价模式为子件：将所有明细上的单价，含税单价，金额字段置灰
			if(PriceModelEnum.CHILD.getValue().equals(priceModel)) {
				for(String column: enableColumn) {
					this.getView().setEnable(Boolean.FALSE, rowIndex, column);
				}
			}
			else {
				for(String column: enableColumn) {
					this.getView().setEnable(Boolean.TRUE, rowIndex, column);
				}
			}
		}
		else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			if (priceModel == null)
				priceModel = (String) this.getModel().getValue("pricemodel", rowIndex);
			// 套件子件的定价模式为父件：将所有明细上的单价，含税单价，金额字段置灰
			if(PriceModelEnum.PARENT.getValue().equals(priceModel)) {
				for(String column: enableColumn) {
					this.getView().setEnable(Boolean.FALSE, rowIndex, column);
				}
			}
			else {
				for(String column: enableColumn) {
					this.getView().setEnable(Boolean.TRUE, rowIndex, column);
				}
			}
		}

	}

	/**
	 * 为其他套件子件赋值同套件父件
	 * @param childIndexList 子件索引集合
	 * @param parentRowIndex 父件索引
	 * @param column 字段标识
	 */
	private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
		// Sets the same named field on every child to the parent row's current value, with normal
		// change handling.
		if (childIndexList==null || childIndexList.size() == 0)
			return;
		// 为套件子件默认父件的交货天数
		DynamicObject parentEntry = this.getModel()
				.getEntryRowEntity("billentry", parentRowIndex);
		// 设置子件的交货天数默认值
		for (int childRowIndex : childIndexList) {
			this.getModel().setValue(column, parentEntry.get(column), childRowIndex);
		}
	}

	/**
	 * 控制子件交货天数
	 * @param rowIndex		子件行索引
	 * @param transfermodel		套件传递模式	传入null 表示按当前字段值判断，是否可编辑
	 */
	private void setKitDeliverColumnEnable(int rowIndex, String transfermodel){
		// Kit children whose parent has a BOM and a material with structure control NONADJ get
		// quantity, unit and material locked; the lock is only ever applied here. Delivery days
		// are locked for transfer model KIT and unlocked for NONKIT; any other value leaves them
		// unchanged.
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
		if (!StringUtils.isEmpty(getPageCache().get(EXPANDKITPARENTROW)))
			return;
		// 套件子件，且父件结构不可调整，子件的数量、单位、物料不可更改
		if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			DynamicObject parentRow = getParentEntry(rowIndex);
			if (parentRow != null) {
				DynamicObject kitBom = parentRow.getDynamicObject("bom");
				DynamicObject material = parentRow.getDynamicObject("material");
				if (kitBom != null && material != null
						&& KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
					this.getView().setEnable(Boolean.FALSE, rowIndex, "qty");
					this.getView().setEnable(Boolean.FALSE, rowIndex, "unit");
					this.getView().setEnable(Boolean.FALSE, rowIndex, "material");
				}
			}
		}
		if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			if (transfermodel == null)
				transfermodel = (String) this.getModel().getValue("kittransfermodel", rowIndex);
			// 套件子件的传递模式为整套：将交货天数置灰
			if (KitTransferModelEnum.KIT.getValue().equals(transfermodel))
				this.getView().setEnable(Boolean.FALSE, rowIndex, "delivdays");
			else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel))
				this.getView().setEnable(Boolean.TRUE, rowIndex, "delivdays");
		}
	}

	/**
	 * 获取套件父项下所有子件
	 * @param parentRowIndex	父件行索引
	 * @return	返回父项下所有子件索引
	 */
	private List<Integer> getAllChildEntry(int parentRowIndex) {
		// Returns the indexes of all kit-child rows sharing the parent's "kitpid", in grid order;
		// an empty list when the kit has no children.
		DynamicObject parentEntry = this.getModel()
				.getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<>();
		// 添加所有子件
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				childEntryList.add(i);
			}
		}
		return childEntryList;
	}

	/**
	 * For a kit parent with a BOM and NONADJ structure control, each child's base quantity =
	 * parent base qty × kitqty / parentqty, rounded to the child's base-unit precision. Example:
	 * 10 × 3 / 2 = 15. It is then converted into the child's unit. Children with a zero or missing
	 * input are skipped, which also avoids division by zero.
	 */
	private void calcChildRowQty(Integer parentRowIndex) {
		if (KitSalesHelper.isKitSale(getPageCache(), this.getModel().getDataEntityType().getName())) {
			String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				DynamicObject kitBom = (DynamicObject) this.getModel().getValue("bom", parentRowIndex);
				DynamicObject parentMaterial = (DynamicObject) this.getModel().getValue("material", parentRowIndex);
				// 套件父项有BOM，且父件结构不可调整，则计算子件的数量
				if (kitBom != null && parentMaterial != null
						&& KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))) {
					List<Integer> allChildIndexList = getAllChildEntry(parentRowIndex);
					for (Integer childRowIndex : allChildIndexList){
						// 套件父项基本数量
						BigDecimal parentBaseQty = (BigDecimal) this.getModel().getValue("baseqty", parentRowIndex);
						// 组装数量
						BigDecimal kitQty = (BigDecimal) this.getModel().getValue("kitqty", childRowIndex);
						// 子件成分数量
						BigDecimal parentQty = (BigDecimal) this.getModel().getValue("parentqty", childRowIndex);
						// 子件计价基本单位
						DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", childRowIndex);
						// 子件物料
						DynamicObject material = (DynamicObject) this.getModel().getValue("material", childRowIndex);
						// 子件单位
						DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", childRowIndex);
						if (parentBaseQty == null || parentBaseQty.compareTo(BigDecimal.ZERO) == 0
								|| parentQty == null || parentQty.compareTo(BigDecimal.ZERO) == 0
								|| kitQty == null
								|| unit == null || baseUnit == null
								|| material == null)
							continue;
						DynamicObject masterMaterial = material.getDynamicObject("masterid");
						int precision = KitSalesHelper.getUnitPrecision(baseUnit);
						RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
						BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
						// 重新算子件的数量：基本数量，转换与固定换算率，维护方案
						BigDecimal qty= BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
						this.getModel().setValue("qty", qty, childRowIndex);
					}
				}
			}
		}
	}

	/**
	 * 根据本位币币别小数显示设置折扣率小数位数
	 * @param newValue
	 */
	private void setDiscountRateScale(Object newValue) {
		// 货币精度，默认取4
		int priceRecision = 4;
		// Anything other than a currency record, such as a cleared currency, keeps the default of
		// 4. The result is sent to the client as the "sc" editor property of the "discountrate"
		// column, so currency "priceprecision" 2 gives 2.
		if (newValue instanceof DynamicObject) {
			DynamicObject settleCurrency = (DynamicObject) newValue;
			priceRecision = settleCurrency.getInt("priceprecision");
		}
		// 设置折扣率列的精度
		ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod("billentry",
				"setColEditorProp",
				new Object[]{"discountrate","sc", priceRecision});
	}
}
