// Stand-in for the maker's SDK extension point SCMC_SM_API_IMPORT_RECALAMOUNT: whether the amounts of
// a sales order made through the API are calculated again when it is completed.
package kd.sdk.scmc.sm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISmAPIImportCasePlugin {

    Boolean isCalAmount(DynamicObject bill);
}
