/*
 * Converts sales orders into manufacturing orders. The source-data hook maps each row's e_stockorg
 * to a producing org through a two-step org-relation chain. It writes that org into the row, and
 * stops the conversion with the row numbers if any stock org has no match. The original
 * entry-to-stock-org map is kept in a thread-local, set only when every row matched. The convert
 * hook reads that map, fills entryinwardept on each target from its first source row, and clears
 * the thread-local. It then sends all targets to the remote order-processing service and may
 * replace them with the orders it returns.
 */
package kd.scmc.sm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.sm.util.CommonUtils;

/**
 * 销售订单转换生产订单插件
 */
public class SalOrderToProductCovertPlugin extends AbstractConvertPlugIn {
    /**
     * Logs the cause when the remote order-processing call throws, before a user-facing error
     * replaces it.
     */
    private static final Log logger = LogFactory.getLog(SalOrderToProductCovertPlugin.class);

    // 委托生产部门
    private final String ENTRUST_DEPT_KEY = "entrustdept";

    // 入库部门
    private final String ENTRY_IN_WAR_DEPT_KEY = "entryinwardept";

    // 组织
    private final String ORG_KEY = "org";

    /**
     * 根据BOM生成分录
     */
    private static final String GEN_ENTRY_BY_BOM = "genEntryByBom";

    /**
     * 校验BOM
     */
    private static final String VALID_BOM = "validBom";

    /**
     * The response code is compared as the string "200", so a numeric 200 in the response does not
     * count as success.
     */
    private static final String SUCCESS_CODE = "200";

    private static final String RESPONSE_CODE = "responseCode";

    private static final String RESPONSE_MSG = "responseMsg";

    private static final String ORDER_LIST = "orderList";

    /**
     * Source field key of the sales order entry id, used both to build the cache and to read it
     * back.
     */
    private static final String BILL_ENTRY_ID = "billentry.id";

    /**
     * 发货组织缓存,key:分录id,val:发货组织,afterConvert中清除
     */
    private static final ThreadLocal<Map<Long, Long>> stockOrgInfo = new ThreadLocal<>();

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        // An early return stores no map, so afterConvert then works with an empty one and sets no
        // department.
        if (CommonUtils.isNull(sourceRows) || CommonUtils.isNull(fldProperties)) {
            return;
        }
        DynamicProperty stockOrgProperty = fldProperties.get("e_stockorg");
        DynamicProperty entryIdProperty = fldProperties.get(BILL_ENTRY_ID);
        Map<Long, Long> stockMap = new HashMap<>();
        Set<Long> stockIds = new HashSet<>(8);

        for (DynamicObject sourceRow : sourceRows) {
            if (stockOrgProperty == null || entryIdProperty == null) {
                continue;
            }
            // Casts assume both fields hold Long values.
            Long stockOrgId = (Long)sourceRow.get(stockOrgProperty);
            Long entryId = (Long)sourceRow.get(entryIdProperty);

            // 分录id + 发货组织
            stockMap.put(entryId, stockOrgId);
            stockIds.add(stockOrgId);
        }

        // Looks up all distinct stock orgs in one batch instead of row by row.
        Map<Long, Long> produceOrgMap = batchStockOrgToProduceOrg(stockIds);

        // 记录无匹配生产组织的行号
        List<String> errRowNum = new ArrayList<>();
        DynamicProperty seqProperty = fldProperties.get("billentry.seq");

        for (DynamicObject sourceRow : sourceRows) {
            // 获取发货组织
            Long stockOrgId = (Long)sourceRow.get(stockOrgProperty);
            // 生产组织异常时需要提示
            Long produceOrgId = produceOrgMap.get(stockOrgId);
            // Unmatched rows are collected, not thrown at once, so one error lists every failing
            // row, e.g. "2,5".
            if (produceOrgId == null) {
                Object seq = sourceRow.get(seqProperty);
                errRowNum.add(String.valueOf(seq));
                continue;
            }
            // The source row now carries the producing org in the stock-org field, and the target
            // mapping reads this value.
            sourceRow.set(stockOrgProperty, produceOrgId);
        }
        if (errRowNum.size() > 0) {
            String str = String.join(",", errRowNum);
            throw new KDBizException(
                    ResManager.loadKDString("物料明细第“%1$s”行发货组织无匹配的生产组织，请重新选择。", "SM-E-157705", "scmc-sm-formplugin", new Object[] {str}));
        }
        // Reached only when every row matched, so a failed lookup leaves the thread-local unset.
        stockOrgInfo.set(stockMap);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        List<ExtendedDataEntity> extendedDataEntities = targetExtDataEntitySet.getExtDataEntityMap()
            .get(this.getTgtMainType().toString());
        List<DynamicObject> orderList = new ArrayList<>();
        // Falls back to an empty map when the source hook stored nothing on this thread.
        Map<Long, Long> stockOrgMap = Optional.ofNullable(stockOrgInfo.get()).orElseGet(HashMap::new);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();

