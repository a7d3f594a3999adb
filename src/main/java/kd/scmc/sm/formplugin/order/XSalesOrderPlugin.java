/*
 * Enforces the editing rules of a sales order change bill on its form. Each row of the material
 * entry (billentry), the receipt plan entry (recplanentry) and the delivery plan entry
 * (orderdeliverentry) carries a change-type marker: add-new, update or cancel. The plugin locks or
 * unlocks fields and toolbar buttons per row from that marker. The modify operations mark the
 * selected rows as update and open a whitelist of fields. A delete turns an update row into a
 * cancel row unless business has already happened on it, and only add-new rows are truly removed.
 * Rows added by the user get the add-new marker. With kit sales, parent and child rows are linked
 * by a shared kitpid, and the price model and transfer model decide which columns stay locked.
 * Page-cache flags coordinate nested events and confirm callbacks across handlers.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.MetaDataHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.RowOPHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.consts.SalesOrderEntryConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * Listens to row clicks on the three entry grids, to toolbar item clicks and to data binding of
 * the material entry grid. The data-binding listener is what drives the per-row field locking in
 * entryGridBindData.
 */
public class XSalesOrderPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener, EntryGridBindDataListener {

	/**
	 * 明细行编辑操作
	 */
	public static final String BTN_MODIFY_ENTRY = "modify_entry";
	/**
	 * 收款明细编辑操作
	 */
	public static final String BTN_MODIFY_PAY = "modify_rec";
	/**
	 * 条款编辑操作
	 */
	public static final String BTN_MODIFY_TERM = "modify_clause";
	/**
	 * 交货明细编辑操作
	 */
	public static final String BTN_MODIFY_DELIVER = "modify_deliver";
	/**
	 * 明细行删除操作
	 */
	public static final String BTN_DELETEROW_ENTRY = "deleterow";
	/**
	 * 收款明细删除操作
	 */
	public static final String BTN_DELETEROW_PAY = "rec_deleteentry";
	/**
	 * 收款明细删除行
	 */
	public static final String REC_DELETEROW = "rec_deleterow";
	/**
	 * 条款删除操作
	 */
	public static final String BTN_DELETEROW_TERM = "cond_deleteentry";
	/**
	 * 交货明细删除操作
	 */
	public static final String BTN_DELETEROW_DELIVER = "plan_deleteentry";
	/**
	 * 交货明细行删除操作
	 */
	public static final String PLAN_DELETEROW = "plan_deleterow";
	/**
	 * 变更日志查看
	 */
	public static final String BTN_SEELOG = "seelog";
	/**
	 * 交货明细行新增操作
	 */
	public static final String BTN_PLAN_ADDROW = "plan_addrow";
	/**
	 * 变更明细
	 */
	public static final String BAR_CHANGEDETAIL  = "bar_changedetail";
	/**
	 * 刷新
	 */
	public static final String BAR_REFRESH = "bar_refresh";

	/**
	 * Callback id of the line-type confirm for rows that are not kit rows. The row index travels
	 * with the confirm as its custom value, so the callback knows which row to reset.
	 */
	private static final String CONFIRM_LINETYPE = "confirm_linetype";

	/**
	 * Page-cache key holding the old line type primary key as a string, so a "No" answer can
	 * restore it. A null old value is stored as null, and the restore then sets the line type to
	 * null.
	 */
	private static final String CACHE_LINETYPE = "cache_linetype";
	
	//是否确认删除套件行（目前只有套件父行才会有这个删除行确认）
	private static final String ISCONFIRMDELETEKITROW = "isConfirmDeleteKitRow";
	
	//确认切换行类型的回调id
	private static final String CONFIRM_KITLINETYPE = "confirmXKitLineType";
	
	//切换行类型前缓存的行类型，用于切换失败时回显
	private static final String CACHE_KITLINETYPE = "cacheXKitLineType";
	
	//展开套件父行的标记，存在时跳过分录绑定和套件列的启用设置
	private static final String EXPANDKITPARENTROW = "expandKitParentRow";
	//删除新增套件行时的标记，存在时跳过分录绑定和套件列的启用设置
	private static final String EXPANDKITBEFOREDELETE = "expandKitBeforeDelete";
	/**
	 * 可编辑字段
	 */
	private static final String[] ENABLE_FIELDS = { "biztime", "reason", "comment", "receiveaddress","reclinkman","bizdate","operator","dept","linkman","address"};
	/**
	 * 可编辑子表字段
	 */
	private static final String[] ENABLE_BILL_ENTRY_FIELDS = { "qty", "taxamount", "auxqty", "price", "taxrate",
			"priceandtax", "remark", "iscontrolqty", "deliverratedown", "deliverrateup", "deliverqtydown",
			"deliverqtyup" ,"supplier"  ,"ecostcenter"};
	/**
	 * 可编辑子表后台
	 */
	private static final String[] BACK_ENABLE_BILL_ENTRY_FIELDS = { "qty", "taxamount","auxqty", "taxrateid", "discountrate", "discounttype",
			"amount","amountandtax", "iscontrolqty", "deliverratedown", "deliverrateup", "deliverqtydown",
			"deliverqtyup","remark" ,"supplier" ,"ecostcenter"};
	/**
	 * 可编辑交货计划子表字段
	 */
	private static final String[] ENABLE_DELIVER_ENTRY_FIELDS = {"d_plandeliverydate", "d_planqty", "d_remark","d_plandate"};
	/**
	 * 按比例收款时可编辑的收款计划子表字段
	 */
	private static final String[] isPayRateTrue = {"r_itemname","r_duedate","r_recadvancerate"};
	/**
	 * 按金额收款时可编辑的收款计划子表字段
	 */
	private static final String[] isPayRateFalse = {"r_itemname","r_duedate","r_recadvanceamount"};

	/**
	 * 交货相关子表字段，套件子行按套件发货模式控制启用或禁用
	 */
	private static final String[] deliverColumns = { "e_stockorg", "deliverydate", "iscontrolday",
			"deliveradvdays", "deliverdelaydays" };

	/**
	 * Wires the listeners once the view exists. Every grid is looked up by key and null-checked,
	 * so a form layout without one of these grids does not fail.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The material entry is the only grid that also gets the data-bind listener. Field locking
		// at bind time is therefore driven for billentry rows only; afterBindData handles the
		// other two entries.
		EntryGrid entryGrid = this.getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
			entryGrid.addDataBindListener(this);
		}
		
		EntryGrid recEntryGrid = this.getView().getControl("recplanentry");
		if(recEntryGrid != null) {
			recEntryGrid.addRowClickListener(this);
		}
		
		EntryGrid deliverEntryGrid = this.getView().getControl("orderdeliverentry");
		if(deliverEntryGrid != null) {
			deliverEntryGrid.addRowClickListener(this);
		}
		
		// Registers the toolbar advcontoolbarap2 so that its item clicks reach itemClick and
		// beforeItemClick in this plugin.
		this.addItemClickListeners(new String[]{"advcontoolbarap2"});
	}

	/**
	 * Adds the bind listener to the material entry at initialisation as well, so it is present
	 * before the first data binding runs.
	 */
	@Override
	public void initialize() {
		EntryGrid entry = this.getControl("billentry");
		if(entry != null) {
			entry.addDataBindListener(this);
		}
	}

