/*
 * Handles the form events of a sales-order change bill whose material rows live in "billentry",
 * each row holding its own "orderdeliverentry" delivery rows. Row change types (add new, update,
 * cancel) cascade from a material row to its delivery rows, both on manual edits and after import.
 * In kit sales, parent and child rows are linked by equal "kitpid" values, and
 * setKitPriceColumnEnable locks or unlocks each row's price, quantity and delivery columns from
 * product type, price model, change type and the change model's disabled fields. The page cache
 * carries the previous line type id from a field change to its confirm callback. It also holds
 * flags such as "changeForceRowMaterial" and "isConfirmDeleteKitRow", which are set only around a
 * single model call.
 */
package kd.scmc.sm.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.helper.AmountCalcHelper;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单变更单插件
 */
public class XSSalesOrderPlugin extends AbstractBillPlugIn
		implements BeforeF7SelectListener, EntryGridBindDataListener, RowClickEventListener {

	/**
	 * Toolbar item key matched in beforeItemClick to guard the option-configuration action.
	 */
	public static final String SELCONFIG = "selconfig";
	/**
	 * Page-cache key, also used below as a literal; it is "true" only while confirmCallBack
	 * deletes the child rows of a kit parent.
	 */
	private static final String ISCONFIRMDELETEKITROW = "isConfirmDeleteKitRow";
	/**
	 * Callback id of the plain line-type confirm dialog; confirmCallBack reads the row index from
	 * the dialog's custom value.
	 */
	private static final String CONFIRM_LINETYPE = "confirm_linetype";
	/**
	 * Page-cache key holding the previous line type primary key as a string, so the No answer of
	 * the plain line-type confirm can restore it.
	 */
	private static final String CACHE_LINETYPE = "cache_linetype";
	/**
	 * Page-cache key read by beforeDeleteRow; when it holds "true", the cancel-to-update revert
	 * runs even if no kit parent row is being deleted.
	 */
	private static final String ISCANCELDELROWBECBOM = "isCancelDelRowBecBom";
	/**
	 * Callback id of the kit line-type confirm; unlike the plain one, its callback works on the
	 * entry's current row.
	 */
	private static final String CONFIRM_KITLINETYPE = "confirmXKitLineType";
	/**
	 * Page-cache key holding the previous line type id for the kit line-type confirm.
	 */
	private static final String CACHE_KITLINETYPE = "cacheXKitLineType";
	/**
	 * Delivery columns of a non-kit transfer child row, each locked or unlocked on its own in
	 * setKitPriceColumnEnable; the kit-transfer branch locks the same five names written as
	 * literals.
	 */
	private static final String[] deliverColumns = new String[] { "e_stockorg", "deliverydate", "iscontrolday",
			"deliveradvdays", "deliverdelaydays" };

	/**
	 * Each control is checked for null before a listener is added, so a layout without that
	 * toolbar or grid does not fail here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "advcontoolbarap2" });
		Toolbar tbmainentry = this.getView().getControl("tbmainentry");
		if (tbmainentry != null) {
			tbmainentry.addItemClickListener(this);
		}
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addRowClickListener(this);
			entry.addDataBindListener(this);
		}
		Toolbar deliverToolbar = this.getView().getControl("tbdeliverentry");
		if (deliverToolbar != null) {
			deliverToolbar.addItemClickListener(this);
		}
	}

	/**
	 * Adds the bind listener on "billentry" at initialize as well, so entryGridBindData receives
	 * that grid's bind events.
	 */
	@Override
	public void initialize() {
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addDataBindListener(this);
		}
	}

	/**
	 * Cancels toolbar actions that the current row's state does not allow; each case first returns
	 * if an earlier listener has already cancelled the event.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {

		String itemKey = e.getItemKey();
		switch (itemKey) {
		case SELCONFIG:
			if (e.isCancel()) {
				return;
			}
			AbstractGrid billentry = this.getControl("billentry");
			// A focus row of -1 means no row is focused, and the option-config action is then left
			// to run.
			int focusEntryRow = billentry.getEntryState().getFocusRow();
			if (focusEntryRow == -1) {
				return;
			}
			String changetype = (String) this.getModel().getValue("entrychangetype", focusEntryRow);
			if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
				this.getView().showTipNotification(ResManager.loadKDString("取消行不允许选配。", "XSSalesOrderPlugin_0",
						"scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// An update row may change its configuration only when all six linked quantities are
			// null or zero; for example, associatedqty 0 with backqty 2 shows the notice and
			// cancels. Add-new rows, and any other change type, pass through.
			if (ChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
				BigDecimal associatedQty = (BigDecimal) this.getModel().getValue("associatedqty", focusEntryRow);
				BigDecimal purJoinQty = (BigDecimal) this.getModel().getValue("purjoinqty", focusEntryRow);
				BigDecimal arJoinQty = (BigDecimal) this.getModel().getValue("arjoinqty", focusEntryRow);
				BigDecimal cfmJoinQty = (BigDecimal) this.getModel().getValue("cfmjoinqty", focusEntryRow);
				BigDecimal transapplyqty = (BigDecimal) this.getModel().getValue("transapplyqty", focusEntryRow);
				BigDecimal backqty = (BigDecimal) this.getModel().getValue("backqty", focusEntryRow);

				if ((associatedQty == null || associatedQty.compareTo(BigDecimal.ZERO) == 0)
						&& (purJoinQty == null || purJoinQty.compareTo(BigDecimal.ZERO) == 0)
						&& (arJoinQty == null || arJoinQty.compareTo(BigDecimal.ZERO) == 0)
						&& (cfmJoinQty == null || cfmJoinQty.compareTo(BigDecimal.ZERO) == 0)
						&& (transapplyqty == null || transapplyqty.compareTo(BigDecimal.ZERO) == 0)
						&& (backqty == null || backqty.compareTo(BigDecimal.ZERO) == 0)) {
					return;
				}
				this.getView().showTipNotification(ResManager.loadKDString(
						"关联数量/关联应收数量/关联确认数量/关联采购数量/已调拨申请数量/已退库数量等于0时，才允许变更配置号。", "XSSalesOrderPlugin_1",
						"scmc-sm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			return;
		case "plan_modifyrow":
			if (e.isCancel()) {
				return;
			}
			// The delivery plan belongs to one material row, so a negative current index (no row
			// selected) cancels the action with an error.
			int materialEntryIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			if (materialEntryIndex < 0) {
				e.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("请选定物料明细行后再修改发货计划。",
						"XSalesOrderPlugin_12", "scmc-sm-formplugin", new Object[0]));
				return;
			}
			String entryChangeType = (String) this.getModel().getValue("entrychangetype", materialEntryIndex);
			if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("当前物料明细的变更方式为“取消”，不允许执行当前操作。",
						"XSalesOrderPlugin_13", "scmc-sm-formplugin", new Object[0]));
				return;
			}
			return;
		case "deleterow":
			if (e.isCancel()) {
				return;
			}
			// When the change model's "rowcancel" option is on, each selected row is first given
			// zero quantities and amounts, and its delivery rows are cascaded as for a cancelled
			// row; the delete event itself is not cancelled here.
			Boolean rowCancel = isEnableCancelQtyZero(this.getModel().getDataEntityType().getName());
			if (rowCancel != null && rowCancel) {
				EntryGrid cancelEntryGrid = getView().getControl("billentry");
				if (cancelEntryGrid != null) {
					int[] cancelRows = cancelEntryGrid.getSelectRows();
					if (cancelRows != null && cancelRows.length != 0) {
						for (int index : cancelRows) {
							getModel().setValue("qty", BigDecimal.ZERO, index);
							getModel().setValue("baseqty", BigDecimal.ZERO, index);
							getModel().setValue("auxqty", BigDecimal.ZERO, index);
							getModel().setValue("amount", BigDecimal.ZERO, index);
							getModel().setValue("taxamount", BigDecimal.ZERO, index);
							getModel().setValue("amountandtax", BigDecimal.ZERO, index);

							DynamicObject entryRow = getModel().getEntryRowEntity("billentry", index);
							if (entryRow == null) {
								continue;
							}
							DynamicObjectCollection deliverEntrys = entryRow
									.getDynamicObjectCollection("orderdeliverentry");
							if (deliverEntrys == null || deliverEntrys.isEmpty()) {
								continue;
							}
							// Add-new delivery rows are collected and removed after the loop,
							// because removing them inside the for-each would change the
							// collection during its own iteration.
							List<DynamicObject> needDelete = new ArrayList(8);
							for (DynamicObject dEntry : deliverEntrys) {
								String dChangeType = dEntry.getString("delentrychangetype");
								// An updated delivery row already exists on the original order, so
								// it is kept and marked cancelled; an add-new row is simply
								// dropped.
								if (ChangeTypeEnum.UPDATE.getValue().equals(dChangeType)) {
									dEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
								} else if (ChangeTypeEnum.ADDNEW.getValue().equals(dChangeType)) {
									needDelete.add(dEntry);
								}
							}
							if (!needDelete.isEmpty()) {
								deliverEntrys.removeAll(needDelete);
							}
						}
						// The delivery grid is refreshed once, after all selected rows have been
						// processed.
						this.getView().updateView("orderdeliverentry");
					} 
				}
			}
			return;
		}
		return;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only bills that BillImportHelper.isManual accepts for the cached "billcretype" are
		// handled here; afterImportData applies the change-type cascade to imported data itself.
		String billcretype = this.getPageCache().get("billcretype");
		if (!BillImportHelper.isManual(billcretype)) {
			return;
		}
		// changeLineType raises this stop flag while it restores a value, so the restore does not
		// re-enter this handler.
		if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		switch (fieldKey) {
		case "linetype":
			for (int i = 0; i < changeSet.length; i++) {
				// Each changed row is handled separately; change entries rejected by
				// CommonUtils.isRealChanged are skipped.
				if (!CommonUtils.isRealChanged(changeSet[i])) {
					continue;
				}
				this.changeLineType(changeSet[i].getOldValue(), changeSet[i].getNewValue(),
						changeSet[i].getRowIndex());
			}
			return;
		case "entrychangetype":
			for (int i = 0; i < changeSet.length; i++) {
				if (!CommonUtils.isRealChanged(changeSet[i])) {
					continue;
				}
				this.changeEntryChangeType(changeSet[i]);
			}
			return;
		case "inputamount":
			// The whole material grid is redrawn after an input-amount change.
			this.getView().updateView("billentry");
			return;
		}
		return;
	}

	/**
	 * Reacts to a line type change on one row. Clearing the field is reverted, and only add-new
	 * rows may raise a confirm dialog; every other row just re-evaluates the supplytrans lock.
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		if (oldValue != null && newValue == null) {
			// Restores the old line type with property changes stopped, so the field cannot be
			// left empty and this handler does not run again for the restore.
			PropertyChangeHelper.stopPropertyChange(this.getPageCache());
			this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			PropertyChangeHelper.releasePropertyChange(this.getPageCache());
			return;
		}
		if (ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue("entrychangetype", rowIndex))) {
			DynamicObject entryMaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
			DynamicObject materialMaster = entryMaterial != null
					? entryMaterial.getDynamicObject("masterid")
					: null;
			// 新行类型的服务属性已在物料服务属性中时无需确认
			if (materialMaster == null || newValue == null
					|| (materialMaster.getDynamicObjectCollection("serviceattribute")) == null
					|| !(materialMaster
							.getDynamicObjectCollection("serviceattribute")
									.stream()
									.map(dym -> dym
											.get("fbasedataid_id"))
						.collect(Collectors.toList()))
						.contains((((DynamicObject) newValue).getDynamicObject("serviceattribute")).getLong("id"))) {
				if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
					String productType = (String) this.getModel().getValue("producttype", rowIndex);
					String msg;
					// Switching a kit parent warns that its child rows will be deleted too. The
					// old line type id is cached, because the No answer must restore it.
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息并联动删除对应套件子项物料，是否切换？",
								"XSSalesOrderPlugin_3", "scmc-sm-formplugin", new Object[0]);
						ConfirmCallBackListener callBack = new ConfirmCallBackListener("confirmXKitLineType", this);
						this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
						this.getView().getPageCache().put("cacheXKitLineType",
								oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
						return;
					}
					if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
						DynamicObject parentRow = this.getParentEntry(rowIndex);
						if (parentRow != null) {
							DynamicObject kitBom = parentRow.getDynamicObject("bom");
							DynamicObject material = parentRow.getDynamicObject("material");
							// A child whose parent has a BOM and a NONADJ kit structure keeps the
							// new line type without any dialog.
							if (kitBom != null && material != null
									&& KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
								return;
							}
						}
						msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "XSSalesOrderPlugin_2",
								"scmc-sm-formplugin", new Object[0]);
						ConfirmCallBackListener callBack = new ConfirmCallBackListener("confirmXKitLineType", this);
						this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
						this.getView().getPageCache().put("cacheXKitLineType",
								oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
						return;
					}
				}
				// The row index travels as the dialog's custom value, so confirmCallBack knows
				// which row to clear or restore.
				ConfirmCallBackListener callBack = new ConfirmCallBackListener("confirm_linetype", this);
				this.getView().showConfirm(null,
						ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "XSSalesOrderPlugin_2",
								"scmc-sm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
				this.getView().getPageCache().put("cache_linetype",
						oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
				return;
			}
			return;
		}
		// Reached for rows whose change type is not add new.
		this.setSupplytransEnable(rowIndex);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// After the receivable plan rows change, their amounts are recalculated and the
		// unallocated remainder is updated through SalOrderRecPlanHelper.
		case "rec_modifyrow":
			SalOrderRecPlanHelper.reCalcuRecPlanAmount(getView());
			SalOrderRecPlanHelper.changeUnRemainAmount(getModel());
			break;
		case "modifyrow":
			// Restoring a kit row carries its kit partners along. A selected parent turns its
			// cancelled children back to update, and a selected child does the same for its
			// cancelled parent, with columns enabled or disabled per the change model.
			if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
				EntryGrid entryGrid = this.getView().getControl("billentry");
				int[] rows = entryGrid.getSelectRows();
				if (rows.length > 0) {
					IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
					String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
					String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, "billentry");
					// Starts with the selected rows so they are never reprocessed; add() returning
					// false also stops a partner row from being reverted twice. For example,
					// selecting child row 3 whose parent row 1 is cancelled reverts row 1 and
					// yields {1, 3}.
					Set<Integer> changedRows = new HashSet(8);
					for (int rowIndex : rows) {
						changedRows.add(rowIndex);
					}
					for (int rowIndex : rows) {
						String productType = (String) this.getModel().getValue("producttype", rowIndex);
						String changeType;
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
							for (Integer childRowIndex : childIndexList) {
								changeType = (String) this.getModel().getValue("entrychangetype", childRowIndex.intValue());
								if (ChangeTypeEnum.CANCEL.getValue().equals(changeType) && changedRows.add(childRowIndex)) {
									this.getModel().setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(),
											childRowIndex.intValue());
									this.getView().setEnable(Boolean.FALSE, childRowIndex.intValue(), unEnableProperty);
									this.getView().setEnable(Boolean.TRUE, childRowIndex.intValue(), enableProperty);
								}
							}
							continue;
						}
						if (!ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							continue;
						}
						Integer parentRowIndex = this.getParentRowIndex(rowIndex);
						if (parentRowIndex == null) {
							continue;
						}
						changeType = (String) this.getModel().getValue("entrychangetype", parentRowIndex.intValue());
						if (ChangeTypeEnum.CANCEL.getValue().equals(changeType) && changedRows.add(parentRowIndex)) {
							this.getModel().setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(),
									parentRowIndex.intValue());
							this.getView().setEnable(Boolean.FALSE, parentRowIndex.intValue(),
									unEnableProperty);
							this.getView().setEnable(Boolean.TRUE, parentRowIndex.intValue(),
									enableProperty);
						}
					}
					if (changedRows != null && !changedRows.isEmpty()) {
						Integer[] temp = changedRows.toArray(new Integer[0]);
						rows = new int[temp.length];
						for (int i = 0; i < temp.length; i++) {
							rows[i] = temp[i].intValue();
						}
						// Kit column locks are reapplied to the selected rows and to every
						// reverted partner row; the set's order does not matter here.
						this.setKitRowEnable(rows);
					}
				}
			}
			break;
		default:
			break;
		}
		// Runs after every item click, whatever the key.
		wbsAndProjectEnable();
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		// Import is refused with one cancel message when the sales-order parameter
		// "enablexssalorderbill" is off.
		Boolean isEnableXSSalOrderBill = (Boolean) BillParameterHelper.getSalesOrderParameter("enablexssalorderbill");
		if (!isEnableXSSalOrderBill) {
			String msg = ResManager.loadKDString(
					"请先启用“基础服务云>公共设置>单据参数”中销售订单的“启用新销售订单变更单”。",
					"SM-E-765042", "scmc-sm-formplugin", new Object[0]);

			List<String> errorMsgs = new ArrayList<String>();
			errorMsgs.add(msg);
			e.setCancelMessages(0, 0, 0, errorMsgs);
		}
	}

	/**
	 * Applies the change-type cascade of changeEntryChangeType directly to each imported material
	 * row, then recomputes header totals and the receivable plan.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel model = this.getModel();
		DynamicObjectCollection billEntry = model.getDataEntity(true).getDynamicObjectCollection("billentry");
		Boolean rowCancel = isEnableCancelQtyZero(model.getDataEntityType().getName());
		for (DynamicObject entry : billEntry) {
			DynamicObjectCollection deliverEntrys = entry
					.getDynamicObjectCollection("orderdeliverentry");
			String dChangeType;
			// Rows without delivery rows are skipped entirely, so the qty/amount zeroing below
			// only reaches cancelled rows that have at least one delivery row.
			if (!deliverEntrys.isEmpty()) {
				if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("entrychangetype"))) {
					List<DynamicObject> needDelete = new ArrayList(8);
					for (DynamicObject dEntry : deliverEntrys) {
						dChangeType = dEntry.getString("delentrychangetype");
						if (ChangeTypeEnum.UPDATE.getValue().equals(dChangeType)) {
							dEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
						} else if (ChangeTypeEnum.ADDNEW.getValue().equals(dChangeType)) {
							needDelete.add(dEntry);
						}
					}
					if (!needDelete.isEmpty()) {
						deliverEntrys.removeAll(needDelete);
					}
					if (rowCancel != null && rowCancel) {
						entry.set("qty", BigDecimal.ZERO);
						entry.set("baseqty", BigDecimal.ZERO);
						entry.set("auxqty", BigDecimal.ZERO);
						entry.set("amount", BigDecimal.ZERO);
						entry.set("taxamount", BigDecimal.ZERO);
						entry.set("amountandtax", BigDecimal.ZERO);
					}
				} else if (ChangeTypeEnum.UPDATE.getValue().equals(entry.getString("entrychangetype"))) {
					for (DynamicObject dEntry : deliverEntrys) {
						dChangeType = dEntry.getString("delentrychangetype");
						if (ChangeTypeEnum.CANCEL.getValue().equals(dChangeType)) {
							dEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
						}
					}
				}
			}
		}
		// calcTotalAmount returns header field keys mapped to their totals, and each one is
		// written to the header model.
		Map<String, BigDecimal> resultMap = AmountCalcHelper.calcTotalAmount(model.getDataEntity(true));
		for (Map.Entry<String, BigDecimal> amountEntry : resultMap.entrySet()) {
			model.setValue(amountEntry.getKey(), amountEntry.getValue());
		}

		SalOrderRecPlanHelper.reCalcuRecPlanAmount(getView());
		SalOrderRecPlanHelper.changeUnRemainAmount(model);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String backId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		int rowIndex;
		String lineTypeId;
		switch (backId) {
		case "confirm_linetype":
			// Without a custom value the row is unknown, so the dialog answer is ignored.
			if (event.getCustomVaule() == null) {
				return;
			}
			rowIndex = Integer.parseInt(event.getCustomVaule());
			if (event.getResult() == MessageBoxResult.Yes) {
				// The flag is present only during the material clear, so other handlers can tell
				// that this clear was forced by the line type switch.
				this.getPageCache().put("changeForceRowMaterial", "true");
				this.getModel().setValue("material", null, rowIndex);
				this.getPageCache().remove("changeForceRowMaterial");
				if (this.getControl("supplytrans") != null) {
					DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
					if (lineType != null) {
						Boolean storageout = lineType.getBoolean("storageout");
						// A line type that is not storage-out cannot keep supply transfer, so the
						// flag is reset on the row.
						if (!storageout) {
							this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
						}
					}
				}
			} else {
				lineTypeId = this.getView().getPageCache().get("cache_linetype");
				// The old line type is restored inside beginInit/endInit, so the model does not
				// treat it as a user change and propertyChanged stays quiet; a null cached id
				// restores an empty line type.
				this.getModel().beginInit();
				this.getModel().setValue("linetype",
						lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
				this.getModel().endInit();
				this.getView().updateView("linetype", rowIndex);
				this.setSupplytransEnable(rowIndex);
			}
			return;
		case "confirmXKitLineType":
			// The kit dialog carries no custom value, so it acts on the entry's current row at
			// answer time.
			rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			if (MessageBoxResult.Yes.equals(result)) {
				String productType = (String) this.getModel().getValue("producttype", rowIndex);
				if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
					if (childIndexList != null && !childIndexList.isEmpty()) {
						Integer[] temp = childIndexList.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for (int i = 0; i < temp.length; i++) {
							intArray[i] = temp[i].intValue();
						}
						// The flag is "true" only during this deletion, so beforeDeleteRow can
						// tell that the child rows are being removed by the confirmed line type
						// switch.
						this.getPageCache().put("isConfirmDeleteKitRow", "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put("isConfirmDeleteKitRow", "false");
					}
				}
				this.getPageCache().put("changeForceRowMaterial", "true");
				this.getModel().setValue("material", null, rowIndex);
				this.getPageCache().remove("changeForceRowMaterial");
				this.getView().updateView();
			} else {
				lineTypeId = this.getView().getPageCache().get("cacheXKitLineType");
				this.getModel().beginInit();
				this.getModel().setValue("linetype",
						lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
				this.getModel().endInit();
				this.getView().updateView("linetype", rowIndex);
			}
			return;
		}
		return;
	}

	/**
	 * In kit sales, deleting a kit parent is not allowed to silently discard cancellations: rows
	 * that were cancelled in this session go back to update, and afterwards every row's kit locks
	 * are reapplied.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			String entryName = e.getEntryProp().getName();
			if ("billentry".equals(entryName)) {
				int[] rows = e.getRowIndexs();
				boolean hasParents = false;
				for (int rowIndex : rows) {
					String productType = (String) this.getModel().getValue("producttype", rowIndex);
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						hasParents = true;
						break;
					}
				}
				// By Java precedence this reads (parent present and not the confirmed kit
				// deletion) or the isCancelDelRowBecBom flag is "true".
				if (hasParents && !"true".equals(this.getPageCache().get("isConfirmDeleteKitRow"))
						|| "true".equals(this.getPageCache().get("isCancelDelRowBecBom"))) {
					List oldCancelRows = new ArrayList();
					// "XOrderOldCancelRows" lists comma-separated row indexes whose cancel state
					// is kept. For example, "2,5" with rows 2 and 4 being deleted, both cancelled,
					// reverts only row 4.
					if (StringUtils.isNotEmpty(this.getPageCache().get("XOrderOldCancelRows"))) {
						String oldCancelRowsString = this.getPageCache().get("XOrderOldCancelRows");
						String[] oldCancelRowsStr = oldCancelRowsString.split(",");
						for (String rowString : oldCancelRowsStr) {
							oldCancelRows.add(rowString);
						}
					}
					IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
					String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
					String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, "billentry");
					for (int rowIndex : rows) {
						if (oldCancelRows == null || oldCancelRows.isEmpty()
								|| !oldCancelRows.contains(String.valueOf(rowIndex))) {
							String changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
							if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
								this.getModel().setValue("entrychangetype", ChangeTypeEnum.UPDATE.getValue(), rowIndex);
								this.getView().setEnable(Boolean.FALSE, rowIndex, unEnableProperty);
								this.getView().setEnable(Boolean.TRUE, rowIndex, enableProperty);
							}
						}
					}
					this.setKitRowEnable(rows);
				}
			}
			// Runs in kit sales for any entry, not only "billentry".
			this.setEntryEnable();
			return;
		}
	}

	/**
	 * Returns at once when PluginConnectControllHelper reports this listener stopped in the page
	 * cache.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		boolean stopListener = PluginConnectControllHelper.isStopListener(this.getPageCache(), "beforeF7Select");
		if (stopListener) {
			return;
		}
	}

	/**
	 * Returns the indexes, in ascending order, of kit child rows whose kitpid equals the parent's.
	 * For example, parent kitpid 7 with children at rows 2 and 3 gives [2, 3]; no children gives
	 * an empty list.
	 */
	private List<Integer> getAllChildEntry(int parentRowIndex) {
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = Long.valueOf(parentEntry.getLong("kitpid"));
		List<Integer> childEntryList = new ArrayList();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				childEntryList.add(Integer.valueOf(i));
			}
		}
		return childEntryList;
	}

	/**
	 * Same scan as getAllChildEntry, but cancelled child rows are left out.
	 */
	private List<Integer> getAllNotCancelChildEntry(int parentRowIndex) {
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = Long.valueOf(parentEntry.getLong("kitpid"));
		List<Integer> childEntryList = new ArrayList();
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			String changeType = (String) this.getModel().getValue("entrychangetype", i);
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()
					&& !ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
				childEntryList.add(Integer.valueOf(i));
			}
		}
		return childEntryList;
	}

	/**
	 * Returns the first kit parent entity sharing the child's kitpid, read from the data entity
	 * collection, or null when none matches.
	 */
	private DynamicObject getParentEntry(int childRowIndex) {
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("billentry");
		Long pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
		DynamicObject parentEntry = null;
		for (DynamicObject entry : entrys) {
			Long entryPid = Long.valueOf(entry.getLong("kitpid"));
			String productType = entry.getString("producttype");
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
				parentEntry = entry;
				break;
			}
		}
		return parentEntry;
	}

	/**
	 * Index form of getParentEntry: the first kit parent row with the same kitpid, or null.
	 */
	private Integer getParentRowIndex(int childRowIndex) {
		DynamicObject childRowEntry = this.getModel().getEntryRowEntity("billentry", childRowIndex);
		Long parentPid = Long.valueOf(childRowEntry.getLong("kitpid"));
		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				return Integer.valueOf(i);
			}
		}
		return null;
	}

	/**
	 * The change model's disabled-field list is computed once and shared by every row in the
	 * batch.
	 */
	private void setKitRowEnable(int[] rowIndexs) {
		if (rowIndexs == null) {
			return;
		}
		IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
		for (int rowIndex : rowIndexs) {
			this.setKitPriceColumnEnable(rowIndex, unEnableProperty);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.wbsAndProjectEnable();
	}

	/**
	 * Only bind events from the "billentry" grid apply kit locks and the supplytrans rule, row by
	 * row; the WBS/project locks run for every bind event.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			Object source = e.getSource();
			if (source instanceof EntryGrid) {
				if (!"billentry".equals(((EntryGrid) source).getEntryKey())) {
					return;
				}
			}
			if (e.getRows() != null && !e.getRows().isEmpty()) {
				IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
				String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
				for (RowDataEntity row : e.getRows()) {
					int rowIndex = row.getRowIndex();
					this.setKitPriceColumnEnable(rowIndex, unEnableProperty);
					this.setSupplytransEnable(rowIndex);
				}
			}
		}
		this.wbsAndProjectEnable();
	}

	/**
	 * Only for a business type whose number is "250". The loop index matches the grid row index,
	 * and this method only ever disables fields, never re-enables them.
	 */
	private void wbsAndProjectEnable() {
		DynamicObject bizType = this.getModel().getDataEntity().getDynamicObject("biztype");
		if (bizType != null && "250".equals(bizType.getString("number"))) {
			DynamicObjectCollection entries = this.getModel().getEntryEntity("billentry");
			if (entries == null || entries.isEmpty()) {
				return;
			}
			for (int i = 0; i < entries.size(); ++i) {
				DynamicObject entry = entries.get(i);
				String wbsSrcEntity = entry.getString("bizwbssrcenitiy");
				// Rows whose WBS source entity is "pmts_demand_list" keep the WBS and project
				// fields locked.
				if ("pmts_demand_list".equals(wbsSrcEntity)) {
					this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "wbs", "project" });
				}
				BigDecimal arJoinAmount = entry.getBigDecimal("arjoinamount");
				BigDecimal associatedQty = entry.getBigDecimal("associatedqty");
				// Once a row has a positive receivable-linked amount or associated quantity, its
				// invoice and billing-plan-type fields are locked.
				if ((arJoinAmount != null && arJoinAmount.compareTo(BigDecimal.ZERO) > 0)
						|| (associatedQty != null && associatedQty.compareTo(BigDecimal.ZERO) > 0)) {
					this.getView().setEnable(Boolean.valueOf(false), i,
							new String[] { "shipmentinvoice", "billingplantype" });
				}
			}
		}
	}

	private void setEntryEnable() {
		if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			int rowCount = this.getModel().getEntryRowCount("billentry");
			IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
			String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
			for (int i = 0; i < rowCount; i++) {
				this.setKitPriceColumnEnable(i, unEnableProperty);
			}
		}
	}

	/**
	 * After any row is added in kit sales, every row is re-evaluated, not only the new one.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs evt) {
		if (KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			int rowCount = this.getModel().getEntryRowCount("billentry");
			IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
			String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
			for (int i = 0; i < rowCount; i++) {
				this.setKitPriceColumnEnable(i, unEnableProperty);
			}
			return;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		if (evt.getSource() instanceof EntryGrid) {
			// A row of -1 means no data row was clicked, so nothing is re-evaluated.
			if (row > -1) {
				String key = ((EntryGrid) evt.getSource()).getKey();
				if ("billentry".equals(key)) {
					IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
					String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
					this.setKitPriceColumnEnable(row, unEnableProperty);
					this.setSupplytransEnable(row);
					this.wbsAndProjectEnable();
				}
			}
		}
	}

	/**
	 * Does nothing when the supplytrans control is absent from the form or the row has no line
	 * type. A non-storage-out line type disables the field and clears it; a storage-out one
	 * enables it.
	 */
	private void setSupplytransEnable(int rowIndex) {
		if (this.getControl("supplytrans") != null) {
			DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
			if (lineType != null) {
				Boolean storageout = lineType.getBoolean("storageout");
				if (!storageout) {
					this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "supplytrans" });
					this.getModel().setValue("supplytrans", Boolean.FALSE, rowIndex);
				} else {
					this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "supplytrans" });
				}
			}
		}
	}

	/**
	 * Decides one row's kit column states. Standard rows return at once. The kit price fields plus
	 * the helper's amount and quantity fields form one group, which is locked or unlocked together
	 * by price model, and child rows then get extra quantity and delivery rules.
	 */
	private void setKitPriceColumnEnable(int rowIndex, String[] unEnableProperty) {
		String priceModel;
		String changeType;
		boolean isLock;
		boolean isUnLock;
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
		if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
			return;
		}
		List<String> lockColumns = new ArrayList(8);
		List<String> unlockColumns = new ArrayList(8);
		Set<String> unEnableColumns = new HashSet(8);
		if (unEnableProperty != null && unEnableProperty.length > 0) {
			unEnableColumns.addAll(Arrays.asList(unEnableProperty));
		}
		Set<String> enableColumn = new HashSet();
		enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(this.getModel().getDataEntity(true),
				"billentry");
		enableColumn.addAll(amountAndQtyFields);
		isLock = false;
		isUnLock = false;
		priceModel = (String) this.getModel().getValue("pricemodel", rowIndex);
		// A parent priced from its children (CHILD model) has its amounts locked, and a child
		// priced from its parent (PARENT model) likewise; in all other price models the group
		// becomes unlockable.
		if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			if (PriceModelEnum.CHILD.getValue().equals(priceModel)) {
				isLock = true;
			} else {
				isUnLock = true;
			}
		} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			if (PriceModelEnum.PARENT.getValue().equals(priceModel)) {
				isLock = true;
			} else {
				isUnLock = true;
			}
		}
		if (isLock) {
			lockColumns.addAll(enableColumn);
		}
		// When unlockable, a cancelled row locks every column, and add-new rows unlock them all.
		// Otherwise only columns the change model does not disable are unlocked; for example, an
		// update row with "price" disabled leaves price neither locked nor unlocked, so it keeps
		// its current state.
		if (isUnLock) {
			changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
			for (String column : enableColumn) {
				if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
					lockColumns.add(column);
				} else if (!unEnableColumns.contains(column)
						|| ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
					unlockColumns.add(column);
				}
			}
		}
		if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			DynamicObject parentRow = this.getParentEntry(rowIndex);
			if (parentRow != null) {
				DynamicObject kitBom = parentRow.getDynamicObject("bom");
				DynamicObject material = parentRow.getDynamicObject("material");
				// A fixed (NONADJ) kit structure with a BOM freezes the child's quantity, unit and
				// material.
				if (kitBom != null && material != null
						&& KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
					lockColumns.add("qty");
					lockColumns.add("auxqty");
					lockColumns.add("unit");
					lockColumns.add("material");
				} else {
					changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
					// By precedence this is (not cancelled and auxunit not disabled) or add new;
					// auxqty is unlocked only when the row has an aux unit.
					if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)
							&& !unEnableColumns.contains("auxunit")
							|| ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
						DynamicObject auxUnit = (DynamicObject) this.getModel().getValue("auxunit",
								rowIndex);
						if (auxUnit != null) {
							unlockColumns.add("auxqty");
						}
					}
				}
			}

			String transfermodel = (String) this.getModel().getValue("kittransfermodel", rowIndex);
			// Whole-kit transfer locks all delivery columns. Non-kit transfer locks a column when
			// the row is cancelled, or when it is disabled and the row is not add new; otherwise
			// the column is unlocked.
			if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
				lockColumns.add("e_stockorg");
				lockColumns.add("deliverydate");
				lockColumns.add("iscontrolday");
				lockColumns.add("deliveradvdays");
				lockColumns.add("deliverdelaydays");
			} else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
				changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
				for (String column : deliverColumns) {
					if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						lockColumns.add(column);
					} else if (unEnableColumns.contains(column)
							&& !ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
						lockColumns.add(column);
					} else {
						unlockColumns.add(column);
					}
				}
			}
			// These columns are locked on every kit child row, whatever the other rules decide.
			lockColumns.add("iscontrolqty");
			lockColumns.add("deliverratedown");
			lockColumns.add("deliverrateup");
			lockColumns.add("supplytrans");
			lockColumns.add("purorg");
			lockColumns.add("supplier");
		}
		// The unlock call runs second, so a column found in both lists ends up enabled.
		if (lockColumns != null && !lockColumns.isEmpty()) {
			this.getView().setEnable(false, rowIndex, lockColumns.toArray(new String[0]));
		}
		if (unlockColumns != null && !unlockColumns.isEmpty()) {
			this.getView().setEnable(true, rowIndex, unlockColumns.toArray(new String[0]));
		}
	}

	/**
	 * Cascades a material row's new change type to its delivery rows. Cancel marks update rows
	 * cancelled and removes add-new rows; update turns cancelled rows back to update. Any other
	 * value changes nothing, though the grid is still refreshed whenever delivery rows exist.
	 */
	private void changeEntryChangeType(ChangeData changeSet) {
		int rowIndex = changeSet.getRowIndex();
		DynamicObject entry = this.getModel().getEntryRowEntity("billentry", rowIndex);
		DynamicObjectCollection deliverEntrys = entry
				.getDynamicObjectCollection("orderdeliverentry");
		if (!deliverEntrys.isEmpty()) {
			String dChangeType;
			if (ChangeTypeEnum.CANCEL.getValue().equals(changeSet.getNewValue())) {
				List<DynamicObject> needDelete = new ArrayList(8);
				for (DynamicObject dEntry : deliverEntrys) {
					dChangeType = dEntry.getString("delentrychangetype");
					if (ChangeTypeEnum.UPDATE.getValue().equals(dChangeType)) {
						dEntry.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
					} else if (ChangeTypeEnum.ADDNEW.getValue().equals(dChangeType)) {
						needDelete.add(dEntry);
					}
				}
				if (!needDelete.isEmpty()) {
					deliverEntrys.removeAll(needDelete);
				}
			} else if (ChangeTypeEnum.UPDATE.getValue().equals(changeSet.getNewValue())) {
				for (DynamicObject dEntry : deliverEntrys) {
					dChangeType = dEntry.getString("delentrychangetype");
					if (ChangeTypeEnum.CANCEL.getValue().equals(dChangeType)) {
						dEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
					}
				}
			}
			this.getView().updateView("orderdeliverentry");
		}
	}

	/**
	 * Reads the "rowcancel" flag of the change model for the given entity. It returns FALSE when
	 * the name is null or empty, no change model is found, the model lacks the property, or the
	 * value is null.
	 */
	private Boolean isEnableCancelQtyZero(String entityName) {
		if (entityName != null && !entityName.isEmpty()) {
			DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(entityName);
			if (changeModel != null && (changeModel.getDynamicObjectType().getProperty("rowcancel") != null)) {
				Object val = changeModel.get("rowcancel");
				if (val != null) {
					return (Boolean) val;
				}
			}
			return Boolean.FALSE;
		} else {
			return Boolean.FALSE;
		}
	}
}
