/*
 * Drives kit sales on a bill's billentry grid, where a kit parent row is followed by child rows.
 * It filters the F7 pickers, checks and carries out the add-child, expand-kit and delete-entry
 * operations, and keeps children in step when parent fields change. Parent and children are linked
 * only through kitpid: genPID gives a parent a kitpid equal to its own entry id, and every child
 * copies that value. Page-cache flags carry state between separate framework events, such as the
 * new-child marker set before appendEntryRow and read in afterAddRow. Dialogs are asynchronous, so
 * each destructive step is split between the handler that asks and confirmCallBack, which acts on
 * the answer. Most handlers first check KitSalesHelper.isKitSale and do nothing on other bills.
 */
package kd.scmc.sm.formplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.SCMCBomHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.mpscmm.msbd.common.pojo.SCMCBomEntryData;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.EnableStatusEnum;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * 套件销售单据插件：处理套件父项、子项的增行、成套展开、删行及字段联动。
 */
public class KitSalesPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

	private static final Log LOG = LogFactory.getLog(KitSalesPlugin.class);

	// 空格标识
	private static final String BLANK = " ";
	// 增子行操作标识
	private static final String NEWCHILD_OP = "newchild";
	// 展开操作标识
	private static final String EXPANDKIT_OP = "expandkit";
	// 记录增子行时选中行索引
	private static final String SELECTROW = "selectrow";
	// 记录物料F7框选择值时的行索引
	private static final String SELECT_MATERIALROW = "SELECT_MATERIALROW";
	// 删除父行
	private static final String DELETEPARENTROW = "deleteParentRow";
	// 确认删除套件行
	private static final String ISCONFIRMDELETEKITROW = "isConfirmDeleteKitRow";
	// 切换父项BOM确认
	private static final String CHANGEPARENTBOM = "changeParentBom";
	/**
	 * Set to "true" only while confirmCallBack re-applies a confirmed BOM. The bom branch of
	 * propertyChanged then deletes the children instead of asking again.
	 */
	private static final String ISCONFIRMCHANGEPARENTBOM = "isConfirmChangeParentBom";
	/**
	 * Row index and BOM primary key, stored as strings by propertyChanged before the BOM
	 * confirmation and read back in confirmCallBack.
	 */
	private static final String CHANGEPARENTBOM_ROWINDEX = "changeParentBomRowIndex";
	private static final String CHANGEPARENTBOM_VALUE = "changeParentBomValue";
	// 成套展开覆盖已有子项确认
	private static final String EXPANDKITBOMCONFIRM = "expandKitBomConfirm";
	/**
	 * Parent row index kept in the page cache while expandkitFunction appends one child.
	 * afterAddRow and changeMaterial read it to find the parent instead of using the grid
	 * selection.
	 */
	private static final String EXPANDKITPARENTROW = "expandKitParentRow";
	/**
	 * Compared with the number of selected parent rows that have a BOM, not with the number of
	 * child rows produced. 501 such parents abort the expansion.
	 */
	private static final int MAXEXPANDKITROW = 500;// 一次展开的行数上限
	// 展开子项，出现多条错误后，最多显示的错误条数
	private static final int MAXERRORNOTICEROW = 50;
	// 因BOM结构控制取消删除行的标记
	private static final String ISCANCELDELROWBECBOM = "isCancelDelRowBecBom";
	/**
	 * Callback id for the line-type confirmation. CACHE_KITLINETYPE holds the previous line-type
	 * id so that a No answer can restore it.
	 */
	private static final String CONFIRM_KITLINETYPE = "confirmKitLineType";
	private static final String CACHE_KITLINETYPE = "cacheKitLineType";
	/**
	 * Page-cache key that changeMaterial only tests for presence. When it is present, the changed
	 * row itself is treated as the focus row.
	 */
	private static final String INVENTORY_QUERY = "inventory_query";

	/** 是否不显示删除行提示 */
	private static final String DELETEROWNOTSHOWMSG = "deleteRowNotShowMsg";

	/**
	 * Subscribes to the billentry grid's bind-data event so entryGridBindData can set kit column
	 * locks each time rows are bound. A form without that grid gets no listener.
	 */
	@Override
	public void initialize() {
		EntryGrid entry = this.getControl("billentry");
		if (entry != null) {
			entry.addDataBindListener(this);
		}
	}

	/**
	 * Routes material, bom and linetype F7 openings to beforeF7Select, where the picker filters
	 * are added. Controls missing from the form are skipped.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit materialEdit = this.getView().getControl("material");
		if (materialEdit != null) {
			materialEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit kitBomEdit = this.getView().getControl("bom");
		if (kitBomEdit != null) {
			kitBomEdit.addBeforeF7SelectListener(this);
		}
		// 注册行类型基础资料F7事件
		BasedataEdit lineTypeEdit = this.getView().getControl("linetype");
		if (lineTypeEdit != null) {
			lineTypeEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterCreateNewData")) {
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterBindData")) {
			// On bills that are not kit sales, the kit columns and the add-child, addrowx and
			// expand-kit buttons are hidden. Kit bills hide the standard addrow button instead, so
			// rows are added through the kit-aware buttons.
			if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
				this.getView().setVisible(Boolean.FALSE, BillTplEntryConst.KITFIELDS);
				this.getView().setVisible(Boolean.FALSE, NEWCHILD_OP);
				this.getView().setVisible(Boolean.FALSE, "addrowx");
				// 成套展开
				this.getView().setVisible(Boolean.FALSE, EXPANDKIT_OP);
			} else {
				// 套件销售不显示原生的增行按钮
				this.getView().setVisible(Boolean.FALSE, "addrow");
			}
		}
	}

	/** 物料明细绑定数据时锁定存在子项的父项物料，并设置套件相关字段的锁定状态 */
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Binding does nothing outside kit sales. When the event comes from a grid, any entry
		// other than billentry is also ignored.
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "entryGridBindData")) {
			Object source = e.getSource();
			if (source instanceof EntryGrid) {
				EntryGrid entryGrid = (EntryGrid) source;
				if (!"billentry".equals(entryGrid.getEntryKey())) {
					return;
				}
			}
			List<RowDataEntity> entities = e.getRows();
			IFormView view = this.getView();
			entities.forEach(entry -> {
				int rowIndex = entry.getRowIndex();
				DynamicObject entryObj = entry.getDataEntity();
				// A parent whose kitpid is shared by a later row keeps its material locked,
				// because a new material would no longer match the children already built for it.
				if (ProductTypeEnum.KITPARENT.getValue().equals(entryObj.getString("producttype"))
						&& this.hasKitChild(rowIndex)) {
					view.setEnable(Boolean.FALSE, rowIndex, new String[] { "material" });
				}
			});
			// 初始化套件相关字段的锁定状态
			this.setKitColumnEnables(e.getRows());
		}
	}

	@Override
	public void beforeAddRow(BeforeAddRowEventArgs e) {
		super.beforeAddRow(e);
	}

	/**
	 * Adds list filters to the F7 that is about to open, based on the current row's product type
	 * and material. Outside kit sales the picker is left unchanged.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// The current row of billentry is taken as the row the picker belongs to.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "beforeF7Select: " + e.getProperty().getName())) {
			String productType = null;
			DynamicObject masterid = null;
			switch (key) {
			case "material":// 基础物料F7
				// Remembered so that changeMaterial, which runs after the selection is written,
				// takes kit data from this row rather than from whatever row has focus at that
				// moment.
				this.getPageCache().put(SELECT_MATERIALROW, String.valueOf(rowIndex));
				productType = (String) this.getModel().getValue("producttype", rowIndex);
				// 产品类别为套件父项-可选套件物料
				if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					// Kit parents may only pick suite materials whose pricemodel and kitstructctl
					// both differ from BLANK.
					QFilter suiteFilter = new QFilter("masterid.suite", "=", Boolean.TRUE);
					suiteFilter.and(new QFilter("pricemodel", "!=", BLANK));
					suiteFilter.and(new QFilter("kitstructctl", "!=", BLANK));
					showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
					// 产品类别为套件子项和标准产品，可选非套件产品
				} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)
						|| ProductTypeEnum.STANDARD.getValue().equals(productType)) {
					// Kit children and standard rows get the reverse filter: non-suite materials
					// whose pricemodel and kitstructctl equal BLANK. Rows with any other product
					// type get no extra filter.
					QFilter suiteFilter = new QFilter("masterid.suite", "in", Boolean.FALSE);
					suiteFilter.and(new QFilter("pricemodel", "=", BLANK));
					suiteFilter.and(new QFilter("kitstructctl", "=", BLANK));
					showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
				}
				break;
			case "bom":// BOM
				DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
				// 如果未先选择物料编码，则不允许选择BOM编码。
				if (material == null) {
					// Choosing a BOM before a material is refused, since the BOM list is filtered
					// by the material's master id.
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请选择物料编码。",
							"KitSalesPlugin_18", "scmc-sm-formplugin"));
				} else if (material.containsProperty("masterid") && material.getDynamicObject("masterid") != null) {
					// When the material has a master record, the BOM list is limited to BOMs of
					// that master. Otherwise no filter is added.
					masterid = material.getDynamicObject("masterid");
					QFilter materialFilter = new QFilter("material.id", "=", masterid.getPkValue());
					showParameter.getListFilterParameter().getQFilters().add(materialFilter);
					showParameter.setCustomParam("ismergerows", Boolean.TRUE);
				}
				break;
			case "linetype":// 行类型
				productType = (String) this.getModel().getValue("producttype", rowIndex);
				QFilter lineTypeFilter;
				// Only kit-child rows get a line-type filter. Parents and standard rows see the
				// full list, and so does a child row without a material.
				if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
					// 套件子项按物料服务属性限制可选行类型
					DynamicObject childMaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
					if (childMaterial != null) {
						// 服务属性
						DynamicObjectCollection materialServiceattribute = childMaterial
								.getDynamicObjectCollection("masterid.serviceattribute");
						// Collects the fbasedataid_id of each service attribute on the material's
						// master, to test for the two BillTplEntryConst attribute ids.
						List<Object> serviceattributeIds = materialServiceattribute.stream()
								.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
						// There are four cases. Only MASTERSERVICEATTRIBUTE_1001 offers the first
						// line-type id, only _2001 offers the second, and having both offers both.
						// Having neither adds the filter "1=-1", which no row satisfies, so the
						// list is empty. expandkitFunction assigns its defaults from the same two
						// ids.
						if (serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001)
								&& !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
							lineTypeFilter = new QFilter("id", "=", 1194150915045641216L);
							showParameter.getListFilterParameter().getQFilters().add(lineTypeFilter);
						} else if (!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001)
								&& serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
							lineTypeFilter = new QFilter("id", "=", 1194153085623127040L);
							showParameter.getListFilterParameter().getQFilters().add(lineTypeFilter);
						} else if (serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001)
								&& serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
							// 两种服务属性都有时，两种行类型都可选
							lineTypeFilter = new QFilter("id", "in",
									Arrays.asList(1194150915045641216L, 1194153085623127040L));
							showParameter.getListFilterParameter().getQFilters().add(lineTypeFilter);
						} else {
							// 无行类型可选择
							showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1=-1"));
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 套件相关操作校验：增子行、成套展开、库存查询、删除分录。
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Guards the kit operations. On other bills the method returns before reaching
		// super.beforeDoOperation.
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		// validateOperation cancels insert and move operations on a grid that holds kit rows.
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "beforeDoOperation: " + args.getSource())) {
			// 插入、上下移动分录的校验
			this.validateOperation(args);
			if (args.getSource() instanceof FormOperate) {
				String opKey = ((FormOperate) args.getSource()).getOperateKey();
				// 增子行
				if (NEWCHILD_OP.equals(opKey)) {
					// Add-child works on the first selected row only. Every rejection shows a tip
					// and cancels the operation. Messages use selectRow + 1 because users see row
					// numbers starting at 1.
					EntryGrid entry = this.getControl("billentry");
					if (entry.getSelectRows() == null || entry.getSelectRows().length == 0) {
						// 请选择要执行的数据。
						this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
								"KitSalesPlugin_42", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					} else {
						int selectRow = entry.getSelectRows()[0];
						// 提示用的行号
						int actureRow = (selectRow + 1);
						// The row must be a kit parent with a material before any further check is
						// made.
						String productType = (String) this.getModel().getValue("producttype", selectRow);
						DynamicObject material = (DynamicObject) this.getModel().getValue("material", selectRow);
						if (!ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							this.getView()
									.showTipNotification(
											String.format(
													ResManager.loadKDString(
															"物料明细第%1$s行，产品类别=“套件父项”，才允许增子行。",
															"KitSalesPlugin_1", "scmc-sm-formplugin"),
													actureRow));
							// 取消操作返回
							args.setCancel(true);
							return;
						} else if (material == null) {
							this.getView()
									.showTipNotification(String.format(
											ResManager.loadKDString("物料明细第%1$s行，请选择套件父项物料。", "KitSalesPlugin_2",
													"scmc-sm-formplugin"),
											actureRow));
							// 取消操作返回
							args.setCancel(true);
							return;
						} else {
							String entityId = this.getView().getEntityId();
							// Only the two change-order entities check the change type and
							// downstream data before allowing a child.
							if (("sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId))) {
								// 当前行变更方式
								String changeType = (String) this.getModel().getValue("entrychangetype", selectRow);
								// A parent whose entrychangetype is CANCEL cannot get children.
								// The message adds the material's name and number when the
								// material has a master.
								if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
									// 变更方式为取消时，不允许增加子行
									if (material.getDynamicObject("masterid") == null) {
										this.getView()
												.showTipNotification(String.format(ResManager.loadKDString(
														"物料明细第%1$s行，变更方式为“取消”时，不允许增加子行。", "KitSalesPlugin_12",
														"scmc-sm-formplugin"), actureRow));
									} else {
										DynamicObject masterid = material.getDynamicObject("masterid");
										this.getView()
												.showTipNotification(String.format(ResManager.loadKDString(
														"物料明细第%1$s行，%2$s（%3$s），变更方式为“取消”时，不允许增加子行。",
														"KitSalesPlugin_13", "scmc-sm-formplugin"), actureRow,
														masterid.getString("name"), masterid.getString("number")));
									}
									args.setCancel(true);
									return;
								} else {
									// With the KIT transfer model, the parent must have no
									// downstream quantities. isHasPushedData starts from true and
									// turns false if any of its six linked quantities is non-zero.
									String transferModel = (String) this.getModel().getValue("kittransfermodel",
											selectRow);
									// 仅成套发货才校验
									if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
										// 校验，是否已发生下游业务数据。有就不允许增加子行。
										boolean isCanAddRow = true;
										isCanAddRow = this.isHasPushedData(isCanAddRow, selectRow);
										if (!isCanAddRow) {
											if (material.getDynamicObject("masterid") == null) {
												this.getView()
														.showTipNotification(String.format(
																ResManager.loadKDString(
																		"物料明细第%1$s行，成套发货并且已发生下游业务，不允许增加子行。",
																		"KitSalesPlugin_16", "scmc-sm-formplugin"),
																actureRow));
											} else {
												DynamicObject masterid = material.getDynamicObject("masterid");
												this.getView()
														.showTipNotification(String.format(
																ResManager.loadKDString(
																		"物料明细第%1$s行，%2$s（%3$s），成套发货并且已发生下游业务，不允许增子行。",
																		"KitSalesPlugin_17", "scmc-sm-formplugin"),
																actureRow, masterid.getString("name"),
																masterid.getString("number")));
											}
											args.setCancel(true);
											return;
										}
									}
								}
							}
							// 当前行BOM
							DynamicObject kitBom = (DynamicObject) this.getModel().getValue("bom", selectRow);
							// 产品类别为套件父项，且有BOM时单据套件结构控制不为“不可调整”，才允许增子行
							if (!ProductTypeEnum.KITPARENT.getValue().equals(productType)
									|| (kitBom != null && KitStructCtlEnum.NONADJ.getValue()
											.equals(material.getString("kitstructctl")))) {
								// productType is already known to be a kit parent here, so this
								// fires only when the row has a BOM and its material's
								// kitstructctl equals NONADJ. Both message variants cancel the
								// operation.
								if (material.getDynamicObject("masterid") == null) {
									this.getView()
											.showTipNotification(String.format(
													ResManager.loadKDString(
															"物料明细第%1$s行，产品类别=“套件父项”，并且物料销售信息中单据套件结构控制=“可调整”，才允许增子行。",
															"KitSalesPlugin_3", "scmc-sm-formplugin"),
													actureRow));
									args.setCancel(true);
									return;
								} else {
									DynamicObject masterid = material.getDynamicObject("masterid");
									this.getView().showTipNotification(String.format(
											ResManager.loadKDString(
													"物料明细第%1$s行，%2$s（%3$s），产品类别=“套件父项”，并且物料销售信息中单据套件结构控制=“可调整”，才允许增子行。",
													"KitSalesPlugin_4", "scmc-sm-formplugin"),
											actureRow, masterid.getString("name"), masterid.getString("number")));
								}
								// 取消操作返回
								args.setCancel(true);
								return;
							} else {
								// 当前父项PID为空时，生成主键并写值
								this.genPID(selectRow);

								// 子项插入位置
								int interval = getKitChildInterval(selectRow);
								// The child goes below the parent's existing family. With the
								// parent at row 3 and two rows sharing its kitpid at 4 and 5,
								// interval is 2 and positionRow is 5. genPID, called just before,
								// makes sure the parent has a kitpid to share.
								int positionRow = selectRow + interval;
								entry.getEntryState().setFocusRow(positionRow);
								// 记录插入行的信息
								this.getPageCache().put(SELECTROW, String.valueOf(selectRow));
								// 增加子项, 标记当前是新增子行操作
								markNewChildOp();
								// The new-child flag and SELECTROW must be in the cache before the
								// append, because afterAddRow uses them to turn the new row into a
								// child of this parent. afterDoOperation clears the flag later.
								this.getModel().appendEntryRow("billentry", positionRow, 1);
							}
						}
					}
				} else {
					// 清除增子行标记
					this.clearMarkNewChildOp();
				}

				// 成套展开
				if (EXPANDKIT_OP.equals(opKey)) {
					// 销售组织
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					// Expand-kit is only validated here: organization, business type and
					// selection. The expansion itself runs in afterDoOperation once the operation
					// completes.
					if (org == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择销售组织。", "KitSalesPlugin_23", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}
					DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
					if (bizType == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择业务类型。", "KitSalesPlugin_31", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}
					AbstractGrid billEntry = this.getControl("billentry");
					int[] selectRows = ((EntryGrid) billEntry).getSelectRows();
					if (selectRows == null || selectRows.length <= 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请选择要执行的数据。", "KitSalesPlugin_20", "scmc-sm-formplugin"));
						// 取消操作返回
						args.setCancel(true);
						return;
					}
				}

				// 库存查询时清除物料F7选择行记录
				if ("scmcinvquery".equals(opKey)) {
					// Drops the remembered F7 row, so a later changeMaterial no longer takes that
					// row as its focus row.
					this.getPageCache().remove(SELECT_MATERIALROW);
				}

				// 整行删除
				if ("deleteentry".equals(opKey)) {

					// 如果是确认删除套件行标记，直接放行
					if ("true".equals(this.getPageCache().get(ISCONFIRMDELETEKITROW))) {
						// The plugin sets this flag to "true" around its own deleteEntryRows calls
						// and back to "false" afterwards. While it is "true", a delete passes
						// without the kit checks.
						return;
					}
					// 主单据唯一标识 - 销售订单\发货通知单\退货申请单
					String entityId = this.getView().getEntityId();
					// Deletion rules differ by bill. Order-type bills and returns without a source
					// confirm the deletion of a whole kit. Delivery notices and sourced returns
					// protect rows whose transfer model is KIT.
					Boolean isOrderOrXOrder = "sm_salorder".equals(entityId)
							|| "sm_xsalorder".equals(entityId)
							|| "sm_xssalorder".equals(entityId);
					Boolean isDeliver = "sm_delivernotice".equals(entityId);
					// 是否上游带出标记 - 用于退货申请单区分不同生成方式
					String isDraw = this.getPageCache().get("isdraw");
					// 缓存为空时, 取当前单据的源单标记
					if (isDraw == null) {
						// When the page cache has no isdraw value, isDraw() looks for a non-zero
						// source bill id on the bill's link rows.
						isDraw = String.valueOf(this.isDraw());
					}
					Boolean isDrawReturn = "sm_returnapply".equals(entityId) && "true".equals(isDraw);
					Boolean isNewReturn = "sm_returnapply".equals(entityId) && !"true".equals(isDraw);
					EntryGrid entry = this.getControl("billentry");
					// Selected rows are split by product type. For each parent with a master
					// material, "name（number）" is collected for the confirmation text.
					int[] selectRows = entry.getSelectRows();
					if (selectRows == null || selectRows.length == 0) {
						// 请选择要执行的数据。
						this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
								"KitSalesPlugin_42", "scmc-sm-formplugin"));
						// 取消操作返回
						args.setCancel(true);
						return;
					}
					List<Integer> parentsRowIndexs = new ArrayList<>();
					List<String> materialList = new ArrayList<>();
					List<Integer> childRowIndexs = new ArrayList<>();

					for (int rowIndex : selectRows) {
						String productType = (String) this.getModel().getValue("producttype", rowIndex);
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							parentsRowIndexs.add(rowIndex);

							DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
							if (material != null && material.getDynamicObject("masterid") != null) {
								DynamicObject masterid = material.getDynamicObject("masterid");
								String materialCode = masterid.getString("number");
								String materialName = masterid.getString("name");
								StringBuilder materialInfo = new StringBuilder();
								materialInfo.append(materialName);
								materialInfo.append('（');
								materialInfo.append(materialCode);
								materialInfo.append('）');
								materialList.add(materialInfo.toString());
							}
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							childRowIndexs.add(rowIndex);
						}
					}

					// 记录选择行中的取消行及变更方式
					List<String> oldCancelRows = new ArrayList<String>();
					// Only on sm_xssalorder: CANCEL rows in the selection are recorded, and the
					// distinct change types are gathered for the child-only check below.
					Set<String> changeTypeNumber = new HashSet<>(8);
					if ("sm_xssalorder".equals(entityId)) {
						for (int rowIndex : selectRows) {
							String changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
							if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
								oldCancelRows.add(String.valueOf(rowIndex));
							}
							changeTypeNumber.add(changeType);
						}
					}

					// 选中了父项
					if (parentsRowIndexs != null && !parentsRowIndexs.isEmpty()) {
						// For parents on order-type bills or unsourced returns, the framework
						// delete is always cancelled and the confirmation dialog takes over.
						// confirmCallBack then deletes the parents together with all their
						// children.
						if (isOrderOrXOrder || isNewReturn) {
							if ("sm_xssalorder".equals(entityId)) {
								this.getPageCache().put(DELETEROWNOTSHOWMSG, "true");
							}
							// 取消删除操作
							args.setCancel(true);
							// 确认后联动删除子项
							this.showConfirmDeleteParentRow(parentsRowIndexs, materialList);

							if (oldCancelRows != null && !oldCancelRows.isEmpty()) {
								// Selected CANCEL rows are stored in the page cache as a comma
								// list such as "2,5". The key is removed when there are none, so
								// no stale list survives.
								this.getPageCache().put("XOrderOldCancelRows", String.join(",", oldCancelRows));
							} else {
								this.getPageCache().remove("XOrderOldCancelRows");
							}
							return;
						} else if (isDeliver || isDrawReturn) {
							// On delivery notices and sourced returns, only parents whose
							// kittransfermodel is KIT need confirmation, because their children
							// cannot be deleted on their own.
							List<Integer> kitTransferIndexs = new ArrayList<>();
							List<String> kitMaterialList = new ArrayList<>();
							for (Integer rowIndex : parentsRowIndexs) {
								// 成套发货的父项，需确认联动删除子项
								String transferModel = (String) this.getModel().getValue("kittransfermodel", rowIndex);
								if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
									kitTransferIndexs.add(rowIndex);
									DynamicObject material = (DynamicObject) this.getModel()
											.getValue("material", rowIndex);
									if (material != null && material.getDynamicObject("masterid") != null) {
										DynamicObject masterid = material.getDynamicObject("masterid");
										String materialCode = masterid.getString("number");
										String materialName = masterid.getString("name");
										StringBuilder materialInfo = new StringBuilder();
										materialInfo.append(materialName);
										materialInfo.append('（');
										materialInfo.append(materialCode);
										materialInfo.append('）');
										kitMaterialList.add(materialInfo.toString());
									}
								}
							}

							// When no KIT parent is selected, the parents delete normally, but any
							// selected KIT child blocks the whole delete. The first such child is
							// named and the loop stops.
							if (kitTransferIndexs != null && !kitTransferIndexs.isEmpty()) {
								args.setCancel(true);// 取消删除操作
								this.showConfirmDeleteParentRow(kitTransferIndexs, kitMaterialList);
								return;
							} else {
								// 判断选中的行中是否有子行
								if (childRowIndexs != null && !childRowIndexs.isEmpty()) {
									boolean isCancel = false;
									for (Integer rowIndex : childRowIndexs) {
										String transferModel = (String) this.getModel()
												.getValue("kittransfermodel", rowIndex);
										if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
											DynamicObject material = (DynamicObject) this.getModel()
													.getValue("material", rowIndex);
											String materialCode = KitSalesHelper.getMaterialCode(material);
											String materialName = KitSalesHelper.getMaterialName(material);
											if ("sm_delivernotice".equals(entityId)) {
												this.getView().showTipNotification(String.format(
														ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件发货方式为“成套发货”时，不允许单独删除子项产品。",
																"KitSalesPlugin_10", "scmc-sm-formplugin"),
														(rowIndex + 1), materialName, materialCode));
											} else {
												this.getView().showTipNotification(String.format(
														ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件退货方式为“成套退货”时，不允许单独删除子项产品。",
																"KitSalesPlugin_11", "scmc-sm-formplugin"),
														(rowIndex + 1), materialName, materialCode));
											}
											isCancel = true;
											break;
										}
									}
									if (isCancel) {// 子项有成套发货，取消操作，退出
										// 取消删除操作
										args.setCancel(true);
										return;
									}
								}
							}
						}
					} else if (childRowIndexs != null && !childRowIndexs.isEmpty()) {
						// 子项单独删除的校验
						if (isOrderOrXOrder || isNewReturn) {// 销售订单类 || 手工新建的退货申请单
							// 选择的行中有不同的变更方式时不在此校验
							if (changeTypeNumber.size() > 1) {
								// On sm_xssalorder, a selection that mixes change types returns
								// here without cancelling. On other bills the set stays empty, so
								// this check never triggers.
								return;
							}
							// 子项单独删除，对应父项有BOM且单据套件结构控制为“不可调整”时不允许
							for (int rowIndex : childRowIndexs) {
								// A child may be deleted on its own unless its parent, found by
								// kitpid, has a BOM and a material whose kitstructctl is NONADJ.
								// The first such child cancels the delete and sets
								// ISCANCELDELROWBECBOM to "true".
								DynamicObject parentRow = this.getParentEntry(rowIndex);
								if (parentRow != null) {
									DynamicObject kitBom = parentRow.getDynamicObject("bom");
									DynamicObject material = parentRow.getDynamicObject("material");
									if (kitBom == null || material == null || !KitStructCtlEnum.NONADJ.getValue()
											.equals(material.getString("kitstructctl"))) {
										continue;
									}
									String materialCode = KitSalesHelper.getMaterialCode(material);
									KitSalesHelper.getMaterialName(material);
									// 子项
									DynamicObject childMaterial = (DynamicObject) this.getModel()
											.getValue("material", rowIndex);
									String childMaterialCode = KitSalesHelper.getMaterialCode(childMaterial);
									String childMaterialName = KitSalesHelper.getMaterialName(childMaterial);
									String showMsg = String.format(ResManager.loadKDString(
											"物料明细第%1$s行：%2$s（%3$s），对应套件父项“%4$s”在物料销售信息中单据套件结构控制为“可调整”时，才允许删行。",
											"KitSalesPlugin_33", "scmc-sm-formplugin"),
											rowIndex + 1, childMaterialName, childMaterialCode, materialCode);
									// 显示提示，取消删除操作
									this.getView().showTipNotification(showMsg);
									args.setCancel(true);
									this.getPageCache().put(ISCANCELDELROWBECBOM, Boolean.TRUE.toString());
									if (oldCancelRows != null && !oldCancelRows.isEmpty()) {
										this.getPageCache().put("XOrderOldCancelRows", String.join(",", oldCancelRows));
									} else {
										this.getPageCache().remove("XOrderOldCancelRows");
									}
									return;
								}
							}
							// 无需提示 - 标记未因BOM取消删行
							this.getPageCache().put(ISCANCELDELROWBECBOM, Boolean.FALSE.toString());
						} else if (isDeliver || isDrawReturn) {// 发货通知单 || 有源单的退货申请单
							// 子项的套件发货(退货)方式为成套时，不允许单独删除。
							boolean isCancel = false;
							// On delivery notices and sourced returns, any selected child with
							// transfer model KIT cancels the delete. The message wording depends
							// on whether the bill is a delivery notice.
							for (int rowIndex : childRowIndexs) {
								String transferModel = (String) this.getModel()
										.getValue("kittransfermodel", rowIndex);
								if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
									DynamicObject material = (DynamicObject) this.getModel()
											.getValue("material", rowIndex);
									String materialCode = KitSalesHelper.getMaterialCode(material);
									String materialName = KitSalesHelper.getMaterialName(material);
									if ("sm_delivernotice".equals(entityId)) {
										this.getView().showTipNotification(String.format(
												ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件发货方式为“成套发货”时，不允许单独删除子项产品。",
														"KitSalesPlugin_10", "scmc-sm-formplugin"),
												(rowIndex + 1), materialName, materialCode));
									} else {
										this.getView().showTipNotification(String.format(
												ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件退货方式为“成套退货”时，不允许单独删除子项产品。",
														"KitSalesPlugin_11", "scmc-sm-formplugin"),
												(rowIndex + 1), materialName, materialCode));
									}
									isCancel = true;
									break;// 有一个成套的子行，直接提示跳出。
								}
							}
							if (isCancel) {
								// 取消删除操作
								args.setCancel(true);
								return;
							}
						}
					}
				}
			}
		}
		// Reached only when no branch above returned early.
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Finishes operations that passed beforeDoOperation: it locks the parent after add-child,
		// starts or confirms kit expansion, and restores the selection after a delete.
		super.afterDoOperation(afterDoOperationEventArgs);
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin",
				"afterDoOperation: " + afterDoOperationEventArgs.getOperateKey())) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			int rowIndex;
			EntryGrid entry;
			switch (operateKey) {
			case NEWCHILD_OP:
				// Ignores a newchild completion that did not go through the add-child path in
				// beforeDoOperation, which is detected by the page-cache flag.
				if (!isNewChildOp())
					return;
				entry = this.getControl("billentry");
				// The parent is still the first selected row. Its material is locked now that it
				// has a child, and the flag is cleared afterwards.
				if (entry.getSelectRows().length > 0) {
					rowIndex = entry.getSelectRows()[0];
					if (rowIndex >= 0) {
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "material" });
					}
					this.getView().updateView("orderdeliverentry");
				}
				this.clearMarkNewChildOp();
				break;
			case EXPANDKIT_OP:// 成套展开
				AbstractGrid billEntry = this.getControl("billentry");
				int[] selectRows = ((EntryGrid) billEntry).getSelectRows();
				Map<Integer, Long> rowIndexAndBomIdMap = new HashMap<Integer, Long>();
				Map<Integer, Long> rowIndexAndMalIdMap = new HashMap<Integer, Long>();
				Boolean hasParentRow = Boolean.FALSE;
				String title = "";
				List<String> hasChildRowIndex = new ArrayList<>();
				// First pass over the selection. Parents that already have children are listed for
				// an overwrite question. A parent with neither a BOM nor a master material stops
				// the whole expansion with a tip.
				for (int i = 0; i < selectRows.length; i++) {
					rowIndex = selectRows[i];
					String productType = (String) this.getModel().getValue("producttype", rowIndex);
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						hasParentRow = Boolean.TRUE;
						String showMsg;
						if (hasKitChild(rowIndex)) {
							hasChildRowIndex.add(String.valueOf(rowIndex + 1));
						}
						DynamicObject kitBom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
						DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
						if (kitBom != null && kitBom.getPkValue() != null) {
							rowIndexAndBomIdMap.put(rowIndex, (Long) kitBom.getPkValue());
						} else {
							// 物料明细第%1$s行，展开子项失败，请维护物料编码后重试。
							if (material == null || material.getPkValue() == null
									|| !material.containsProperty("masterid")
									|| material.getDynamicObject("masterid") == null) {
								showMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，展开子项失败，请维护物料编码后重试。",
										"KitSalesPlugin_24", "scmc-sm-formplugin"), rowIndex + 1);
								this.getView().showTipNotification(showMsg);
								return;
							}
							rowIndexAndMalIdMap.put(rowIndex, (Long) material.getDynamicObject("masterid").getPkValue());
						}
					}
				}
				// If no kit parent is among the selected rows, a tip is shown and nothing is
				// expanded.
				if (!hasParentRow.booleanValue()) {
					// 请勾选产品类别为“套件父项”的物料明细行。
					String showMsg = ResManager.loadKDString("请勾选产品类别为“套件父项”的物料明细行。", "KitSalesPlugin_25", "scmc-sm-formplugin");
					this.getView().showTipNotification(showMsg);
					break;
				}
				// Without existing children, expansion starts at once. Otherwise the user is asked
				// about overwriting rows such as "3、7", and a Yes answer runs expandkitFunction
				// from confirmCallBack.
				if (hasChildRowIndex == null || hasChildRowIndex.isEmpty()) {
					expandkitFunction();
				} else {
					// 物料明细第%1$s行，已存在子项，是否覆盖？
					String msg = String.format(ResManager.loadKDString("物料明细第%1$s行，已存在子项，是否覆盖？",
							"KitSalesPlugin_26", "scmc-sm-formplugin"), String.join("、", hasChildRowIndex));
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(EXPANDKITBOMCONFIRM, this);
					MessageBoxOptions options = MessageBoxOptions.YesNo;
					this.getView().showConfirm(msg, title, options, ConfirmTypes.Default, confirmCallBacks);
				}
				break;// 成套展开
			case "deleteentry":
				// beforeDeleteRow stored the first deleted index. The row above it becomes
				// selected and focused (after deleting from index 4, the cursor lands on index 3),
				// and the key is removed.
				String top_deleterow = this.getPageCache().get("top_deleterow");
				if (StringUtils.isNotEmpty(top_deleterow)) {
					int index = Integer.parseInt(top_deleterow);
					EntryGrid entryX = this.getControl("billentry");
					entryX.getEntryState().selectRow(index - 1);
					entryX.selectRows(index - 1);
					entryX.getEntryState().setFocusRow(index - 1);
					this.getPageCache().remove("top_deleterow");
				}
				break;
			default:
			}
		}
	}

	/** 展开套件方法 */
	private void expandkitFunction() {
		// Expands each selected kit parent into child rows from its kit BOM. It first fills
		// missing BOMs by material and rejects cancelled or already-pushed parents on change
		// orders. It then expands the BOMs one level at the business date and checks each
		// component against its sales info and the business type. Finally it appends the new
		// children below each parent and deletes the old ones last. Errors are gathered into one
		// dialog instead of stopping at the first.
		AbstractGrid billEntry = this.getControl("billentry");
		int rowIndex;
		int[] selectRows = ((EntryGrid) billEntry).getSelectRows();
		// 获取销售组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Organization and business type were checked in beforeDoOperation, but this method is
		// also reached from confirmCallBack. They are checked again, and a missing one makes the
		// method return silently.
		if (org == null) {
			return;
		}
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType == null) {
			return;
		}
		String bizTypeNumber = bizType.getString("number");
		String entityId = this.getView().getEntityId();
		// 记录校验展开子项的错误信息
		int allErrorNumber = 0;
		// Every error path appends a message only while allErrorNumber ≤ MAXERRORNOTICEROW.
		// Counting from 0 through 50 therefore lets at most 51 messages into the dialog.
		List<String> allErrorMsgs = new ArrayList<>();
		// 父项缺少BOM时，按物料查找BOM并填写
		String showMsg;
		Map<Integer, Long> rowIndexAndMalIdMap = new HashMap<Integer, Long>();
		for (int i = 0; i < selectRows.length; i++) {
			rowIndex = selectRows[i];
			String productType = (String) this.getModel().getValue("producttype", rowIndex);
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				DynamicObject kitBom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
				DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
				boolean isCanExpand = true;
				// On change orders, a parent qualifies for a BOM lookup only if it is not CANCEL
				// and neither it nor any of its children has downstream quantities.
				if ("sm_xsalorder".equals(entityId)
						|| "sm_xssalorder".equals(entityId)) {
					// 当前行变更方式
					String changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
					if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						isCanExpand = false;
					}
					// 变更方式不为取消时，校验是否已发生下游业务数据。有就不允许展开子行
					if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						isCanExpand = this.isHasPushedData(isCanExpand, rowIndex);
						if (isCanExpand) {
							// 获取父项的子项
							List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
							for (Integer childIndex : childIndexList) {
								// 校验子项
								isCanExpand = this.isHasPushedData(isCanExpand, childIndex);
								if (!isCanExpand) {
									break;
								}
							}
						}
					}
				}
				// 当前行BOM为空且允许展开时，按物料带出BOM
				if (kitBom == null && isCanExpand) {
					// Only parents without a BOM but with a master material are queued. The key is
					// the master id used by the BOM query.
					if (material != null && material.getPkValue() != null && material.containsProperty("masterid")
							&& material.getDynamicObject("masterid") != null) {
						rowIndexAndMalIdMap.put(rowIndex, (Long) material.getDynamicObject("masterid").getPkValue());
					}
				}
			}
		}
		Map<Long, Long> malToBomIDMap = new HashMap<Long, Long>();
		// The shared filters keep kit BOMs that the sales organization may use and that are
		// audited and enabled. The material filter is added per row.
		QFilter bomBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("msbd_kitbom",
				(Long) org.getPkValue());
		QFilter bomStatusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		QFilter bomEnableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

		// This beginInit is matched by the endInit after the loop, and nothing inside the loop
		// returns early.
		this.getModel().beginInit();
		// 按物料取最新的可用、已审核BOM写入当前行
		if (rowIndexAndMalIdMap != null && !rowIndexAndMalIdMap.isEmpty()) {
			Map<Object, DynamicObject> result;
			Long bomId;
			for (Map.Entry<Integer, Long> materialEntry : rowIndexAndMalIdMap.entrySet()) {
				rowIndex = materialEntry.getKey();
				Long materialId = materialEntry.getValue();
				// 获取bom 先从缓存中获取
				bomId = malToBomIDMap.get(materialId);
				// Two rows with the same master material share one query: the first lookup caches
				// the BOM id in malToBomIDMap.
				if (bomId != null) {
					this.getModel().setValue("bom", bomId, rowIndex);
					continue;
				}
				QFilter bomMaterialFilter = new QFilter("material.id", "=", materialEntry.getValue());
				// The query is ordered by createtime descending, and the first entry of the
				// returned map is taken as the row's BOM.
				result = BusinessDataServiceHelper.loadFromCache("msbd_kitbom",
						"id,material.id,createorg.id,createtime",
						new QFilter[] { bomBaseDataFilter, bomStatusFilter, bomEnableFilter, bomMaterialFilter },
						"createtime desc");
				if (result != null && !result.isEmpty()) {
					DynamicObject bomInfo = result.entrySet().iterator().next().getValue();
					bomId = bomInfo.getLong("id");
					malToBomIDMap.put(materialId, bomId);
					this.getModel().setValue("bom", bomId, rowIndex);
				} else {
					// When no BOM qualifies, the row is reported and left without a BOM, so it
					// drops out of the expansion below.
					DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
					String materialCode = KitSalesHelper.getMaterialCode(material);
					String materialName = KitSalesHelper.getMaterialName(material);
					showMsg = String.format(ResManager.loadKDString(
							"物料明细第%1$s行：%2$s（%3$s），未获取到可用、已审核的BOM编码，展开子项失败，请维护后重试。", "KitSalesPlugin_30",
							"scmc-sm-formplugin"), rowIndex + 1, materialName, materialCode);
					// 先限制校验错误行数
					if (allErrorNumber <= MAXERRORNOTICEROW) {
						allErrorMsgs.add(showMsg);
						allErrorNumber++;
					}
				}
			}
		}
		this.getModel().endInit();

		// A TreeMap keeps parents in ascending row order. The append loop relies on this, since
		// each inserted child shifts only the rows below it.
		Map<Integer, Long> rowIndexAndBomIdMap = new TreeMap<Integer, Long>();
		// BOM对应的行号串
		Map<Long, String> bomIdAndRowIndexStrMap = new HashMap<Long, String>(8);
		// 需要展开的BOM
		Set<Long> bomIdSet = new HashSet<Long>(8);
		// Second pass, after BOM filling. Change-order parents that are CANCEL or have downstream
		// data are reported and skipped; the rest contribute their BOM id.
		for (int i = 0; i < selectRows.length; i++) {
			rowIndex = selectRows[i];
			String productType = (String) this.getModel().getValue("producttype", rowIndex);
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				if ("sm_xsalorder".equals(entityId)
						|| "sm_xssalorder".equals(entityId)) {
					DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
					String materialCode = KitSalesHelper.getMaterialCode(material);
					String materialName = KitSalesHelper.getMaterialName(material);
					// 当前行变更方式
					String changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
					if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						showMsg = String.format(ResManager
								.loadKDString("物料明细第%1$s行：%2$s（%3$s），取消行不允许展开子项。",
										"KitSalesPlugin_40", "scmc-sm-formplugin"),
								rowIndex + 1, materialName, materialCode);
						if (allErrorNumber <= MAXERRORNOTICEROW) {
							allErrorMsgs.add(showMsg);
							allErrorNumber++;
						}
						continue;
					}
					if (!ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						boolean isCanExpand = true;
						// 校验是否已发生下游业务数据。有就不允许展开子行
						isCanExpand = this.isHasPushedData(isCanExpand, rowIndex);
						if (isCanExpand) {
							// 获取父项的子项
							List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
							for (Integer childIndex : childIndexList) {
								// 校验子项
								isCanExpand = this.isHasPushedData(isCanExpand, childIndex);
								if (!isCanExpand) {
									break;
								}
							}
						}
						if (!isCanExpand) {
							showMsg = String.format(ResManager
									.loadKDString("物料明细第%1$s行：%2$s（%3$s），已发生下游业务，不允许展开子项。",
											"KitSalesPlugin_41", "scmc-sm-formplugin"),
									rowIndex + 1, materialName, materialCode);
							if (allErrorNumber <= MAXERRORNOTICEROW) {
								allErrorMsgs.add(showMsg);
								allErrorNumber++;
							}
							continue;
						}
					}
				}
				// 父项的BOM
				DynamicObject kitBom = (DynamicObject) this.getModel().getValue("bom", rowIndex);
				// Parents still without a BOM after the lookup are left out here.
				if (kitBom != null && kitBom.getPkValue() != null) {
					rowIndexAndBomIdMap.put(rowIndex, (Long) kitBom.getPkValue());
					String rowIndexStr = bomIdAndRowIndexStrMap.get((Long) kitBom.getPkValue());
					if (rowIndexStr == null) {
						rowIndexStr = "";
					}
					// Builds a list of row numbers (counting from 1) for each BOM. A BOM used on
					// indices 2 and 6 gives "3,7,", and the trailing comma is cut when the list is
					// shown.
					bomIdAndRowIndexStrMap.put((Long) kitBom.getPkValue(), rowIndexStr + (rowIndex + 1) + ',');
					bomIdSet.add((Long) kitBom.getPkValue());
				}
			}
		}

		// 没有可展开的BOM时，只显示已记录的错误信息
		if (rowIndexAndBomIdMap.isEmpty()) {
			// When there is nothing to expand, only the collected errors are shown; with no
			// errors, nothing happens at all.
			if (allErrorMsgs != null && !allErrorMsgs.isEmpty()) {
				String errorDateRowMsg = String.join("\n", allErrorMsgs);
				String title = ResManager.loadKDString("展开子项存在失败", "KitSalesPlugin_35", "scmc-sm-formplugin");
				this.getView().showConfirm(title, errorDateRowMsg, MessageBoxOptions.OK, ConfirmTypes.Fail, null);
			}
		} else if (!rowIndexAndBomIdMap.isEmpty() && rowIndexAndBomIdMap.size() > MAXEXPANDKITROW) {
			// 展开行数过多，请减少选中行数。
			showMsg = ResManager.loadKDString("展开行数过多，请减少选中行数。",
					"KitSalesPlugin_27", "scmc-sm-formplugin");
			// The limit counts parent rows. 501 selected parents with BOMs abort the whole
			// expansion before any row is changed.
			this.getView().showTipNotification(showMsg);
			return;
		} else if (!rowIndexAndBomIdMap.isEmpty()) {
			// Each distinct BOM is expanded once, even when several parents share it.
			List<Long> bomIdList = new ArrayList<Long>(bomIdSet);
			// An empty business date falls back to the current time, which is also the date used
			// for the component validity checks.
			Date bizDate = (Date) this.getModel().getValue("bizdate");
			if (bizDate == null) {
				bizDate = new Date();
			}

			// Requests a one-level expansion at the business date for the sales organization. The
			// helper returns results carrying a BOM id, status and component list.
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("expandLevel", 1);
			parameters.put("expandDate", bizDate);
			parameters.put("expandOrgId", (Long) org.getPkValue());
			final List<SCMCBomExpandData> expandBomDataList = SCMCBomHelper.expandKitBOM(bomIdList, parameters);
			Map<Long, SCMCBomExpandData> expandBomSuccessDataMap = new HashMap<Long, SCMCBomExpandData>();
			List<String> errorBomMsgs = new ArrayList<>();
			List<Long> errorBomIds = new ArrayList<Long>();
			Boolean isError = Boolean.FALSE;
			if (expandBomDataList != null && !expandBomDataList.isEmpty()) {
				// 区分展开成功和失败的BOM
				for (SCMCBomExpandData expandBomData : expandBomDataList) {
					// Results are split by status. FAIL messages and their BOM ids go into two
					// parallel lists; the other results are indexed by BOM id for lookup by parent
					// row.
					if (expandBomData == null) {
						continue;
					} else if ("FAIL".equals(expandBomData.getResultStatus())) {
						errorBomMsgs.add(expandBomData.getResultMsg());
						errorBomIds.add(expandBomData.getBomId());
						isError = Boolean.TRUE;
					} else {
						expandBomSuccessDataMap.put(expandBomData.getBomId(), expandBomData);
					}
				}
				if (isError) {
					// Iterates to the shorter of the two parallel lists. They are always appended
					// together, so their lengths match.
					int errBomLineSize = errorBomIds.size() > errorBomMsgs.size() ? errorBomMsgs.size() : errorBomIds.size();
					for (int j = 0; j < errBomLineSize; j++) {
						Long bomId = errorBomIds.get(j);
						String msg = errorBomMsgs.get(j);
						// A failed BOM is reported against its rows, e.g. "3,7" after the last
						// comma is dropped. A BOM id missing from the map gets a message without
						// row numbers.
						if (bomId != null && bomIdAndRowIndexStrMap.get(bomId) != null) {
							String rowIndexString = bomIdAndRowIndexStrMap.get(bomId);
							rowIndexString = rowIndexString.substring(0, rowIndexString.length() - 1);// 去掉末位的","
							showMsg = String.format(
									ResManager.loadKDString("物料明细第%1$s行，展开子项失败：", "KitSalesPlugin_21",
											"scmc-sm-formplugin"),
									rowIndexString);
							if (allErrorNumber <= MAXERRORNOTICEROW) {
								allErrorMsgs.add(showMsg + msg);
								allErrorNumber++;
							}
						} else {
							showMsg = ResManager.loadKDString("展开子项失败：",
									"KitSalesPlugin_22", "scmc-sm-formplugin");
							if (allErrorNumber <= MAXERRORNOTICEROW) {
								allErrorMsgs.add(showMsg + msg);
								allErrorNumber++;
							}
						}
					}
				}
				Map<Long, DynamicObject> materialSalInfoMap = new HashMap<Long, DynamicObject>(8);// 命中条件的物料销售信息
				List<Long> materialIdList = new ArrayList<Long>();// 子项物料
				// Gathers every component material id of the successful BOMs for one bulk
				// sales-info query.
				for (SCMCBomExpandData expandBomData : expandBomDataList) {
					if (expandBomData == null) {
						continue;
					}
					if ("FAIL".equals(expandBomData.getResultStatus())) {
						continue;
					}
					List<SCMCBomEntryData> entryDataList = expandBomData.getEntryDataList();
					if (entryDataList != null && !entryDataList.isEmpty()) {
						for (SCMCBomEntryData entryBomData : entryDataList) {
							if (entryBomData.getEntryMaterialId() != null) {
								materialIdList.add(entryBomData.getEntryMaterialId());
							}
						}
					}
				}
				// A component qualifies only if its sales info is visible to the sales
				// organization, audited and enabled, and its master is not a suite. In addition,
				// pricemodel, kittransfermodel, kitreturnmodel and kitstructctl must all equal the
				// single-space value.
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialsalinfo", (Long) org.getPkValue());
				QFilter materialFilter = new QFilter("masterid.id", "in", materialIdList);
				QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
				QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

				// 子项须为非套件物料
				QFilter suiteFilter = new QFilter("masterid.suite", "=", Boolean.FALSE);
				QFilter priceModelFilter = new QFilter("pricemodel", "=", " ");
				QFilter kitTransferModelFilter = new QFilter("kittransfermodel", "=", " ");
				QFilter kitReturnModelFilter = new QFilter("kitreturnmodel", "=", " ");
				QFilter kitStructCtlFilter = new QFilter("kitstructctl", "=", " ");
				suiteFilter = suiteFilter.and(priceModelFilter).and(kitTransferModelFilter)
						.and(kitReturnModelFilter).and(kitStructCtlFilter);
				Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(
						"bd_materialsalinfo",
						"id,masterid.id,masterid.serviceattribute,createorg.id", new QFilter[] { baseDataFilter,
								materialFilter, statusFilter, enableFilter, suiteFilter });

				Set<Map.Entry<Object, DynamicObject>> entrySet = result.entrySet();
				// 转成map<MaterialId,dynamicObject>
				Long malId;
				// Indexes sales info by master material id, the same id the BOM components carry.
				// One record is kept per material.
				for (Map.Entry<Object, DynamicObject> materialEntry : entrySet) {
					DynamicObject materialSalInfo = materialEntry.getValue();
					malId = materialSalInfo.getLong("masterid.id");
					materialSalInfoMap.put(malId, materialSalInfo);
				}
				// 校验子项
				for (Map.Entry<Integer, Long> rowIndexAndBomIdEntry : rowIndexAndBomIdMap.entrySet()) {
					// Validation pass: reports for each parent why components cannot be expanded,
					// without changing any rows.
					rowIndex = rowIndexAndBomIdEntry.getKey();
					Long rowBomId = rowIndexAndBomIdEntry.getValue();
					DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
					String materialCode = KitSalesHelper.getMaterialCode(material);
					String materialName = KitSalesHelper.getMaterialName(material);
					// Parents whose BOM failed were already reported and are skipped.
					SCMCBomExpandData expandBomData = expandBomSuccessDataMap.get(rowBomId);
					if (expandBomData == null) {
						continue;
					}
					List<SCMCBomEntryData> entryDataList = expandBomData.getEntryDataList();
					if (entryDataList == null || entryDataList.isEmpty()) {
						showMsg = String.format(ResManager.loadKDString(
								"物料明细第%1$s行：%2$s（%3$s），展开子项失败，必须满足BOM编码存在、可用、已审核、至少有一行子项有效，请检查后重试。",
								"KitSalesPlugin_28", "scmc-sm-formplugin"),
								rowIndex + 1, materialName, materialCode);
						if (allErrorNumber <= MAXERRORNOTICEROW) {
							allErrorMsgs.add(showMsg);
							allErrorNumber++;
						}
						continue;
					}
					// canExpandRow counts components whose validity dates include the business
					// date. It is incremented before the sales-info and business-type checks, so
					// it stays 0 only when every component is out of date range.
					int canExpandRow = 0;
					for (SCMCBomEntryData entryBomData : entryDataList) {
						// 下阶物料
						Long entryMaterialId = entryBomData.getEntryMaterialId();
						String entryMaterialNumber = entryBomData.getEntryMaterialNumber();
						String entryMaterialName = entryBomData.getEntryMaterialName();
						// 根据业务日期过滤
						Date validDate = entryBomData.getEntryValidDate();
						Date invalidDate = entryBomData.getEntryInvalidDate();
						// A component is date-checked only when both dates are set. If either date
						// is missing, the component always passes.
						if (validDate != null && invalidDate != null) {
							// 业务日期不在生效日期-失效日期范围内
							if (bizDate.before(validDate) || bizDate.after(invalidDate)) {
								String errorRowMsg = String.format(ResManager.loadKDString(
										"物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，不在生效日期范围内，请检查后重试。",
										"KitSalesPlugin_34", "scmc-sm-formplugin"),
										rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
								if (allErrorNumber <= MAXERRORNOTICEROW) {
									allErrorMsgs.add(errorRowMsg);
									allErrorNumber++;
								}
								continue;
							}
						}
						// 获取物料销售信息
						canExpandRow++;
						DynamicObject entryMaterial = materialSalInfoMap.get(entryMaterialId);
						// Missing sales info means the component failed the non-suite or
						// blank-field rules, or is not usable by the organization.
						if (entryMaterial == null) {
							showMsg = String.format(ResManager.loadKDString(
									"物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不满足物料主数据.套件=否，物料销售信息存在、可用、已审核且定价方式/套件发货方式/套件退货方式/单据套件结构控制都必须为空，销售组织有物料销售信息的使用权限。",
									"KitSalesPlugin_29", "scmc-sm-formplugin"),
									rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
							// 先限制校验错误行数
							if (allErrorNumber <= MAXERRORNOTICEROW) {
								allErrorMsgs.add(showMsg);
								allErrorNumber++;
							}
							continue;
						} else {
							// 获取物料的服务属性
							DynamicObjectCollection materialServiceattribute = entryMaterial
									.getDynamicObjectCollection("masterid.serviceattribute");
							List<Object> serviceattributeIds = materialServiceattribute.stream()
									.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
							// 业务类型210、2101、2102：子项须有任一服务属性
							if ("210".equals(bizTypeNumber) || "2101".equals(bizTypeNumber)
									|| "2102".equals(bizTypeNumber)) {
								// Business types 210, 2101 and 2102 need either of the two service
								// attributes. Type 212 needs MASTERSERVICEATTRIBUTE_2001, and any
								// other business type rejects every component. The append loop
								// below applies the same rules, so reported components are not
								// added.
								if (!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001)
										&& !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
									showMsg = String.format(ResManager.loadKDString(
											"物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不符合当前业务类型可选的行类型。",
											"KitSalesPlugin_32", "scmc-sm-formplugin"),
											rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
									// 先限制校验错误行数
									if (allErrorNumber <= MAXERRORNOTICEROW) {
										allErrorMsgs.add(showMsg);
										allErrorNumber++;
									}
								}
							}
							// 业务类型212：子项须有2001服务属性
							else if ("212".equals(bizTypeNumber)) {
								if (!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
									showMsg = String.format(ResManager.loadKDString(
											"物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不符合当前业务类型可选的行类型。",
											"KitSalesPlugin_32", "scmc-sm-formplugin"),
											rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
									// 先限制校验错误行数
									if (allErrorNumber <= MAXERRORNOTICEROW) {
										allErrorMsgs.add(showMsg);
										allErrorNumber++;
									}
								}
							} else {
								// 其他业务类型不可展开
								showMsg = String.format(ResManager.loadKDString(
										"物料明细第%1$s行：%2$s（%3$s），对应%4$s（%5$s）子项展开失败，子项不符合当前业务类型可选的行类型。",
										"KitSalesPlugin_32", "scmc-sm-formplugin"),
										rowIndex + 1, materialName, materialCode, entryMaterialName, entryMaterialNumber);
								// 先限制校验错误行数
								if (allErrorNumber <= MAXERRORNOTICEROW) {
									allErrorMsgs.add(showMsg);
									allErrorNumber++;
								}
							}
						}
					}
					// A parent whose components all fall outside the validity range gets the same
					// message as one with an empty BOM.
					if (canExpandRow == 0) {
						showMsg = String.format(ResManager.loadKDString(
								"物料明细第%1$s行：%2$s（%3$s），展开子项失败，必须满足BOM编码存在、可用、已审核、至少有一行子项有效，请检查后重试。",
								"KitSalesPlugin_28", "scmc-sm-formplugin"),
								rowIndex + 1, materialName, materialCode);
						// 先限制校验错误行数
						if (allErrorNumber <= MAXERRORNOTICEROW) {
							allErrorMsgs.add(showMsg);
							allErrorNumber++;
						}
					}
				}
				// The error dialog is informational only: rows that passed are still expanded
				// below.
				if (allErrorMsgs != null && !allErrorMsgs.isEmpty()) {
					String errorDateRowMsg = String.join("\n", allErrorMsgs);
					String title = ResManager.loadKDString("展开子项存在失败", "KitSalesPlugin_35", "scmc-sm-formplugin");
					this.getView().showConfirm(title, errorDateRowMsg, MessageBoxOptions.OK, ConfirmTypes.Fail, null);
				}
				// 先追加新子项，最后删除旧子项
				// 已追加的新行数
				int addRow = 0;
				// Old children are collected here and deleted only after all appends, so the
				// offsets built from addRow stay valid while rows are being inserted.
				List<Integer> needDeleteChildRowList;
				needDeleteChildRowList = new ArrayList<Integer>();
				List<Integer> needDeleteChildRowModiList;
				needDeleteChildRowModiList = new ArrayList<Integer>();
				List<Integer> needDeleteChildRowAddList;
				needDeleteChildRowAddList = new ArrayList<Integer>();
				// addRow totals the rows appended so far for all parents, so a parent's current
				// index is its original index plus addRow. Old children are not yet deleted and
				// need no correction.
				for (Map.Entry<Integer, Long> rowIndexAndBomIdEntry : rowIndexAndBomIdMap.entrySet()) {
					rowIndex = rowIndexAndBomIdEntry.getKey();
					Long rowBomId = rowIndexAndBomIdEntry.getValue();
					// 父项当前行号 = 原行号 + 已追加的行数
					int parentRowIndex = rowIndex + addRow;
					// 父项已有的旧子项数量
					int oldChildNum = 0;
					// 记录需要删除的旧子项
					List<Integer> oldChildRowIndexList = this.getAllChildEntry(parentRowIndex);
					// On sm_xssalorder, only old children whose change type is UPDATE or ADDNEW
					// are queued for deletion. Other bills queue every old child.
					if (oldChildRowIndexList != null && !oldChildRowIndexList.isEmpty()) {
						oldChildNum = oldChildRowIndexList.size();
						if ("sm_xssalorder".equals(entityId)) {
							for (Integer childIndex : oldChildRowIndexList) {
								String changeType = (String) this.getModel().getValue("entrychangetype", childIndex);
								if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
									needDeleteChildRowModiList.add(childIndex);
								} else if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
									needDeleteChildRowAddList.add(childIndex);
								}
							}
						} else {
							needDeleteChildRowList.addAll(oldChildRowIndexList);
						}
					}
					// 获取/写入父项PID
					this.genPID(parentRowIndex);
					// The parent gets a kitpid before any child copies it, and its material is
					// locked.
					this.getView().setEnable(Boolean.FALSE, parentRowIndex, new String[] { "material" });
					// 父项基本单位数量
					BigDecimal parentBaseQty = (BigDecimal) this.getModel().getValue("baseqty", parentRowIndex);
					// A parent whose BOM failed, or returned no components, still has its old
					// children queued for deletion and gets no new ones.
					SCMCBomExpandData expandBomData = expandBomSuccessDataMap.get(rowBomId);
					if (expandBomData == null) {
						continue;
					}
					List<SCMCBomEntryData> entryDataList = expandBomData.getEntryDataList();
					if (entryDataList == null || entryDataList.isEmpty()) {
						continue;
					}
					for (SCMCBomEntryData entryBomData : entryDataList) {
						// 下阶物料
						Long entryMaterialId = entryBomData.getEntryMaterialId();
						// 子件用量
						BigDecimal kitQty = entryBomData.getEntryQtyNumerator();
						// 父件用量
						BigDecimal parentQty = entryBomData.getEntryQtyDenominator();
						// 根据业务日期过滤
						Date validDate = entryBomData.getEntryValidDate();
						Date invalidDate = entryBomData.getEntryInvalidDate();
						// Components outside the validity range are skipped silently, as they were
						// already reported in the validation pass.
						if (validDate != null && invalidDate != null) {
							if (bizDate.before(validDate) || bizDate.after(invalidDate)) {
								continue;
							}
						}
						// 获取物料销售信息
						DynamicObject entryMaterial = materialSalInfoMap.get(entryMaterialId);
						// The business-type service-attribute rules from the validation pass are
						// repeated, so only accepted components are appended.
						if (entryMaterial != null) {
							// 获取物料的服务属性
							DynamicObjectCollection materialServiceattribute = entryMaterial
									.getDynamicObjectCollection("masterid.serviceattribute");
							List<Object> serviceattributeIds = materialServiceattribute.stream()
									.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
							if ("210".equals(bizTypeNumber) || "2101".equals(bizTypeNumber)
									|| "2102".equals(bizTypeNumber)) {
								if (!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001)
										&& !serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
									continue;
								}
							}
							else if ("212".equals(bizTypeNumber)) {
								if (!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
									continue;
								}
							} else {
								// 其他业务类型不展开
								continue;
							}
						}

						if (entryMaterial != null) {
							addRow++;
							// New children go after the old ones. A parent originally at 0 with
							// two old children gets new rows at 3, 4 and 5. A parent originally at
							// 5 then sits at 8.
							int childRowIndex = rowIndex + addRow + oldChildNum;
							// EXPANDKITPARENTROW and the new-child flag direct afterAddRow to copy
							// this parent's kitpid, price model, transfer model, line type and kit
							// product onto the row. The row is appended at childRowIndex - 1 and
							// then addressed as childRowIndex.
							this.getPageCache().put(EXPANDKITPARENTROW, String.valueOf(parentRowIndex));
							// 增加子项, 标记当前是新增子行操作
							markNewChildOp();
							EntryGrid entry = this.getControl("billentry");
							entry.getEntryState().setFocusRow(childRowIndex - 1);
							this.getModel().appendEntryRow("billentry", childRowIndex - 1, 1);
							// The flag is cleared right after the single append, so no row added
							// later is turned into a child.
							this.clearMarkNewChildOp();// 去掉新增子行标记
							// If propertyChanged handles this material change, changeMaterial sees
							// EXPANDKITPARENTROW still set and uses this row as its focus row. The
							// key is removed right after.
							this.getModel().setValue("material", entryMaterial, childRowIndex);
							this.getPageCache().remove(EXPANDKITPARENTROW);

							// Line-type default. For 210, 2101 and 2102, a material with _2001 but
							// without _1001 gets the second line-type id, and every other material
							// gets the first. For 212 the second id is always used. This
							// overwrites the parent's line type copied in afterAddRow.
							this.getModel().beginInit();
							// 新增行，行类型默认赋值
							if ("210".equals(bizTypeNumber) || "2101".equals(bizTypeNumber)
									|| "2102".equals(bizTypeNumber)) {
								DynamicObjectCollection materialServiceattribute = entryMaterial
										.getDynamicObjectCollection("masterid.serviceattribute");
								List<Object> serviceattributeIds = materialServiceattribute.stream()
										.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
								if (!serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_1001)
										&& serviceattributeIds.contains(BillTplEntryConst.MASTERSERVICEATTRIBUTE_2001)) {
									this.getModel().setValue("linetype", 1194153085623127040L,
											childRowIndex);
								} else {
									this.getModel().setValue("linetype", 1194150915045641216L,
											childRowIndex);
								}
							}
							else if ("212".equals(bizTypeNumber)) {
								this.getModel().setValue("linetype", 1194153085623127040L, childRowIndex);
							}
							this.getModel().endInit();
							// 子件用量
							this.getModel().setValue("kitqty", kitQty, childRowIndex);
							// 父件用量
							this.getModel().setValue("parentqty", parentQty, childRowIndex);
							// 基本单位
							DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit",
									childRowIndex);
							// Child quantity = parent base qty × kitqty ÷ parentqty, at the base
							// unit's precision and rounding mode (e.g. 10 × 3 ÷ 4 = 7.5). The
							// result is then converted to the row's unit. The calculation is
							// skipped, leaving qty as it is, when any input is missing or when the
							// parent base qty or parentqty is zero.
							DynamicObject material = (DynamicObject) this.getModel().getValue("material",
									childRowIndex);
							// 计量单位
							DynamicObject unit = (DynamicObject) this.getModel().getValue("unit",
									childRowIndex);
							// 都不为空才自动计算
							if (parentBaseQty == null || kitQty == null || parentQty == null || unit == null
									|| baseUnit == null || material == null) {
							} else if (BigDecimal.ZERO.compareTo(parentBaseQty) == 0
									|| BigDecimal.ZERO.compareTo(parentQty) == 0) {
								// 父项基本单位数量或父件用量为0时，不计算数量。
							} else {
								// 主数据
								DynamicObject masterMaterial = material.getDynamicObject("masterid");
								// 基本单位 精度
								int precision = KitSalesHelper.getUnitPrecision(baseUnit);
								// 舍入规则
								RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
								// 子项基本单位数量 = 父项基本单位数量 * 子件用量/父件用量，按基本单位精度舍入。
								BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision,
										roundingMode);
								// 换算为计量单位数量
								BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
								this.getModel().setValue("qty", qty, childRowIndex);
							}
						}
					}
				}
				// Old children are removed last. sm_xssalorder deletes UPDATE rows and ADDNEW rows
				// in two separate calls. Each deleteEntryRows call is wrapped in
				// ISCONFIRMDELETEKITROW, so it passes the kit delete checks.
				if ("sm_xssalorder".equals(entityId)) {
					// 存在变更方式为修改或新增的旧子项时删除，否则直接刷新分录
					if ((needDeleteChildRowModiList != null && !needDeleteChildRowModiList.isEmpty())
							|| (needDeleteChildRowAddList != null && !needDeleteChildRowAddList.isEmpty())) {

						// 删除变更方式为修改的旧子项
						if (needDeleteChildRowModiList != null && !needDeleteChildRowModiList.isEmpty()) {
							Integer[] temp;
							temp = needDeleteChildRowModiList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for (int k = 0; k < temp.length; k++) {
								intArray[k] = temp[k];
							}
							// 删行！
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
						// 删除变更方式为新增的旧子项
						if (needDeleteChildRowAddList != null && !needDeleteChildRowAddList.isEmpty()) {
							Integer[] temp;
							temp = needDeleteChildRowAddList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for (int k = 0; k < temp.length; k++) {
								intArray[k] = shiftAfterDelete(needDeleteChildRowModiList, temp[k]);
							}
							// 删行！
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
						// Afterwards, the line-type cells of ADDNEW rows are refreshed. When
						// nothing was deleted, the whole grid is refreshed instead.
						int rowCount = this.getModel().getEntryRowCount("billentry");
						// 刷新新增行的行类型
						for (int i = 0; i < rowCount; i++) {
							String changeType = (String) this.getModel().getValue("entrychangetype", i);
							if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
								this.getView().updateView("linetype", i);
							}
						}
					} else {
						this.getView().updateView("billentry");
					}
				} else {
					// 删除旧子项
					if (needDeleteChildRowList != null && !needDeleteChildRowList.isEmpty()) {
						// Other bills delete all queued old children in one call. The ADDNEW
						// line-type refresh runs only when the form has an entrychangetype
						// control.
						Integer[] temp;
						temp = needDeleteChildRowList.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for (int k = 0; k < temp.length; k++) {
							intArray[k] = temp[k];
						}
						// 删行！
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						int rowCount = this.getModel().getEntryRowCount("billentry");
						if (this.getControl("entrychangetype") != null) {
							// 刷新新增行的行类型
							for (int i = 0; i < rowCount; i++) {
								String changeType = (String) this.getModel().getValue("entrychangetype", i);
								if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
									this.getView().updateView("linetype", i);
								}
							}
						}
					} else {
						this.getView().updateView("billentry");
					}
				}

			}
		}
	}

	/**
	 * 套件相关字段值改变的联动处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reacts only to manual entry (as judged by BillImportHelper), outside a
		// stopPropertyChange section, and on kit bills. The stop flag is how this class keeps its
		// own setValue calls from re-entering here.
		String billcretype = this.getPageCache().get("billcretype");
		if (!BillImportHelper.isManual(billcretype)) {
			return;
		}
		if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "propertyChanged: " + e.getProperty().getName())) {
			ChangeData[] valueSet = e.getChangeSet();
			String propName = e.getProperty().getName();
			switch (propName) {
			case "material": {
				// The non-changeable property list is computed once and reused for every changed
				// material row.
				IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
				String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");
				for (int i = 0; i < valueSet.length; i++) {
					// Rows whose value did not really change, according to
					// CommonUtils.isRealChanged, are skipped in every branch.
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
					// For each changed row, the kit fields are re-derived and the price and
					// deliver locks are reapplied. A child also takes settle org, owner type and
					// owner from its parent.
					int rowIndex = valueSet[i].getRowIndex();
					this.changeMaterial((DynamicObject) valueSet[i].getNewValue(),
							(DynamicObject) valueSet[i].getOldValue(), rowIndex);
					this.setOneKitColumnEnable(rowIndex, unEnableProperty);
					this.setKitDeliverColumnDefault(Collections.singletonList(rowIndex));
				}
				break;
			}
			case "producttype":
				for (int i = 0; i < valueSet.length; i++) {
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
					if (valueSet[i].getNewValue() == null || "".equals(valueSet[i].getNewValue())) {
						// 不允许清空
						PropertyChangeHelper.stopPropertyChange(getPageCache());
						// Clearing the product type is undone by writing the old value back inside
						// a stop section, so this handler is not re-entered.
						revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
						PropertyChangeHelper.releasePropertyChange(getPageCache());
						continue;
					}
					// A row cannot become a kit child by editing its product type. Only the
					// new-child path through afterAddRow sets that value.
					if (ProductTypeEnum.KITCHILD.getValue().equals(valueSet[i].getNewValue())) {
						PropertyChangeHelper.stopPropertyChange(getPageCache());
						revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
						this.getView().showTipNotification(ResManager.loadKDString("不允许直接切换产品类别=“套件子项”，请进行增子行操作。",
								"KitSalesPlugin_5", "scmc-sm-formplugin"));
						PropertyChangeHelper.releasePropertyChange(getPageCache());
					} else if (ProductTypeEnum.STANDARD.getValue().equals(valueSet[i].getNewValue())) {
						// 套件父项改为标准产品
						if (ProductTypeEnum.KITPARENT.getValue().equals(valueSet[i].getOldValue())) {
							// A parent with children cannot become standard. Without children, its
							// kitpid, kitqty, parentqty and kittransfermodel are reset; kitpid
							// becomes 0, so hasKitChild and genPID treat the row as unlinked.
							if (this.hasKitChild(valueSet[i].getRowIndex())) {
								PropertyChangeHelper.stopPropertyChange(getPageCache());
								revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
								// 已经存在套件子项，不允许切换产品类别。
								this.getView().showTipNotification(ResManager.loadKDString("已经存在套件子项，不允许切换产品类别。",
										"KitSalesPlugin_6", "scmc-sm-formplugin"));
								PropertyChangeHelper.releasePropertyChange(getPageCache());
							} else {
								// 无子项时清空套件信息
								PropertyChangeHelper.stopPropertyChange(getPageCache());
								this.getModel().setValue("kitpid", 0L, valueSet[i].getRowIndex());
								this.getModel().setValue("kitqty", BigDecimal.ZERO,
										valueSet[i].getRowIndex());
								this.getModel().setValue("parentqty", BigDecimal.ZERO,
										valueSet[i].getRowIndex());
								this.getModel().setValue("kittransfermodel", null,
										valueSet[i].getRowIndex());
								PropertyChangeHelper.releasePropertyChange(getPageCache());
							}
						}
					} else if (ProductTypeEnum.KITPARENT.getValue().equals(valueSet[i].getNewValue()) && ProductTypeEnum.STANDARD.getValue().equals(valueSet[i].getOldValue())) {
						// 标准产品改为套件父项
						this.genPID(valueSet[i].getRowIndex());
						// Switching from standard to parent assigns a kitpid and sets ownertype to
						// ORG, then refreshes the grid. Other transitions are left as they are.
						this.getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), valueSet[i].getRowIndex());
						this.getView().updateView("billentry");
					}
				}
				break;
			case "kittransfermodel":
				for (int i = 0; i < valueSet.length; i++) {
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
					if (valueSet[i].getNewValue() == null || "".equals(valueSet[i].getNewValue())) {
						// 不允许清空
						PropertyChangeHelper.stopPropertyChange(getPageCache());
						revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
						PropertyChangeHelper.releasePropertyChange(getPageCache());
						continue;
					}
					// Clearing the transfer model is reverted. For a kit parent, the new value
					// then flows to all its children.
					int parentRowIndex = valueSet[i].getRowIndex();
					String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						// 获取父项的子项
						List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
						// 套件结构中存在下游数据时不允许切换套件发货方式
						String entityId = this.getView().getEntityId();
						// On change orders, the switch is refused and reverted if the parent or
						// any child has downstream quantities. The return then skips any remaining
						// rows in the change set.
						if ("sm_xsalorder".equals(entityId)
								|| "sm_xssalorder".equals(entityId)) {
							boolean isCanChange = true;
							isCanChange = this.isHasPushedData(isCanChange, parentRowIndex);
							if (isCanChange) {
								for (Integer childIndex : childIndexList) {
									// 校验子项
									isCanChange = this.isHasPushedData(isCanChange, childIndex);
									if (!isCanChange) {
										break;
									}
								}
							}
							if (!isCanChange) {
								PropertyChangeHelper.stopPropertyChange(getPageCache());
								revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
								DynamicObject material = (DynamicObject) this.getModel()
										.getValue("material", parentRowIndex);
								if (material != null && material.getDynamicObject("masterid") != null) {
									DynamicObject masterid = material.getDynamicObject("masterid");
									this.getView().showTipNotification(String.format(
											ResManager.loadKDString(
													"物料明细第%1$s行，%2$s（%3$s），所在套件结构中有父项或子项存在下游数据，不允许切换“套件发货方式”。",
													"KitSalesPlugin_14", "scmc-sm-formplugin"),
											parentRowIndex + 1, masterid.getString("name"),
											masterid.getString("number")));
								} else {
									this.getView()
											.showTipNotification(String.format(ResManager.loadKDString(
													"物料明细第%1$s行，所在套件结构中有父项或子项存在下游数据，不允许切换“套件发货方式”。",
													"KitSalesPlugin_15", "scmc-sm-formplugin"), parentRowIndex + 1));
								}
								PropertyChangeHelper.releasePropertyChange(getPageCache());
								// 取消切换动作
								return;
							}
						}
						// 子项的套件发货方式跟随父项
						this.setKitDeliverColumnValue(childIndexList, parentRowIndex, "kittransfermodel");
						// Children copy the parent's transfer model. Their deliver locks, settle
						// org, owner type and owner are then refreshed from the parent.
						String kitTransferModel = valueSet[i].getNewValue() == null ? null
								: valueSet[i].getNewValue().toString();
						this.setChildDeliverColumnEnable(childIndexList, kitTransferModel);
						this.setKitDeliverColumnDefault(childIndexList, parentRowIndex);
					}
				}
				break;
			case "entrysettleorg":
			case "owner":// 所有方
				for (int i = 0; i < valueSet.length; i++) {
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
					// Settle org and owner are locked on children, so edits on a parent are pushed
					// to every child sharing its kitpid.
					int parentRowIndex = valueSet[i].getRowIndex();
					String productType = (String) this.getModel().getValue("producttype", parentRowIndex);
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						// 获取父项的子项
						List<Integer> childIndexList = this.getAllChildEntry(parentRowIndex);
						this.setKitDeliverColumnValue(childIndexList, parentRowIndex, propName);
					}
				}
				break;
			case "bom":
				for (int i = 0; i < valueSet.length; i++) {
					if (!CommonUtils.isRealChanged(valueSet[i])) {
						continue;
					}
					// A BOM change on a kit parent of a change order is reverted when the kit has
					// downstream quantities. The break then leaves the loop over the change set.
					int rowIndex = valueSet[i].getRowIndex();
					String productType = (String) this.getModel().getValue("producttype", rowIndex);
					// 套件父项在已生成下游数据后，不允许变更BOM。
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
						String entityId = this.getView().getEntityId();
						if ("sm_xsalorder".equals(entityId)
								|| "sm_xssalorder".equals(entityId)) {
							boolean isCanChange = true;
							isCanChange = this.isHasPushedData(isCanChange, rowIndex);
							if (isCanChange) {
								// 获取父项的子项
								List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
								for (Integer childIndex : childIndexList) {
									// 校验子项
									isCanChange = this.isHasPushedData(isCanChange, childIndex);
									if (!isCanChange) {
										break;
									}
								}
							}
							if (!isCanChange) {
								PropertyChangeHelper.stopPropertyChange(getPageCache());
								revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
								DynamicObject material = (DynamicObject) this.getModel()
										.getValue("material", rowIndex);
								if (material != null && material.getDynamicObject("masterid") != null) {
									DynamicObject masterid = material.getDynamicObject("masterid");
									this.getView().showTipNotification(String.format(
											ResManager.loadKDString(
													"物料明细第%1$s行：%2$s（%3$s），所在套件结构中有父项或子项存在下游数据，不允许切换“BOM编码”。",
													"KitSalesPlugin_36", "scmc-sm-formplugin"),
											rowIndex + 1, masterid.getString("name"), masterid.getString("number")));
								} else {
									this.getView()
											.showTipNotification(String.format(ResManager.loadKDString(
													"物料明细第%1$s行，所在套件结构中有父项或子项存在下游数据，不允许切换“BOM编码”。",
													"KitSalesPlugin_37", "scmc-sm-formplugin"), rowIndex + 1));
								}
								PropertyChangeHelper.releasePropertyChange(getPageCache());
								// 取消切换动作
								break;
							}
						}
					}
					// Setting a BOM takes two steps. First the change is reverted, and the row and
					// BOM id are stashed before the Yes/No dialog. On Yes, confirmCallBack sets
					// ISCONFIRMCHANGEPARENTBOM to "true" and writes the BOM again, which reaches
					// the else branch and deletes the parent's children. Clearing the BOM takes
					// neither path.
					if (valueSet[i].getNewValue() != null) {
						DynamicObject kitBom = (DynamicObject) valueSet[i].getNewValue();
						// 未确认时先恢复原值并提示用户确认
						if (!"true".equals(this.getPageCache().get(ISCONFIRMCHANGEPARENTBOM))) {
							// 暂存当前行号和BOM信息
							this.getPageCache().put(CHANGEPARENTBOM_ROWINDEX, Integer.toString(rowIndex));
							this.getPageCache().put(CHANGEPARENTBOM_VALUE, kitBom.getPkValue().toString());
							PropertyChangeHelper.stopPropertyChange(getPageCache());
							revertEntryValue(valueSet[i], valueSet[i].getRowIndex(), propName);
							PropertyChangeHelper.releasePropertyChange(getPageCache());
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGEPARENTBOM,
									this);
							MessageBoxOptions options = MessageBoxOptions.YesNo;
							// 切换BOM编码后将清空对应子项，是否切换？
							String msg = ResManager.loadKDString("切换BOM编码后将清空对应子项，是否切换？",
									"KitSalesPlugin_19", "scmc-sm-formplugin");
							this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
						} else {
							// 获取子项
							List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
							// 删除子项
							String entityId = this.getView().getEntityId();
							// sm_xssalorder deletes only children whose change type is UPDATE or
							// ADDNEW, in two calls. Other bills delete all children at once. The
							// view is refreshed afterwards.
							if ("sm_xssalorder".equals(entityId)) {
								if (childIndexList != null && !childIndexList.isEmpty()) {
									List<Integer> needDeleteChildRowModiList = new ArrayList<Integer>();
									List<Integer> needDeleteChildRowAddList = new ArrayList<Integer>();
									String changeType;
									for (Integer childIndex : childIndexList) {
										changeType = (String) this.getModel().getValue("entrychangetype", childIndex);
										if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
											needDeleteChildRowModiList.add(childIndex);
										} else if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
											needDeleteChildRowAddList.add(childIndex);
										}
									}
									Integer[] temp;
									if (needDeleteChildRowModiList != null && !needDeleteChildRowModiList.isEmpty()) {
										temp = needDeleteChildRowModiList.toArray(new Integer[0]);
										int[] intArray = new int[temp.length];
										for (int k = 0; k < temp.length; k++) {
											intArray[k] = temp[k];
										}
										// 删行！
										this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
										this.getModel().deleteEntryRows("billentry", intArray);
										this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
									}
									if (needDeleteChildRowAddList != null && !needDeleteChildRowAddList.isEmpty()) {
										temp = needDeleteChildRowAddList.toArray(new Integer[0]);
										int[] intArray = new int[temp.length];
										for (int k = 0; k < temp.length; k++) {
											intArray[k] = shiftAfterDelete(needDeleteChildRowModiList, temp[k]);
										}
										// 删行！
										this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
										this.getModel().deleteEntryRows("billentry", intArray);
										this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
									}
									this.getView().updateView();
								}
							} else {
								if (childIndexList != null && !childIndexList.isEmpty()) {
									Integer[] temp = childIndexList.toArray(new Integer[0]);
									int[] intArray = new int[temp.length];
									for (int k = 0; k < temp.length; k++) {
										intArray[k] = temp[k];
									}
									// 删行！
									this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
									this.getModel().deleteEntryRows("billentry", intArray);
									this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
									this.getView().updateView();
								}
							}
						}
					}
				}
				break;
			case "linetype": {// 行类型
				String entityId = this.getView().getEntityId();
				// 仅非变更销售订单需要处理
				if (!"sm_xsalorder".equals(entityId) && !"sm_xssalorder".equals(entityId)) {
					// Line-type changes are handled only outside sm_xsalorder and sm_xssalorder.
					for (int i = 0; i < valueSet.length; i++) {
						if (!CommonUtils.isRealChanged(valueSet[i])) {
							continue;
						}
						changeLineType(valueSet[i].getOldValue(), valueSet[i].getNewValue(), valueSet[i].getRowIndex());
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Decides whether a line-type change needs confirmation. Clearing the line type is undone at
	 * once. These rows switch without a prompt: rows with a source bill, standard rows, children
	 * of a parent with a BOM and NONADJ kitstructctl, and rows whose material already carries the
	 * new line type's service attribute. For any other row, a Yes/No dialog is shown while the new
	 * value stays in place. confirmCallBack then either clears the material (and a parent's
	 * children) or restores the cached old id.
	 */
	private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
		// 不允许清空行类型，恢复原值
		if (oldValue != null && newValue == null) {
			PropertyChangeHelper.stopPropertyChange(this.getPageCache());
			// Writes the old line type's primary key back inside a stop section, so this handler
			// is not triggered again.
			this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
			PropertyChangeHelper.releasePropertyChange(this.getPageCache());
			return;
		}
		// 存在源单信息时不提示
		Long srcBillId = (Long) this.getModel().getValue("srcbillid", rowIndex);
		Long srcBillEntryId = (Long) this.getModel().getValue("srcbillentryid", rowIndex);
		// A row counts as unsourced when both srcbillid and srcbillentryid are null or 0.
		if ((srcBillId == null || srcBillId == 0L) && (srcBillEntryId == null || srcBillEntryId == 0L)) {
			// 切换“行类型”将清除当前分录物料信息，是否切换？
			String msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？",
					"KitSalesPlugin_38", "scmc-sm-formplugin");
			String productType = (String) this.getModel().getValue("producttype", rowIndex);
			// Standard rows switch without a prompt. Parents get the wording that also mentions
			// deleting their children.
			if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
				// 标准产品直接切换行类型
				return;
			} else if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
				// 切换“行类型”将清除当前分录物料信息，并联动删除对应套件子项物料，是否切换？
				msg = ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，并联动删除对应套件子项物料，是否切换？",
						"KitSalesPlugin_39", "scmc-sm-formplugin");
			} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				// 父项有BOM且单据套件结构控制为“不可调整”时不提示
				DynamicObject parentRow = this.getParentEntry(rowIndex);
				// A child whose parent has a BOM and NONADJ kitstructctl switches silently.
				if (parentRow != null) {
					DynamicObject kitBom = parentRow.getDynamicObject("bom");
					DynamicObject material = parentRow.getDynamicObject("material");
					if (kitBom != null && material != null && KitStructCtlEnum.NONADJ.getValue()
							.equals(material.getString("kitstructctl"))) {
						return;
					}
				}
			}

			// 物料服务属性包含新行类型的服务属性时不提示
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
			DynamicObject materialMaster = null;
			if (material != null) {
				materialMaster = material.getDynamicObject("masterid");
			}
			if (materialMaster != null && newValue != null) {
				// 服务属性
				DynamicObjectCollection materialServiceAttribute = materialMaster
						.getDynamicObjectCollection("serviceattribute");
				if (materialServiceAttribute != null) {
					List<Object> attributeIds = materialServiceAttribute.stream()
							.map(dym -> dym.get("fbasedataid_id")).collect(Collectors.toList());
					// Compares the new line type's serviceattribute id with the attribute ids on
					// the material's master. A match means the material fits the new line type, so
					// no prompt is needed.
					long newServiceAttributeId = ((DynamicObject) newValue).getDynamicObject("serviceattribute")
							.getLong("id");
					if (attributeIds.contains(newServiceAttributeId)) {
						return;
					}
				}
			}

			// The confirmation is asynchronous. The old line-type id is cached as a string, or
			// null when there was none, for the No answer in confirmCallBack.
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_KITLINETYPE, this);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);

			this.getView().getPageCache().put(CACHE_KITLINETYPE,
					oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
			return;
		}
	}

	/**
	 * 复制单据后，重新生成套件父项主键并关联对应子项
	 */
	@Override
	public void afterCopyData(EventObject e) {
		// After a copy, each parent gets an id from genPKValue (an existing non-zero id is kept;
		// otherwise a new global id is drawn), and its kitpid is set to that id. Children still
		// holding the parent's previous kitpid are relinked. A kitqty or parentqty of 0 becomes 1
		// on kit rows.
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		try (TraceSpan span = Tracer.create("KitSalesPlugin", "afterCopyData:")) {
			Long currentKitPid;
			Long newKitPid;
			int count = this.getModel().getEntryRowCount("billentry");
			newKitPid = -1L;
			currentKitPid = -1L;
			// currentKitPid and newKitPid track the most recent parent, so a child is relinked
			// only when its parent is the last parent above it. Both start at -1, and a child
			// before any parent keeps its value.
			for (int i = 0; i < count; i++) {
				DynamicObject entryInfo = this.getModel().getEntryRowEntity("billentry", i);
				// 套件父项
				if (ProductTypeEnum.KITPARENT.getValue().equals(this.getModel().getValue("producttype", i))) {
					// 生成新的主键值，并记录原PID和新PID
					this.genPKValue(entryInfo);
					newKitPid = entryInfo.getLong("id");
					// Read before kitpid is overwritten, so it holds the parent's old pid. With
					// old pid 100 and new id 555, the children that follow with kitpid 100 are set
					// to 555.
					currentKitPid = entryInfo.getLong("kitpid");
					entryInfo.set("id", newKitPid);
					entryInfo.set("kitpid", newKitPid);

					// 父项的子件用量和父件用量
					if (entryInfo.getBigDecimal("kitqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("kitqty", BigDecimal.ONE);
					}
					if (entryInfo.getBigDecimal("parentqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("parentqty", BigDecimal.ONE);
					}
				}
				// 子项的PID与当前父项原PID一致时，改为新PID
				if (ProductTypeEnum.KITCHILD.getValue().equals(this.getModel().getValue("producttype", i))) {
					if (currentKitPid.equals(this.getModel().getValue("kitpid", i))) {
						entryInfo.set("kitpid", newKitPid);
					}
					// 子项的子件用量和父件用量
					if (entryInfo.getBigDecimal("kitqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("kitqty", BigDecimal.ONE);
					}
					if (entryInfo.getBigDecimal("parentqty").compareTo(BigDecimal.ZERO) == 0) {
						entryInfo.set("parentqty", BigDecimal.ONE);
					}
				}
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only rows appended while the new-child flag is set (by add-child or expansion) are
		// turned into kit children. Ordinary new rows are left untouched.
		super.afterAddRow(e);
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		// 增加子行
		if (!isNewChildOp()) {
			return;
		}
		String entryName = e.getEntryProp().getName();
		if ("billentry".equals(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			EntryGrid entry = this.getControl("billentry");
			// The parent row is resolved in this order: EXPANDKITPARENTROW during expansion, then
			// the first selected row, then SELECTROW. If none is available, row 0 is used.
			int selectRow = 0;
			// 成套展开时的父项行号
			if (StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITPARENTROW))) {
				selectRow = Integer.parseInt(this.getPageCache().get(EXPANDKITPARENTROW));
				// 父项选中行
			} else if (entry.getSelectRows().length > 0) {
				selectRow = entry.getSelectRows()[0];
				// 增子行时记录的行
			} else if (StringUtils.isNotEmpty(this.getPageCache().get(SELECTROW))) {
				selectRow = Integer.parseInt(this.getPageCache().get(SELECTROW));
			}

			// Values copied from the parent: kitpid links the child, and the rest keep price
			// model, transfer model and line type identical across the kit.
			Object pid = this.getModel().getValue("kitpid", selectRow);
			Object priceModel = this.getModel().getValue("pricemodel", selectRow);
			Object kitTransferModel = this.getModel().getValue("kittransfermodel", selectRow);
			Object lineType = this.getModel().getValue("linetype", selectRow);
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", selectRow);
			// 套件产品
			DynamicObject kitproduct = null;
			// No fields are set when the parent row has no material with a master record.
			if (material != null && material.getDynamicObject("masterid") != null) {
				// 套件产品取父项物料的主数据
				kitproduct = material.getDynamicObject("masterid");
				List<Integer> rowIndexs = new ArrayList<Integer>(rowDataEntities.length);
				for (int i = 0; i < rowDataEntities.length; i++) {
					RowDataEntity rowDataEntity = rowDataEntities[i];

					// Each row is written inside a stop section, so these setValue calls do not
					// reach propertyChanged, which would revert product type KITCHILD.
					PropertyChangeHelper.stopPropertyChange(this.getPageCache());
					// 产品类别
					this.getModel().setValue("producttype", ProductTypeEnum.KITCHILD.getValue(),
							rowDataEntity.getRowIndex());
					// 套件上级主键
					this.getModel().setValue("kitpid", pid, rowDataEntity.getRowIndex());
					// 价格方式
					this.getModel().setValue("pricemodel", priceModel, rowDataEntity.getRowIndex());
					// 套件发货方式
					this.getModel().setValue("kittransfermodel", kitTransferModel, rowDataEntity.getRowIndex());
					// 行类型与父项保持一致
					this.getModel().setValue("linetype", lineType, rowDataEntity.getRowIndex());
					// 套件产品信息
					this.getModel().setValue("kitproduct", kitproduct, rowDataEntity.getRowIndex());
					PropertyChangeHelper.releasePropertyChange(this.getPageCache());
					rowIndexs.add(rowDataEntity.getRowIndex());
				}
				// 设置子行的锁定列, 设置子项的交货字段默认值
				setKitColumnEnable(rowIndexs);
				// Locks columns according to the price model and locks settle org and owner. It
				// then copies settle org, owner type and owner from the parent found by kitpid.
				setKitDeliverColumnDefault(rowIndexs);
			}
		}
	}

	/**
	 * 确认框关闭后的回调处理
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Handles the answers to the four dialogs this class opens, keyed by callback id. Bill
		// type and source flag are recomputed the same way as in beforeDoOperation.
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		String entityId = this.getView().getEntityId();
		Boolean isOrderOrXOrder = "sm_salorder".equals(entityId)
				|| "sm_xsalorder".equals(entityId) || "sm_xssalorder".equals(entityId);
		Boolean isDeliver = "sm_delivernotice".equals(entityId);
		String isDraw = this.getPageCache().get("isdraw");
		// 缓存为空时, 取当前单据的源单标记
		if (isDraw == null) {
			isDraw = String.valueOf(this.isDraw());
		}
		Boolean isDrawReturn = "sm_returnapply".equals(entityId) && "true".equals(isDraw);
		Boolean isNewReturn = "sm_returnapply".equals(entityId) && !"true".equals(isDraw);

		// 回调标识
		String backId = event.getCallBackId();
		// 点击的按钮标识
		MessageBoxResult result = event.getResult();
		int rowIndex;
		switch (backId) {
		case DELETEPARENTROW:
			// 删除父行，并联动删除对应子项
			if (MessageBoxResult.Yes.equals(result)) {
				// Deletion uses the grid's current selection, the same rows that led to the
				// dialog.
				EntryGrid entryGrid = this.getControl("billentry");
				int[] selectRows = entryGrid.getSelectRows();
				// 待删除的行索引
				Set<Integer> needDeleteRowIndexes = new HashSet<Integer>(8);
				List<Integer> parentsRowIndexs = new ArrayList<Integer>(8);
				List<Integer> childRowIndexs = new ArrayList<Integer>(8);

				// For order-type bills and unsourced returns, the selected rows and every child of
				// each selected parent go into a set, so each index is deleted once. Children
				// already covered by their parent are removed from the list of children deleted on
				// their own.
				if (isOrderOrXOrder || isNewReturn) {
					for (int i = 0; i < selectRows.length; i++) {
						rowIndex = selectRows[i];
						needDeleteRowIndexes.add(rowIndex);
						String productType = (String) this.getModel().getValue("producttype", rowIndex);
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							parentsRowIndexs.add(rowIndex);
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							childRowIndexs.add(rowIndex);
						}
					}
					if (parentsRowIndexs != null && !parentsRowIndexs.isEmpty()) {
						for (Integer parentRow : parentsRowIndexs) {
							// 父项的所有子行一并删除
							List<Integer> allChildIndexes = this.getAllChildEntry(parentRow);
							if (allChildIndexes != null && !allChildIndexes.isEmpty()) {
								needDeleteRowIndexes.addAll(allChildIndexes);
								childRowIndexs.removeAll(allChildIndexes);
							}
						}
					}
					// 单独删除的子项需校验父项的单据套件结构控制
					if (childRowIndexs != null && !childRowIndexs.isEmpty()) {
						// Children deleted on their own are rechecked. One under a parent with a
						// BOM and NONADJ kitstructctl stops the whole delete and sets
						// ISCANCELDELROWBECBOM. On sm_xssalorder, the CANCEL children among them
						// are also recorded.
						List<String> oldCancelRows = new ArrayList<String>();
						if ("sm_xssalorder".equals(entityId)) {
							for (int row : childRowIndexs) {
								String changeType = (String) this.getModel().getValue("entrychangetype", row);
								if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
									oldCancelRows.add(String.valueOf(row));
								}
							}
						}

						for (int row : childRowIndexs) {
							DynamicObject parentRow = this.getParentEntry(row);
							if (parentRow != null) {
								DynamicObject kitBom = parentRow.getDynamicObject("bom");
								DynamicObject material = parentRow.getDynamicObject("material");
								if (kitBom == null || material == null || !KitStructCtlEnum.NONADJ.getValue()
										.equals(material.getString("kitstructctl"))) {
									continue;
								}
								String materialCode = KitSalesHelper.getMaterialCode(material);
								KitSalesHelper.getMaterialName(material);
								DynamicObject childMaterial = (DynamicObject) this.getModel()
										.getValue("material", row);
								String childMaterialCode = KitSalesHelper.getMaterialCode(childMaterial);
								String childMaterialName = KitSalesHelper.getMaterialName(childMaterial);
								String showMsg = String.format(ResManager.loadKDString(
										"物料明细第%1$s行：%2$s（%3$s），对应套件父项“%4$s”在物料销售信息中单据套件结构控制为“可调整”时，才允许删行。",
										"KitSalesPlugin_33", "scmc-sm-formplugin"),
										row + 1, childMaterialName, childMaterialCode, materialCode);
								this.getView().showTipNotification(showMsg);
								this.getPageCache().put(ISCANCELDELROWBECBOM, Boolean.TRUE.toString());
								if (oldCancelRows != null && !oldCancelRows.isEmpty()) {
									this.getPageCache().put("XOrderOldCancelRows", String.join(",", oldCancelRows));
								} else {
									this.getPageCache().remove("XOrderOldCancelRows");
								}
								return;
							}
						}
					}
					// 标记未因BOM取消删行
					this.getPageCache().put(ISCANCELDELROWBECBOM, Boolean.FALSE.toString());
					// sm_xssalorder deletes only rows whose change type is UPDATE or ADDNEW, in
					// two calls. Other bills delete the whole set at once. Each call is wrapped in
					// the ISCONFIRMDELETEKITROW flag.
					if ("sm_xssalorder".equals(entityId)) {
						List<Integer> needDeleteChildRowModiList;
						needDeleteChildRowModiList = new ArrayList<Integer>();
						List<Integer> needDeleteChildRowAddList;
						needDeleteChildRowAddList = new ArrayList<Integer>();
						if (!needDeleteRowIndexes.isEmpty()) {
							String changeType;
							for (Integer newIndex : needDeleteRowIndexes) {
								changeType = (String) this.getModel().getValue("entrychangetype", newIndex);
								if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
									needDeleteChildRowModiList.add(newIndex);
								} else if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
									needDeleteChildRowAddList.add(newIndex);
								}
							}
						}
						if (!needDeleteChildRowModiList.isEmpty()) {
							Integer[] temp;
							temp = needDeleteChildRowModiList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for (int k = 0; k < temp.length; k++) {
								intArray[k] = temp[k];
							}
							// 删行！
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}

						if (!needDeleteChildRowAddList.isEmpty()) {
							Integer[] temp;
							temp = needDeleteChildRowAddList.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for (int k = 0; k < temp.length; k++) {
								intArray[k] = shiftAfterDelete(needDeleteChildRowModiList, temp[k]);
							}
							// 删行！
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
					} else {
						if (!needDeleteRowIndexes.isEmpty()) {
							Integer[] temp;
							temp = needDeleteRowIndexes.toArray(new Integer[0]);
							int[] intArray = new int[temp.length];
							for (int k = 0; k < temp.length; k++) {
								intArray[k] = temp[k];
							}
							// 删行！
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
							this.getModel().deleteEntryRows("billentry", intArray);
							this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
						}
					}
				} else if (isDeliver || isDrawReturn) {
					// On delivery notices and sourced returns, all selected parents are deleted,
					// but only KIT parents take their children along. Selected standard rows are
					// deleted too.
					for (int i = 0; i < selectRows.length; i++) {
						rowIndex = selectRows[i];
						String productType = (String) this.getModel().getValue("producttype", rowIndex);
						String transferModel = (String) this.getModel().getValue("kittransfermodel", rowIndex);
						if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
							// 成套发货(退货)的父项联动删除子项
							if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								parentsRowIndexs.add(rowIndex);
							}
							needDeleteRowIndexes.add(rowIndex);
						} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
							childRowIndexs.add(rowIndex);
						} else if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
							// Standard rows are also added to childRowIndexs, but since they are
							// already in the delete set, the check below skips them.
							childRowIndexs.add(rowIndex);
							needDeleteRowIndexes.add(rowIndex);
						}
					}
					if (parentsRowIndexs != null && !parentsRowIndexs.isEmpty()) {
						for (Integer parentRow : parentsRowIndexs) {
							List<Integer> allChildIndexes = this.getAllChildEntry(parentRow);
							if (allChildIndexes != null && !allChildIndexes.isEmpty()) {
								needDeleteRowIndexes.addAll(allChildIndexes);
							}
						}
					}
					// A selected KIT child that is not covered by a KIT parent cancels the whole
					// deletion. Non-KIT children are added to the set.
					boolean isCanDelete = true;
					// 单独删除的成套子项不允许删除
					if (childRowIndexs != null && !childRowIndexs.isEmpty()) {
						for (Integer row : childRowIndexs) {
							if (needDeleteRowIndexes.contains(row)) {
								continue;
							}
							String transferModel = (String) this.getModel().getValue("kittransfermodel", row);
							if (KitTransferModelEnum.KIT.getValue().equals(transferModel)) {
								DynamicObject material = (DynamicObject) this.getModel()
										.getValue("material", row);
								String materialCode = KitSalesHelper.getMaterialCode(material);
								String materialName = KitSalesHelper.getMaterialName(material);
								if ("sm_delivernotice".equals(entityId)) {
									this.getView().showTipNotification(String.format(
											ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件发货方式为“成套发货”时，不允许单独删除子项产品。",
													"KitSalesPlugin_10", "scmc-sm-formplugin"),
											(row + 1), materialName, materialCode));
								} else {
									this.getView().showTipNotification(String.format(
											ResManager.loadKDString("物料明细第%1$s行，%2$s（%3$s），对应父项产品的套件退货方式为“成套退货”时，不允许单独删除子项产品。",
													"KitSalesPlugin_11", "scmc-sm-formplugin"),
											(row + 1), materialName, materialCode));
								}
								isCanDelete = false;
								break;// 有一个成套的子行，直接提示跳出。
							}
							needDeleteRowIndexes.add(row);
						}
					}
					if (isCanDelete && !needDeleteRowIndexes.isEmpty()) {
						Integer[] temp;
						temp = needDeleteRowIndexes.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for (int k = 0; k < temp.length; k++) {
							intArray[k] = temp[k];
						}
						// 删行！
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
					}
				}
				// 删除后重新选中删除位置的上一行
				String top_deleterow = this.getPageCache().get("top_deleterow");
				// As in afterDoOperation, the row above the first deleted index is reselected and
				// the key is dropped.
				if (StringUtils.isNotEmpty(top_deleterow)) {
					int index = Integer.parseInt(top_deleterow);
					EntryGrid entryX = this.getControl("billentry");
					entryX.getEntryState().selectRow(index - 1);
					entryX.selectRows(index - 1);
					entryX.getEntryState().setFocusRow(index - 1);
					this.getPageCache().remove("top_deleterow");
				}
			}
			break;
		case CHANGEPARENTBOM:
			if (MessageBoxResult.Yes.equals(result)) {
				// 确认切换BOM
				rowIndex = -1;
				String rowIndexString;
				String valueString;
				Long value;
				// 获取暂存行索引信息
				rowIndexString = this.getPageCache().get(CHANGEPARENTBOM_ROWINDEX);
				// 获取暂存BOM信息
				valueString = this.getPageCache().get(CHANGEPARENTBOM_VALUE);

				// Reads back the row and BOM stashed by propertyChanged. If either is missing or
				// empty, nothing happens.
				if (rowIndexString == null || valueString == null || StringUtils.isEmpty(valueString)
						|| StringUtils.isEmpty(rowIndexString)) {
					break;
				}
				try {
					rowIndex = Integer.parseInt(rowIndexString);
					// While ISCONFIRMCHANGEPARENTBOM is "true", writing the BOM again takes
					// propertyChanged's confirmed branch, which deletes the parent's children. The
					// flag is reset to "false" right after.
					value = Long.parseLong(valueString);
					// 设置确认切换BOM标记
					this.getPageCache().put(ISCONFIRMCHANGEPARENTBOM, "true");
					// 切换BOM触发子项删除操作
					this.getModel().setValue("bom", value, rowIndex);
					this.getPageCache().put(ISCONFIRMCHANGEPARENTBOM, "false");
				} catch (NumberFormatException e) {
					// A stash that does not parse as numbers is only logged, and the BOM stays
					// unchanged.
					LOG.info("CHANGEPARENTBOM " + e.getClass().getSimpleName() + e.getMessage());
				}
			}
			break;
		// 成套展开
		case EXPANDKITBOMCONFIRM:
			// A Yes on the overwrite question runs the expansion; No leaves the rows untouched.
			if (MessageBoxResult.Yes.equals(result)) {
				this.expandkitFunction();
			}
			break;

		case CONFIRM_KITLINETYPE:
			// The line-type answer is applied to the current row of billentry, taken to be the row
			// changeLineType asked about.
			rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
			if (MessageBoxResult.Yes.equals(result)) {
				// 套件父项需删除子项
				String productType = (String) this.getModel().getValue("producttype", rowIndex);
				// On Yes, a parent first loses all its children. The material is then cleared with
				// changeForceRowMaterial set, so changeMaterial works on this row rather than on a
				// remembered F7 row.
				if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					List<Integer> childIndexList = this.getAllChildEntry(rowIndex);
					if (childIndexList != null && !childIndexList.isEmpty()) {
						Integer[] temp = childIndexList.toArray(new Integer[0]);
						int[] intArray = new int[temp.length];
						for (int k = 0; k < temp.length; k++) {
							intArray[k] = temp[k];
						}
						// 删行！
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "true");
						this.getModel().deleteEntryRows("billentry", intArray);
						this.getPageCache().put(ISCONFIRMDELETEKITROW, "false");
					}
				}
				// 强制按当前行处理物料变更
				this.getPageCache().put("changeForceRowMaterial", "true");
				// 切换行类型, 清空物料
				this.getModel().setValue("material", null, rowIndex);
				this.getPageCache().remove("changeForceRowMaterial");

				this.getView().updateView();
			} else {
				// On No, the cached old line type is written back between beginInit and endInit,
				// and only that cell is refreshed.
				String lineTypeId = this.getView().getPageCache().get(CACHE_KITLINETYPE);
				this.getModel().beginInit();
				// 恢复原行类型
				this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
				this.getModel().endInit();
				this.getView().updateView("linetype", rowIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 记录删除的首行索引
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] deleteIndexs = e.getRowIndexs();
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		String entryName = e.getEntryProp().getName();
		// The key is read and removed by afterDoOperation's deleteentry branch or by the
		// DELETEPARENTROW callback, which both select index - 1.
		if ("billentry".equals(entryName) && deleteIndexs.length > 0) {
			this.getPageCache().put("top_deleterow", String.valueOf(deleteIndexs[0]));
		}
	}

	/**
	 * 如果子行已不存在，父行可以修改物料编码
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if (!KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName())) {
			return;
		}
		String entryName = e.getEntryProp().getName();
		if ("billentry".equals(entryName)) {
			// 套件父项的PID和行索引
			Map<Long, Integer> parentRowInfo = new HashMap<Long, Integer>();
			Set<Long> childRowInfo = new HashSet<Long>();
			Long pID;
			// Rebuilds, from the remaining rows, a map of parent kitpid to row index and the set
			// of kitpids still used by children, since indices shifted during the delete. This
			// only re-enables the material field; it never locks it.
			int rowCount = this.getModel().getEntryRowCount("billentry");
			for (int i = 0; i < rowCount; i++) {
				pID = (Long) this.getModel().getValue("kitpid", i);
				String productType = (String) this.getModel().getValue("producttype", i);
				if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
					parentRowInfo.put(pID, i);
				} else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
					// 所有子项的PID
					childRowInfo.add(pID);
				}
			}

			if (parentRowInfo != null && !parentRowInfo.isEmpty()) {
				for (Map.Entry<Long, Integer> entry : parentRowInfo.entrySet()) {
					// 没有子项时放开物料编码
					if (!childRowInfo.contains(entry.getKey())) {
						this.getView().setEnable(Boolean.TRUE, entry.getValue(), new String[] { "material" });
					}
				}
			}
		}
	}

	/** 确认删除父行并联动删除子项的提示 */
	private void showConfirmDeleteParentRow(List<Integer> rowIndexes, List<String> materialList) {
		// Builds the message from row numbers counting from 1 and from material labels. Indices 2
		// and 5 with two materials give "3、6" and "A（01）、B（02），", and the row list's trailing
		// separator is cut. The Yes button is relabelled as delete, and the answer is handled
		// under DELETEPARENTROW.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETEPARENTROW, this);
		// 自定义提示框按钮名称
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "KitSalesPlugin_7", "scmc-sm-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("删除", "KitSalesPlugin_8", "scmc-sm-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		// 提示框标题
		String title = "";
		String materialInfos = "";
		if (materialList != null && !materialList.isEmpty()) {
			materialInfos = String.join("、", materialList) + '，';
		}
		StringBuilder rowIndexInfos = new StringBuilder();
		for (Integer row : rowIndexes) {
			rowIndexInfos.append(row + 1);
			rowIndexInfos.append('、');
		}
		String msg = String.format(ResManager.loadKDString(
				"物料明细第%1$s行，%2$s删除后将联动删除对应套件子项物料，是否删除？",
				"KitSalesPlugin_9", "scmc-sm-formplugin"),
				// 去掉最后一个分隔符
				rowIndexInfos.substring(0, rowIndexInfos.length() - 1), materialInfos);
		this.getView().showConfirm(msg, title, options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
	}

	/**
	 * 是否已发生下游业务，已发生时返回false
	 * 
	 * @param isCanChange
	 * @param rowIndex
	 * @return
	 */
	private boolean isHasPushedData(boolean isCanChange, int rowIndex) {
		// Returns isCanChange unchanged only when associatedbaseqty, basebackqty, basearjoinqty,
		// basepurjoinqty, cfmjoinbaseqty and associatedprobaseqty are all zero; any non-zero value
		// returns false. It never turns false into true, so callers chain it over a parent and its
		// children starting from true.
		BigDecimal parentAssociatedBaseQty = (BigDecimal) this.getModel().getValue("associatedbaseqty", rowIndex);
		BigDecimal parentBaseBackQty = (BigDecimal) this.getModel().getValue("basebackqty", rowIndex);
		BigDecimal parentArJoinBaseQty = (BigDecimal) this.getModel().getValue("basearjoinqty", rowIndex);
		BigDecimal parentBasePurJoinQty = (BigDecimal) this.getModel().getValue("basepurjoinqty", rowIndex);
		BigDecimal parentCfmJoinBaseQty = (BigDecimal) this.getModel().getValue("cfmjoinbaseqty", rowIndex);
		BigDecimal parentAssociatedProBaseQty = (BigDecimal) this.getModel().getValue("associatedprobaseqty", rowIndex);
		// Since the first term requires associatedbaseqty to be zero, the middle disjunction
		// reduces to basebackqty being zero.
		if (!(parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) == 0 &&
				parentCfmJoinBaseQty.compareTo(BigDecimal.ZERO) == 0 &&
				((parentAssociatedBaseQty.compareTo(BigDecimal.ZERO) != 0) || (parentBaseBackQty.compareTo(BigDecimal.ZERO) == 0)) &&
				parentArJoinBaseQty.compareTo(BigDecimal.ZERO) == 0 &&
				parentBasePurJoinQty.compareTo(BigDecimal.ZERO) == 0 &&
				parentAssociatedProBaseQty.compareTo(BigDecimal.ZERO) == 0))
		{
			isCanChange = false;
		}
		return isCanChange;
	}

	/**
	 * Re-derives the kit fields of a row whose material changed. The kit context comes from a
	 * focus row: normally the grid's focus row, or the remembered F7 row when one exists. The
	 * changed row itself is used instead during expansion, a forced change, an inventory query, or
	 * when there is no focus. The focus row's kitpid and product type decide whether the row takes
	 * values from the new material or joins the focus row's kit.
	 */
	private void changeMaterial(DynamicObject material, DynamicObject oldMaterial, int rowIndex) {
		String billcretype = this.getPageCache().get("billcretype");
		if (!BillImportHelper.isManual(billcretype)) {
			return;
		}
		if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
			return;
		}
		// 默认取焦点行；有物料F7选择行记录时取该行
		AbstractGrid entry = this.getControl("billentry");
		int foucsRow = entry.getEntryState().getFocusRow();
		if (StringUtils.isNotEmpty(this.getPageCache().get(SELECT_MATERIALROW))) {
			foucsRow = Integer.parseInt(this.getPageCache().get(SELECT_MATERIALROW));
		}
		// 成套展开时以当前行为准
		if (StringUtils.isNotEmpty(this.getPageCache().get(EXPANDKITPARENTROW))) {
			foucsRow = rowIndex;
		}
		// 强制按当前行处理
		if ("true".equals(this.getPageCache().get("changeForceRowMaterial"))) {
			foucsRow = rowIndex;
		}
		// 无焦点行或库存查询时以当前行为准
		if (foucsRow == -1 || this.getPageCache().get(INVENTORY_QUERY) != null) {
			foucsRow = rowIndex;
		}
		// pID and productType come from the focus row, not necessarily from the changed row.
		Long pID = (Long) this.getModel().getValue("kitpid", foucsRow);
		String productType = (String) this.getModel().getValue("producttype", foucsRow);

		// All writes below happen inside one stop section, so the setValue calls do not come back
		// into propertyChanged.
		PropertyChangeHelper.stopPropertyChange(this.getPageCache());
		// 获取/写入父项PID
		if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			// When the focus row is a kit parent, the changed row gets a kitpid.
			this.genPID(rowIndex);
		}
		// 标准产品的子件用量和父件用量为0，套件为1
		if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
			// Standard rows carry kitqty and parentqty 0 and kit rows carry 1. The BOM is always
			// cleared because it belonged to the old material.
			this.getModel().setValue("kitqty", BigDecimal.ZERO, rowIndex);
			this.getModel().setValue("parentqty", BigDecimal.ZERO, rowIndex);
		} else {
			this.getModel().setValue("kitqty", BigDecimal.ONE, rowIndex);
			this.getModel().setValue("parentqty", BigDecimal.ONE, rowIndex);
		}
		// 清空BOM
		this.getModel().setValue("bom", null, rowIndex);
		// An unlinked focus row (kitpid null or 0) or a parent focus row makes the changed row
		// take pricemodel and kittransfermodel from the new material. Both are cleared first, so a
		// material without a master leaves them empty.
		if (pID == null || Long.valueOf("0").equals(pID)
				|| ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
			// 价格方式和套件发货方式取物料上的值
			this.getModel().setValue("pricemodel", null, rowIndex);
			this.getModel().setValue("kittransfermodel", null, rowIndex);
			if (material != null) {
				DynamicObject masterMaterial = material.getDynamicObject("masterid");
				if (masterMaterial != null) {
					this.getModel().setValue("pricemodel", material.getString("pricemodel"), rowIndex);
					this.getModel().setValue("kittransfermodel", material.getString("kittransfermodel"), rowIndex);
				}
			}
			// When the focus row differs from the changed row, its product type is copied so the
			// changed row matches it.
			if (foucsRow != rowIndex) {
				this.getModel().setValue("producttype", productType, rowIndex);
			}
		} else {
			// 套件子项：从焦点行带出套件信息
			if (foucsRow != rowIndex) {
				// Child case: a row edited while another row is the focus row inherits that row's
				// product type, kitpid, kit product, price model and transfer model, and is then
				// redrawn.
				this.getModel().setValue("producttype", productType, rowIndex);
				this.getModel().setValue("kitpid", pID, rowIndex);
				DynamicObject kitProduct = (DynamicObject) this.getModel().getValue("kitproduct", foucsRow);
				this.getModel().setValue("kitproduct", kitProduct, rowIndex);
				// 价格方式
				String priceModel = (String) this.getModel().getValue("pricemodel", foucsRow);
				this.getModel().setValue("pricemodel", priceModel, rowIndex);
				// 套件发货方式
				String kitTransferModel = (String) this.getModel().getValue("kittransfermodel", foucsRow);
				this.getModel().setValue("kittransfermodel", kitTransferModel, rowIndex);
				this.getView().updateView("billentry", rowIndex);
			}
		}
		PropertyChangeHelper.releasePropertyChange(this.getPageCache());
	}

	/** 套件父项PID为空时，生成主键并写入分录ID和PID */
	private void genPID(int rowIndex) {
		// Only a row without a kitpid (null or 0) is given one. The row's id is created if needed
		// and written to both entryid and kitpid, so a parent's kitpid equals its own entry id,
		// the value every child copies.
		if (this.getModel().getValue("kitpid", rowIndex) == null
				|| Long.valueOf("0").equals(this.getModel().getValue("kitpid", rowIndex))) {
			DynamicObject entryInfo = this.getModel().getEntryRowEntity("billentry", rowIndex);
			this.genPKValue(entryInfo);
			this.getModel().setValue(BillTplEntryConst.ENTRYID, entryInfo.get("id"), rowIndex);
			this.getModel().setValue("kitpid", entryInfo.get("id"), rowIndex);
		}
	}

	/** 恢复字段原值 */
	private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
		PropertyChangeHelper.stopPropertyChange(this.getPageCache());
		this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
		PropertyChangeHelper.releasePropertyChange(this.getPageCache());
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	/**
	 * 生成主键
	 * 
	 * @param curObj
	 * @return
	 */
	private Long genPKValue(DynamicObject curObj) {
		// Keeps an existing non-zero id. Otherwise it draws a new global long id from
		// DBServiceHelper and stores it in the entity.
		if (curObj.getPkValue() != null && !Long.valueOf("0").equals(curObj.getPkValue())) {
			return (Long) curObj.getPkValue();
		}
		curObj.set("id", Long.valueOf(DBServiceHelper.genGlobalLongId()));
		return (Long) curObj.get("id");
	}

	/**
	 * 初始化套件相关字段的锁定状态
	 * 
	 * @param currentRows
	 */
	private void setKitColumnEnables(List<RowDataEntity> currentRows) {
		// Applied to the rows being bound; an empty list does nothing. The non-changeable property
		// list is fetched once for all rows.
		if (currentRows == null || currentRows.size() == 0) {
			return;
		}
		IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
		String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");

		for (RowDataEntity row : currentRows) {
			int rowIndex = row.getRowIndex();
			setKitPriceColumnEnable(rowIndex, unEnableProperty);
			this.setKitDeliverColumnEnable(rowIndex, null);
		}
	}

	/**
	 * 套件相关字段的锁定状态
	 * 
	 * @param rows
	 */
	private void setKitColumnEnable(List<Integer> rows) {
		// Same rules as setKitColumnEnables, but takes row indices; afterAddRow uses it for rows
		// just turned into children.
		if (rows == null || rows.size() == 0) {
			return;
		}
		IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
		String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, "billentry");

		for (Integer rowIndex : rows) {
			setKitPriceColumnEnable(rowIndex, unEnableProperty);
			this.setKitDeliverColumnEnable(rowIndex, null);
		}

	}

	/**
	 * 设置单行套件相关字段的锁定状态
	 * 
	 * @param rowIndex
	 */
	private void setOneKitColumnEnable(int rowIndex, String[] unEnableProperty) {
		setKitPriceColumnEnable(rowIndex, unEnableProperty);
		this.setKitDeliverColumnEnable(rowIndex, null);
	}

	/**
	 * 设置子项行的交货字段锁定状态
	 * 
	 * @param childEntryList
	 */
	private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
		if (childEntryList == null || childEntryList.size() == 0) {
			return;
		}
		for (Integer childEntryIndex : childEntryList) {
			this.setKitDeliverColumnEnable(childEntryIndex, transferModel);
		}
	}

	/**
	 * 按产品类别和价格方式设置金额、价格字段的锁定状态
	 * 
	 * @param rowIndex
	 * @param unEnableProperty
	 */
	private void setKitPriceColumnEnable(int rowIndex, String[] unEnableProperty) {
		// Columns governed here are the kit amount and price fields from BillTplEntryConst plus
		// the amount and quantity fields that KitSalesHelper finds on billentry.
		Set<String> enableColumn = new HashSet<>();
		enableColumn.addAll(Arrays.asList(BillTplEntryConst.KITAMOUNTANDPRICEFIELDS));
		List<String> amountAndQtyFields = KitSalesHelper.getAmountAndQtyFieldList(getModel().getDataEntity(true), "billentry");
		enableColumn.addAll(amountAndQtyFields);
		// A parent priced by its children (CHILD) and a child priced by its parent (PARENT) are
		// fully locked. Other kit rows are unlocked, and standard rows are left as they are.
		boolean isLock = false; // 锁定
		boolean isUnLock = false; // 不锁定
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
		String priceModel = (String) this.getModel().getValue("pricemodel", rowIndex);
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
			this.getView().setEnable(Boolean.FALSE, rowIndex, enableColumn.toArray(new String[0]));
		}
		if (isUnLock) {
			// 按是否含税、是否反算确定唯一可编辑的价格/金额字段
			boolean inputAmount = isBackCalculate();
			Boolean isTax = (Boolean) this.getModel().getValue("istax");
			String editableColumn;
			if (Boolean.TRUE.equals(isTax) && inputAmount) {
				editableColumn = "amountandtax";
			} else if (Boolean.TRUE.equals(isTax)) {
				editableColumn = "priceandtax";
			} else if (inputAmount) {
				editableColumn = "amount";
			} else {
				editableColumn = "price";
			}
			Set<String> backCalcLockedColumns = new HashSet<>(Arrays.asList("price", "priceandtax", "amount", "amountandtax"));
			backCalcLockedColumns.remove(editableColumn);
			String entityId = this.getView().getEntityId();
			// On sm_xssalorder, a CANCEL row locks every governed column. Non-changeable
			// properties stay locked unless the row is ADDNEW, and the remaining columns are
			// enabled.
			if ("sm_xssalorder".equals(entityId)) {
				Set<String> unEnableColumns = new HashSet<>(8);
				if (unEnableProperty != null && unEnableProperty.length > 0) {
					unEnableColumns.addAll(Arrays.asList(unEnableProperty));
				}
				String changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
				for (String column : enableColumn) {
					// 变更方式为取消，全锁
					if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { column });
					} else if (backCalcLockedColumns.contains(column)) {
						// 反算锁定
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { column });
					} else if (unEnableColumns.contains(column) && !ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
						// 非新增行的不可变更字段锁定
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { column });
					} else {
						this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { column });
					}
				}
			} else if ("sm_xsalorder".equals(entityId)) {
				// 取消行全锁
				String changeType = (String) this.getModel().getValue("entrychangetype", rowIndex);
				// On sm_xsalorder, a CANCEL row locks every governed column. Other rows follow
				// only the back-calculation rule.
				if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
					this.getView().setEnable(Boolean.FALSE, rowIndex, enableColumn.toArray(new String[0]));
				} else {
					for (String column : enableColumn) {
						// 反算锁定
						if (backCalcLockedColumns.contains(column)) {
							this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { column });
						} else {
							this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { column });
						}
					}
				}
			} else {
				// Other bills apply only the back-calculation rule.
				for (String column : enableColumn) { // 反算锁定
					if (backCalcLockedColumns.contains(column)) {
						this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { column });
					} else {
						this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { column });
					}
				}
			}
		}
	}

	/**
	 * 套件子项锁定结算组织和所有方
	 * 
	 * @param rowIndex
	 */
	private void setKitDeliverColumnEnable(int rowIndex, String transfermodel) {
		// Only kit children are touched: settle org and owner are locked because they follow the
		// parent. This method never re-enables them.
		String productType = (String) this.getModel().getValue("producttype", rowIndex);
		if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
			this.getView().setEnable(Boolean.FALSE, rowIndex,
					new String[] { "entrysettleorg", "owner" });
		}
	}

	/**
	 * 子项的交货字段默认取父项的值
	 * 
	 * @param childIndexList
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
		if (childIndexList == null || childIndexList.size() == 0) {
			return;
		}
		Long pID;
		DynamicObject parentEntry;
		// Parents are cached by kitpid, so the children of one kit cause only one scan of the
		// entry.
		Map<Long, DynamicObject> parentMap = new HashMap<Long, DynamicObject>();
		for (int childRowIndex : childIndexList) {
			String productType = (String) this.getModel().getValue("producttype", childRowIndex);
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
				// 获取子项的pid
				pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
				// 获取父项
				parentEntry = parentMap.get(pID);
				// A child with no parent row carrying its kitpid keeps its own values.
				if (parentEntry == null) {
					parentEntry = this.getParentEntry(childRowIndex);
					parentMap.put(pID, parentEntry);
				}

				if (parentEntry != null) {
					this.setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
				}
			}
		}
	}

	/**
	 * 子项的交货字段取指定父项的值
	 * 
	 * @param childIndexList
	 * @param parentRowIndex
	 */
	private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
		if (childIndexList == null || childIndexList.size() == 0) {
			return;
		}
		// Uses the parent's row entity directly. Every index in the list is overwritten, whatever
		// its product type.
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		for (int childRowIndex : childIndexList) {
			setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
		}
	}

	/**
	 * 一个子项继承父项的结算组织、所有方类型和所有方
	 * 
	 * @param childRowIndex
	 * @param parentEntry
	 */
	private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
		// 结算组织
		this.getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex);
		// 所有方类型
		this.getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex);
		// 所有方
		this.getModel().setValue("owner", parentEntry.get("owner"), childRowIndex);
	}

	/**
	 * 子项指定字段取父项的值
	 * 
	 * @param childIndexList
	 * @param parentRowIndex
	 * @param column
	 */
	private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
		if (childIndexList == null || childIndexList.size() == 0) {
			return;
		}
		// Copies one named field, such as kittransfermodel, owner or entrysettleorg, from the
		// parent to each child index.
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		for (int childRowIndex : childIndexList) {
			this.getModel().setValue(column, parentEntry.get(column), childRowIndex);
		}
	}

	/**
	 * 获取子项所属的父项
	 * 
	 * @param childRowIndex
	 * @return
	 */
	private DynamicObject getParentEntry(int childRowIndex) {
		// Scans the whole entry for a kit parent with the same kitpid and returns the first one
		// found, or null when none exists.
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("billentry");
		// 获取子项的pid
		Long pID = (Long) this.getModel().getValue("kitpid", childRowIndex);
		DynamicObject parentEntry = null;
		for (DynamicObject entry : entrys) {
			Long entryPid = entry.getLong("kitpid");
			String productType = entry.getString("producttype");
			// 产品类别为套件父项且PID相同
			if (ProductTypeEnum.KITPARENT.getValue().equals(productType) && entryPid.longValue() == pID.longValue()) {
				parentEntry = entry;
				break;
			}
		}
		return parentEntry;
	}

	/** 获取父项的所有子项行索引 */
	private List<Integer> getAllChildEntry(int parentRowIndex) {
		// Returns, in ascending order, the indices of every KITCHILD row sharing the parent's
		// kitpid, wherever they sit in the entry.
		DynamicObject parentEntry = this.getModel().getEntryRowEntity("billentry", parentRowIndex);
		Long parentPid = parentEntry.getLong("kitpid");
		List<Integer> childEntryList = new ArrayList<Integer>();

		int rowCount = this.getModel().getEntryRowCount("billentry");
		for (int i = 0; i < rowCount; i++) {
			Long pID = (Long) this.getModel().getValue("kitpid", i);
			String productType = (String) this.getModel().getValue("producttype", i);
			// 产品类别为套件子项且PID与父项相同
			if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
				childEntryList.add(i);
			}
		}
		return childEntryList;
	}

	/**
	 * 获取子项插入位置的偏移量：父项之后与父项PID相同的行数。
	 * 
	 * @param parentRow 父项行索引
	 * @return 偏移行数
	 */
	private int getKitChildInterval(int parentRow) {
		// Counts rows after the parent that share its kitpid, whatever their product type and
		// whether or not they are contiguous. A null kitpid gives 0.
		DynamicObject entryInfo = this.getModel().getEntryRowEntity("billentry", parentRow);
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");

		int interval = 0;
		for (int i = parentRow + 1; i < entryColl.size(); i++) {
			// 判断pid是否相同
			if (entryInfo.get("kitpid") != null && entryInfo.get("kitpid").equals(entryColl.get(i).getLong("kitpid"))) {
				interval++;
			}
		}
		return interval;
	}

	/**
	 * 判断父项是否有子项
	 * 
	 * @param parentRow
	 * @return
	 */
	private boolean hasKitChild(int parentRow) {
		// A null or 0 kitpid means the row was never linked. Otherwise any later row with the same
		// kitpid counts as a child; a parent at index 2 whose kitpid also appears on index 4
		// returns true.
		Object pid = this.getModel().getValue("kitpid", parentRow);
		if (pid == null || Long.valueOf("0").equals(pid)) {
			return false;
		}

		DynamicObjectCollection entryColl = this.getModel().getEntryEntity("billentry");
		for (int i = parentRow + 1; i < entryColl.size(); i++) {
			if (pid.equals(entryColl.get(i).getLong("kitpid"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取子项父项索引值
	 * 
	 * @param rowIndex 当前行索引值
	 * @return 父项的索引值
	 */
	@SuppressWarnings("unused")
	private int getParentRowIndex(int rowIndex) {
		// Looks only at rows above rowIndex and returns the first one with the same kitpid. It
		// returns -1 when the pid is null or nothing matches.
		int parentIndex = -1;
		Long pid = (Long) this.getModel().getValue("kitpid", rowIndex);
		if (pid == null) {
			return parentIndex;
		} else {
			for (int i = 0; i < rowIndex; i++) {
				if (pid.equals(this.getModel().getValue("kitpid", i))) {
					parentIndex = i;
					break;
				}
			}
		}
		return parentIndex;
	}

	/** 当前单据是否有源单信息 */
	private boolean isDraw() {
		// Without a link set for this form, the bill has no source. Otherwise the bill is parsed
		// into an ExtendedDataEntitySet so each link-entry key can be looked up. The first link
		// row with a non-zero source bill id returns true.
		String formId = this.getView().getEntityId();
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
		if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
			return false;
		}

		ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
		DynamicObject billObj = this.getModel().getDataEntity();
		dataSet.Parse(new DynamicObject[] { billObj }, (MainEntityType) billObj.getDataEntityType());

		for (LinkSetItemElement linkEntry : linkSet.getItems()) {
			// 关联实体的所有行
			ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
			if (rows == null || rows.length <= 0) {
				continue;
			}
			// 判断是否存在源单数据
			for (ExtendedDataEntity row : rows) {
				if (haveSourceBillId(row.getDataEntity())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean haveSourceBillId(DynamicObject linkRow) {
		// 判断关联行是否存在源单信息
		LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
		// Reads the source bill id through the link entry type's metadata, so no field name is
		// needed. Null or 0 means the row has no source.
		Long sBillId = (Long) (linkType.getSBillIdProp().getValueFast(linkRow));
		if (sBillId != null && sBillId != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * The new-child flag lives in the page cache because it must cross events. beforeDoOperation
	 * or expandkitFunction sets it before appendEntryRow, and afterAddRow and afterDoOperation
	 * read it. It is cleared by afterDoOperation, by the expansion right after each append, and by
	 * beforeDoOperation for every other operation.
	 */
	private void markNewChildOp() {
		this.getPageCache().put(NEWCHILD_OP, "1");
	}

	private boolean isNewChildOp() {
		if ("1".equals(this.getPageCache().get(NEWCHILD_OP))) {
			return true;
		} else {
			return false;
		}
	}

	private void clearMarkNewChildOp() {
		this.getPageCache().remove(NEWCHILD_OP);
	}

	/** Index of a row after the given rows above it have been deleted. */
	private int shiftAfterDelete(List<Integer> deletedRows, int rowIndex) {
		int shift = 0;
		for (Integer deleted : deletedRows) {
			if (deleted < rowIndex) {
				shift++;
			}
		}
		return rowIndex - shift;
	}

	/** 是否按金额反算 */
	private boolean isBackCalculate() {
		// Forms without an inputamount control are never back-calculated.
		Boolean inputamount = Boolean.FALSE;
		if (this.getControl("inputamount") != null) {
			inputamount = (Boolean) this.getModel().getValue("inputamount");
		}
		return inputamount;
	}

	/** 存在套件产品时不允许插入、上下移动分录 */
	private void validateOperation(BeforeDoOperationEventArgs args) {
		// Matches the operation type, not its key. When rows are selected and any row in the
		// grid's entry data is a kit parent or child, the operation is cancelled; a single kit row
		// anywhere blocks it, not only among the selected rows.
		List<String> disabledOperations = Arrays.asList("insertentry", "moveentryup", "moveentrydown");

		if (args.getSource() instanceof FormOperate) {
			FormOperate operate = (FormOperate) args.getSource();
			String type = operate.getType();

			EntryGrid entry = this.getControl("billentry");
			if (disabledOperations.contains(type) && entry.getSelectRows() != null && entry.getSelectRows().length > 0) {

				EntryData entryData = entry.getEntryData();
				DynamicObject[] bills = entryData.getDataEntitys();
				for (DynamicObject row : bills) {
					String productType = row.getString("producttype");
					if (ProductTypeEnum.KITPARENT.getValue().equals(productType)
							|| ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
						this.getView().showTipNotification(ResManager.loadKDString(
								// 存在套件产品，不允许使用该操作。
								"存在套件产品，不允许使用该操作。",
								"KitSalesPlugin_43", "scmc-sm-formplugin"));
						args.setCancel(true);
						return;
					}
				}
			}
		}
	}
}
