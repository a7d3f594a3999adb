package kd.scmc.pms.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency of a sales org for the price management (pms) plug-ins.
 */
public class CurrencyHelper {

    private CurrencyHelper() {
    }

    /** The org's base currency (bd_currency), or null when the org has none. */
    public static DynamicObject getCurrency(Long orgId) {
        Map<String, Long> currency = kd.scmc.sm.business.helper.CurrencyHelper.getCurrencyAndExRateTable(orgId);
        return currency == null ? null : BusinessDataServiceHelper.loadSingleFromCache(currency.get("baseCurrencyID"), "bd_currency");
    }
}
