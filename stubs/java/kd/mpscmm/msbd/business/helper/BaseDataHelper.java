// Stand-in for the maker's base data helper: the filter of the base data rows an org may use, as
// the platform's base data service gives it (the boolean of the callers is not used here).
package kd.mpscmm.msbd.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataHelper {

    private BaseDataHelper() {
    }

    public static QFilter getBaseDataFilterByOrg(String entityNumber, Long orgId, boolean flag) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
    }
}