        for (ExtendedDataEntity entity : extendedDataEntities) {
            List<DynamicObject> srcRows =
                Optional.ofNullable((List<DynamicObject>)entity.getValue("ConvertSource")).orElseGet(ArrayList::new);
            // Only the first source row of each target is used to pick its stock org.
            DynamicObject srcOrder = srcRows.get(0);
            DynamicObject targetOrder = entity.getDataEntity();
            if (srcOrder == null || targetOrder == null) {
                continue;
            }
            // The key is the first source row's entry id; a target with no cached entry keeps its
            // mapped department.
            Long stockOrgId = stockOrgMap.get(srcOrder.getLong(fldProperties.get(BILL_ENTRY_ID)));
            if (stockOrgId != null) {
                // Builds a bos_org object that holds only the primary key, enough to set the
                // reference field.
                DynamicObject stockOrg =
                    new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"), stockOrgId);
                targetOrder.set(ENTRY_IN_WAR_DEPT_KEY, stockOrg);
            }
            orderList.add(targetOrder);
        }

        // 处理完成后需要清除缓存
        stockOrgInfo.remove();
        Map<String, Object> argsMap = new HashMap<>(16);
        argsMap.put(GEN_ENTRY_BY_BOM, "true");
        argsMap.put(VALID_BOM, "false");
        Map<String, Object> resultMap;
        try {
            // Sends all targets in one call; the BOM flags ride in the argument map.
            resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService",
                "processData", new Object[] {orderList, argsMap});
        } catch (Exception ex) {
            logger.error("processData 服务调用失败", ex);
            throw new KDBizException(ResManager.loadKDString("获取工单信息失败，请稍后重试。", "SM-E-157707", "scmc-sm-formplugin", new Object[] {}));
        }
        // A null result or any code other than "200" fails the conversion, using the service's own
        // message when it sent one.
        if (resultMap == null || !SUCCESS_CODE.equals(resultMap.get(RESPONSE_CODE))) {
            Object errMsgObj = resultMap != null ? resultMap.get(RESPONSE_MSG) : null;
            String errMsg =
                Optional.ofNullable(errMsgObj).map(Object::toString).orElseGet(() -> ResManager.loadKDString(
                    "出现未知错误，请与管理员联系。", "SM-E-157706", "scmc-sm-formplugin", new Object[] {}));
            throw new KDBizException(errMsg);
        }
        // 服务调用成功，数量一致时用返回的工单替换目标单
        Object orderListResult = resultMap.get(ORDER_LIST);
        // Targets are replaced by index, and only when the service returns exactly as many orders;
        // otherwise the converted targets stay as they are.
        if (orderListResult instanceof List) {
            List<DynamicObject> processedOrderList = (List<DynamicObject>)orderListResult;
            int size = extendedDataEntities.size();
            if (size == processedOrderList.size()) {
                for (int i = 0; i < size; i++) {
                    ExtendedDataEntity entity = extendedDataEntities.get(i);
                    DynamicObject processedOrder = processedOrderList.get(i);
                    entity.setDataEntity(processedOrder);
                }
            }
        }
    }

    /**
     * 发货组织批量转生产组织
     * 
     * @param stockOrgIds 发货组织
     *
     * @return key:发货组织,val:生产组织
     */
    private Map<Long, Long> batchStockOrgToProduceOrg(Set<Long> stockOrgIds) {
        Map<Long, Long> resultMap = new HashMap<>(8);
        if (CommonUtils.isNull(stockOrgIds)) {
            return resultMap;
        }
        Map<Long, Long> stockToAccountMap = batchStockOrgToAccountOrg(stockOrgIds);
        if (CommonUtils.isNull(stockToAccountMap)) {
            return resultMap;
        }
        return batchAccountOrgToProduceOrg(stockToAccountMap);
    }

    /**
     * 发货组织批量转核算组织
     * 
     * @param stockOrgIds 发货组织
     *
     * @return key:发货组织,val:核算组织
     */
    private Map<Long, Long> batchStockOrgToAccountOrg(Set<Long> stockOrgIds) {
        Map<Long, Long> stockOrgToAccountMap = new HashMap<>(8);
        Set<Long> noRelationOrgIds = new HashSet<>(8);
        // Relations are asked for from the stock orgs in the "fromorg" direction.
        Map<Long, Map<Long, Map<String, Object>>> multiOrgRelation = getMultiOrgRelation(new ArrayList<>(stockOrgIds),
            "10", "05", "fromorg");
        if (!CommonUtils.isNull(multiOrgRelation)) {
            for (Long orgId : stockOrgIds) {
                // Orgs with no relation entry fall to the accounting-unit lookup below; an org
                // present with an empty relation is skipped and ends up unmapped.
                if (!multiOrgRelation.containsKey(orgId)) {
                    noRelationOrgIds.add(orgId);
                    continue;
                }
                Map<Long, Map<String, Object>> relation = multiOrgRelation.get(orgId);
                if (CommonUtils.isNull(relation)) {
                    continue;
                }
                Long accountOrgId = null;
                // Takes the first related org by iteration order, unless one is flagged isDefault,
                // which then wins; e.g. {A: not default, B: default} gives B.
                for (Map.Entry<Long, Map<String, Object>> outerEntry : relation.entrySet()) {
                    if (accountOrgId == null) {
                        accountOrgId = outerEntry.getKey();
                    }
                    Map<String, Object> orgRelationData = outerEntry.getValue();
                    if ((Boolean)orgRelationData.get("isDefault")) {
                        // 如果默认组织关系存在直接跳出
                        accountOrgId = outerEntry.getKey();
                        break;
                    }
                }
                stockOrgToAccountMap.put(orgId, accountOrgId);
            }
        } else {
            noRelationOrgIds.addAll(stockOrgIds);
        }
        if (noRelationOrgIds.size() > 0) {
            // Fallback for orgs with no relation; a result missing the org or its id leaves that
            // org unmapped.
            Map<Long, Map<String, Object>> accountingBizUnit = OrgUnitServiceHelper.getAccountingBizUnit(15L,
                new ArrayList<>(noRelationOrgIds), false, true);
            for (Long orgId : noRelationOrgIds) {
                if (accountingBizUnit.containsKey(orgId)) {
                    Map<String, Object> data = accountingBizUnit.get(orgId);
                    if (CommonUtils.isNull(data) || CommonUtils.isNull(data.get("id"))) {
                        continue;
                    }
                    stockOrgToAccountMap.put(orgId, (Long)data.get("id"));
                }
            }
        }
        return stockOrgToAccountMap;
    }

    /**
     * 核算组织批量转生产组织
     * 
     * @param stockToAccountMap key:发货组织,val:核算组织
     *
     * @return key:发货组织,val:生产组织
     */
    private Map<Long, Long> batchAccountOrgToProduceOrg(Map<Long, Long> stockToAccountMap) {
        Map<Long, Long> stockToProduceMap = new HashMap<>(8);
        Set<Long> accountOrgIds = new HashSet<>(8);
        Set<Long> noRelationOrgIds = new HashSet<>(8);
        // Several stock orgs may share one middle org; the set asks for it only once.
        stockToAccountMap.forEach((stockOrgId, accountOrgId) -> accountOrgIds.add(accountOrgId));
        Map<Long, Long> accountToProduceMap = new HashMap<>(8);
        Map<Long, Map<Long, Map<String, Object>>> multiOrgRelation = getMultiOrgRelation(new ArrayList<>(accountOrgIds),
            "10", "04", "toorg");
        if (!CommonUtils.isNull(multiOrgRelation)) {
            for (Map.Entry<Long, Long> entry : stockToAccountMap.entrySet()) {
                Long stockId = entry.getKey();
                Long accountId = entry.getValue();
                if (!multiOrgRelation.containsKey(accountId)) {
                    // A middle org with no relation goes to the duty check below.
                    noRelationOrgIds.add(accountId);
                    continue;
                }
                Map<Long, Map<String, Object>> relation = multiOrgRelation.get(accountId);
                if (CommonUtils.isNull(relation)) {
                    continue;
                }
                Long produceId = null;
                // Same choice as the first hop: the isDefault entry wins, otherwise the first one
                // iterated.
                for (Map.Entry<Long, Map<String, Object>> outerEntry : relation.entrySet()) {
                    if (produceId == null) {
                        produceId = outerEntry.getKey();
                    }
                    Map<String, Object> orgRelationData = outerEntry.getValue();
                    if ((Boolean)orgRelationData.get("isDefault")) {
                        // 如果默认组织关系存在直接跳出
                        produceId = outerEntry.getKey();
                        break;
                    }
                }
                accountToProduceMap.put(accountId, produceId);
            }
        } else {
            noRelationOrgIds.addAll(accountOrgIds);
        }

        if (noRelationOrgIds.size() > 0) {
            // Fallback: a middle org that itself passes the duty filter is used as its own
            // producing org; one that fails stays unmapped.
            List<Long> resultIds =
                OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(noRelationOrgIds), "04");
            if (!CommonUtils.isNull(resultIds)) {
                for (Long orgId : noRelationOrgIds) {
                    for (Long produceOrgId : resultIds) {
                        if (orgId.equals(produceOrgId)) {
                            accountToProduceMap.put(orgId, produceOrgId);
                            break;
                        }
                    }
                }
            }
        }
        if (!CommonUtils.isNull(accountToProduceMap)) {
            // Maps the results back onto stock-org keys; a stock org whose middle org has no
            // producing org is left out, and afterGetSourceData reports it.
            stockToAccountMap.forEach((stockOrgId, accountOrgId) -> {
                if (accountToProduceMap.containsKey(accountOrgId)) {
                    stockToProduceMap.put(stockOrgId, accountToProduceMap.get(accountOrgId));
                }
            });
        }
        return stockToProduceMap;
    }

    /**
     * 组织关系批量获取
     * 
     * @param orgIds 源组织id集合
     * @param fromViewType 源组织视图类型
     * @param toViewType 目标视图类型
     * @param directViewType 方向
     * @return 返回存在关系的组织及其对应关系数据
     */
    private Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(List<Long> orgIds, String fromViewType,
        String toViewType, String directViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgIds(orgIds);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(directViewType);
        return OrgUnitServiceHelper.getMultiOrgRelation(param);
    }
}
