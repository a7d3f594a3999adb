package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currencies of a sales org and exchange rates. An org keeps its base currency and exchange rate
 * table on bos_org (basecurrency, exratetable). A rate is a bd_exrate row of a table: from the
 * settlement currency (currency) to the base currency (basecurrency), from effectdate on, with
 * its value (excval) and quotation (quotetype "A" direct, "B" indirect).
 */
public class CurrencyHelper {

    private static final String DIRECT = "A";

    private CurrencyHelper() {
    }

    /** {"baseCurrencyID", "exchangeRateTableID"} of the org, or null when it has no base currency. */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "basecurrency,exratetable",
                new QFilter[] {new QFilter("id", "=", orgId)});
        if (org == null || org.getLong("basecurrency") == 0L) {
            return null;
        }
        Map<String, Long> result = new HashMap<>();
        result.put("baseCurrencyID", org.getLong("basecurrency"));
        result.put("exchangeRateTableID", org.getLong("exratetable") == 0L ? null : org.getLong("exratetable"));
        return result;
    }

    /** The quotation of the rate on the date; direct between equal currencies; null without a rate. */
    public static String getExchangeType(long settleCurId, long baseCurId, long exRateTableId, Date date) {
        if (settleCurId == baseCurId) {
            return DIRECT;
        }
        DynamicObject rate = findRate(settleCurId, baseCurId, exRateTableId, date);
        return rate == null ? null : rate.getString("quotetype");
    }

    /** The rate on the date; 1 between equal currencies; null without a rate. */
    public static BigDecimal getExRate(long settleCurId, long baseCurId, long exRateTableId, Date date,
            String exchangeType) {
        if (settleCurId == baseCurId) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = findRate(settleCurId, baseCurId, exRateTableId, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    /** The latest rate that took effect on or before the date. */
    private static DynamicObject findRate(long settleCurId, long baseCurId, long exRateTableId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("currency", "=", settleCurId)
                .and("basecurrency", "=", baseCurId).and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "effectdate,excval,quotetype",
                new QFilter[] {filter});
        DynamicObject latest = null;
        for (DynamicObject rate : rates) {
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        return latest;
    }
}
