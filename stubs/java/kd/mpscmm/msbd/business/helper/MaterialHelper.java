// Stand-in for the maker's material helper: the conversion rate between two units of a material,
// from the material's units (bd_multimeasureunit: materialid, measureunitid, 1 unit = numerator /
// denominator base units; the base unit is 1). 0 when the units do not convert. The boolean of the
// callers is not used here.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialHelper {

    private MaterialHelper() {
    }

    /** How many desUnit one srcUnit of the material makes. */
    public static BigDecimal getMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean flag) {
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return BigDecimal.ONE;
        }
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        BigDecimal src = toBase(material, srcUnit);
        BigDecimal des = toBase(material, desUnit);
        return src == null || des == null || des.signum() == 0 ? BigDecimal.ZERO
                : src.divide(des, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static BigDecimal toBase(DynamicObject material, DynamicObject unit) {
        if (material == null) {
            return null;
        }
        if (unit.getPkValue().equals(material.getLong("baseunit"))) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                new QFilter[] {new QFilter("materialid", "=", material.getPkValue()),
                        new QFilter("measureunitid", "=", unit.getPkValue())});
        return conv == null || conv.getBigDecimal("denominator").signum() == 0 ? null
                : conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
