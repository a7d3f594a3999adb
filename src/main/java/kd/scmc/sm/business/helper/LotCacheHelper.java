package kd.scmc.sm.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Lot fields of billentry rows (lotnumber, lot) are open only for materials under lot control
 * (enablelot of the material master). The answer per material is kept in the page cache.
 */
public class LotCacheHelper {

    private static final String CACHE_KEY = "enablelot_";

    private LotCacheHelper() {
    }

    public static void setLotEnable(List<RowDataEntity> rows, IFormView view, IPageCache pageCache) {
        for (RowDataEntity row : rows) {
            DynamicObject material = row.getDataEntity().getDynamicObject("material");
            DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
            boolean enable = false;
            if (master != null) {
                String cached = pageCache.get(CACHE_KEY + master.getPkValue());
                if (cached == null) {
                    cached = String.valueOf(master.getBoolean("enablelot"));
                    pageCache.put(CACHE_KEY + master.getPkValue(), cached);
                }
                enable = Boolean.parseBoolean(cached);
            }
            view.setEnable(enable, row.getRowIndex(), "lotnumber", "lot");
        }
    }
}