	/**
	 * Registers the bind listener again just before data is bound to the view.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		EntryGrid entryGrid = this.getView().getControl("billentry");
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}
	
	/**
	 * Gate for toolbar clicks. The permission check runs first, then a per-item check; either one
	 * can cancel the click before its operation starts.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemKey = e.getItemKey();
		boolean checkPermission = checkPermission(itemKey);
		// A click without permission is cancelled with an error message. Only bar_changedetail is
		// ever checked, because checkPermission returns true for every other key.
		if(!checkPermission) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("无操作权限。", "XSalesOrderPlugin_6", "scmc-sm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		switch(itemKey) {
		// Saving requires the change bill date; when bizdate is empty, the save is cancelled with
		// a tip.
		case "bar_save":
			Date bizdate = (Date)this.getModel().getValue("bizdate");
			if(bizdate == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择变更单日期。", "XSalesOrderPlugin_7", "scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			break;
		// Refresh and change detail both reload the bill by its id from storage. An empty result
		// means the bill no longer exists, so the click is cancelled instead of acting on stale
		// data.
		case BAR_REFRESH:
		case BAR_CHANGEDETAIL:
			// The primary key is put into a one-element set because RowOPHelper.getBills takes a
			// set of ids together with the entity id.
			Long pk = (Long)this.getModel().getValue("id");
			Set<Long> pkSet = new HashSet<>();
			pkSet.add(pk);
			DynamicObject[] deliverBills = RowOPHelper.getBills(pkSet,this.getView().getEntityId());
			if (deliverBills.length == 0) {
				String tips = ResManager.loadKDString("数据不存在，可能已被删除。", "DeliverNoticeRowClosePlugin_9", "scmc-sm-formplugin", new Object[0]);
				this.getView().showErrorNotification(tips);
				e.setCancel(true);
				return;
			}
			break;
		}
	}

	/**
	 * Reacts after an operation has run. Unaudit refreshes the whole view. Changedetail looks up
	 * the change log entry for this bill and shows its stored JSON in a modal form.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
			if (afterDoOperationEventArgs.getSource() instanceof EntityOperate) {
				try(TraceSpan span = Tracer.create("XSalesOrderPlugin","afterDoOperation: "+((EntityOperate)afterDoOperationEventArgs.getSource()).getOperateKey())){
					if("unaudit".equals(((EntityOperate)afterDoOperationEventArgs.getSource()).getOperateKey())) {
						this.getView().updateView();
					}
					if("changedetail".equals(((EntityOperate)afterDoOperationEventArgs.getSource()).getOperateKey())) {
						IDataModel bill = this.getModel();
						// The log row is matched on three values: the source order id (srcid),
						// this change bill's id and the bill's version. This ties the shown log to
						// exactly this change of this version.
						Long srcBillID = (Long)bill.getValue("srcid");
						String version = (String)bill.getValue("version");
						QFilter qFilter1 = new QFilter("srcbillid", "=", srcBillID);
						QFilter qFilter2 = new QFilter("xbillid", "=", bill.getValue("id"));
						QFilter qFilter3 = new QFilter("srcbillversion", "=", version);
						DynamicObject xSalOrderBillLog = BusinessDataServiceHelper.loadSingleFromCache(
								"sm_xsalorderlog",new QFilter[]{qFilter1,qFilter2,qFilter3});
						if (xSalOrderBillLog == null) {
							return;
						}
						// The JSON text in xmdjson_tag is handed unchanged to the sm_mdlogshow
						// form as custom parameter "mdlog".
						String xMDJson = (String)xSalOrderBillLog.get("xmdjson_tag");
						FormShowParameter fsp = new FormShowParameter();
						fsp.setFormId("sm_mdlogshow");
						fsp.getOpenStyle().setShowType(ShowType.Modal);
						fsp.setCaption("");
						fsp.setCustomParam("mdlog", xMDJson);
						this.getView().showForm(fsp);
					}
				}
			}
	}

	/**
	 * After the receipt plan modify button is clicked, the receipt plan amounts are recalculated
	 * from the view, and then the unremain amount is updated on the model, in that order.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_MODIFY_PAY:
			SalOrderRecPlanHelper.reCalcuRecPlanAmount(this.getView());
			SalOrderRecPlanHelper.changeUnRemainAmount(this.getModel());
			return;
		}
	}

	/**
	 * Maps a toolbar key to a permission check. Keys that are not listed count as permitted, so
	 * only bar_changedetail can be refused here.
	 */
	private boolean checkPermission(String itemKey) {
		boolean hasPer = true;
		switch (itemKey) {
		case BAR_CHANGEDETAIL:
			hasPer = getUserPermission("01RKP4/KBG34");
			break;
		}
		return hasPer;
	}

	// 校验当前用户在单据组织下是否拥有指定权限项
	private boolean getUserPermission(String permissionId) {
		// The user id comes from the request context as a string and is parsed to long. The
		// organisation is the bill's org field, and the app and form ids come from the model and
		// the view. Only a result of exactly 1 counts as granted.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		String formId = this.getView().getEntityId();
		String appId = this.getModel().getDataEntityType().getAppId();
		int permissionResult = OrgHelper.checkPermission(userId, (Long)org.getPkValue(), appId, formId, permissionId);
		return 1 == permissionResult;
	}

