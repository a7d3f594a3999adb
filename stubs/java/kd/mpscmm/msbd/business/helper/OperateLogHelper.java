// Stand-in for the maker's operation log helper: builds app log records and keeps them in the store
// as rows of bos_log_operation.
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperateLogHelper {

    private OperateLogHelper() {
    }

    public static AppLogInfo buildAppLogInfo(Long userId, String appNumber, String entityNumber, Long orgId, Date opTime,
            String opName, String opDescription) {
        AppLogInfo log = new AppLogInfo();
        log.setUserID(userId);
        log.setBizAppID(appNumber);
        log.setBizObjID(entityNumber);
        log.setOrgID(orgId);
        log.setOpTime(opTime);
        log.setOpName(opName);
        log.setOpDescription(opDescription);
        return log;
    }

    public static void saveAppLog(List<AppLogInfo> logs) {
        DynamicObject[] rows = new DynamicObject[logs.size()];
        for (int i = 0; i < rows.length; i++) {
            AppLogInfo log = logs.get(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
            row.set("user", log.getUserID());
            row.set("bizapp", log.getBizAppID());
            row.set("bizobj", log.getBizObjID());
            row.set("org", log.getOrgID());
            row.set("optime", log.getOpTime());
            row.set("opname", log.getOpName());
            row.set("opdescription", log.getOpDescription());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
