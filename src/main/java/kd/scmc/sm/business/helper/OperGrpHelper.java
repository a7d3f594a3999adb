package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.sm.enums.EnableStatusEnum;

/**
 * Salespersons (bd_operator) and sales groups (bd_operatorgroup of type "XSZ") that a sales bill
 * of an org may take. With the org's "foperatorgroupisolate" parameter on, a user sees only the
 * groups he belongs to.
 */
public class OperGrpHelper {

    private OperGrpHelper() {
    }

    public static String getOperatorGroupType() {
        return OperatorGrpTypeEnum.SALESGRP.getValue();
    }

    /** Valid salespersons of the sales groups the user may use in the org. */
    public static List<QFilter> buildOperatorFilter(long userId, DynamicObject org, ListShowParameter showParameter) {
        Set<Object> groupIds = groupIds(org);
        if (Boolean.TRUE.equals(AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "foperatorgroupisolate"))) {
            List<Object> ownGroups = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_operator", "operatorgrpid",
                    new QFilter[] {new QFilter("operatorid", "=", userId)})) {
                ownGroups.add(row.get("operatorgrpid"));
            }
            groupIds.retainAll(ownGroups);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("operatorgrpid", "in", groupIds));
        filters.add(new QFilter("invalid", "=", Boolean.FALSE));
        return filters;
    }

    /** The sales groups of the org; with an operator, only his group. */
    public static List<QFilter> buildOperatorGrpFilter(DynamicObject org, DynamicObject operator) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", groupIds(org)));
        if (operator != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
            filters.add(new QFilter("id", "=", stored == null ? 0L : stored.getLong("operatorgrpid")));
        }
        return filters;
    }

    private static Set<Object> groupIds(DynamicObject org) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
        return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {filter,
                new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.SALESGRP.getValue()),
                new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue())}).keySet();
    }
}
