// Stand-in for the maker's SDK extension point SCMC_SM_BILL_ISCLEANPRICEFIELD: whether a material
// change on a sales bill row clears the row's price fields.
package kd.sdk.scmc.sm.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICleanFieldsCasePlugin {

    Boolean isCleanPriceField(DynamicObject newMaterial, DynamicObject oldMaterial, String entityName,
            Map<String, Object> params);
}
