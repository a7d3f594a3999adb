/*
 * Validates and completes sales return applications created by import or API. initImportData works
 * out the creation type from the source rows, stores it in the page cache, and for import or API
 * loads the permitted organizations once into tempCache. beforeImportData rejects rows whose sales
 * organization is outside that list. afterImportData then checks and fills kit entries, sets the
 * creation type, and calls SaleReturnApplyHelper.completeBillInfo. The three callbacks share
 * tempCache and the page cache entry billcretype.
 */
package kd.scmc.sm.formplugin.returnap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;
import kd.mpscmm.msbd.common.enums.KitTransferModelEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.business.helper.BillImportHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.OrgHelper;
import kd.scmc.sm.business.helper.SaleReturnApplyHelper;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.formplugin.agency.SalesAgencyImportPlugin;

/**
 * 销售退货申请导入插件
 */
public class SaleReturnApplyImportPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SalesAgencyImportPlugin.class);
    /**
     * Instance-level map kept across rows and batches; it holds the permitted-org list and the
     * base data BillImportHelper caches while resolving orgs.
     */
    private Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        long start = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("SaleReturnApplyImportPlugin", "initImportData")) {
            String billcretype = "";
            List<Map<String, Object>> sourceDataList = e.getSourceDataList();
            // An empty batch returns before billcretype is put into the page cache.
            if (sourceDataList.isEmpty()) {
                return;
            }
            for (Map data : sourceDataList) {
                // Takes values until a non-blank one is found: for rows with null, "", "2" the
                // empty string is picked up first, is still blank, and is then replaced by "2".
                if (data.get("billcretype") != null && StringUtils.isBlank(billcretype)) {
                    billcretype = (String) data.get("billcretype");
                }
            }
            if (!StringUtils.isEmpty(billcretype)) {
                getPageCache().put("billcretype", billcretype);
            } else {
                // When no row carries a value the type defaults to "1", so later callbacks always
                // find an entry in the page cache.
                billcretype = "1";
                getPageCache().put("billcretype", billcretype);
            }
            if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isApi(billcretype)) {
                return;
            }

            IDataModel model = (IDataModel) e.getSource();
            // The permission lookup runs only while nothing is cached, so later batches handled by
            // the same plugin instance reuse the first list.
            List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
            if(hasPermissionOrg == null){
                hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(),"03");
                tempCache.put("hasPermissionOrg",hasPermissionOrg);
            }
        }
        long end = System.currentTimeMillis();
        log.info("initImportData tims：" + (end - start));

    }

    public void beforeImportData(BeforeImportDataEventArgs beforeImportDataEventArgs) {
        String billcretype = getPageCache().get("billcretype");
        if(!BillImportHelper.isImport(billcretype) && !BillImportHelper.isApi(billcretype)){
            return;
        }
        Map<String, Object> data = beforeImportDataEventArgs.getSourceData();
        if(data == null){
            return;
        }
        // Resolves the row's org value to a bos_org record with id and fissale, using tempCache to
        // avoid repeated lookups.
        DynamicObject org = BillImportHelper.getBaseDataFromCache(beforeImportDataEventArgs.getSourceData(), "org", "bos_org",
            "id,fissale", null, tempCache);

        // A row whose org cannot be resolved is not rejected here.
        if (org == null) {
            log.info(" org is null ");
            return;
        }
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // The row passes when its org id is in the permitted list; a missing list falls through to
        // the rejection path.
        if(   hasPermissionOrg != null && hasPermissionOrg.contains(org.getPkValue())){
            return;
        }
        Object tempOrg = data.get("org");
        // The row is cancelled only when format4ImportAndApi returns a map for the raw org value;
        // otherwise it passes even without permission.
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(tempOrg);
        if (propMap != null) {
            beforeImportDataEventArgs.setCancel(true);
            beforeImportDataEventArgs.addCancelMessage(0,0,String.format(
                ResManager.loadKDString("销售组织“%1$s”不在用户权限范围内。", "SalePriceListImportPlugin_0", "scmc-sm-formplugin"),
                org.get("number")));
            // Turning this off keeps afterImportData from running for the rejected row.
            beforeImportDataEventArgs.setFireAfterImportData(false);
        }

    }
    public void afterImportData(ImportDataEventArgs importDataEventArgs) {
        String billCreType = getPageCache().get("billcretype");
        IDataModel model = getModel();
        DynamicObject bill = getModel().getDataEntity(true);
        if (BillImportHelper.isImport(billCreType) || BillImportHelper.isApi(billCreType)) {
            DynamicObject bizType = bill.getDynamicObject("biztype");
            boolean isKitSales = KitSalesHelper.isKitSale(this.getPageCache(), this.getModel().getDataEntityType().getName());
            // For business type 2401 with kit sales enabled, every kit parent or child entry is
            // flagged with its own row index; the loop does not stop, so all offending rows are
            // reported in one pass.
            if (bizType != null && bizType.containsProperty("number") && "2401".equals(bizType.getString("number"))) {
                DynamicObjectCollection entrys = model.getEntryEntity("billentry");

                for (int i = 0; entrys != null && i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    if (isKitSales) {
                        String productType = entry.getString("producttype");
                        if (ProductTypeEnum.KITPARENT.getValue().equals(productType) || ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                            String msg = ResManager.loadKDString("业务类型为“VMI销售退货”时，产品类别必须为标准产品，请维护。", "SaleReturnApplyImportPlugin_0", "scmc-sm-formplugin");
                            importDataEventArgs.setCancel(true);
                            importDataEventArgs.addCancelMessage(i, 0, msg);
                        }
                    }
                }
            }
            // Relies on each child entry following its parent: currentParentInfo tracks the latest
            // parent, and children before any parent are skipped. For parent P (kitpid 7, model
            // KIT), child C1 (kitpid 7) gets the model plus settle and inventory orgs, while child
            // C2 (kitpid 8) gets only the model.
            if (isKitSales) {
                DynamicObject currentParentInfo = null;
                DynamicObjectCollection entrys = model.getEntryEntity("billentry");

                for (int i = 0; entrys != null && i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    String productType = entry.getString("producttype");
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                        currentParentInfo = entry;
                        DynamicObject material = entry.getDynamicObject("material");
                        if (material != null && material.containsProperty("kitreturnmodel")) {
                            // The parent's transfer model comes from the material's
                            // kitreturnmodel, and only when the material carries that property.
                            entry.set("kittransfermodel", material.getString("kitreturnmodel"));
                        }
                    } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && currentParentInfo != null) {
                        String transferModel = currentParentInfo.getString("kittransfermodel");
                        entry.set("kittransfermodel", transferModel);
                        if (KitTransferModelEnum.KIT.getValue().equals(transferModel) && currentParentInfo.getLong("kitpid") == entry.getLong("kitpid")) {
                            entry.set("entrysettleorg", currentParentInfo.get("entrysettleorg"));
                            entry.set("entryinvorg", currentParentInfo.get("entryinvorg"));
                        }
                    }
                }
            }
            // Rereads the type from the bill itself; only an empty value is replaced by IMPORTNEW,
            // and a value already set by the import is kept.
            billCreType = bill.getString("billcretype");
            if (CommonUtils.isNull(billCreType)) {
                bill.set("billcretype", BillCreTypeEnum.IMPORTNEW.getValue());
            }

            // Completion is skipped once any earlier check has cancelled the import.
            if (!importDataEventArgs.isCancel()) {
                SaleReturnApplyHelper.completeBillInfo(Collections.singletonList(bill));
            }

            // This pass runs after completeBillInfo, so it compares the owners as completion left
            // them.
            if (isKitSales) {
                DynamicObject currentParentInfo = null;
                DynamicObjectCollection entrys = model.getEntryEntity("billentry");

                for (int i = 0; entrys != null && i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    String productType = entry.getString("producttype");
                    if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                        currentParentInfo = entry;
                    } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && currentParentInfo != null) {
                        // A missing owner counts as 0: a parent and child that both lack an owner
                        // pass, but one missing and one set fails.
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

                        // Long.equals compares by value, so equal ids boxed separately still
                        // match; each mismatching child adds its own cancel message at its row
                        // index.
                        if (!parentOwnerId.equals(childOwnerId)) {
                            String parentMaterialName = KitSalesHelper.getMaterialName(currentParentInfo.getDynamicObject("material"));
                            String parentMaterialCode = KitSalesHelper.getMaterialCode(currentParentInfo.getDynamicObject("material"));
                            String msg = String.format(ResManager.loadKDString("套件父项“%1$s（%2$s）”及子项的“货主”必须相同，请维护。", "KitSalesImportPlugin_9", "scmc-sm-formplugin"), parentMaterialName, parentMaterialCode);
                            importDataEventArgs.setCancel(true);
                            importDataEventArgs.addCancelMessage(i, 0, msg);
                        }
                    }
                }
            }
        }
    }

}
