/*
 * Drives the simulated quote bill form: it filters lookup lists, fills in defaults and
 * recalculates quantities, unit prices and costs as fields change. The header chooses the bill
 * type, business type, customer and currencies, which feed the billentry quote lines; each quote
 * line owns subentry rows whose costs roll up into it. Plugin code writes model values in many
 * places, so those writes are wrapped in PropertyChangeHelper stop/release calls or
 * beginInit/endInit to keep propertyChanged from reacting to them. Page-cache keys carry state
 * across requests: valid tax-rate ids, the default line type, and previous values to put back if
 * the user declines a confirm dialog.
 */
package kd.scmc.sm.formplugin.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.BillTypeParameterHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.MaterialHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.business.helper.OperationBizStatusHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SimulateQuoteHelper;
import kd.scmc.sm.formplugin.tpl.CustomerPlugin;
import kd.scmc.sm.util.CommonUtils;

/**
 * Registers itself as the row-click, data-bind, F7 and toolbar listener for the form's controls,
 * so the framework calls these handlers for both the header and the two entry grids.
 */
public class SimulateQuotePlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
		EntryGridBindDataListener {

	/**
	 * Holds the default line type id for the current business type during one batch of row
	 * initialisation, and is removed after each batch so the next batch looks it up again.
	 */
	private static final String CACHE_KEY_DEF_LINETYPEID = "SimulateQuotePlugin_def_linetype";
	/**
	 * Holds, as JSON, the parent-row cost and price totals computed in beforeDeleteRow;
	 * afterDeleteRow reads them back once the subentry rows are gone.
	 */
	private final static String CACHE_SUMAMOUNT = "SimulateQuotePlugin_sumAmount";

	/** 税率id过滤条件 **/
	public static final String TAXRATE_FILTER = "taxrate_filter";

	/**
	 * Holds the business type id from before a change, written as "0" when there was none, so a
	 * cancelled confirm can restore it.
	 */
	private static final String CACHE_KEY_BIZTYPEID = "cache_key_biztype_id";
	/**
	 * Callback id that confirmCallBack uses to tell the line-type confirm apart from the
	 * business-type one.
	 */
	private static final String CONFIRM_LINETYPE = "confirm_linetype";
	/**
	 * Holds the previous line type id of the edited row while the line-type confirm is open; it is
	 * cleared only when the user declines.
	 */
	private static final String CACHE_LINETYPE = "cache_linetype";

	/**
	 * Each control is fetched and null-checked before a listener is added, so the plugin still
	 * loads on a form layout that lacks any of these fields.
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		Toolbar entityToolbar = (Toolbar) getView().getControl("entrytoolbar");
		if (entityToolbar != null) {
			entityToolbar.addItemClickListener(this);
		}
		Toolbar detailToolbar = (Toolbar) getView().getControl("detailtoolbar");
		if (detailToolbar != null) {
			detailToolbar.addItemClickListener(this);
		}

		// 业务类型
		BasedataEdit bizTypeEdit = (BasedataEdit) getView().getControl("biztype");
		if (bizTypeEdit != null) {
			bizTypeEdit.addBeforeF7SelectListener(this);
		}

		// 订货客户
		BasedataEdit customer = (BasedataEdit) getView().getControl("customer");
		if (customer != null) {
			customer.addBeforeF7SelectListener(this);
		}

		BasedataEdit linkMan = (BasedataEdit) getControl("linkman");
		if (linkMan != null) {
			linkMan.addBeforeF7SelectListener(this);
		}

		// The address field gets a click listener, not an F7 one; click() answers it by opening
		// the linkaddressf7 lookup.
		if (getView().getControl("address") != null) {
			addClickListeners(new String[] { "address" });
		}

		BasedataEdit linkaddressf7 = (BasedataEdit) getControl("linkaddressf7");
		if (linkaddressf7 != null) {
			linkaddressf7.addBeforeF7SelectListener(this);
		}

		// entry分录
		EntryGrid entry = (EntryGrid) getControl("billentry");
		// Both grids use this plugin for row clicks and data binding, so the focus row that other
		// handlers read refers to the parent billentry grid.
		if (entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}

		// 行类型
		BasedataEdit linetype = (BasedataEdit) getControl("linetype");
		if (linetype != null) {
			linetype.addBeforeF7SelectListener(this);
		}

		// 物料编码
		BasedataEdit materialEdit = (BasedataEdit) getView().getControl("material");
		if (materialEdit != null) {
			materialEdit.addBeforeF7SelectListener(this);
		}

		// 单位
		BasedataEdit unitEdit = (BasedataEdit) getView().getControl("unit");
		if (unitEdit != null) {
			unitEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit taxrateEdit = (BasedataEdit) getView().getControl("taxrateid");
		if (taxrateEdit != null) {
			taxrateEdit.addBeforeF7SelectListener(this);
		}

		// subentry分录
		EntryGrid subEntry = (EntryGrid) getControl("subentry");
		if (subEntry != null) {
			subEntry.addRowClickListener(this);
			subEntry.addDataBindListener(this);
		}

		// 物料编码
		BasedataEdit subMaterialEdit = (BasedataEdit) getView().getControl("submaterial");
		if (subMaterialEdit != null) {
			subMaterialEdit.addBeforeF7SelectListener(this);
		}

		// 单位
		BasedataEdit subUnitEdit = (BasedataEdit) getView().getControl("subunit");
		if (subUnitEdit != null) {
			subUnitEdit.addBeforeF7SelectListener(this);
		}

	}

	/**
	 * 新建单据
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 做埋点
		try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "afterCreateNewData");) {
			// Defaults are applied only when the bill is created by hand; bills created by import
			// keep the values they carry.
			String billCreType = this.getPageCache().get("billcretype");
			if (!BillImportHelper.isManual(billCreType)) {
				return;
			}

			// 报价币别、换汇表默认值初始化
			initCurrencyDefaultValue();

			// 根据单据类型查找业务类型
			DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
			// The business type is set before rows are initialised because initNewDataEntry takes
			// its default line type from the business type.
			changeBillType(billType);

			// 初始化行类型
			int entryRowCount = getModel().getEntryRowCount("billentry");
			// Rows the template already holds get the default line type; the cache key is dropped
			// afterwards so rows added later look up the current business type again.
			for (int i = 0; i < entryRowCount; i++) {
				initNewDataEntry(i);
			}

			// 清除缓存
			getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
		}

	}

	/**
	 * Binds the entry grid's data listener again right before data binding, in addition to the
	 * registration in registerListener.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// 获取获取页面上的Grid控件,并且监听数据绑定事件
		EntryGrid entryGrid = (EntryGrid) getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}

	}

	/**
	 * 数据填充完成操作
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 添加追踪
		try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "afterBindData");) {

			// 根据单据状态控制界面元素是否可编辑
			OperationBizStatusHelper.setEnableByBizStatus(getView());

			// 当报价客户为空时，将币种填充到结算币别
			if (getModel().getValue("customer") == null) {
				// Without a customer there is no customer settlement currency, so an empty
				// settlement currency takes the bill currency.
				DynamicObject quoteCurrency = (DynamicObject) getModel().getValue("settlecurrency");
				DynamicObject currency = (DynamicObject) getModel().getValue("currency");
				if (quoteCurrency == null && currency != null) {
					getModel().setValue("settlecurrency", currency.getPkValue());
				}
			}
			// 查询税率表数据，并存入缓存
			queryTaxRate();

		}
	}

	/**
	 * F7控件事件添加过滤条件
	 * 
	 * @param e 事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		// Each case either narrows the lookup list with QFilters or cancels the lookup with a tip
		// that names the field to fill in first.
		String key = e.getProperty().getName();
		IDataModel bill = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject org = null;

		// 单据类型
		DynamicObject billType = (DynamicObject) bill.getValue("billtype");
		// Every lookup except contact and contact address needs a bill type first, which is why
		// the later bill-type checks in the material and biztype cases never see null.
		if (billType == null && !"linkman".equals(key) && !"linkaddressf7".equals(key)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "SimulateQuotePlugin_1", "scmc-sm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// 获取当前分录选中哪一行
		AbstractGrid entry = (AbstractGrid) getControl("billentry");
		// A focus row of -1, meaning no row is selected, is treated as row 0.
		int entryFocusRow = entry.getEntryState().getFocusRow();
		if (entryFocusRow == -1) {
			entryFocusRow = 0;
		}

		// 添加追踪
		try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "beforeF7Select: " + e.getProperty().getName());) {
			switch (key) {
			// 订货客户只能选择具有销售角色的客商
			case "customer":
				// 返回客户需要判断报价组织是否存在
				org = (DynamicObject) bill.getValue("org");
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				// 客户控制
				QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
				// Adds a like '%1%' condition on bizfunction to the filters the list already has,
				// keeping only customers whose function codes contain 1.
				showParameter.getListFilterParameter().getQFilters().add(bizfunction);
				break;

			// 联系人动态过滤
			case "linkman":
				// 需要先选择订货客户
				DynamicObject customers = (DynamicObject) this.getModel().getValue("customer");
				if (customers == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "SimulateQuotePlugin_2",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				DynamicObjectCollection linkman = customers.getDynamicObjectCollection("entry_linkman");
				// Collects the primary keys of the customer's contact entries whose invalid flag
				// is false, then limits the list to those ids belonging to this customer.
				List<Long> validLinkmanIds = linkman.stream().filter(item -> !item.getBoolean("invalid"))
						.map(item -> (Long) item.getPkValue()).collect(Collectors.toList());
				QFilter customerid = new QFilter("customerid", "=", customers.getPkValue());
				QFilter ids = new QFilter("id", "in", validLinkmanIds);
				showParameter.getListFilterParameter().setFilter(customerid.and(ids));
				break;

			case "linkaddressf7":
				DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
				if (customer != null) {
					// With no customer, no filter is added and the address list opens unfiltered.
					QFilter id1 = new QFilter("customerid", "in", customer.getPkValue().toString());
					QFilter id2 = new QFilter("invalid", "=", "0");
					showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
				}
				break;

			case "linetype":
				DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
				if (biztype != null) {
					// Only the line types that BizTypeHelper returns for the header business type
					// can be picked.
					List<Long> lineTypeId = BizTypeHelper.getAllLineTypes((Long) biztype.getPkValue());
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", lineTypeId));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "SimulateQuotePlugin_3",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;
			case "material":
				// 报价组织
				org = (DynamicObject) bill.getValue("org");
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}

				// 业务类型
				DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
				if (bizType == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择业务类型。", "SimulateQuotePlugin_3",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}

				// 行类型必须先选择
				DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", e.getRow());
				if (lineType == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择行类型。", "SimulateQuotePlugin_4",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}

				if (billType == null) {
					return;
				}

				// 根据单据类型id和行类型id查找物料
				List<QFilter> qf = MaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
						(Long) bizType.getPkValue(), (Long) lineType.getPkValue(), true);
				// The material filter depends on the bill type, business type and this row's line
				// type together, which is why all three are checked above.
				if (qf != null && qf.size() > 0) {
					showParameter.getListFilterParameter().getQFilters().addAll(qf);
				}
				break;
			case "unit":
				int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
				DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
				if (material == null || material.getDynamicObject("masterid") == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择物料编码。", "SimulateQuotePlugin_5",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				DynamicObject masterMaterial = material.getDynamicObject("masterid");
				DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
				// A missing base unit is passed to the unit-conversion lookup as id 0.
				Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
				Long masterMaterialId = (Long) masterMaterial.getPkValue();
				List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
				QFilter qFilter = new QFilter("id", "in", unitIds);
				showParameter.getListFilterParameter().setFilter(qFilter);

				break;

			case "taxrateid":
				org = (DynamicObject) bill.getValue("org");
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				// The cache holds a JSON string such as "\"101_102\"". Stripping the first and
				// last characters removes the quotes and leaves 101_102, which split("_") turns
				// into the ids 101 and 102.
				String taxRateFilter = this.getPageCache().get(TAXRATE_FILTER);
				// 缓存中无有效税率时按空过滤处理
				taxRateFilter = taxRateFilter == null || taxRateFilter.length() < 2 ? ""
						: taxRateFilter.substring(1, taxRateFilter.length() - 1);
				if (StringUtils.isNotEmpty(taxRateFilter)) {
					String[] taxRateIds = taxRateFilter.split("_");
					List<Long> taxRateIdList = new ArrayList<>(taxRateIds.length);
					for (String id : taxRateIds) {
						if (id == null || "".equals(id)) {
							continue;
						}
						taxRateIdList.add(Long.valueOf(id));
					}
					QFilter filter = new QFilter("id", "in", taxRateIdList);
					showParameter.getListFilterParameter().setFilter(filter);
				} else {
					// With no valid tax rates cached, the condition 1=-1 matches no row, so the
					// list opens empty and nothing can be picked.
					QFilter filter = QFilter.of("1=-1");
					showParameter.getListFilterParameter().setFilter(filter);
				}

				break;

			case "biztype":
				if (billType == null) {
					return;
				}

				// 查找业务类型
				List<Long> bizTypes = BizTypeHelper.getAllBizTypes(this.getView().getEntityId(),
						(Long) billType.getPkValue(), "sm_billtypeparam");

				// With no business types set up for the bill type, the list's filters are replaced
				// by a single id = 0 condition; otherwise the allowed ids are added to the
				// existing filters.
				if (bizTypes == null || bizTypes.isEmpty()) {
					QFilter qFilter1 = new QFilter("id", "=", 0);
					List<QFilter> qfList = Collections.singletonList(qFilter1);
					showParameter.getListFilterParameter().setQFilters(qfList);
				} else {
					QFilter qFilter1 = new QFilter("id", "in", bizTypes);
					showParameter.getListFilterParameter().getQFilters().add(qFilter1);
				}
				break;

			case "submaterial":
				org = (DynamicObject) bill.getValue("org");
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价组织。", "SimulateQuotePlugin_0",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				if (entryFocusRow == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;

			case "subunit":
				if (entryFocusRow == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价物料分录行。", "SimulateQuotePlugin_6",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
				}
				// The sub-unit list is built from the current subentry row's material and base
				// unit, in the same way as the billentry unit case.
				int subRowIndex = getModel().getEntryCurrentRowIndex("subentry");
				DynamicObject subMaterial = (DynamicObject) bill.getValue("submaterial", subRowIndex);
				if (subMaterial == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择物料编码。", "SimulateQuotePlugin_5",
							"scmc-sm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				DynamicObject baseUnit1 = (DynamicObject) bill.getValue("subbaseunit", subRowIndex);
				Long srcmuId1 = baseUnit1 == null ? Long.valueOf(0L) : (Long) baseUnit1.getPkValue();
				// The submaterial's own primary key is passed as the material id, while the
				// billentry case uses its masterid.
				Long masterMaterialId1 = (Long) subMaterial.getPkValue();
				List<Long> unitIds1 = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId1, srcmuId1, "1");
				QFilter qFilter1 = new QFilter("id", "in", unitIds1);
				showParameter.getListFilterParameter().setFilter(qFilter1);
				break;
			}
		}
	}

	/**
	 * 属性发生变化操作
	 * 
	 * @param e 事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Like afterCreateNewData, all field linkage below runs only for bills created by hand.
		String billcretype = this.getPageCache().get("billcretype");
		if (!BillImportHelper.isManual(billcretype)) {
			return;
		}

		// 根据缓存类型判断是否停止属性变化操作
		if (PropertyChangeHelper.isStopPropertyChange(getPageCache())) {
			// Plugin code sets the stop flag before writing fields, so those writes return here
			// and do not set off further linkage or confirm dialogs.
			return;
		}

		// 获取当前分录选中哪一行
		AbstractGrid entry = (AbstractGrid) getControl("billentry");
		int entryFocusRow = entry.getEntryState().getFocusRow();
		if (entryFocusRow == -1) {
			entryFocusRow = 0;
		}
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();

		// 添加追踪
		try (TraceSpan span = Tracer.create("SimulateQuotePlugin", "propertyChanged: " + e.getProperty().getName());) {
			switch (propName) {
			case "biztype":
				// 获取旧值、新值
				DynamicObject oldValue = (DynamicObject) valueSet[0].getOldValue();
				DynamicObject newValue = (DynamicObject) valueSet[0].getNewValue();

				// 如果新旧值不同，触发事件
				if (!Objects.equals(newValue, oldValue)) {
					// The old id is saved before the confirm opens because the model already holds
					// the new value; the callback id "biztype" is what confirmCallBack matches on.
					getPageCache().put(CACHE_KEY_BIZTYPEID,
							String.valueOf(oldValue == null ? Long.valueOf(0L) : oldValue.getPkValue()));
					// 弹出确认框
					getView().showConfirm(ResManager.loadKDString("“业务类型”切换，将清除当前单据报价物料信息，是否确认切换？", "SimulateQuotePlugin_7",
							"scmc-sm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(propName, this));
				}
				break;

			case "bizdate":
				// Valid tax rates depend on the business date, so the cached tax-rate list is
				// rebuilt whenever the date really changes.
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						queryTaxRate();
					}
				}
				break;

			case "customer":
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						this.customerChanged((DynamicObject) valueSet[i].getNewValue());
					}
				}
				break;

			case "linkaddressf7":
				for (int i = 0; i < valueSet.length; i++) {
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						return;
					}
					DynamicObject linkaddress = (DynamicObject) valueSet[i].getNewValue();
					if (linkaddress != null) {
						getModel().setValue("address", linkaddress.getString("detailaddress"));
					}
				}
				break;

			case "settlecurrency":
				// A change set without a real change returns at once and skips the refresh;
				// otherwise every row's amounts are recalculated in the new settlement currency.
				for (int i = 0; i < valueSet.length; i++) {
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						return;
					}
					SimulateQuoteHelper.calcAllEntityAmount(getModel());
				}
				getView().updateView();
				break;

			// 物料变动
			case "material":
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						// 当前修改物料编码的列
						int rowIndex = valueSet[i].getRowIndex();
						changeMaterial((DynamicObject) valueSet[i].getNewValue(), rowIndex);
						// 物料编码拉单自动带出行类型 处理
						if (valueSet[i].getNewValue() != null) {
							// When material is filled into a row other than the current one, for
							// example by pasting into several rows, that row gets the current
							// row's line type, with linkage stopped so changeLineType does not
							// prompt.
							int curRow = getModel().getEntryCurrentRowIndex("billentry");
							if (curRow != rowIndex) {
								PropertyChangeHelper.stopPropertyChange(getPageCache());
								getModel().setValue("linetype", getModel().getValue("linetype", curRow), rowIndex);
								PropertyChangeHelper.releasePropertyChange(getPageCache());
							}
						}

					}
				}
				break;

			case "taxrateid":
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						int rowIndex = valueSet[i].getRowIndex();
						DynamicObject taxRateID = (DynamicObject) valueSet[i].getNewValue();
						if (taxRateID != null) {
							// Clearing the tax rate sets taxrate to 0, not null, so calculatePrice
							// still has a number to divide.
							getModel().setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
						} else {
							getModel().setValue("taxrate", 0, rowIndex);
						}
						calculatePrice(rowIndex);
					}
				}
				break;

			case "costuprate":
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						int rowIndex = valueSet[i].getRowIndex();
						// Changing the mark-up percentage only reprices the row; quote cost and
						// quantity stay as they are.
						calculatePrice(rowIndex);
					}
				}
				break;

			// 单位、数量变动
			case "qty":
			case "unit":
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						// 获取当前操作的分录的行号
						int rowIndex = valueSet[i].getRowIndex();
						// 获取基本数量
						BillTplHelper.calcQtyAndBaseQty(rowIndex, getModel());
					}
				}
				// The refresh runs once after the loop and covers every changed row, including
				// rows whose change was not real.
				this.doRefresh(valueSet);
				break;

			case "linetype": //新增修改行类型自动清空物料信息
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						// The old value is passed so that changeLineType can put it back or cache
						// it for the confirm dialog.
						this.changeLineType(valueSet[i].getOldValue(), valueSet[i].getNewValue(), valueSet[i].getRowIndex());
					}
				}
				break;

			// 子物料编码变动
			case "submaterial":
				if (entryFocusRow == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价物料分录行。",
							"SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
					return;
				}
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						// 当前修改物料编码的列
						int rowIndex = valueSet[i].getRowIndex();
						ChangeData changeData = valueSet[i];
						DynamicObject dataEntity = changeData.getDataEntity();
						// The new subentry row's cost is added into the focused parent row, which
						// is why a parent row must be in focus.
						changeSubMaterial(entryFocusRow, dataEntity, (DynamicObject) valueSet[i].getNewValue(), rowIndex);
						// 计算成本金额
						SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, getModel());
					}
				}
				break;

			// 子单位、数量变动
			case "subqty":
			case "subunit":
				if (entryFocusRow == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价物料分录行。",
							"SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
					return;
				}
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						// 获取要单据体当前点击的分录行号
						int rowIndex = valueSet[i].getRowIndex();
						// 获取基本数量
						SimulateQuoteHelper.calcSubQtyAndBaseQty(rowIndex, getModel());
						// 计算成本金额
						SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, getModel());
					}
				}
				// The base quantity is recalculated before the cost because calcSubAmount runs
				// right after it for the same row.
				this.doRefreshSub(valueSet);
				break;

			// 子其他可编辑属性改变时重新计算成本金额
			case "submaterialprice":
			case "subprocessprice":
			case "subworkhours":
			case "subworkprice":
			case "submanufactureprice":
			case "subpieceworkprice":
				if (entryFocusRow == -1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择报价物料分录行。",
							"SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
					return;
				}
				for (int i = 0; i < valueSet.length; i++) {
					if (CommonUtils.isRealChanged(valueSet[i])) {
						// Any change to a sub price, work hours or rate recalculates that subentry
						// row's cost into the focused parent row.
						int rowIndex = valueSet[i].getRowIndex();
						SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, getModel());
					}
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Decides whether a line-type change may keep the row's material. Clearing the line type is
	 * undone, a material whose service attributes include the new line type's attribute is kept,
	 * and in every other case the user is asked whether to clear the material.
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// Putting the old value back with linkage stopped keeps this write from calling
		// changeLineType again.
		if (oldValue != null && newValue == null) {
			//行类型不能清空
			PropertyChangeHelper.stopPropertyChange(getPageCache());
			getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			PropertyChangeHelper.releasePropertyChange(getPageCache());
			return;
		}
		DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
		DynamicObject materialMaster = material != null ? material.getDynamicObject("masterid") : null;
		if (materialMaster != null && newValue != null) {
			DynamicObjectCollection materialServiceAttribute = materialMaster
					.getDynamicObjectCollection("serviceattribute");
			if (materialServiceAttribute != null) {
				// Compares the attribute ids on the material master with the new line type's
				// service attribute id; a match means the material fits the new line type and no
				// prompt is shown.
				List<Object> attributeIds = materialServiceAttribute.stream().map(dym -> dym.get("fbasedataid_id"))
						.collect(Collectors.toList());
				long newServiceAttributeId = ((DynamicObject) newValue).getDynamicObject("serviceattribute").getLong("id");
				if (attributeIds.contains(newServiceAttributeId)) {
					return;
				}
			}
		}
		// The dialog result arrives later in confirmCallBack under CONFIRM_LINETYPE, which either
		// clears the material or puts the old line type back.
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
		getView().showConfirm(
				ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "SimulateQuotePlugin_8", "scmc-sm-formplugin",
						new Object[0]),
				MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
		// The old id is stored after the dialog is opened, which still comes before the callback
		// can run, because the callback only fires after the user answers.
		getView().getPageCache().put(CACHE_LINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
	}

	/**
	 * 控件单击事件
	 * 
	 * @param evt 事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The address field only opens the contact-address lookup, and only once a customer is
		// chosen, since that lookup filters by customer.
		if (c.getKey().equalsIgnoreCase("address")) {
			DynamicObject customer = (DynamicObject) getModel().getValue("customer");
			if (customer == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择订货客户。", "SimulateQuotePlugin_2",
						"scmc-sm-formplugin", new Object[0]));
				return;
			}
			BasedataEdit linkAddressF7 = (BasedataEdit) getControl("linkaddressf7");
			linkAddressF7.click();
		}
	}

	/**
	 * 批量业务操作的数据处理
	 * 
	 * @param e 参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Closing or reopening a bill changes its business status, so field enablement is applied
		// again from the new status.
		switch (key) {
		case "bizclose":
		case "bizunclose":
			// 状态转换之后操作界面字段是可编辑的状态
			OperationBizStatusHelper.setEnableByBizStatus(this.getView());
			break;

		default:
			break;
		}
	}

	/**
	 * 删除分录行之前
	 * 
	 * @param e 事件
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

		// The parent totals are worked out before the rows go, passing the indexes being deleted,
		// because the subentry data is no longer there afterwards.
		if ("subentry".equals(e.getEntryProp().getName())) {

			// 获取当前分录选中哪一行
			AbstractGrid entry = (AbstractGrid) getControl("billentry");
			int entryFocusRow = entry.getEntryState().getFocusRow();
			if (entryFocusRow == -1) {
				entryFocusRow = 0;
			}

			// Snapshots the cost and price totals of the focused parent row; the JSON form lets
			// the map be kept in the string-only page cache.
			Map<String, BigDecimal> sumAmount = SimulateQuoteHelper.getHeadAmount(entryFocusRow, this.getModel(), e.getRowIndexs());
			this.getPageCache().put(CACHE_SUMAMOUNT, SerializationUtils.toJsonString(sumAmount));

		}

	}

	/**
	 * 删除分录行之后
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {

		super.afterDeleteRow(e);

		if ("subentry".equals(e.getEntryProp().getName())) {
			// Returns without changes when no snapshot was saved or it holds no entries.
			String sumAmount = this.getPageCache().get(CACHE_SUMAMOUNT);
			if (sumAmount == null || "".equals(sumAmount)) {
				return;
			}
			Map<String, BigDecimal> amountMap;
			if ((amountMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(sumAmount, HashMap.class)) == null
					|| amountMap.size() <= 0) {
				return;
			}

			// 获取当前分录选中哪一行
			AbstractGrid entry = (AbstractGrid) getControl("billentry");
			int entryFocusRow = entry.getEntryState().getFocusRow();
			if (entryFocusRow == -1) {
				entryFocusRow = 0;
			}

			// Writes the saved cost components and quote cost back onto the parent row in focus at
			// the time of deletion, which is row 0 when none is focused.
			getModel().setValue("materialcost", amountMap.get("materialcost"), entryFocusRow);
			getModel().setValue("processcost", amountMap.get("processcost"), entryFocusRow);
			getModel().setValue("manufacturecost", amountMap.get("manufacturecost"), entryFocusRow);
			getModel().setValue("laborcost", amountMap.get("laborcost"), entryFocusRow);
			getModel().setValue("pieceworkamount", amountMap.get("pieceworkamount"), entryFocusRow);
			getModel().setValue("quotecost", amountMap.get("quotecost"), entryFocusRow);

			// 更新单价、含税单价
			getModel().setValue("price", amountMap.get("price"), entryFocusRow);
			getModel().setValue("priceandtax", amountMap.get("priceandtax"), entryFocusRow);
			// The snapshot is removed so a later deletion cannot pick up stale totals.
			this.getPageCache().remove(CACHE_SUMAMOUNT);
		}

	}

	/**
	 * 新增行
	 * 
	 * @param e 事件
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);

		String entryName = e.getEntryProp().getName();
		if ("billentry".equals(entryName)) {
			// 获取新增行及其对应行数据，依次遍历
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				// 获取当前新增行行号、行类型
				int rowIndex = rowDataEntity.getRowIndex();
				// Only rows that came in without a line type get the default one, so rows copied
				// with a line type keep theirs.
				DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", rowIndex);

				// 行类型为空时初始化新增数据
				if (CommonUtils.isNull(lineType)) {
					this.initNewDataEntry(rowIndex);
				}
			}
			// 清除缓存
			this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
		} else if ("subentry".equals(entryName)) {
			// 获取当前分录选中哪一行
			AbstractGrid entry = (AbstractGrid) getControl("billentry");
			int entryFocusRow = entry.getEntryState().getFocusRow();
			if (entryFocusRow == -1) {
				entryFocusRow = 0;
			}
			// 获取新增行及其对应行数据，依次遍历
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();

				// 设置各个默认值
				getModel().setValue("submaterialamount", null, rowIndex);
				getModel().setValue("subprocessamount", null, rowIndex);
				getModel().setValue("sublaborcost", null, rowIndex);
				getModel().setValue("submanufacturecost", null, rowIndex);
				getModel().setValue("subpieceworkamount", null, rowIndex);

				// 计算成本金额
				SimulateQuoteHelper.calcSubAmount(entryFocusRow, rowIndex, getModel());
			}
		}

	}

	/**
	 * 按钮点击事件
	 * 
	 * @param e 事件
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		// 获取按钮标识
		String itemKey = e.getItemKey();

		// 根据标识分支处理
		switch (itemKey) {
		// Saving is blocked without a bill type or quote organisation, the two fields that most
		// lookups above depend on.
		case "bar_save":
			// 单据类型不能为空
			DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
			if (billType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。",
						"SimulateQuotePlugin_1", "scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}

			// 报价组织不能为空
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择报价组织。",
						"SimulateQuotePlugin_0", "scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		case "addsubrow":
			// 获取当前物料分录选中哪一行
			AbstractGrid entry = (AbstractGrid) getControl("billentry");
			// Here an unfocused grid is not treated as row 0; adding a sub row is refused, because
			// sub rows belong to a selected quote line.
			int focusRow = entry.getEntryState().getFocusRow();
			if (focusRow == -1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择报价物料分录行。",
						"SimulateQuotePlugin_6", "scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 确认框关闭之后触发操作
	 * 
	 * @param event 事件参数
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// 根据回调标识分支处理
		if ("biztype".equals(event.getCallBackId())) {
			// Accepting the business-type change deletes every quote line and sub row and starts
			// again with one blank quote line.
			if (event.getResult() == MessageBoxResult.Yes) {
				// 操作点“是”，删除物料信息行、子分录行，新增空白一行，填充默认行类型
				getModel().deleteEntryData("billentry");
				getModel().deleteEntryData("subentry");
				// The new row gets the default line type of the new business type; removing the
				// cache key afterwards makes the next lookup query it again.
				getModel().createNewEntryRow("billentry");
				initNewDataEntry(0);
			} else if (event.getResult() == MessageBoxResult.Cancel) {
				// 操作点“取消”，取消切换，值设为旧值
				String bizTypeId = this.getPageCache().get(CACHE_KEY_BIZTYPEID);
				if (StringUtils.isNotEmpty(bizTypeId)) {
					getModel().beginInit();
					// "0" is the marker written in propertyChanged for an empty previous business
					// type, so it is restored as null; beginInit keeps the restore from opening
					// the confirm again.
					if ("0".equals(bizTypeId)) {
						getModel().setValue("biztype", null);
					} else {
						getModel().setValue("biztype", Long.parseLong(bizTypeId));
					}
					getModel().endInit();
					this.getView().updateView("biztype");
				}
			}
			// 清除缓存
			this.getPageCache().remove(SimulateQuotePlugin.CACHE_KEY_DEF_LINETYPEID);
		} else if (kd.bos.dataentity.utils.StringUtils.equals(CONFIRM_LINETYPE, event.getCallBackId())) {
			// The line-type confirm acts on the current billentry row, which is taken to be the
			// row whose line type was edited.
			int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
			if (event.getResult() == MessageBoxResult.Yes) {
				// Clearing the material fires the material linkage, and changeMaterial with null
				// then clears the unit, quantity, price and tax fields.
				getModel().setValue("material", null, rowIndex);
			} else {
				String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
				getModel().beginInit();
				// Puts the previous line type back during init so no new confirm opens; a null
				// cached id gives an empty line type.
				getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
				getModel().endInit();
				this.getView().updateView("linetype", rowIndex);
				this.getView().getPageCache().remove(CACHE_LINETYPE);
			}
		}

	}

	/**
	 * 切换物料变动时的其他联动属性
	 * 
	 * @param material 物料编码基础数据对象
	 * @param rowIndex 分录行号
	 */
	private void changeMaterial(DynamicObject material, int rowIndex) {
		// 设置停止属性变化缓存
		PropertyChangeHelper.stopPropertyChange(getPageCache());

		// 各个关联属性置空
		getModel().setValue("unit", null, rowIndex);
		getModel().setValue("baseunit", null, rowIndex);
		// Clears the dependent fields and resets quantity to 1 with linkage stopped, so none of
		// these writes calls back into the qty, unit or taxrateid cases.
		getModel().setValue("qty", new BigDecimal(1L), rowIndex);
		getModel().setValue("baseqty", null, rowIndex);
		getModel().setValue("price", null, rowIndex);
		getModel().setValue("priceandtax", null, rowIndex);
		getModel().setValue("taxrateid", null, rowIndex);
		getModel().setValue("taxrate", null, rowIndex);

		// 物料编码不为空时，设置其他联动属性
		if (material != null) {
			DynamicObject masterMaterial = material.getDynamicObject("masterid");
			// 基本单位
			if (masterMaterial != null && masterMaterial.getDynamicObject("baseunit") != null) {
				// The base unit comes from the material master and the sales unit from the
				// material; a unit found on neither stays empty.
				getModel().setValue("baseunit", masterMaterial.getDynamicObject("baseunit").getPkValue(), rowIndex);
			}
			// 销售单位
			if (material.getDynamicObject("salesunit") != null) {
				getModel().setValue("unit", material.getDynamicObject("salesunit").getPkValue(), rowIndex);
			}
			// 数量固定为1
			BigDecimal qty = new BigDecimal(1L);
			DynamicObject unit = (DynamicObject) getModel().getValue("unit", rowIndex);
			DynamicObject baseUnit = (DynamicObject) getModel().getValue("baseunit", rowIndex);
			if (unit != null && baseUnit != null) {
				// 数量小数位数
				int precision = unit.getInt("precision");
				int precisionaccount = BillTplHelper.getRoundMode(unit);
				// Quantity 1 is rounded to the sales unit's precision with that unit's rounding
				// mode; at precision 2 it becomes 1.00, and its base quantity is then converted
				// from that value.
				qty = qty.setScale(precision, precisionaccount);
				getModel().setValue("qty", qty, rowIndex);
				BigDecimal baseQty = BigDecimal.ZERO;
				if (qty.compareTo(BigDecimal.ZERO) != 0) {
					// 基本数量：服务单位转换为基本单位
					baseQty = BillTplHelper.getDesQtyConv(masterMaterial, unit, qty, baseUnit);
				}
				getModel().setValue("baseqty", baseQty, rowIndex);
			}
			// The master's tax rate wins; the customer's tax rate is used only when the master has
			// none, and the percentage is read from bd_taxrate by the chosen id.
			if (masterMaterial != null && masterMaterial.getDynamicObject("taxrate") != null) {
				getModel().setValue("taxrateid", masterMaterial.getDynamicObject("taxrate").getPkValue(), rowIndex);
				DynamicObject taxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
						new QFilter[] { new QFilter("id", "=", masterMaterial.getDynamicObject("taxrate").getPkValue()) });
				getModel().setValue("taxrate", taxrate.getBigDecimal("taxrate"), rowIndex);
			} else {
				DynamicObject customer = (DynamicObject) getModel().getValue("customer");
				if (customer != null && customer.getDynamicObject("taxrate") != null) {
					getModel().setValue("taxrateid", customer.getDynamicObject("taxrate").getPkValue(), rowIndex);
					DynamicObject customerTaxrate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "taxrate",
							new QFilter[] {
									new QFilter("id", "=", customer.getDynamicObject("taxrate").getPkValue()) });
					getModel().setValue("taxrate", customerTaxrate.getBigDecimal("taxrate"), rowIndex);
				}
			}

			// 若带出的税率ID不在缓存的有效税率范围内，则清空税率ID和税率
			if (this.getModel().getValue("taxrateid", rowIndex) != null) {
				// Drops a tax rate that is not currently valid. With the cache holding "\"5_7\"",
				// the ids are 5 and 7, so a rate with id 9 clears taxrateid and taxrate.
				DynamicObject taxrate = (DynamicObject) getModel().getValue("taxrateid", rowIndex);
				String taxrate_filter = this.getPageCache().get(TAXRATE_FILTER);
				// 去掉字符串的双引号
				taxrate_filter = taxrate_filter == null || taxrate_filter.length() < 2 ? ""
						: taxrate_filter.substring(1, taxrate_filter.length() - 1);
				// 根据"_"进行分割
				String taxrateIds[] = taxrate_filter.split("_");
				// 使用contains() 方法, 判断该ID是否存在于缓存中
				if (taxrateIds.length > 0 && !Arrays.asList(taxrateIds).contains(taxrate.getPkValue().toString())) {
					getModel().setValue("taxrateid", null, rowIndex);
					getModel().setValue("taxrate", null, rowIndex);
				}
			}
		}

		// 移除停止属性变化缓存
		PropertyChangeHelper.releasePropertyChange(getPageCache());

		// Repricing happens after the release, using the cleared or newly filled quantity, tax
		// rate and existing quote cost.
		calculatePrice(rowIndex);
	}

	/**
	 * Resets a sub row when its material changes: the denominator becomes 1, the numerator and
	 * quantities are cleared, and unit and base unit both take the material's base unit, so the
	 * two units start out the same.
	 */
	private void changeSubMaterial(int parentFocusRow, DynamicObject subRowData, DynamicObject material, int rowIndex) {
		// 设置停止属性变化缓存
		PropertyChangeHelper.stopPropertyChange(getPageCache());

		// 各个关联属性置空
		getModel().setValue("subunit", null, rowIndex);
		getModel().setValue("subbaseunit", null, rowIndex);
		getModel().setValue("subqtynumerator", null, rowIndex);
		// These writes happen with linkage stopped, so the subqty and subunit cases do not run
		// here; the caller recalculates cost right after.
		getModel().setValue("subqtydenominator", new BigDecimal(1L), rowIndex);
		getModel().setValue("subqty", null, rowIndex);
		getModel().setValue("subbaseqty", null, rowIndex);

		// 物料编码不为空时，设置其他联动属性
		if (material != null) {
			// 基本单位
			if (material != null && material.getDynamicObject("baseunit") != null) {
				// The submaterial's own baseunit is read directly, with no masterid step as in
				// changeMaterial.
				getModel().setValue("subbaseunit", material.getDynamicObject("baseunit").getPkValue(), rowIndex);
				getModel().setValue("subunit", material.getDynamicObject("baseunit").getPkValue(), rowIndex);
			}
		}

		// 移除停止属性变化缓存
		PropertyChangeHelper.releasePropertyChange(getPageCache());
	}

	/**
	 * 报价客户改变时，给联系人、地址、结算币别赋默认值
	 * 
	 * @param customer 报价客户基础数据对象
	 */
	private void customerChanged(DynamicObject customer) {

		// Fills the customer-dependent header fields. Each write goes through setValueIfExists, so
		// a form without one of these fields skips it.
		IDataModel model = this.getModel();
		// 客户为空时置空关联属性
		if (customer == null) {
			// Removing the customer clears the contact and address and sends the settlement
			// currency back to the bill currency.
			this.getModel().setValue("linkman", null);
			this.getModel().setValue("address", null);
			setValueIfExists("settlecurrency", () -> {
				return model.getValue("currency");
			});
			return;
		}

		// 设置关联属性默认值
		model.beginInit();
		// Contact and address are set during init, so propertyChanged does not run for them; the
		// updateView calls at the end show them on screen.
		setValueIfExists("linkman", () -> CustomerHelper.getLinkman(customer));
		setValueIfExists("address", () -> CustomerHelper.getAddress(customer));
		model.endInit();

		// The customer's settlement currency is loaded from the bd_currency cache by id; a
		// customer without one falls back to the bill currency.
		if (customer.getDynamicObject("settlementcyid") != null) {
			setValueIfExists("settlecurrency", () -> {
				return BusinessDataServiceHelper.loadSingleFromCache(
						customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
						"id, number, name, amtprecision,priceprecision,sign,isshowsign");
			});
		} else {
			setValueIfExists("settlecurrency", () -> {
				return model.getValue("currency");
			});
		}

		// 更新界面视图
		this.getView().updateView("linkman");
		// linkmanphone is refreshed as well, because it changes with the contact.
		this.getView().updateView("address");
		this.getView().updateView("linkmanphone");

	}

	/**
	 * Writes a value only if the entity metadata has the field; a DynamicObject result is reduced
	 * to its primary key before setValue.
	 */
	private void setValueIfExists(String property, CustomerPlugin.ValueHandle handle) {
		if (MetaDataHelper.isExistField(getModel().getDataEntityType(), property)) {
			if (handle.getValue() != null && handle.getValue() instanceof DynamicObject) {
				getModel().setValue(property, ((DynamicObject) handle.getValue()).getPkValue());
			} else {
				getModel().setValue(property, handle.getValue());
			}
		}
	}

	/**
	 * 刷新界面视图
	 * 
	 * @param valueSet 修改属性
	 */
	private void doRefresh(ChangeData[] valueSet) {
		// Pushes the quantity and price fields of each changed row to the client after quantity or
		// unit linkage.
		for (int i = 0; i < valueSet.length; i++) {
			this.getView().updateView("price", valueSet[i].getRowIndex());
			this.getView().updateView("priceandtax", valueSet[i].getRowIndex());
			this.getView().updateView("qty", valueSet[i].getRowIndex());
			this.getView().updateView("baseqty", valueSet[i].getRowIndex());
			this.getView().updateView("baseunit", valueSet[i].getRowIndex());
		}

	}

	/**
	 * 刷新界面视图
	 * 
	 * @param valueSet 修改属性
	 */
	private void doRefreshSub(ChangeData[] valueSet) {
		// The same refresh for sub rows, covering the numerator and denominator fields that
		// quantity changes touch.
		for (int i = 0; i < valueSet.length; i++) {
			this.getView().updateView("subqtynumerator", valueSet[i].getRowIndex());
			this.getView().updateView("subqtydenominator", valueSet[i].getRowIndex());
			this.getView().updateView("subqty", valueSet[i].getRowIndex());
			this.getView().updateView("subunit", valueSet[i].getRowIndex());
			this.getView().updateView("subbaseqty", valueSet[i].getRowIndex());
			this.getView().updateView("subbaseunit", valueSet[i].getRowIndex());
		}

	}

	/**
	 * 新增分录初始化
	 * 
	 * @param rowIndex 行号
	 */
	private void initNewDataEntry(int rowIndex) {
		// Linkage is stopped so setting the default line type does not open the line-type confirm
		// on a new row.
		DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
		PropertyChangeHelper.stopPropertyChange(getPageCache());
		getModel().setValue("linetype", this.getDefLineTypeFromPageCache(bizType), rowIndex);
		PropertyChangeHelper.releasePropertyChange(getPageCache());
	}

	/**
	 * 从页面缓存获取默认行类型
	 * 
	 * @param biztype 业务类型基础数据对象
	 * @return 行类型id
	 */
	private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
		// 业务类型不为空
		if (biztype == null || Objects.equals(Long.valueOf(0L), biztype.getPkValue())) {
			// An empty business type, or one whose key is 0, has no default line type.
			return null;
		}

		// 默认缓存默认类型id不为空
		String lineTypeIDCache = this.getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
		if (StringUtils.isNotEmpty(lineTypeIDCache)) {
			return Long.valueOf(lineTypeIDCache);
		}

		// 根据业务类型获取默认类型id
		Long lineTypeID = BizTypeHelper.getDefaultLineType((Long) biztype.getPkValue());
		if (lineTypeID == null || Objects.equals(Long.valueOf(0L), lineTypeID)) {
			return null;
		}

		// 存入缓存，返回默认类型id
		this.getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));
		// The first lookup in a batch is cached, so later rows reuse it without another
		// BizTypeHelper call; a null or 0 result is never cached.
		return lineTypeID;
	}

	/**
	 * 单据中若币别、汇率表为空，则取报价组织对应的默认值
	 */
	private void initCurrencyDefaultValue() {
		// 获取报价组织
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// 若不为空
		if (org != null) {
			// 获取组织对应的基础币别和汇率表id
			Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
			// Currency and exchange-rate table are filled only when empty; values already on the
			// bill stay.
			if (map == null) {
				return;
			}
			// 单据中若基础币别为空，获取组织对应的基础币别,放入
			DynamicObject currency = (DynamicObject) getModel().getValue("currency");
			if (currency == null) {
				getModel().setValue("currency", map.get("baseCurrencyID"));
			}

			// 单据中若汇率表为空，获取组织对应的汇率表,放入
			DynamicObject exRateTable = (DynamicObject) getModel().getValue("exratetable");
			if (exRateTable == null) {
				getModel().setValue("exratetable", map.get("exchangeRateTableID"));
			}
		}
	}

	/**
	 * 切换单据类型时，设置业务类型默认值
	 * 
	 * @param billType 单据类型基础数据对象
	 */
	private void changeBillType(DynamicObject billType) {
		// The default business type is looked up only when a bill type parameter record exists for
		// this form and bill type; otherwise biztype keeps its value.
		String formid = this.getView().getEntityId();
		// 根据单据类型查找业务类型
		if (billType == null) {
			getModel().setValue("biztype", null);
		} else {
			// 获取报价单单据类型参数
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formid,
					(Long) billType.getPkValue());
			if (billTypeParam != null) {
				// 按照单据类型、页面标识查找缺省业务类型并设置默认值
				Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long) billType.getPkValue(), "sm_billtypeparam");
				if (biztype != null) {
					getModel().setValue("biztype", biztype);
				}
			}
		}
	}

	// 计算报价含税单价和报价单价字段
	private void calculatePrice(int rowIndex) {
		// 根据税率计算出报价含税单价和报价单价
		// 获取报价单税率字段并计算
		BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex);
		if (taxRate == null) {
			taxRate = BigDecimal.ZERO;
		}
		// Works out both unit prices from the row's quote cost, mark-up percentage, tax percentage
		// and quantity, dividing at scale 10 with rounding mode 4 (half up).
		BigDecimal one = new BigDecimal(1L);
		BigDecimal hundred = new BigDecimal(100L);
		taxRate = taxRate.divide(hundred);

		// 获取报价成本
		BigDecimal quotecost = (BigDecimal) getModel().getValue("quotecost", rowIndex);

		//获取成本上调率
		BigDecimal costuprate = (BigDecimal) getModel().getValue("costuprate", rowIndex);
		costuprate = costuprate.divide(hundred);

		// 数量
		BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
		// A zero or negative quantity is replaced by 1, so the division never divides by zero.
		if (BigDecimal.ZERO.compareTo(qty) >= 0) {
			qty = new BigDecimal(1L);
		}

		// 允许模型初始化
		getModel().beginInit();

		// 初始化报价单价
		BigDecimal price = quotecost.multiply(one.add(costuprate)).divide(qty, 10, 4);
		// 初始化报价含税单价
		BigDecimal priceAndTax = (quotecost.multiply(one.add(costuprate)).multiply(one.add(taxRate))).divide(qty, 10, 4);

		// Example: quote cost 200, mark-up 10, tax 13, qty 4 give price 200 × 1.10 / 4 = 55 and
		// price with tax 220 × 1.13 / 4 = 62.15.
		getModel().setValue("price", price, rowIndex);
		getModel().setValue("priceandtax", priceAndTax, rowIndex);

		// 结束模型初始化
		getModel().endInit();

		// 更新分录
		this.getView().updateView("price", rowIndex);
		this.getView().updateView("priceandtax", rowIndex);

	}

	/**
	 * 查询税率表数据，存入缓存
	 */

	private void queryTaxRate() {
		// 获取业务日期
		Date bizTime = (Date) getModel().getValue("bizdate");
		// The valid-rate set depends on the business date, so this runs on bind and again whenever
		// bizdate really changes.
		QFilter q1 = new QFilter("activedate", "<=", bizTime);

		// 生效日期小于等于业务日期， 截止日期大于业务日期
		QFilter q2 = new QFilter("expdate", ">", bizTime);
		QFilter q3 = (q2.or(QFilter.isNull("expdate")));
		q1.and(q3).and(new QFilter("enable", "=", "1"));
		Map<Object, DynamicObject> bdTaxRate = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id",
				new QFilter[] { q1 });

		// The ids are joined with "_" and stored as a JSON string, the form that beforeF7Select
		// and changeMaterial strip of its quotes and split.
		List taxRateList = new ArrayList<>(bdTaxRate.size());
		for (Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxRate.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Object, DynamicObject> next = iterator.next();
			Object pkValue = next.getValue().getPkValue();
			taxRateList.add(pkValue.toString());
		}
		// The cache is written only when at least one rate is found; with none found, any earlier
		// entry is removed.
		if (taxRateList.size() > 0) {
			this.getPageCache().put(TAXRATE_FILTER,
					SerializationUtils.toJsonString(String.join("_", taxRateList)));
		} else {
			this.getPageCache().remove(TAXRATE_FILTER);
		}

	}

}