	/**
	 * Sets field enablement whenever billentry rows are bound. It is skipped entirely while either
	 * kit flag is in the page cache, so programmatic kit expansion or a nested delete does not
	 * re-lock fields in the middle of the operation.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		if(StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITPARENTROW))
				|| StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITBEFOREDELETE))) {
			return;
		}
		try(TraceSpan span = Tracer.create("XSalesOrderPlugin","entryGridBindData")){
			IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
			// The order matters here: all header fields are locked first and then the overridable
			// whitelist is unlocked. In the reverse order, the whitelist fields would end up
			// locked as well.
			this.getView().setEnable(false, MetaDataHelper.getAllPropertyNameNoEntry(dt));
			this.getView().setEnable(true, getEnableField());
			String[] allBillFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
			// The disable set is every billentry field minus the whitelist. For example, fields
			// {qty, price, unit, material} with whitelist {qty, price} give {unit, material} to
			// lock.
			String[] enableBillFields = getEntryEnableField();
			// 公用获取不可编辑字段方法
			String[] disableBillFields = getDifferentFromString(allBillFields, enableBillFields);
			// Only update rows and cancel rows are restricted here; add-new rows keep whatever
			// enablement afterAddRow gave them. Update rows lock everything outside the whitelist,
			// and cancel rows lock every field.
			for (RowDataEntity row : e.getRows()) {
				int i = row.getRowIndex();
				Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
				if(ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue("entrychangetype", i))) {
					// When inputamount is set, the back-end whitelist is used instead, which also
					// leaves amount, amountandtax, discount and tax rate fields open. Because
					// inputamount is a header value, the switch is the same for every row.
					if(inputAmount) {
						String[] backEnableFields = BACK_ENABLE_BILL_ENTRY_FIELDS;
						disableBillFields = getDifferentFromString(allBillFields, backEnableFields);
					}
					this.getView().setEnable(false, i, disableBillFields);
				} else if(ChangeTypeEnum.CANCEL.getValue().equals(this.getModel().getValue("entrychangetype", i))) {
					this.getView().setEnable(false, i, allBillFields);
				}
				int rowIndex = row.getRowIndex();
				// Runs for every bound row. For rows that are not kit rows, it only matters when
				// the row is cancelled, in which case all fields are locked again.
				setKitPriceColumnEnable(rowIndex);
			}
		}
	}
	
	/**
	 * Prepares the three modify operations before they run. Each one checks that rows are
	 * selected, marks them as update, then locks everything outside the entry's whitelist and
	 * switches the buttons so that delete becomes available and modify does not.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof EntityOperate) {
			IDataModel bill = this.getModel();
			IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
			try(TraceSpan span = Tracer.create("XSalesOrderPlugin","beforeDoOperation: "+((EntityOperate)args.getSource()).getOperateKey())){
				// Material entry modify. Without a selected row, the operation is cancelled with a
				// tip shown for 3000 ms.
				if(BTN_MODIFY_ENTRY.equals(((EntityOperate)args.getSource()).getOperateKey())) {
					EntryGrid entryGrid = this.getView().getControl("billentry");
					int[] rows = entryGrid.getSelectRows();
					if(rows.length == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "XSalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), 3000);
						args.setCancel(true);
						return;
					}
					
					// In kit sales, a kit stays consistent when modified. A selected parent also
					// reopens its cancelled children, and a selected child also reopens its
					// cancelled parent. Example: selecting parent row 2 with children at rows 3
					// and 4, where only row 4 is cancelled, gives rows {2, 4}.
					if (KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName())) {
						Set<Integer> needChangeRows = new HashSet<>(8);
						//套件父行与已取消的套件子行、套件子行与已取消的套件父行一同变更
						for(int rowIndex: rows) {
							needChangeRows.add(rowIndex);
							String productType = (String)this.getModel().getValue("producttype", rowIndex);
							if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
								List<Integer> childIndexList = getAllChildEntry(rowIndex);
								for(Integer childRowIndex: childIndexList) {
									String changeType = (String)this.getModel().getValue("entrychangetype", childRowIndex);
									if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
										needChangeRows.add(childRowIndex);
									}
								}
							} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
								Integer parentRowIndex = getParentRowIndex(rowIndex);
								if(parentRowIndex != null) {
									String changeType = (String)this.getModel().getValue("entrychangetype", parentRowIndex);
									if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
										needChangeRows.add(parentRowIndex);
									}
								}
							}
						}
						
						// The set is copied back into rows. HashSet order is not sorted, which
						// does no harm because each row is handled independently below.
						if(needChangeRows != null && !needChangeRows.isEmpty()) {
							Integer[] temp = needChangeRows.toArray(new Integer[0]);
							rows = new int[temp.length];
							for(int i=0; i< temp.length; i++) {
								rows[i] = temp[i];
							}
						}
					}
					
					// For each row, the marker is set to update, then the cancelled delivery plan
					// rows under it are reopened as update with all of their fields enabled.
					for(int i = 0; i < rows.length; i++) {
						//将选中行的变更类型标记为修改
						bill.setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
						// getDataEntity(true) returns the full bill entity, so the material row's
						// nested delivery plan collection can be read and changed directly.
						DynamicObject parent = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry").get(rows[i]);
						DynamicObjectCollection delivers = parent.getDynamicObjectCollection("orderdeliverentry");
						String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
						if(delivers != null && delivers.size() > 0) {
							for(int j=0; j < delivers.size(); j++) {
								DynamicObject deliver = delivers.get(j);
								// The seq field is 1-based, so seq - 1 is the row index used for
								// the delivery plan subgrid.
								int seq = deliver.getInt("seq");
								if(ChangeTypeEnum.CANCEL.getValue().equals(deliver.getString("delentrychangetype"))) {
									deliver.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
									this.getView().setEnable(true, seq - 1, allDeliverFields );
								}
							}
							// The changes were made on the DynamicObject and not through the
							// model's setValue, so the delivery plan grid is refreshed explicitly
							// to show them.
							this.getView().setEnable(true, new String[]{BTN_PLAN_ADDROW});
							this.getView().updateView("orderdeliverentry");
						}
					}
					
					String[] allBillFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
					String[] enableBillFields = ENABLE_BILL_ENTRY_FIELDS;
					// 公用获取不可编辑字段方法
					String[] disableBillFields = getDifferentFromString(allBillFields, enableBillFields);
					// The back-end whitelist applies only when the header inputamount is true and
					// the page cache holds inputamount "1". In that case it is both the set to
					// unlock and the basis of the set to lock.
					Boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
					// 录入金额时使用后台可编辑字段
					if (inputAmount && "1".equals(this.getPageCache().get("inputamount"))) {
						String[] backEnableFields = BACK_ENABLE_BILL_ENTRY_FIELDS;
						disableBillFields = getDifferentFromString(allBillFields, backEnableFields);
						enableBillFields = backEnableFields;
					}
					
					// Locking comes before unlocking for each row, so a field in both sets ends up
					// enabled.
					for(int i = 0; i < rows.length; i++) {
						this.getView().setEnable(false, rows[i], disableBillFields);
						this.getView().setEnable(true, rows[i], enableBillFields);
					}
					
					// Kit rules are applied last so that their column locks override the generic
					// whitelist just applied.
					if(KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName())) {
						setKitRowEnable(rows);
					}
					// Button state after modify: delete row and add plan row become available, and
					// modify itself is disabled until a cancelled row is clicked again.
					this.getView().setEnable(true, new String[]{BTN_DELETEROW_ENTRY});
					this.getView().setEnable(false, new String[]{BTN_MODIFY_ENTRY});
					this.getView().setEnable(true, new String[]{BTN_PLAN_ADDROW});
				}else if(BTN_MODIFY_PAY.equals(((EntityOperate)args.getSource()).getOperateKey())) {
					EntryGrid entryGrid = this.getView().getControl("recplanentry");
					int[] rows = entryGrid.getSelectRows();
					if(rows.length == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "XSalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), 3000);
						args.setCancel(true);
						return;
					}
					for(int i = 0; i < rows.length; i++) {
						//将选中行的变更类型标记为修改
						bill.setValue("recentrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
					}
					String[] allPayFields = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
					// 根据是否按比例获取 可编辑字段
					String[] enablePayFields = getEnablePayEntryField((Boolean.parseBoolean(this.getModel().getValue("ispayrate").toString())));
					String[] disablePayFields = getDifferentFromString(allPayFields, enablePayFields);
					for(int i = 0; i < rows.length; i++) {
						this.getView().setEnable(false, rows[i], disablePayFields);
						this.getView().setEnable(true, rows[i], enablePayFields);
					}
					this.getView().setEnable(true, new String[]{BTN_DELETEROW_PAY});
					this.getView().setEnable(false, new String[]{BTN_MODIFY_PAY});
					this.getView().setEnable(true, new String[]{REC_DELETEROW});
				}else if(BTN_MODIFY_DELIVER.equals(((EntityOperate)args.getSource()).getOperateKey())) {
					EntryGrid entryGrid = this.getView().getControl("orderdeliverentry");
					int[] rows = entryGrid.getSelectRows();
					if(rows.length == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "XSalesOrderPlugin_8", "scmc-sm-formplugin", new Object[0]), 3000);
						args.setCancel(true);
						return;
					}
					for(int i = 0; i < rows.length; i++) {
						//将选中行的变更类型标记为修改
						bill.setValue("delentrychangetype", ChangeTypeEnum.UPDATE.getValue(), rows[i]);
					}
					String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
					String[] enableDeliverFields = ENABLE_DELIVER_ENTRY_FIELDS;
					// 公用获取不可编辑字段方法
					String[] disableDeliverFields = getDifferentFromString(allDeliverFields, enableDeliverFields);
					for(int i = 0; i < rows.length; i++) {
						this.getView().setEnable(false, rows[i], disableDeliverFields);
						this.getView().setEnable(true, rows[i], enableDeliverFields);
					}
					this.getView().setEnable(true, new String[]{BTN_DELETEROW_DELIVER});
					this.getView().setEnable(false, new String[]{BTN_MODIFY_DELIVER});
					this.getView().setEnable(true, new String[]{PLAN_DELETEROW});
				}
			}
		}
		// 执行父类操作
		super.beforeDoOperation(args);
	}

	/**
	 * Turns a user delete into change-bill semantics. An update row without business becomes
	 * cancel, an add-new row is really removed, and every other row is kept. The event is
	 * cancelled whenever a row must stay.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		IDataModel bill = this.getModel();
		String entryName = e.getEntryProp().getName();
		IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		int[] rows = e.getRowIndexs();
		// The bill type is read once because one specific bill type number also counts arjoinqty
		// as business when checking whether a row may be cancelled.
		DynamicObject billtype = (DynamicObject)bill.getValue("billtype");
		//目前只有套件父行删除才出现确认弹框
		if(!(KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName()) 
				&& "true".equals(this.getPageCache().get(ISCONFIRMDELETEKITROW)))) {
			// Deleting several rows at once is refused, except in kit sales while
			// isConfirmDeleteKitRow is "true". That flag is set only by confirmCallBack when it
			// deletes a kit parent's children.
			if(rows.length > 1) {
				e.setCancel(true);
			}
		}
		// A refused multi-row delete stops here, so the per-entry logic below always handles
		// either a single row or an approved kit batch.
		if(e.isCancel()) {
			e.setCancel(true);
			return;
		}
		try(TraceSpan span = Tracer.create("XSalesOrderPlugin","beforeDeleteRow: "+entryName)){
			if("billentry".equals(entryName)) {
				// Kit batch path, reached only from the confirmed line-type switch of a kit
				// parent. Each child row is classified as update, add-new or other, and the rows
				// to really delete are collected.
				if (KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName()) 
						&& "true".equals(this.getPageCache().get(ISCONFIRMDELETEKITROW))) {
					boolean check;
					//需要真实删除行的集合
					List<Integer> needRealDelete = new ArrayList<>(8);
					//是否存在只做标记（取消删除）的行
					boolean isDelete = false;
					boolean isShowTipMsg = false;
					for(int deleteRowIndex : rows) {
						//修改行标记为取消，新增行真实删除，其余行不允许删除
						if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("entrychangetype", deleteRowIndex))) {
							check = true;
							// A row counts as having business when any of its join quantity fields
							// is greater than 0. Only such rows are refused; update rows with all
							// join quantities at 0 are turned into cancel rows.
							for(int s=0; s<SalesOrderEntryConst.getJoinQtyFields().size(); s++) {
								String field = SalesOrderEntryConst.getJoinQtyFields().get(s);
								if(((BigDecimal)this.getModel().getValue(field, deleteRowIndex)).doubleValue() > 0
										|| (billtype.get("number").equals("sm_XSalesOrder_SERV_BT_S")
												&& ((BigDecimal) this.getModel().getValue("arjoinqty", deleteRowIndex)).doubleValue() > 0) ) {
									// isShowTipMsg keeps the tip to the first refused row, so
									// deleting several refused children shows one message and not
									// one per row.
									if(!isShowTipMsg) {
										this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细已发生业务，无法删除。", "XSalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]),deleteRowIndex+1));
										isShowTipMsg = true;
									}
									check = false;
									break;
								}
							}
							if(check) {
								//未发生业务的修改行标记为取消
								this.getModel().setValue("entrychangetype", ChangeTypeEnum.CANCEL.getValue(), deleteRowIndex);
								this.getView().setEnable(false, new String[]{BTN_DELETEROW_ENTRY});
								this.getView().setEnable(true, new String[]{BTN_MODIFY_ENTRY});
								String[] allBillFields = MetaDataHelper.getAllPropertyName4Entry(this.getModel().getDataEntity().getDataEntityType(), "billentry");
								this.getView().setEnable(false, deleteRowIndex, allBillFields);
							}
							//取消删除
							e.setCancel(true);
							isDelete = true;
						} else {
							// 操作签为增行时直接删除
							if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("entrychangetype", deleteRowIndex))) {
								//设置为需要真实删除行
								needRealDelete.add(deleteRowIndex);
							} else {
								//取消删除
								e.setCancel(true);
								isDelete = true;
							}
						}
					}
					
					//存在标记删除的行时，新增行需单独真实删除；否则刷新套件行的启用状态
					if(!isDelete || needRealDelete.isEmpty()) {
						int rowCount = this.getModel().getEntryRowCount("billentry");
						for(int i = 0; i < rowCount; i++) {
							setKitPriceColumnEnable(i);
						}
					} else {
						Integer[] temp = needRealDelete.toArray(new Integer[0]);
						int[] needDeleteRows = new int[temp.length];
						for(int i=0; i< temp.length; i++) {
							needDeleteRows[i] = temp[i];
						}
						// The flag makes entryGridBindData and setKitPriceColumnEnable skip during
						// the nested delete. The nested delete re-enters this handler with add-new
						// rows only, so it cancels nothing and the framework removes them.
						this.getPageCache().put(EXPANDKITBEFOREDELETE, "true");
						this.getModel().deleteEntryRows("billentry", needDeleteRows);
						this.getPageCache().remove(EXPANDKITBEFOREDELETE);
					}
				} else {
					// Single-row path. A kit parent cannot be deleted directly; the event is
					// cancelled without a message, and a parent only goes away through the
					// line-type confirm.
					String productType = (String)this.getModel().getValue("producttype", e.getRowIndexs()[0]);
					if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						e.setCancel(true);
						return;
					}
					
					// An update row without business is marked cancel together with its delivery
					// plan. The event is always cancelled, so the row stays visible as a cancelled
					// line.
					if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("entrychangetype", e.getRowIndexs()[0]))) {
						boolean check = true;
						for(int s=0; s<SalesOrderEntryConst.getJoinQtyFields().size(); s++) {
							String field = SalesOrderEntryConst.getJoinQtyFields().get(s);
							if(((BigDecimal)this.getModel().getValue(field, e.getRowIndexs()[0])).doubleValue() > 0
									|| (billtype.get("number").equals("sm_XSalesOrder_SERV_BT_S") 
											&& ((BigDecimal) this.getModel().getValue("arjoinqty", e.getRowIndexs()[0])).doubleValue() > 0) ) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细已发生业务，无法删除。", "XSalesOrderPlugin_2", "scmc-sm-formplugin", new Object[0]),e.getRowIndexs()[0] + 1));
								check = false; 
								break; 
							}
						}
						if(check) {
							//未发生业务的修改行标记为取消，其交货计划一并取消
							this.getModel().setValue("entrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
							DynamicObject parent = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry").get(e.getRowIndexs()[0]);
							DynamicObjectCollection delivers = parent.getDynamicObjectCollection("orderdeliverentry");
							String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
							if(delivers != null && delivers.size() > 0) {
								// Update and cancel plan rows become cancel and are locked.
								// Add-new plan rows are removed from the collection, since they
								// were never part of the order.
								for(int i=0; i < delivers.size(); i++) {
									DynamicObject deliver = delivers.get(i);
									int seq = deliver.getInt("seq");
									if(ChangeTypeEnum.UPDATE.getValue().equals(deliver.getString("delentrychangetype")) 
											|| ChangeTypeEnum.CANCEL.getValue().equals(deliver.getString("delentrychangetype"))) {
										deliver.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
										this.getView().setEnable(false, seq - 1, allDeliverFields );
									} else if(ChangeTypeEnum.ADDNEW.getValue().equals(deliver.getString("delentrychangetype"))) {
										delivers.remove(deliver);
										// Removing an element shifts the later ones left, so the
										// index is stepped back to avoid skipping the next plan
										// row.
										i--;
									}
								}
								// A cancelled material row cannot get new delivery plan rows, so
								// the add plan row button is turned off.
								this.getView().setEnable(false, new String[]{BTN_PLAN_ADDROW});
								this.getView().updateView("orderdeliverentry");
							}
							this.getView().setEnable(false, new String[]{BTN_DELETEROW_ENTRY});
							this.getView().setEnable(true, new String[]{BTN_MODIFY_ENTRY});
							String[] allBillFields = MetaDataHelper.getAllPropertyName4Entry(this.getModel().getDataEntity().getDataEntityType(), "billentry");
							this.getView().setEnable(false, e.getRowIndexs()[0], allBillFields);
						}
						// 取消删除
						e.setCancel(true);
						return;
					}
					// 操作签为增行时直接删除
					if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("entrychangetype", e.getRowIndexs()[0]))) {
						// Add-new rows return without cancelling, so the framework removes them.
						// Any other marker, including an empty one, keeps the row.
						return;
					} else {
						// 取消删除
						e.setCancel(true);
					}
				}
			}else if("recplanentry".equals(entryName)) {
				// 如果操作签为更新则将操作签改为取消，增行则直接删除
				if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("recentrychangetype", e.getRowIndexs()[0]))) {
					// A receipt plan row counts as having business when either r_recamount or
					// r_remainamount is greater than 0. In that case it stays as update and a tip
					// names the 1-based row number.
					BigDecimal recamount = (BigDecimal)this.getModel().getValue("r_recamount", e.getRowIndexs()[0]);
					BigDecimal remainamount = (BigDecimal)this.getModel().getValue("r_remainamount", e.getRowIndexs()[0]);
					if(!(recamount.doubleValue() > 0 || remainamount.doubleValue() > 0)) {
						//未发生业务，标记为取消
						bill.setValue("recentrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
						// The change-type cell of the cancelled row is made editable, and the
						// buttons switch so that modify is available again and delete is not.
						this.getView().setEnable(true, e.getRowIndexs()[0], new String[]{"recentrychangetype"});
						this.getView().setEnable(false, new String[]{BTN_DELETEROW_PAY});
						this.getView().setEnable(true, new String[]{BTN_MODIFY_PAY});
						String[] allPayFields = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
						// rows holds the row indexes of this delete event, and all of their
						// receipt plan fields are locked.
						for(int i = 0; i < rows.length; i++) {
							this.getView().setEnable(false, rows[i], allPayFields);
						}
						this.getView().setEnable(false, new String[]{REC_DELETEROW});
					} else {
						//已发生业务，不允许删除
						bill.setValue("recentrychangetype", ChangeTypeEnum.UPDATE.getValue(), e.getRowIndexs()[0]);
						this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行收款计划已发生业务，无法删除。", "XSalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]),e.getRowIndexs()[0] + 1));
					}
					// 取消删除
					e.setCancel(true);
				} else {
					// 操作签为增行时直接删除
					if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("recentrychangetype", e.getRowIndexs()[0]))) {
						// The change-type cell of an added receipt plan row is locked before the
						// framework removes the row; the event is not cancelled.
						this.getView().setEnable(false, e.getRowIndexs()[0], new String[]{"recentrychangetype"});
					} else {
						// 取消删除
						e.setCancel(true);
					}
				}
			}else if("orderdeliverentry".equals(entryName)) {
				// 如果操作签为更新则将操作签改为取消，增行则直接删除
				if(ChangeTypeEnum.UPDATE.getValue().equals(bill.getValue("delentrychangetype", e.getRowIndexs()[0]))) {
					// A delivery plan row with an actual quantity d_actqty greater than 0 has
					// already shipped. It keeps update and cannot be deleted.
					if(((BigDecimal)this.getModel().getValue("d_actqty", e.getRowIndexs()[0])).doubleValue() > 0) {
						//已发生业务，不允许删除
						bill.setValue("delentrychangetype", ChangeTypeEnum.UPDATE.getValue(), e.getRowIndexs()[0]);
						this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行发货计划已发生业务，无法删除。", "XSalesOrderPlugin_4", "scmc-sm-formplugin", new Object[0]),e.getRowIndexs()[0] + 1));
					} else {
						//未发生业务，标记为取消
						bill.setValue("delentrychangetype", ChangeTypeEnum.CANCEL.getValue(), e.getRowIndexs()[0]);
						this.getView().setEnable(true, e.getRowIndexs()[0], new String[]{"delentrychangetype"});
						this.getView().setEnable(false, new String[]{BTN_DELETEROW_DELIVER});
						this.getView().setEnable(true, new String[]{BTN_MODIFY_DELIVER});
						this.getView().setEnable(false, new String[]{PLAN_DELETEROW});
						String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
						for(int i = 0; i < rows.length; i++) {
							this.getView().setEnable(false, rows[i], allDeliverFields);
						}
					}
					// 取消删除
					e.setCancel(true);
				} else {
					// 操作签为增行时直接删除
					if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.getValue("delentrychangetype", e.getRowIndexs()[0]))) {
						// Added delivery plan rows are removed by the framework after their
						// change-type cell is locked.
						this.getView().setEnable(false, e.getRowIndexs()[0], new String[]{"delentrychangetype"});
					} else {
						// 取消删除
						e.setCancel(true);
					}
				}
			}
		}
	}

	/**
	 * Clears the nested-delete flag in case a kit delete set it, then redraws billentry. The data
	 * binding then runs again with the flag gone and recomputes field locks.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		this.getPageCache().remove(EXPANDKITBEFOREDELETE);
		this.getView().updateView("billentry");
	}

	/**
	 * Handles field changes only for manually created bills, as decided by BillImportHelper from
	 * the billcretype page-cache value. It also honours the stop flag, so values reset by this
	 * plugin do not trigger it again.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String billcretype = this.getPageCache().get("billcretype");
		if (!BillImportHelper.isManual(billcretype)) {
			return;
		}

		if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}

		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		switch (fieldKey) {
		// Line type changes are handled per changed row, and only when CommonUtils reports a real
		// change.
		case "linetype":
			for (int i = 0; i < changeSet.length; i++) {
				if (CommonUtils.isRealChanged(changeSet[i])) {
					changeLineType(changeSet[i].getOldValue(), changeSet[i].getNewValue(), changeSet[i].getRowIndex());
				}
			}
			break;
		case "discounttype":
			for (int i = 0; i < changeSet.length; i++) {
				if (CommonUtils.isRealChanged(changeSet[i])) {
					// Choosing the fixed-discount type is rejected and the old value is set back.
					// That reset re-enters this handler with a value that is not the fixed
					// discount, so it does not loop.
					if (DiscountTypeEnum.FIXEDDIS.getValue().equals(changeSet[i].getNewValue())) {
						// 旧变更不支持折扣额，提示并恢复原折扣方式
						this.getView().showTipNotification(ResManager.loadKDString("旧变更不支持折扣方式为“折扣额”，请切换到新变更。", "XSalesOrderPlugin_9", "scmc-sm-formplugin", new Object[0]));
						this.getModel().setValue("discounttype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
					}
				}
			}
			break;
		}
	}

	/**
	 * Reacts to a line type change on one row. Added rows may need their material cleared after a
	 * confirm; for existing rows, only the supplytrans field is adjusted.
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// 行类型被清空时恢复原值
		if (oldValue != null && newValue == null) {
			// The stop and release calls around the restore keep propertyChanged from handling the
			// restored value as a new change.
			PropertyChangeHelper.stopPropertyChange(this.getPageCache());
			this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			PropertyChangeHelper.releasePropertyChange(this.getPageCache());
			return;
		}

		// Only add-new rows can lose their material. Rows taken from the order keep it, and for
		// them only supplytrans is checked, in the else branch below.
		if (ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue("entrychangetype", rowIndex))) {
			DynamicObject entryMaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
			// 物料的服务属性包含新行类型的服务属性时，无需清除物料
			DynamicObject materialMaster = entryMaterial != null ? entryMaterial.getDynamicObject("masterid") : null;
			if (materialMaster != null && newValue != null) {
				DynamicObjectCollection materialServiceAttribute = materialMaster
						.getDynamicObjectCollection("serviceattribute");
				if (materialServiceAttribute != null) {
					// The material master's serviceattribute entries give a list of fbasedataid_id
					// values. When the new line type's service attribute id is among them, the
					// material fits the new line type and the method returns without a prompt.
					List<Object> attributeIds = materialServiceAttribute.stream()
							.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
					long newServiceAttributeId = ((DynamicObject) newValue).getDynamicObject("serviceattribute")
							.getLong("id");
					if (attributeIds.contains(newServiceAttributeId)) {
						return;
					}
				}
			}
			
			//如果套件销售打开，则需要根据套件父行，子行类型提示不同的提示
			if(KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName())) {
				String productType = (String)this.getModel().getValue("producttype", rowIndex);
				// Kit parent: the confirm warns that the children will be deleted too. The old
				// line type is cached for a "No" answer, and the callback finds the row through
				// the current row index.
				if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息并联动删除对应套件子项物料，是否切换？", "XSalesOrderPlugin_11", "scmc-sm-formplugin", new Object[0]);
					ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
					this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
					this.getView().getPageCache().put(CACHE_KITLINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
					return;
				} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
					// A child of a non-adjustable kit needs no prompt: its parent has both a bom
					// and a material whose kitstructctl is NONADJ, so its material stays as it is.
					DynamicObject parentRow = getParentEntry(rowIndex);
					if (parentRow != null) {
						DynamicObject kitBom = parentRow.getDynamicObject("bom");
						DynamicObject material = parentRow.getDynamicObject("material");
						if (kitBom != null && material != null
								&& KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
							return;
						}
					}
					String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "XSalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]);
					ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
					this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
					this.getView().getPageCache().put(CACHE_KITLINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
					return;
				}
			}

			// For rows that are not kit rows, the row index is passed as the confirm's custom
			// value so the callback can act on that exact row.
			final ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
			this.getView().showConfirm(null,
					ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "XSalesOrderPlugin_10", "scmc-sm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));

			// The cache is filled after showConfirm. This is fine because the callback only runs
			// once the user answers.
			this.getView().getPageCache().put(CACHE_LINETYPE,
					oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
		} else {
			//按行类型是否出库控制供应转移字段
			if(this.getControl("supplytrans") != null) {
				// A line type without storageout locks supplytrans and clears it to false; a line
				// type with storageout unlocks supplytrans.
				DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", rowIndex);
				if(lineType != null) {
					Boolean storageout = lineType.getBoolean("storageout");
					if(!storageout) {
						this.getView().setEnable(false, rowIndex, "supplytrans");
						this.getModel().setValue("supplytrans", false, rowIndex);
					}else{
						this.getView().setEnable(true, rowIndex, "supplytrans");
					}
				}
			}
		}
	}

	/**
	 * Finishes the two line-type confirms. "Yes" clears the row's material (for a kit parent,
	 * after deleting its children); "No" restores the cached line type without raising another
	 * change.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		switch (key) {
		case CONFIRM_LINETYPE:
			// Without a row index in the custom value, there is no row to act on, so the callback
			// does nothing.
			if (messageBoxClosedEvent.getCustomVaule() == null) {
				return;
			}
			int rowIndex = Integer.parseInt(messageBoxClosedEvent.getCustomVaule());
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// The changeForceRowMaterial flag is present only while the material is cleared
				// and is removed right after.
				this.getPageCache().put("changeForceRowMaterial", "true");
				this.getModel().setValue("material", null, rowIndex);
				this.getPageCache().remove("changeForceRowMaterial");
				//按行类型是否出库控制供应转移字段
				if(this.getControl("supplytrans") != null) {
					DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", rowIndex);
					if(lineType != null) {
						Boolean storageout = lineType.getBoolean("storageout");
						if(!storageout) {
							this.getModel().setValue("supplytrans", false, rowIndex);
						}
					}
				}
			} else {
				// 精准更新对应行的行类型，不影响其他行的数据
				String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
				// The value is set between beginInit and endInit, so the restore raises no
				// property change and does not prompt again. updateView then pushes only that cell
				// to the screen, and the cached id is dropped afterwards.
				getModel().beginInit();
				this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
				getModel().endInit();
				this.getView().updateView("linetype", rowIndex);
				this.getView().getPageCache().remove(CACHE_LINETYPE);
				//按行类型是否出库控制供应转移字段
				if(this.getControl("supplytrans") != null) {
					DynamicObject lineType = (DynamicObject)this.getModel().getValue("linetype", rowIndex);
					if(lineType != null) {
						Boolean storageout = lineType.getBoolean("storageout");
						if(!storageout) {
							this.getView().setEnable(false, rowIndex, "supplytrans");
							this.getModel().setValue("supplytrans", false, rowIndex);
						}else{
							this.getView().setEnable(true, rowIndex, "supplytrans");
						}
					}
				}
			}
			break;
		case CONFIRM_KITLINETYPE:
			// The kit confirm carries no row index, so the current billentry row is used. This
			// assumes the changed row is still current when the user answers.
			int kitRowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			if(MessageBoxResult.Yes.equals(result)) {
				String productType = (String)this.getModel().getValue("producttype", kitRowIndex);
				if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					// On "Yes" for a parent, all of its children (cancelled ones included) are
					// deleted as one batch. The flag is set to "true" so that beforeDeleteRow
					// accepts a multi-row delete and takes the kit path, and it is set to "false"
					// afterwards.
					List<Integer> childIndexList = getAllChildEntry(kitRowIndex);
					if(childIndexList != null && !childIndexList.isEmpty()) {
						Integer[] temp = childIndexList.toArray(new Integer[0]);
						int [] intArray = new int[temp.length];
						for(int i=0; i< temp.length; i++) {
							intArray[i] = temp[i];
						}
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
					}
				}
				
				// The material of the switched row is then cleared and the whole view is redrawn,
				// since rows may have been removed.
				this.getPageCache().put("changeForceRowMaterial", "true");
				this.getModel().setValue("material", null, kitRowIndex);
				this.getPageCache().remove("changeForceRowMaterial");
				this.getView().updateView();
			} else {
				// "No" restores the cached kit line type in init mode and refreshes that cell; the
				// cache entry is left in place.
				String lineTypeId = this.getView().getPageCache().get(CACHE_KITLINETYPE);
				getModel().beginInit();
				this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), kitRowIndex);
				getModel().endInit();
				this.getView().updateView("linetype", kitRowIndex);
			}
			break;
		}
	}

	/**
	 * Gives freshly added rows the add-new marker and locks the marker cell. For billentry it also
	 * sets field enablement, the kit rules and the amount columns, and the modify button of the
	 * entry is turned off.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		IDataModel bill = this.getModel();
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rows = e.getRowDataEntities();
		if("billentry".equals(entryName)) {
			if(rows != null) {
				IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
				Boolean inputAmount = (Boolean)this.getModel().getValue("inputamount");
				String[] allBillFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
				String[] enableBillFields = getEntryEnableField();
				// 公用获取不可编辑字段方法
				String[] disableBillFields = getDifferentFromString(allBillFields, enableBillFields);
				// The set enabled for each new row is all billentry fields minus the whitelist;
				// when inputamount is set, it is all fields minus the back-end whitelist instead.
				for (RowDataEntity row: rows) {
					bill.setValue("entrychangetype", ChangeTypeEnum.ADDNEW.getValue(), row.getRowIndex());
					this.getView().setEnable(false, row.getRowIndex(), "entrychangetype");
					if(inputAmount) {
						String[] backEnableFields = BACK_ENABLE_BILL_ENTRY_FIELDS;
						disableBillFields = getDifferentFromString(allBillFields, backEnableFields);
					}
					// The kit-governed fields of the row are taken out of the set, so enabling
					// here does not undo the kit locks that setKitRowEnable applies below.
					if(KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName())) {
						String[] kitEnableField = getKitEnableField(row.getRowIndex());
						if(kitEnableField != null && kitEnableField.length > 0) {
							disableBillFields = getDifferentFromString(disableBillFields, kitEnableField);
						}
					}
					
					this.getView().setEnable(true, row.getRowIndex(), disableBillFields);
				}
			}
			
			this.getView().setEnable(false,new String[]{BTN_MODIFY_ENTRY});
			
			// Unless the page cache holds inputamount "1", the amountandtax and amount columns are
			// locked for the whole column (row index -1), so new rows cannot take a typed amount.
			if(!"1".equals(this.getPageCache().get("inputamount"))) {
				this.getView().setEnable(false, -1, "amountandtax");
				this.getView().setEnable(false, -1, "amount");
			}
			
			// Kit enablement is computed for the new rows only, from their indexes.
			if(rows != null && rows.length > 0) {
				if(KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName())) {
					int[] rowIndexs = new int[rows.length];
					for(int i=0; i<rows.length; i++) {
						rowIndexs[i] = rows[i].getRowIndex();
					}
					setKitRowEnable(rowIndexs);
				}
			}
		}else if("recplanentry".equals(entryName)) {
			// Added receipt plan rows get the add-new marker with the marker cell locked, and
			// modify is turned off.
			for (RowDataEntity row: rows) {
				bill.setValue("recentrychangetype", ChangeTypeEnum.ADDNEW.getValue(), row.getRowIndex());
				this.getView().setEnable(false, row.getRowIndex(), "recentrychangetype");
			}
			this.getView().setEnable(false,new String[]{BTN_MODIFY_PAY});
		}else if("orderdeliverentry".equals(entryName)) {
			// Added delivery plan rows are treated in the same way, with delentrychangetype and
			// the deliver modify button.
			for (RowDataEntity row: rows) {
				bill.setValue("delentrychangetype", ChangeTypeEnum.ADDNEW.getValue(), row.getRowIndex());
				this.getView().setEnable(false, row.getRowIndex(), "delentrychangetype");
			}
			this.getView().setEnable(false,new String[]{BTN_MODIFY_DELIVER});
		}
	}

	/**
	 * 
	* @methodDesc: 根据是否按比例获取 可编辑字段
	* @param: @param isPayRate是否按比例
	* @param: @return
	* @return: String[] 返回可编辑的子表字段
	 */
	private String[] getEnablePayEntryField(boolean isPayRate) {
		if (isPayRate) {
			String[] fields = isPayRateTrue;
			return fields;
		} else {
			String[] fields = isPayRateFalse;
			return fields;
		}
	}

