package kd.scmc.sm.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售数据控制: which customers and materials the bills of a sales org may use. The rules are rows
 * of sm_saledatactrl (org, customer, material); an org without rules is not controlled. A rule
 * without a customer allows its material to every customer.
 */
public class SaleDataCtrlHelper {

    private SaleDataCtrlHelper() {
    }

    /** The materials allowed for the bill's org and customer; null when the org is not controlled. */
    public static QFilter getAllowMaterialQFilter(DynamicObject bill) {
        DynamicObjectCollection rules = rules(bill);
        if (rules.isEmpty()) {
            return null;
        }
        long customerId = bill.getLong("customer");
        Set<Long> materials = new LinkedHashSet<>();
        for (DynamicObject rule : rules) {
            long ruleCustomer = rule.getLong("customer");
            if (rule.getLong("material") != 0L && (ruleCustomer == 0L || ruleCustomer == customerId)) {
                materials.add(rule.getLong("material"));
            }
        }
        return new QFilter("id", "in", materials);
    }

    /** The customers allowed for the bill's org; null when every customer is allowed. */
    public static QFilter getAllowCustomerQFilter(DynamicObject bill) {
        DynamicObjectCollection rules = rules(bill);
        if (rules.isEmpty()) {
            return null;
        }
        Set<Long> customers = new LinkedHashSet<>();
        for (DynamicObject rule : rules) {
            if (rule.getLong("customer") != 0L) {
                customers.add(rule.getLong("customer"));
            } else if (rule.getLong("material") != 0L) {
                return null;
            }
        }
        return new QFilter("id", "in", customers);
    }

    private static DynamicObjectCollection rules(DynamicObject bill) {
        return QueryServiceHelper.query("sm_saledatactrl", "customer,material",
                new QFilter[] {new QFilter("org", "=", bill.getLong("org"))});
    }
}
