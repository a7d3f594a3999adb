/*
 * Edit-form logic for a return application bill whose lines live in the "billentry" grid. It
 * defaults and locks each line's owner type from the business type, narrows the F7 lookup lists,
 * and reacts to field edits. For kit sales it also keeps child lines in step with their parent
 * line: a child is any KITCHILD row whose "kitpid" equals a KITPARENT row's "kitpid", and children
 * copy the parent's delivery columns, quantities and enable state. State is shared through
 * page-cache flags ("isdraw", "importFlag", "billcretype" and the two row keys below).
 * Programmatic writes are wrapped in PropertyChangeHelper stop/release so that propertyChanged
 * ignores them. The project-sales business type and bill type are kept out of selection and
 * blocked on copy and import.
 */
package kd.scmc.sm.formplugin.returnap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.business.helper.BaseDataHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.IMServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.LotCacheHelper;
import kd.scmc.sm.business.helper.PluginConnectControllHelper;
import kd.scmc.sm.business.helper.PropertyChangeHelper;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.util.CommonUtils;

/**
 * Registers itself both as the F7 listener for the lookup fields it filters and as the grid bind
 * listener, so one instance handles lookups, binding and model events.
 */
public class ReturnApplyEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log LOG = LogFactory.getLog(ReturnApplyEditPlugin.class);
    private static final String BLANK = " ";
    private static final String NEWCHILD_OP = "newchild";
    /**
     * Page-cache key holding a row index as text; when set, a material change reads kit fields
     * from that row instead of the grid's focus row.
     */
    private static final String SELECT_MATERIALROW = "SELECT_MATERIALROW";
    /**
     * Page-cache key whose non-empty value marks kit-parent expansion; during it a material change
     * uses its own row, and setKitDeliverColumnEnable does nothing.
     */
    private static final String EXPANDKITPARENTROW = "expandKitParentRow";
    /**
     * Callback id that links the product-type confirmation shown in propertyChanged to its
     * handling in confirmCallBack.
     */
    private static final String CHANGECHILDPRODTYPE = "changeChildProdType";

    /**
     * Each control is null-checked because the form layout may not contain it; only fields
     * attached here reach beforeF7Select.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit settleOrgEdit = getView().getControl("entrysettleorg");
        if (settleOrgEdit != null) {
            settleOrgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit ownerEdit = getView().getControl("owner");
        if (ownerEdit != null) {
            ownerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialEdit = getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouseEdit = getView().getControl("warehouse");
        if (warehouseEdit != null) {
            warehouseEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit customerEdit = getView().getControl("customer");
        if (customerEdit != null) {
            customerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit recustomerEdit = getView().getControl("reccustomer");
        if (recustomerEdit != null) {
            recustomerEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryinvorg = getView().getControl("entryinvorg");
        if (entryinvorg != null) {
            entryinvorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit inspectOrgEdit = getView().getControl("inspectorg");
        if (inspectOrgEdit != null) {
            inspectOrgEdit.addBeforeF7SelectListener(this);
        }
        // The grid bind listener is also added in beforeBindData and initialize, so kit enable
        // states are applied whenever the grid rebinds.
        EntryGrid entry = getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }
        BasedataEdit billTypeEdit = getView().getControl("billtype");
        if (billTypeEdit != null) {
            billTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit bizTypeEdit = getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid entryGrid = getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Runs per grid bind; for kit sales it reapplies the per-row enable state of kit child
     * columns, because enable flags set on the view are not kept with the data.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "entryGridBindData")) {
            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                setKitColumnEnables(e.getRows());
            }
        }
    }

    /**
     * After binding, the owner-type lock follows the business type. In drawn kit bills (isdraw
     * "true") the controls that add child rows or expand kits are hidden and only the plain
     * add-row button is shown.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "afterBindData")) {
            setOwnerTypeEnable();
            // A cached "isdraw" value wins; otherwise it is computed from the link data through
            // isDraw(), but the result is not written back to the cache here.
            String isDraw = getPageCache().get("isdraw");
            if (isDraw == null) {
                isDraw = String.valueOf(isDraw());
            }
            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName()) && "true".equals(isDraw)) {
                getView().setVisible(Boolean.FALSE, new String[]{"newchild"});
                getView().setVisible(Boolean.FALSE, new String[]{"addrowx"});
                getView().setVisible(Boolean.TRUE, new String[]{"addrow"});
                getView().setVisible(Boolean.FALSE, new String[]{"expandkit"});
            }
            setInvoiceVisible();
        }
    }

    /**
     * On a new bill each existing line gets its owner type and owner defaults. Import skips all of
     * this, including the base call, so imported values are not overwritten.
     */
    public void afterCreateNewData(EventObject e) {
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "afterCreateNewData")) {
            String importFlag = getPageCache().get("importFlag");
            if ("true".equals(importFlag)) {
                return;
            }
            super.afterCreateNewData(e);
            int entryRowCount = getModel().getEntryRowCount("billentry");
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Rows that already exist at creation (for example from a template) get the same
            // defaults as rows added later in afterAddRow.
            for (int i = 0; i < entryRowCount; i++) {
                initOrgDefaultValue(i, org);
            }
            setOwnerTypeDefault();
            setInvoiceVisible();
        }
    }

    /**
     * Only rows added to "billentry" are handled. Each gets owner defaults from the header org;
     * for kit sales the new rows also get their enable state and copy delivery columns from their
     * parent row.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "afterAddRow: " + entryName)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if ("billentry".equals(entryName)) {
                // Collects the new row indexes so the kit helpers can process them in one pass
                // after all defaults are set.
                List<Integer> rowIndexList = new ArrayList<>(8);
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    rowIndexList.add(Integer.valueOf(rowIndex));
                    initOrgDefaultValue(rowIndex, org);
                }
                if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                    setKitColumnEnable(rowIndexList);
                    setKitDeliverColumnDefault(rowIndexList);
                }
            }
        }
    }

    public void initialize() {
        EntryGrid entry = getControl("billentry");
        if (entry != null) {
            entry.addDataBindListener(this);
        }
    }

    /**
     * Refreshes the grid after a delete so the per-row enable states, which live in the view, are
     * redrawn for rows whose indexes shifted.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        getView().updateView("billentry");
    }

    /**
     * Vetoes operations before they run. "expandkit" is cancelled with a tip when the apply date
     * is empty; "copy" is cancelled for the project-sales type.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "beforeDoOperation: " + key)) {
            switch (key) {
                case "expandkit":
                    Date bizDate = (Date) getModel().getValue("bizdate");
                    if (bizDate == null) {
                        getView().showTipNotification(ResManager.loadKDString("请维护“申请日期”字段。", "ReturnApplyEditPlugin_2", "scmc-sm-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    break;
                case "copy":
                    checkBizOrBillType(getModel(), getView(), args);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * After save the owner-type lock is recomputed, since saving may change the business type read
     * by setOwnerTypeEnable. After a failed submit the grid is redrawn so row states match the
     * model again.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "save":
                setOwnerTypeEnable();
                return;
            case "submit":
                boolean isSuccess = e.getOperationResult().isSuccess();
                if (!isSuccess) {
                    getView().updateView("billentry");
                }
                return;
            default:
                return;
        }
    }

    /**
     * Narrows or blocks the list shown before a lookup opens. Every block shows a tip and cancels
     * the event; a filter either replaces the list filter or is added to the existing QFilters,
     * depending on the call used.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // For the listed fields a cross-plugin stop flag in the page cache suppresses this handler
        // completely; the other fields are always filtered.
        switch (fieldKey) {
            case "material":
            case "dept":
            case "operator":
            case "customer":
            case "entrysettleorg":
            case "owner":
            case "project":
            case "taxrateid":
                if (PluginConnectControllHelper.isStopListener(getPageCache(), "beforeF7Select")) {
                    return;
                }
                break;
            default:
                break;
        }
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "beforeF7Select: " + e.getProperty().getName())) {
            switch (fieldKey) {
                case "warehouse":
                    // Warehouses are limited to the IDs that the inventory service returns for the
                    // row's inventory-org number. Without an inventory org the lookup is refused,
                    // because no range can be computed.
                    DynamicObject entryinvOrg = (DynamicObject) getModel().getValue("entryinvorg", e.getRow());
                    if (entryinvOrg != null) {
                        Long[] allWhs = (Long[]) IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs", new Object[]{entryinvOrg.getString("number")});
                        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
                        break;
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "ReturnApplyEditPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                case "material":
                    DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
                    // When the business type's domain is "6", only materials whose master has VMI
                    // enabled are listed; setFilter replaces any earlier filter.
                    if (bizType != null && "6".equals(bizType.getString("domain"))) {
                        QFilter q1 = new QFilter("masterid.enablevmi", "=", Boolean.TRUE);
                        showParameter.getListFilterParameter().setFilter(q1);
                    }
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        // Uses the grid's current row rather than the event row to read the
                        // product type. Kit parents may only pick materials whose kit return model
                        // is not a single blank, while children and standard rows may only pick
                        // materials whose model is that blank.
                        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
                        String productType = (String) getModel().getValue("producttype", rowIndex);
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                            QFilter suiteFilter = new QFilter("kitreturnmodel", "!=", " ");
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter);
                            break;
                        } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType) || ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                            QFilter suiteFilter2 = new QFilter("kitreturnmodel", "=", " ");
                            showParameter.getListFilterParameter().getQFilters().add(suiteFilter2);
                            break;
                        }
                    }
                    break;
                case "customer":
                    // Substring match on the customer's business-function code, so any code that
                    // contains "1" passes.
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%1%");
                    showParameter.getListFilterParameter().getQFilters().add(bizfunction);
                    break;
                case "owner":
                    // Owner-type "bos_org" rows list the accounting orgs allowed for the row's
                    // inventory org. When that range is null or empty, the list falls back to all
                    // orgs flagged as accounting.
                    if ("bos_org".equals(getModel().getValue("ownertype", e.getRow()))) {
                        DynamicObject entryinvorg = (DynamicObject) getModel().getValue("entryinvorg", e.getRow());
                        if (entryinvorg != null) {
                            List<Long> ownerArray = SalesOrgHelper.getAccountOrgRange((Long) entryinvorg.getPkValue());
                            if (ownerArray == null || ownerArray.size() == 0) {
                                QFilter ownerFilter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                                showParameter.getListFilterParameter().setFilter(ownerFilter);
                                break;
                            } else {
                                QFilter ownerFilter2 = new QFilter("id", "in", ownerArray);
                                showParameter.getListFilterParameter().setFilter(ownerFilter2);
                                break;
                            }
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "ReturnApplyEditPlugin_0", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }
                    } else if (OwnerTypeEnum.SUPPLIER.getValue().equals(getModel().getValue("ownertype", e.getRow()))) {
                        if (org == null) {
                            getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "ReturnApplyEditPlugin_1", "scmc-sm-formplugin", new Object[0]));
                            e.setCancel(true);
                            break;
                        }
                        QFilter q1 = new QFilter("enablevmi", "=", Boolean.TRUE);
                        QFilter q2 = new QFilter("status", "=", "C");
                        QFilter q3 = new QFilter("enable", "=", "1");
                        QFilter q4 = new QFilter("supplier_status.number", "=", "ZCGYS");
                        QFilter q5 = BaseDataHelper.getBaseDataFilterByOrg(OwnerTypeEnum.SUPPLIER.getValue(), (Long) org.getPkValue(), false);
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(q1, q2, q3, q4, q5));
                        break;
                    }
                    break;
                case "entrysettleorg":
                    if (org == null) {
                        getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "ReturnApplyEditPlugin_1", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The helper applies the settle-org range derived from the sales org directly
                    // to showParameter.
                    SalesOrgHelper.getAccountSettleOrgRange(showParameter, (Long) org.getPkValue());
                    break;
                case "entryinvorg":
                    // The inventory-org lookup applies no filter; it is only refused while the
                    // header sales org is empty.
                    if (org == null) {
                        getView().showTipNotification(ResManager.loadKDString("请选择销售组织。", "ReturnApplyEditPlugin_1", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    break;
                case "inspectorg":
                    // When the inventory org is missing the event is cancelled, yet single-select
                    // is still set on the parameter.
                    DynamicObject e_invOrg = (DynamicObject) getModel().getValue("entryinvorg", e.getRow());
                    if (e_invOrg == null) {
                        getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "ReturnApplyEditPlugin_0", "scmc-sm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    showParameter.setMultiSelect(false);
                    break;
                case "billtype":
                    filterBillType(showParameter);
                    break;
                case "biztype":
                    filterBizType(showParameter);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts to user edits only. It exits for bills whose creation type is not manual, during
     * import, and while a stop flag is set, so writes made under stopPropertyChange do not
     * re-enter here.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String billcretype = getPageCache().get("billcretype");
        if (!BillImportHelper.isManual(billcretype)) {
            return;
        }
        String importFlag = getPageCache().get("importFlag");
        if ("true".equals(importFlag)) {
            return;
        }
        if (PropertyChangeHelper.isStopPropertyChange(getPageCache())) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        try (TraceSpan span = Tracer.create("ReturnApplyEditPlugin", "propertyChanged: " + e.getProperty().getName())) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Only the first entry of the change set is tested for a real change; the whole event
            // is dropped when it has none, even if later entries in a multi-row set differ.
            if (!CommonUtils.isRealChanged(changeSet[0])) {
                return;
            }
            switch (fieldKey) {
                // A bill-type change resets owner type on all rows, re-locks it, and shows or
                // hides the invoice fields; business-type and org changes do the first two only.
                case "billtype":
                    setOwnerTypeDefault();
                    setOwnerTypeEnable();
                    setInvoiceVisible();
                    break;
                case "biztype":
                case "org":
                    setOwnerTypeDefault();
                    setOwnerTypeEnable();
                    break;
                case "customer":
                    // The receiving customer comes from the chosen customer's "delivercustomerid"
                    // when set, otherwise from the customer itself; linkman and address are taken
                    // from whichever was used. Clearing the customer leaves these fields
                    // untouched.
                    DynamicObject customer = (DynamicObject) changeSet[0].getNewValue();
                    if (customer != null) {
                        DynamicObject reccustomer = customer.getDynamicObject("delivercustomerid");
                        if (reccustomer == null) {
                            getModel().setValue("reccustomer", customer.getPkValue());
                            getModel().setValue("reclinkman", CustomerHelper.getLinkman(customer));
                            getModel().setValue("receiveaddress", CustomerHelper.getAddress(customer));
                        } else {
                            getModel().setValue("reccustomer", reccustomer.getPkValue());
                            getModel().setValue("reclinkman", CustomerHelper.getLinkman(reccustomer));
                            getModel().setValue("receiveaddress", CustomerHelper.getAddress(reccustomer));
                        }
                        break;
                    } else {
                        break;
                    }
                case "material":
                    // Each changed row with a new material gets its kit transfer model. A
                    // reference row is chosen first: the grid focus row, overridden by
                    // SELECT_MATERIALROW, and overridden again by the changed row itself during
                    // kit expansion.
                    for (int i = 0; i < changeSet.length; i++) {
                        ChangeData changeData = changeSet[i];
                        if (changeSet[i].getNewValue() != null) {
                            DynamicObject material = (DynamicObject) changeSet[i].getNewValue();
                            int rowIndex = changeData.getRowIndex();
                            AbstractGrid entry = getControl("billentry");
                            int foucsRow = entry.getEntryState().getFocusRow();
                            if (StringUtils.isNotEmpty(getPageCache().get(SELECT_MATERIALROW))) {
                                foucsRow = Integer.parseInt(getPageCache().get(SELECT_MATERIALROW));
                            }
                            if (StringUtils.isNotEmpty(getPageCache().get(EXPANDKITPARENTROW))) {
                                foucsRow = rowIndex;
                            }
                            Long pID = (Long) getModel().getValue("kitpid", foucsRow);
                            String productType = (String) getModel().getValue("producttype", foucsRow);
                            // The transfer-model writes are made under the stop flag so that they
                            // do not fire the kittransfermodel branch below.
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            // When the reference row is a kit member (kitpid non-zero, not a
                            // parent), the changed row inherits that row's transfer model, with
                            // nothing to copy when both are the same row. Otherwise the material's
                            // own kit return model is used. Example: picking a material on row 3
                            // while focus row 1 is a child with kitpid 100 copies row 1's model to
                            // row 3.
                            if (pID != null && !Long.valueOf("0").equals(pID) && !ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                if (foucsRow != rowIndex) {
                                    String kitTransferModel = (String) getModel().getValue("kittransfermodel", foucsRow);
                                    getModel().setValue("kittransfermodel", kitTransferModel, rowIndex);
                                }
                            } else if (material != null) {
                                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                                if (masterMaterial != null) {
                                    getModel().setValue("kittransfermodel", material.getString("kitreturnmodel"), rowIndex);
                                }
                            }
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        }
                        // Independent of the branch above, a real change refreshes the row's kit
                        // enable state and copies delivery columns from its parent when the row is
                        // a kit child.
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int changedRowIndex = changeSet[i].getRowIndex();
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                setOneKitColumnEnable(changedRowIndex);
                                setKitDeliverColumnDefault(Collections.singletonList(Integer.valueOf(changedRowIndex)));
                            }
                        }
                    }
                    break;
                case "qty":
                case "auxqty":
                    // Collects rows whose quantity crosses zero in either direction, with null
                    // counted as zero, for LotCacheHelper. Example: 0 to 5 or 5 to 0 is collected,
                    // 5 to 3 is not.
                    List<RowDataEntity> qtyRows = new ArrayList<>();
                    for (int i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int row = changeSet[i].getRowIndex();
                            BigDecimal newQty = (BigDecimal) changeSet[i].getNewValue();
                            BigDecimal oldQty = (BigDecimal) changeSet[i].getOldValue();
                            if (newQty == null) {
                                newQty = BigDecimal.ZERO;
                            }
                            if (oldQty == null) {
                                oldQty = BigDecimal.ZERO;
                            }
                            if (BigDecimal.ZERO.compareTo(newQty) == 0) {
                                RowDataEntity rowDataEntity = new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                qtyRows.add(rowDataEntity);
                            } else if (BigDecimal.ZERO.compareTo(oldQty) == 0) {
                                RowDataEntity rowDataEntity = new RowDataEntity(row, getModel().getEntryRowEntity("billentry", row));
                                qtyRows.add(rowDataEntity);
                            }
                            // calcChildRowQty only acts when the changed row is a kit parent; it
                            // then rescales the child rows' quantities.
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                calcChildRowQty(Integer.valueOf(row));
                            }
                        }
                    }
                    LotCacheHelper.setLotEnable(qtyRows, getView(), getPageCache());
                    break;
                case "ownertype":
                    for (int i = 0; i < changeSet.length; i++) {
                        // An emptied owner type is put back to its old value under the stop flag,
                        // so it can never be blank. Any other change clears the owner, because an
                        // owner valid for one type may not be valid for the other.
                        if (changeSet[i].getNewValue() == null || "".equals(changeSet[i].getNewValue())) {
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("ownertype", changeSet[i].getOldValue(), changeSet[i].getRowIndex());
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                        } else {
                            getModel().setValue("owner", null, changeSet[i].getRowIndex());
                        }
                    }
                    break;
                case "entryinvorg":
                    List<RowDataEntity> rows = new ArrayList<>();
                    for (int i = 0; i < changeSet.length; i++) {
                        if (CommonUtils.isRealChanged(changeSet[i])) {
                            int rowIndex = changeSet[i].getRowIndex();
                            // Reads the new inventory org from the model. Clearing it also clears
                            // the inspection org; the warehouse is always cleared, since
                            // warehouses are filtered by inventory org, and the owner is derived
                            // again from the new org.
                            DynamicObject entryInvOrg = (DynamicObject) getModel().getValue("entryinvorg", rowIndex);
                            if (entryInvOrg == null) {
                                getModel().setValue("inspectorg", null, rowIndex);
                            }
                            getModel().setValue("warehouse", null, rowIndex);
                            SalesOrgHelper.setOwner(changeSet[i].getRowIndex(), getModel(), org, entryInvOrg, getPageCache());
                            RowDataEntity rowDataEntity = new RowDataEntity(changeSet[i].getRowIndex(), getModel().getEntryRowEntity("billentry", rowIndex));
                            rows.add(rowDataEntity);
                            if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String) getModel().getValue("producttype", parentRowIndex);
                                // For a kit parent the new inventory org is copied to every child.
                                // These writes are not stopped, so each child's own change runs
                                // through this same branch.
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    setKitDeliverColumnValue(childIndexList, parentRowIndex, "entryinvorg");
                                }
                            }
                        }
                    }
                    LotCacheHelper.setLotEnable(rows, getView(), getPageCache());
                    break;
                case "unit":
                    for (int i = 0; i < changeSet.length; i++) {
                        // Unit changes are not checked for a real change per row; every row in the
                        // set is passed to calcChildRowQty, which ignores rows that are not kit
                        // parents.
                        int rowIndex = changeSet[i].getRowIndex();
                        if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                            calcChildRowQty(Integer.valueOf(rowIndex));
                        }
                    }
                    break;
                case "kittransfermodel":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        for (int i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int parentRowIndex = changeSet[i].getRowIndex();
                                String productType = (String) getModel().getValue("producttype", parentRowIndex);
                                // The children's own transfer model is unchanged at this point, so
                                // the parent's new value is passed explicitly to set their
                                // inventory-org enable state before the delivery columns are
                                // copied from the parent.
                                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                                    List<Integer> childIndexList = getAllChildEntry(parentRowIndex);
                                    String kitTransferModel = changeSet[i].getNewValue() == null ? null : changeSet[i].getNewValue().toString();
                                    setChildDeliverColumnEnable(childIndexList, kitTransferModel);
                                    setKitDeliverColumnDefault(childIndexList, parentRowIndex);
                                }
                            }
                        }
                    }
                    break;
                case "producttype":
                    if (KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
                        // Product-type switching is policed only in drawn kit bills; in other
                        // bills any change is accepted.
                        String isDraw = getPageCache().get("isdraw");
                        if (isDraw == null) {
                            isDraw = String.valueOf(isDraw());
                        }
                        if (!"true".equals(isDraw)) {
                            break;
                        }
                        for (int i = 0; i < changeSet.length; i++) {
                            if (CommonUtils.isRealChanged(changeSet[i])) {
                                int rowIndex = changeSet[i].getRowIndex();
                                String oldProductType = (String) changeSet[i].getOldValue();
                                String newProductType = (String) changeSet[i].getNewValue();
                                // An empty new value passes without a check. A change is reverted
                                // with a tip when the row was not a kit child, when a child would
                                // become a parent, or when the child still has a parent row in the
                                // bill.
                                if (!StringUtils.isEmpty(newProductType)) {
                                    if (!ProductTypeEnum.KITCHILD.getValue().equals(oldProductType)) {
                                        PropertyChangeHelper.stopPropertyChange(getPageCache());
                                        getModel().setValue("producttype", oldProductType, rowIndex);
                                        getView().showTipNotification(ResManager.loadKDString("非“套件子项”不允许切换产品类别。", "ReturnApplyEditPlugin_3", "scmc-sm-formplugin", new Object[0]));
                                        PropertyChangeHelper.releasePropertyChange(getPageCache());
                                    } else if (ProductTypeEnum.KITPARENT.getValue().equals(newProductType)) {
                                        PropertyChangeHelper.stopPropertyChange(getPageCache());
                                        getModel().setValue("producttype", oldProductType, rowIndex);
                                        getView().showTipNotification(ResManager.loadKDString("“套件子项”不允许切换成“套件父项”。", "ReturnApplyEditPlugin_4", "scmc-sm-formplugin", new Object[0]));
                                        PropertyChangeHelper.releasePropertyChange(getPageCache());
                                    } else {
                                        DynamicObject parentEntry = getParentEntry(rowIndex);
                                        if (parentEntry != null) {
                                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                                            getModel().setValue("producttype", oldProductType, rowIndex);
                                            getView().showTipNotification(ResManager.loadKDString("“套件子项”存在父项，不允许切换产品类别。", "ReturnApplyEditPlugin_5", "scmc-sm-formplugin", new Object[0]));
                                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                                        } else {
                                            // For an orphan child the value is reverted first and
                                            // the user is asked to confirm. The row index travels
                                            // as the confirm's custom value, and confirmCallBack
                                            // applies the switch only on Yes.
                                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                                            getModel().setValue("producttype", oldProductType, rowIndex);
                                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGECHILDPRODTYPE, this);
                                            MessageBoxOptions options = MessageBoxOptions.OKCancel;
                                            String msg = ResManager.loadKDString("产品类别切换后，将按照标准产品流程退货，并且不允许再调整成子项产品，确定切换？", "ReturnApplyEditPlugin_6", "scmc-sm-formplugin", new Object[0]);
                                            getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, null, Integer.toString(rowIndex));
                                        }
                                    }
                                }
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
     * Handles the answer to the product-type confirmation, only for kit sales. On Yes the row
     * becomes STANDARD and every kit link field is reset (kitpid to 0, quantities to zero, the
     * rest to null) under the stop flag, then the grid is redrawn. A custom value that does not
     * parse is logged and ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (!KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
            return;
        }
        String backId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (backId) {
            case CHANGECHILDPRODTYPE:
                if (MessageBoxResult.Yes.equals(result)) {
                    String rowIndexString = event.getCustomVaule();
                    if (rowIndexString != null && StringUtils.isNotBlank(rowIndexString)) {
                        try {
                            int rowIndex = Integer.parseInt(rowIndexString);
                            PropertyChangeHelper.stopPropertyChange(getPageCache());
                            getModel().setValue("producttype", ProductTypeEnum.STANDARD.getValue(), rowIndex);
                            getModel().setValue("kitproduct", null, rowIndex);
                            getModel().setValue("kitpid", Long.valueOf("0"), rowIndex);
                            getModel().setValue("kitqty", BigDecimal.ZERO, rowIndex);
                            getModel().setValue("parentqty", BigDecimal.ZERO, rowIndex);
                            getModel().setValue("kittransfermodel", null, rowIndex);
                            getModel().setValue("pricemodel", null, rowIndex);
                            PropertyChangeHelper.releasePropertyChange(getPageCache());
                            getView().updateView("billentry");
                            return;
                        } catch (NumberFormatException e) {
                            LOG.info("CHANGECHILDPRODTYPE NumberFormatException" + e.getMessage());
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets owner defaults for one row. Domain "6" business types get SUPPLIER and no owner.
     * Otherwise the row gets ORG, and an owner is derived from the sales org and the row's
     * inventory org only if no owner is set yet, so an existing owner is kept.
     */
    private void initOrgDefaultValue(int rowIndex, DynamicObject org) {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType != null && "6".equals(bizType.getString("domain"))) {
            getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), rowIndex);
            return;
        }
        getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), rowIndex);
        if (getModel().getValue("owner", rowIndex) == null) {
            SalesOrgHelper.setOwner(rowIndex, getModel(), org, (DynamicObject) getModel().getValue("entryinvorg", rowIndex), getPageCache());
        }
    }

    /**
     * Column -1 applies the setting to owner type on every row. It is editable only when the
     * business type is empty or its number is "2101" or "2102"; any other business type locks it.
     */
    private void setOwnerTypeEnable() {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType == null || "2101".equals(bizType.getString("number")) || "2102".equals(bizType.getString("number"))) {
            getView().setEnable(Boolean.TRUE, -1, new String[]{"ownertype"});
        } else {
            getView().setEnable(Boolean.FALSE, -1, new String[]{"ownertype"});
        }
    }

    /**
     * Overwrites owner type on every existing row, regardless of what was there: SUPPLIER when the
     * business-type domain is "6", ORG otherwise.
     */
    private void setOwnerTypeDefault() {
        DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
        if (bizType != null && "6".equals(bizType.getString("domain"))) {
            int entryRowCount = getModel().getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                getModel().setValue("ownertype", OwnerTypeEnum.SUPPLIER.getValue(), i);
            }
            return;
        }
        int entryRowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < entryRowCount; i++) {
            getModel().setValue("ownertype", OwnerTypeEnum.ORG.getValue(), i);
        }
    }

    /**
     * The grid-bind variant: it takes row entities and passes null as the transfer model, so each
     * row's own model is read.
     */
    private void setKitColumnEnables(List<RowDataEntity> rows) {
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    private void setKitColumnEnable(List<Integer> rows) {
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (Integer num : rows) {
            int rowIndex = num.intValue();
            setKitDeliverColumnEnable(rowIndex, null);
        }
    }

    private void setOneKitColumnEnable(int rowIndex) {
        setKitDeliverColumnEnable(rowIndex, null);
    }

    /**
     * Applies a given transfer model to each child row, used when the parent's model has changed
     * but the children's own values have not yet.
     */
    private void setChildDeliverColumnEnable(List<Integer> childEntryList, String transferModel) {
        if (childEntryList == null || childEntryList.size() == 0) {
            return;
        }
        for (Integer childEntryIndex : childEntryList) {
            setKitDeliverColumnEnable(childEntryIndex.intValue(), transferModel);
        }
    }

    /**
     * Copies the delivery columns of one parent row into each listed child; the parent entity is
     * read once for the whole list.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList, int parentRowIndex) {
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (Integer num : childIndexList) {
            int childRowIndex = num.intValue();
            setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
        }
    }

    /**
     * Copies delivery columns into only those listed rows that are kit children with a parent in
     * the bill. Parents are looked up by kitpid and reused, so siblings share one scan of the
     * grid.
     */
    private void setKitDeliverColumnDefault(List<Integer> childIndexList) {
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> parentMap = new HashMap<>();
        for (Integer num : childIndexList) {
            int childRowIndex = num.intValue();
            String productType = (String) getModel().getValue("producttype", childRowIndex);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
                DynamicObject parentEntry = parentMap.get(pID);
                if (parentEntry == null) {
                    parentEntry = getParentEntry(childRowIndex);
                    parentMap.put(pID, parentEntry);
                }
                if (parentEntry != null) {
                    setKitDeliverOneColumnDefault(childRowIndex, parentEntry);
                }
            }
        }
    }

    /**
     * The order matters. Setting the inventory org triggers an owner derivation and changing owner
     * type clears the owner, both in propertyChanged, so the parent's owner is written last and is
     * kept.
     */
    private void setKitDeliverOneColumnDefault(Integer childRowIndex, DynamicObject parentEntry) {
        getModel().setValue("entrysettleorg", parentEntry.get("entrysettleorg"), childRowIndex.intValue());
        getModel().setValue("entryinvorg", parentEntry.get("entryinvorg"), childRowIndex.intValue());
        getModel().setValue("ownertype", parentEntry.get("ownertype"), childRowIndex.intValue());
        getModel().setValue("owner", parentEntry.get("owner"), childRowIndex.intValue());
    }

    /**
     * Sets per-row enable flags for a kit child. Nothing is done during kit-parent expansion. In
     * bills that are not drawn, a fixed structure (parent has a BOM and its material's kit
     * structure control is NONADJ) locks quantity, aux quantity, unit and material; otherwise aux
     * quantity is enabled when an aux unit exists.
     */
    private void setKitDeliverColumnEnable(int rowIndex, String transfermodel) {
        String productType = (String) getModel().getValue("producttype", rowIndex);
        String isDraw = getPageCache().get("isdraw");
        if (isDraw == null) {
            isDraw = String.valueOf(isDraw());
        }
        if (!StringUtils.isEmpty(getPageCache().get(EXPANDKITPARENTROW))) {
            return;
        }
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && !"true".equals(isDraw)) {
            DynamicObject parentRow = getParentEntry(rowIndex);
            if (parentRow != null) {
                DynamicObject kitBom = parentRow.getDynamicObject("bom");
                DynamicObject material = parentRow.getDynamicObject("material");
                if (kitBom == null || material == null || !KitStructCtlEnum.NONADJ.getValue().equals(material.getString("kitstructctl"))) {
                    DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit", rowIndex);
                    if (auxUnit != null) {
                        getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"auxqty"});
                    }
                } else {
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"qty"});
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"auxqty"});
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"unit"});
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"material"});
                }
            }
        }
        // The child's inventory org is locked when the transfer model is KIT and unlocked for
        // NONKIT; any other value leaves the current state. A null argument means the row's own
        // stored model is used.
        if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
            if (transfermodel == null) {
                transfermodel = (String) getModel().getValue("kittransfermodel", rowIndex);
            }
            if (KitTransferModelEnum.KIT.getValue().equals(transfermodel)) {
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"entryinvorg"});
            } else if (KitTransferModelEnum.NONKIT.getValue().equals(transfermodel)) {
                getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"entryinvorg"});
            }
        }
    }

    /**
     * Copies one named column from a parent row into each listed child row, through the model so
     * the normal change handling runs for each child.
     */
    private void setKitDeliverColumnValue(List<Integer> childIndexList, int parentRowIndex, String column) {
        if (childIndexList == null || childIndexList.size() == 0) {
            return;
        }
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        for (Integer num : childIndexList) {
            int childRowIndex = num.intValue();
            getModel().setValue(column, parentEntry.get(column), childRowIndex);
        }
    }

    /**
     * Finds the first KITPARENT row whose kitpid equals the given row's kitpid, reading the full
     * data entity. It returns null when the bill or its grid is empty or no parent matches.
     */
    private DynamicObject getParentEntry(int childRowIndex) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (dataEntity == null) {
            return null;
        }
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        if (entrys == null || entrys.isEmpty()) {
            return null;
        }
        Long pID = (Long) getModel().getValue("kitpid", childRowIndex);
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
     * Returns the indexes, in ascending order, of all KITCHILD rows that share the parent's
     * kitpid. The parent row is excluded by its product type and the list may be empty.
     */
    private List<Integer> getAllChildEntry(int parentRowIndex) {
        DynamicObject parentEntry = getModel().getEntryRowEntity("billentry", parentRowIndex);
        Long parentPid = Long.valueOf(parentEntry.getLong("kitpid"));
        List<Integer> childEntryList = new ArrayList<>();
        int rowCount = getModel().getEntryRowCount("billentry");
        for (int i = 0; i < rowCount; i++) {
            Long pID = (Long) getModel().getValue("kitpid", i);
            String productType = (String) getModel().getValue("producttype", i);
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parentPid.longValue() == pID.longValue()) {
                childEntryList.add(Integer.valueOf(i));
            }
        }
        return childEntryList;
    }

    /**
     * Tells whether the bill was generated from a source bill. For each entity named in the link
     * set it checks the bill's rows, and returns true at the first row with a non-zero source bill
     * id. Without link configuration the answer is false.
     */
    private boolean isDraw() {
        String bizobjectId = getView().getEntityId();
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(bizobjectId);
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        DynamicObject billObj = getModel().getDataEntity();
        // Parsing the bill into an ExtendedDataEntitySet makes its link rows reachable by entity
        // key.
        dataSet.Parse(new DynamicObject[]{billObj}, (MainEntityType) billObj.getDataEntityType());
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
            if (rows != null && rows.length > 0) {
                for (ExtendedDataEntity row : rows) {
                    if (haveSourceBillId(row.getDataEntity())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean haveSourceBillId(DynamicObject linkRow) {
        LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
        Long sBillId = (Long) linkType.getSBillIdProp().getValueFast(linkRow);
        // Both a null and a 0 source bill id count as having no source.
        return (sBillId == null || sBillId.longValue() == 0) ? false : true;
    }

    /**
     * Recomputes child quantities from the parent only when the row is a kit parent. It does so
     * when the bill is drawn with transfer model KIT, or when the bill is not drawn and the parent
     * has a BOM and a material whose kit structure control is NONADJ. In every other case it
     * returns.
     */
    private void calcChildRowQty(Integer parentRowIndex) {
        String isDraw = getPageCache().get("isdraw");
        if (isDraw == null) {
            isDraw = String.valueOf(isDraw());
        }
        if (!KitSalesHelper.isKitSale(getPageCache(), getModel().getDataEntityType().getName())) {
            return;
        }
        String productType = (String) getModel().getValue("producttype", parentRowIndex.intValue());
        String transferModel = (String) getModel().getValue("kittransfermodel", parentRowIndex.intValue());
        DynamicObject kitBom = (DynamicObject) getModel().getValue("bom", parentRowIndex.intValue());
        DynamicObject parentMaterial = (DynamicObject) getModel().getValue("material", parentRowIndex.intValue());
        if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
            if ((!KitTransferModelEnum.KIT.getValue().equals(transferModel) || !"true".equals(isDraw)) && ("true".equals(isDraw) || kitBom == null || parentMaterial == null || !KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl")))) {
                return;
            }
            List<Integer> allChildIndexList = getAllChildEntry(parentRowIndex.intValue());
            for (Integer childRowIndex : allChildIndexList) {
                BigDecimal parentBaseQty = (BigDecimal) getModel().getValue("baseqty", parentRowIndex.intValue());
                BigDecimal kitQty = (BigDecimal) getModel().getValue("kitqty", childRowIndex.intValue());
                BigDecimal parentQty = (BigDecimal) getModel().getValue("parentqty", childRowIndex.intValue());
                DynamicObject baseUnit = (DynamicObject) getModel().getValue("baseunit", childRowIndex.intValue());
                DynamicObject material = (DynamicObject) getModel().getValue("material", childRowIndex.intValue());
                DynamicObject unit = (DynamicObject) getModel().getValue("unit", childRowIndex.intValue());
                if (parentBaseQty != null && parentBaseQty.compareTo(BigDecimal.ZERO) != 0 && parentQty != null && parentQty.compareTo(BigDecimal.ZERO) != 0 && kitQty != null && unit != null && baseUnit != null && material != null) {
                    DynamicObject masterMaterial = material.getDynamicObject("masterid");
                    int precision = KitSalesHelper.getUnitPrecision(baseUnit);
                    RoundingMode roundingMode = KitSalesHelper.getUnitRoundingMode(baseUnit);
                    // Child base quantity is parent base quantity times the child's kitqty divided
                    // by its parentqty, at the base unit's precision and rounding. Example: 10
                    // times 2 divided by 1 gives 20, which is then converted to the child's unit.
                    // Children missing any input, or with a zero parent quantity, are skipped.
                    BigDecimal baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                    BigDecimal qty = BillTplHelper.getDesQtyConv(masterMaterial, baseUnit, baseQty, unit);
                    getModel().setValue("qty", qty, childRowIndex.intValue());
                }
            }
        }
    }

    /**
     * The shipment-invoice and billing-plan fields are shown only for the project-sales bill type,
     * compared ignoring case. A missing bill type counts as an empty number, which hides them.
     */
    private void setInvoiceVisible() {
        IDataModel model = getModel();
        IFormView view = getView();
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        String billTypeNumber = Optional.ofNullable(billType).map(bt -> {
            return bt.getString("number");
        }).orElse("");
        if ("sm_returnapply_PROJ_BT_S".equalsIgnoreCase(billTypeNumber)) {
            view.setVisible(Boolean.TRUE, new String[]{"shipmentinvoice", "billingplantype"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"shipmentinvoice", "billingplantype"});
        }
    }

    /**
     * The project-sales bill type is excluded from the lookup only when the list is opened in
     * ADDNEW status.
     */
    private void filterBillType(ListShowParameter showParameter) {
        OperationStatus status = showParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("number", "!=", "sm_returnapply_PROJ_BT_S"));
        }
    }

    /**
     * Always excludes business type "2501" from the lookup, the same number that copy and import
     * reject.
     */
    private void filterBizType(ListShowParameter showParameter) {
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.getQFilters().add(new QFilter("number", "!=", "2501"));
    }

    /**
     * Cancels a copy with an error when the business type is "2501" or the bill type is the
     * project-sales type. The bill-type check here is case-sensitive.
     */
    private void checkBizOrBillType(IDataModel model, IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        String bizNumber = bizType != null ? bizType.getString("number") : "";
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        String billNumber = billType != null ? billType.getString("number") : "";
        if ("2501".equals(bizNumber) || "sm_returnapply_PROJ_BT_S".equals(billNumber)) {
            view.showErrorNotification(ResManager.loadKDString("项目销售类型的退货申请单不允许新增。", "ReturnApplyEditPlugin_7", "scmc-sm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Rejects an imported bill whose business type is "2501" by cancelling the import with a
     * message at index 0. The bill type is not checked here.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject bill = getModel().getDataEntity(true);
        if (bill == null) {
            return;
        }
        if (isProjectSalBizType(bill)) {
            String errorMsg = ResManager.loadKDString("项目销售类型的退货申请单不允许新增。", "ReturnApplyEditPlugin_7", "scmc-sm-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessages(0, 0, Collections.singletonList(errorMsg));
        }
    }

    /**
     * A missing business type counts as an empty number, so it is not treated as project sales.
     */
    private boolean isProjectSalBizType(DynamicObject bill) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        String bizNumber = bizType != null ? bizType.getString("number") : "";
        return "2501".equals(bizNumber);
    }
}