	/**
	 * 
	 * @methodDesc: 两个数组 差集方法
	 * @param: @param s1
	 * @param: @param s2
	 * @param: @return
	 * @return: String[]
	 */
	private String[] getDifferentFromString(String[] s1, String[] s2) {
		HashSet<String> hs1 = new HashSet<>(Arrays.asList(s1));
		HashSet<String> hs2 = new HashSet<>(Arrays.asList(s2));
		hs1.removeAll(hs2);
		return hs1.toArray(new String[0]);
	}

	/**
	 * 
	 * @methodDesc: 获取单据不可见字段
	 * @param: @return
	 * @return: String[]
	 */
	private String[] getUnVisibleField() {
		String[] fields = new String[] {};
		return fields;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		try(TraceSpan span = Tracer.create("XSalesOrderPlugin","afterBindData")){
			// Rows without data are removed before the row counts below are read, so the loops
			// only visit real rows.
			this.getModel().clearNoDataRow();
			this.getModel().forceClearNoDataRow();
			IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
			// Receipt plan rows follow the same rule as billentry in entryGridBindData: update
			// rows open only the rate or amount whitelist, and cancel rows lock every field.
			int reccount = this.getModel().getEntryRowCount("recplanentry");
			String[] allPayFields = MetaDataHelper.getAllPropertyName4Entry(dt, "recplanentry");
			String[] enablePayFields = getEnablePayEntryField((Boolean.parseBoolean(this.getModel().getValue("ispayrate").toString())));
			String[] disablePayFields = getDifferentFromString(allPayFields, enablePayFields);
			for (int i = 0; i < reccount; i++) {
				String changeType = (String)this.getModel().getValue("recentrychangetype", i);
				if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
					this.getView().setEnable(false, i, disablePayFields);
				} else if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
					this.getView().setEnable(false, i, allPayFields);
				}
			}
			
