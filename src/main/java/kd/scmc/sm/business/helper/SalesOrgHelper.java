package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.sm.enums.OwnerTypeEnum;

/**
 * Orgs around a sales org.
 */
public class SalesOrgHelper {

    private SalesOrgHelper() {
    }

    /**
     * The default owner of the goods of a row: the accounting org of its stock org (of the sales
     * org when the row has no stock org); null when there is none.
     */
    public static Long getOwnerDefaultValue(Long salesOrgId, Long stockOrgId) {
        Long orgId = stockOrgId != null ? stockOrgId : salesOrgId;
        if (orgId == null) {
            return null;
        }
        Map<String, Object> accountingOrg = OrgUnitServiceHelper
                .getAccountingBizUnit(0L, Collections.singletonList(orgId), false, true).get(orgId);
        return accountingOrg == null ? null : (Long) accountingOrg.get("id");
    }

    /** The accounting orgs that keep the books of a stock org (default first); empty when none. */
    public static List<Long> getAccountOrgRange(Long stockOrgId) {
        return relatedOrgs(stockOrgId, "10", "05");
    }

    /** Limits the settlement org F7 to the accounting orgs of the sales org (any accounting org when none). */
    public static void getAccountSettleOrgRange(ListShowParameter showParameter, Long salesOrgId) {
        List<Long> orgIds = relatedOrgs(salesOrgId, "03", "05");
        showParameter.getListFilterParameter().setFilter(orgIds.isEmpty()
                ? new QFilter("fisaccounting", "=", true) : new QFilter("id", "in", orgIds));
    }

    /**
     * Sets the owner of a row owned by an org: the default owner of the sales org and the row's
     * stock org (see getOwnerDefaultValue), kept in the page cache per pair of orgs.
     */
    public static void setOwner(int row, IDataModel model, DynamicObject salesOrg, DynamicObject stockOrg,
            IPageCache pageCache) {
        Object ownerType = model.getValue("ownertype", row);
        if (ownerType != null && !"".equals(ownerType) && !OwnerTypeEnum.ORG.getValue().equals(ownerType)) {
            return;
        }
        Long salesOrgId = salesOrg == null ? null : (Long) salesOrg.getPkValue();
        Long stockOrgId = stockOrg == null ? null : (Long) stockOrg.getPkValue();
        String key = "ownerDefault_" + salesOrgId + "_" + stockOrgId;
        String cached = pageCache.get(key);
        if (cached == null) {
            Long owner = getOwnerDefaultValue(salesOrgId, stockOrgId);
            cached = owner == null ? "" : owner.toString();
            pageCache.put(key, cached);
        }
        model.setValue("owner", cached.isEmpty() ? null : Long.valueOf(cached), row);
    }

    /** Sets the default owner on every row of a new bill that is owned by an org and has no owner yet. */
    public static void setOwner(IDataModel model) {
        DynamicObject salesOrg = (DynamicObject) model.getValue("org");
        int rows = model.getEntryRowCount("billentry");
        for (int row = 0; row < rows; row++) {
            Object ownerType = model.getValue("ownertype", row);
            boolean byOrg = ownerType == null || "".equals(ownerType) || OwnerTypeEnum.ORG.getValue().equals(ownerType);
            DynamicObject stockOrg = (DynamicObject) model.getValue("e_stockorg", row);
            if (byOrg && model.getValue("owner", row) == null) {
                model.setValue("owner", getOwnerDefaultValue(salesOrg == null ? null : (Long) salesOrg.getPkValue(),
                        stockOrg == null ? null : (Long) stockOrg.getPkValue()), row);
            }
        }
    }

    /**
     * The purchase orgs that may supply a transfer settled by the settlement org: the orgs with the
     * purchase duty at or below it (at or below the sales org when there is no settlement org).
     */
    public static Set<Long> getAllPurOrgs(Long salesOrgId, Long settleOrgId) {
        Long root = settleOrgId != null ? settleOrgId : salesOrgId;
        if (root == null) {
            return new LinkedHashSet<>();
        }
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgIds(Collections.singletonList(root));
        param.setFromViewType("05");
        param.setToViewType("02");
        param.setDirectViewType("toorg");
        Map<Long, Map<String, Object>> related = OrgUnitServiceHelper.getMultiOrgRelation(param).get(root);
        return related == null ? new LinkedHashSet<>() : new LinkedHashSet<>(related.keySet());
    }

    /** The orgs of the target view related to the org up its chain, default first. */
    private static List<Long> relatedOrgs(Long orgId, String fromViewType, String toViewType) {
        if (orgId == null) {
            return new ArrayList<>();
        }
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgIds(Collections.singletonList(orgId));
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType("fromorg");
        Map<Long, Map<String, Object>> related = OrgUnitServiceHelper.getMultiOrgRelation(param).get(orgId);
        return related == null ? new ArrayList<>() : new ArrayList<>(related.keySet());
    }
}
