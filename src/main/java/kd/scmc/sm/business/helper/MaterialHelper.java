package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.enums.EnableStatusEnum;

/**
 * Materials that a sales bill row may take.
 */
public class MaterialHelper {

    private MaterialHelper() {
    }

    /**
     * The filters of the materials allowed under the line type: their master's service attributes
     * hold the line type's one. With onlyEnable, only enabled materials.
     */
    public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId,
            boolean onlyEnable) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject lineType = lineTypeId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
        DynamicObject attribute = lineType == null ? null : lineType.getDynamicObject("serviceattribute");
        if (attribute != null) {
            filters.add(new QFilter("masterid.serviceattribute.fbasedataid", "=", attribute.getPkValue()));
        }
        if (onlyEnable) {
            filters.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        }
        return filters;
    }
}
