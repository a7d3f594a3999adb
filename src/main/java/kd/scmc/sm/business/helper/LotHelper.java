package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Lots of entry rows: a lot picked from the lot master file (bd_lot, per material master) gives the
 * row its lot number.
 */
public class LotHelper {

    private LotHelper() {
    }

    /** Copies the number of the row's lot into its lot number, without change handling. */
    public static void setLotReturnInfo(IDataModel model, String entryKey, int row) {
        DynamicObject lot = model.getEntryRowEntity(entryKey, row).getDynamicObject("lot");
        model.beginInit();
        model.setValue("lotnumber", lot == null ? null : lot.getString("number"), row);
        model.endInit();
    }

    /** The lots of the row's material; null when the row has none. */
    public static QFilter getLotMainfFileF7Filter(DynamicObject bill, DynamicObject entryRow) {
        DynamicObject master = entryRow == null ? null : BillTplHelper.materialMaster(entryRow);
        return master == null ? null : new QFilter("material", "=", master.getPkValue());
    }

    /** 启用批号主档: the sales app parameter "uselotmainfile". */
    public static boolean isUseLotMainFile() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.getAppParameter("sm", null, "uselotmainfile"));
    }
}
