package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户: the defaults that a bill takes from its customer (contact and address).
 */
public class CustomerHelper {

    /** 客户地址: the customers' address base data. */
    private static final String ADDRESS_ENTITY = "bd_address";

    private CustomerHelper() {
    }

    /**
     * The customer's default contact: the id of the valid row of its contacts (entry_linkman)
     * marked as default, else of its first valid row; null when it has none.
     */
    public static Object getLinkman(DynamicObject customer) {
        DynamicObjectCollection linkmen = customer == null ? null : customer.getDynamicObjectCollection("entry_linkman");
        if (linkmen == null) {
            return null;
        }
        Object first = null;
        for (DynamicObject linkman : linkmen) {
            if (linkman.getBoolean("invalid")) {
                continue;
            }
            if (linkman.getBoolean("isdefault_linkman")) {
                return linkman.getPkValue();
            }
            if (first == null) {
                first = linkman.getPkValue();
            }
        }
        return first;
    }

    /**
     * The customer's default address text: the detail address of its valid address marked as
     * default, else of its first valid address; null when it has none.
     */
    public static Object getAddress(DynamicObject customer) {
        if (customer == null) {
            return null;
        }
        QFilter filter = new QFilter("customerid", "=", customer.getPkValue());
        filter.and(new QFilter("invalid", "=", "0"));
        DynamicObjectCollection addresses = QueryServiceHelper.query(ADDRESS_ENTITY, "id,detailaddress,isdefault",
                new QFilter[] { filter });
        String first = null;
        for (DynamicObject address : addresses) {
            if (address.getBoolean("isdefault")) {
                return address.getString("detailaddress");
            }
            if (first == null) {
                first = address.getString("detailaddress");
            }
        }
        return first;
    }
}
