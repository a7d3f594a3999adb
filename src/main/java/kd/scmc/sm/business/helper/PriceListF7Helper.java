package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The sales price lists (sm_salepricelist) a bill may pick: those of the bill's sales org, in the
 * bill's settlement currency (when the bill has one), for the bill's customer or for no customer
 * in particular.
 */
public class PriceListF7Helper {

    private PriceListF7Helper() {
    }

    public static QFilter getPriceListFilter(DynamicObject bill) {
        QFilter filter = new QFilter("org", "=", bill.getLong("org"));
        if (bill.containsProperty("settlecurrency") && bill.get("settlecurrency") != null) {
            filter.and("currency", "=", bill.getLong("settlecurrency"));
        }
        DynamicObject customer = bill.getDynamicObject("customer");
        if (customer != null) {
            filter.and(new QFilter("customerentryentity.customer", "=", customer.getPkValue())
                    .or(QFilter.isNull("customerentryentity.customer")));
        }
        return filter;
    }
}
