package kd.scmc.sm.business.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务数据采集: records that a feature of the sales app was used, one row of sm_featureopdata
 * (feature, user, time) each time.
 */
public class FeatureOpDataHelper {

    private FeatureOpDataHelper() {
    }

    public static void addServiceDataCollector(String feature) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sm_featureopdata");
        record.set("feature", feature);
        record.set("user", RequestContext.get().getCurrUserId());
        record.set("optime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