			// Delivery plan rows: update rows open only the plan date, quantity and remark fields,
			// and cancel rows lock every field.
			int delivercount = this.getModel().getEntryRowCount("orderdeliverentry");
			String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt, "orderdeliverentry");
			String[] enableDeliverFields = ENABLE_DELIVER_ENTRY_FIELDS;
			String[] disableDeliverFields = getDifferentFromString(allDeliverFields, enableDeliverFields);
			for(int i=0; i<delivercount; i++) {
				String changeType = (String)this.getModel().getValue("delentrychangetype", i);
				if(ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
					this.getView().setEnable(false, i, disableDeliverFields);
				} else if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
					this.getView().setEnable(false, i, allDeliverFields);
				}
			}
			// 不可见字段
			this.getView().setVisible(false, this.getUnVisibleField());

			// 录入金额时按是否含税控制金额字段
			if (!"1".equals(this.getPageCache().get("inputamount")) && (Boolean) this.getModel().getValue("inputamount")) {
				// 含税时价税合计可编辑、金额不可编辑，反之亦然
				Boolean istax = (Boolean) this.getModel().getValue("istax");
				// With amount input on but the page-cache flag not "1", exactly one amount column
				// is editable: amountandtax when the bill is tax-inclusive (istax), otherwise
				// amount.
				if (istax) {
					this.getView().setEnable(true, -1, "amountandtax");
					this.getView().setEnable(false, -1, "amount");
				} else {
					this.getView().setEnable(false, -1, "amountandtax");
					this.getView().setEnable(true, -1, "amount");
				}
			}
			
			// Kit columns are recomputed for every billentry row last, so they override the locks
			// set above.
			int rowCount = this.getModel().getEntryRowCount("billentry");
			for(int i = 0; i < rowCount; i++) {
				setKitPriceColumnEnable(i);
			}
		}
	}

	/**
	 * Updates the toolbar for the clicked row. A cancelled row offers modify only; any other row
	 * offers delete, and for billentry also add plan row. Clicking row -1 (no row) changes
	 * nothing.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		if (evt.getSource() instanceof EntryGrid) {
			if (row != -1) {
				String key = ((EntryGrid) evt.getSource()).getKey();
				if ("billentry".equals(key)) {
					String changeType = (String) this.getModel().getValue("entrychangetype", row);
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						this.getView().setEnable(true, new String[]{BTN_MODIFY_ENTRY});
						this.getView().setEnable(false, new String[]{BTN_DELETEROW_ENTRY});
						this.getView().setEnable(false, new String[]{BTN_PLAN_ADDROW});
						// Making the clicked row current loads its delivery plans into the
						// subgrid. Under a cancelled material row, every plan row is then locked.
						this.getModel().setEntryCurrentRowIndex("billentry", row);
						SubEntryGrid control = this.getControl("orderdeliverentry");
						String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(this.getModel().getDataEntityType(), "orderdeliverentry");
						if(control != null) {
							int entryRowCount = this.getModel().getEntryRowCount("orderdeliverentry");
							for(int i = 0; i < entryRowCount; i++) {
								this.getView().setEnable(false, i, allDeliverFields);
							}
						}
					}else{
						// Under a material row that is not cancelled, only the cancelled plan rows
						// are locked and the rest keep their state.
						this.getModel().setEntryCurrentRowIndex("billentry", row);
						SubEntryGrid control = this.getControl("orderdeliverentry");
						String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(this.getModel().getDataEntityType(), "orderdeliverentry");
						if(control != null) {
							int entryRowCount = this.getModel().getEntryRowCount("orderdeliverentry");
							for(int i = 0; i < entryRowCount; i++) {
								String deliverChangeType = (String) this.getModel().getValue("delentrychangetype", i);
								if(ChangeTypeEnum.CANCEL.getValue().equals(deliverChangeType)) {
									this.getView().setEnable(false, i, allDeliverFields);
								}
							}
						}
						this.getView().setEnable(false, new String[]{BTN_MODIFY_ENTRY});
						this.getView().setEnable(true, new String[]{BTN_DELETEROW_ENTRY});
						this.getView().setEnable(true, new String[]{BTN_PLAN_ADDROW});
					}
				}else if("recplanentry".equals(key)) {
					String changeType = (String) this.getModel().getValue("recentrychangetype", row);
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						this.getView().setEnable(true, new String[]{BTN_MODIFY_PAY});
						this.getView().setEnable(false, new String[]{BTN_DELETEROW_PAY});
						this.getView().setEnable(false, new String[]{REC_DELETEROW});
					}else{
						this.getView().setEnable(false, new String[]{BTN_MODIFY_PAY});
						this.getView().setEnable(true, new String[]{BTN_DELETEROW_PAY});
						this.getView().setEnable(true, new String[]{REC_DELETEROW});
					}
				}else if("orderdeliverentry".equals(key)) {
					String changeType = (String) this.getModel().getValue("delentrychangetype", row);
					
					  // The plan row's parent is its material row. When that parent is cancelled,
					  // all delivery buttons are turned off and the handler returns, whatever the
					  // plan row's own marker is.
					  Optional parentOpt = Optional.ofNullable (this.getModel(). getEntryEntity("orderdeliverentry").get(row).getParent());
					  if (parentOpt.isPresent() && ChangeTypeEnum.CANCEL.getValue().equals(((DynamicObject) parentOpt. get()).getString("entrychangetype")) ) {
						  this.getView().setEnable (false, new String[]{BTN_MODIFY_DELIVER}); 
					      this.getView().setEnable(false, new String[] { BTN_DELETEROW_DELIVER });
						  this.getView().setEnable (false, new String[]{PLAN_DELETEROW});
						  return ; 
					}
					 
					
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						this.getView().setEnable(true, new String[]{BTN_MODIFY_DELIVER});
						this.getView().setEnable(false, new String[]{BTN_DELETEROW_DELIVER});
						this.getView().setEnable(false, new String[]{PLAN_DELETEROW});
					}else{
						this.getView().setEnable(false, new String[]{BTN_MODIFY_DELIVER});
						this.getView().setEnable(true, new String[]{BTN_DELETEROW_DELIVER});
						this.getView().setEnable(true, new String[]{PLAN_DELETEROW});
					}
				} 
			}

		}
	}
	
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowDoubleClick(evt);
	}

	// 获取可编辑关键字 -子类实现
	protected String[] getEnableField() {
		return ENABLE_FIELDS;
	}

	/**
	 * Material entry whitelist used by entryGridBindData and afterAddRow. A subclass can widen or
	 * narrow it.
	 */
	protected String[] getEntryEnableField() {
		return ENABLE_BILL_ENTRY_FIELDS;
	}

	/**
	 * Exposes the delivery plan whitelist to subclasses.
	 */
	protected String[] getEnableDeliverEntrySynField() {
		return ENABLE_DELIVER_ENTRY_FIELDS;
	}
	
	/**
	* 获取套件父行对应的所有套件子行索引
	* @param: @param parentRowIndex套件父行索引
	* @param: @return
	* @return: List<Integer>
	 */
	private List<Integer> getAllChildEntry(int parentRowIndex){
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<Integer>();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for(int i=0; i< rowCount; i++) {
			Long pID = (Long)this.getModel().getValue("kitpid", i);
			String productType = (String)this.getModel().getValue("producttype", i);
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				childEntryList.add(i);
			}
		}
		
		return childEntryList;
	}
	
	private List<Integer> getAllNotCancelChildEntry(int parentRowIndex){
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<Integer>();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for(int i=0; i< rowCount; i++) {
			Long pID = (Long)this.getModel().getValue("kitpid", i);
			String productType = (String)this.getModel().getValue("producttype", i);
			String changeType = (String)this.getModel().getValue("entrychangetype", i);
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()
					&& !ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
				childEntryList.add(i);
			}
		}
		
		return childEntryList;
	}
	
	/**
	 * Scans the full bill entity for the first KITPARENT row with the same kitpid as the child. It
	 * returns that row object, or null when no parent exists.
	 */
	private DynamicObject getParentEntry(int childRowIndex) {
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
		Long pID = (Long)this.getModel().getValue("kitpid", childRowIndex);
		DynamicObject parentEntry = null;
		for(DynamicObject entry: entrys) {
			Long entryPid = entry.getLong("kitpid");
			String productType = entry.getString("producttype");
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
				parentEntry = entry;
				break;
			}
		}
		
		return parentEntry;
	}
	
	/**
	 * Same lookup as getParentEntry, but through the model, returning the parent's row index or
	 * null.
	 */
	private Integer getParentRowIndex(int childRowIndex) {
		DynamicObject childRowEntry = this.getModel().getEntryRowEntity("billentry", childRowIndex);
		Long parentPid = childRowEntry.getLong("kitpid");
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for(int i=0; i< rowCount; i++) {
			Long pID = (Long)this.getModel().getValue("kitpid", i);
			String productType = (String)this.getModel().getValue("producttype", i);
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				return i;
			}
		}
		
		return null;
	}
	
	/**
	 * 
	* 获取套件行需要保持禁用的字段
	* @param: @param rowIndex套件父行或套件子行索引
	* @param: @return
	* @return: String[]
	 */
	private String[] getKitEnableField(int rowIndex) {
		Set<String> enableField = new HashSet<>(8);
		Set<String> enableColumn = new HashSet<String>();
		enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		// The amount and quantity field list is derived from the bill entity by KitSalesHelper and
		// added to the fixed kit price fields.
		List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(this.getModel().getDataEntity(true), "billentry");
		enableColumn.addAll(amountAndQtyFields);
		
		String productType = (String)this.getModel().getValue("producttype", rowIndex);
		String priceModel = (String)this.getModel().getValue("pricemodel", rowIndex);
		String transferModel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
		
		if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			if(PriceModelEnum.CHILD.getValue().equals(priceModel)) {
				enableField.addAll(enableColumn);
			}
		} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			if(PriceModelEnum.PARENT.getValue().equals(priceModel)) {
				enableField.addAll(enableColumn);
			}
			
			if(KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
				enableField.addAll(Arrays.asList("entrysettleorg", "e_stockorg", "deliverydate", "iscontrolday", "deliveradvdays", "deliverdelaydays"));
			}
			enableField.addAll(Arrays.asList("iscontrolqty", "deliverratedown", "deliverrateup", "supplytrans", "purorg" , "supplier"));
		}
		
		return enableField.toArray(new String[0]);
	}
	
	private void setEntryEnable() {
		if (KitSalesHelper.isKitSale(getPageCache(),getModel().getDataEntityType().getName())) {
			int rowCount = this.getModel().getEntryRowCount("billentry");
			for(int i = 0; i < rowCount; i++) {
				setKitPriceColumnEnable(i);
			}
		}
	}
	
	/**
	 * Works out per row which columns kit rules lock and which they open, then applies all locks
	 * before all unlocks, so a column in both lists ends up enabled. Nothing happens while a kit
	 * flag is in the page cache.
	 */
	private void setKitPriceColumnEnable(int rowIndex) {
		if(!(StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITPARENTROW))
				|| StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITBEFOREDELETE)))) {
			List<String> lockColumns = new ArrayList<>(8);
			List<String> unlockColumns = new ArrayList<>(8);
			Set<String> enableColumn = new HashSet<String>();
			enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
			List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(this.getModel().getDataEntity(true), "billentry");
			enableColumn.addAll(amountAndQtyFields);
			
			// A row is locked when its price is driven by the other side of the kit: a parent with
			// child pricing, or a child with parent pricing. Otherwise, kit rows are unlocked.
			boolean isLock = false;
			boolean isUnLock = false;
			String productType = (String)this.getModel().getValue("producttype", rowIndex);
			String priceModel = (String)this.getModel().getValue("pricemodel", rowIndex);
			if(ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				if(PriceModelEnum.CHILD.getValue().equals(priceModel)) {
					isLock = true;
				} else {
					isUnLock = true;
				}
			} else if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				if(PriceModelEnum.PARENT.getValue().equals(priceModel)) {
					isLock = true;
				} else {
					isUnLock = true;
				}
			}
			
			if(isLock) {
				lockColumns.addAll(enableColumn);
			}
			
			// Unlocked price columns still stay locked on a cancelled row, so a cancelled row
			// never receives any unlock.
			if(isUnLock) {
				String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
				for(String column: enableColumn) {
					if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						lockColumns.add(column);
					} else {
						unlockColumns.add(column);
					}
				}
			}
			
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				//对于不调整的子件物料，在界面上将数量、辅助数量、单位、物料字段控制不可编辑
				DynamicObject parentRow = getParentEntry(rowIndex);
				if(parentRow != null) {
					DynamicObject kitBom = parentRow.getDynamicObject("bom");
					DynamicObject material = parentRow.getDynamicObject("material");
					if (kitBom != null && material != null
							&& KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
						lockColumns.add("qty");
						lockColumns.add("auxqty");
						lockColumns.add("unit");
						lockColumns.add("material");
					} else {
						// For adjustable kits, the auxiliary quantity opens only when the row has
						// an auxiliary unit and is not cancelled.
						String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
						if(!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
							DynamicObject auxUnit = (DynamicObject)this.getModel().getValue("auxunit", rowIndex);
							if(auxUnit != null) {
								unlockColumns.add("auxqty");
							}
						}
					}
				}
			}
			
			if(ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				String transfermodel = (String)this.getModel().getValue("kittransfermodel", rowIndex);
				// With kit transfer, the child's stock organisation and delivery columns follow
				// the kit and stay locked. With non-kit transfer, they are open unless the row is
				// cancelled. Any other transfer value leaves them untouched.
				if(KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
					lockColumns.add("e_stockorg");
					lockColumns.add("deliverydate");
					lockColumns.add("iscontrolday");
					lockColumns.add("deliveradvdays");
					lockColumns.add("deliverdelaydays");
				} else if(KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)){
					String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
					for(String column: deliverColumns) {
						if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
							lockColumns.add(column);
						} else {
							unlockColumns.add(column);
						}
					}
				}
				// Quantity control, supply transfer, purchase organisation and supplier are always
				// locked on child rows.
				lockColumns.add("iscontrolqty");
				lockColumns.add("deliverratedown");
				lockColumns.add("deliverrateup");
				lockColumns.add("supplytrans");
				lockColumns.add("purorg");
				lockColumns.add("supplier");
			}
			
			// A cancelled row locks every billentry field, whether or not it is a kit row. This is
			// why entryGridBindData calls this method for all rows.
			String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
			if(ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
				IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
				String[] allBillFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
				lockColumns.addAll(Arrays.asList(allBillFields));
			}
			
			if(lockColumns != null && !lockColumns.isEmpty()) {
				for(String column: lockColumns) {
					this.getView().setEnable(false, rowIndex, column);
				}
			}
			
			if(unlockColumns != null && !unlockColumns.isEmpty()) {
				for(String column: unlockColumns ) {
					this.getView().setEnable(true, rowIndex, column);
				}
			}
		}
	}
	
	/**
	 * A null array is ignored; otherwise, the kit rules are applied to each listed row.
	 */
	private void setKitRowEnable(int[] rowIndexs) {
		if(rowIndexs == null) {
			return;
		}
		for(int rowIndex: rowIndexs) {
			setKitPriceColumnEnable(rowIndex);
		}
	}
	
}
