package kd.scmc.sm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormHost;

class BillTplPluginTest {

    private TplData data;

    @BeforeEach
    void setUp() {
        data = new TplData();
    }

    /** A new order of the org with one row of the pump: qty and price with tax as given. */
    private BillView order(String qty, String priceAndTax) {
        BillView view = FormHost.openNew("sm_salorder");
        IDataModel model = view.getModel();
        FormHost.enter(view, "org", data.org.getPkValue(), 0);
        FormHost.enter(view, "billtype", data.billType.getPkValue(), 0);
        FormHost.enter(view, "customer", data.customer.getPkValue(), 0);
        FormHost.enter(view, "settlecurrency", data.cny.getPkValue(), 0);
        FormHost.enter(view, "material", data.pump.getPkValue(), 0);
        FormHost.enter(view, "qty", new BigDecimal(qty), 0);
        FormHost.enter(view, "priceandtax", new BigDecimal(priceAndTax), 0);
        return view;
    }

    private static BigDecimal dec(IDataModel model, String key, int row) {
        return (BigDecimal) model.getValue(key, row);
    }

    @Test
    void materialQtyAndPriceGiveTheRowAndHeadAmounts() {
        BillView view = order("10", "113");
        IDataModel model = view.getModel();

        assertEquals("水泵", model.getValue("materialname", 0));
        assertEquals(data.pcs.getPkValue(), ((DynamicObject) model.getValue("unit", 0)).getPkValue());
        assertEquals(0, new BigDecimal("13").compareTo(dec(model, "taxrate", 0)));
        assertEquals(0, new BigDecimal("1130").compareTo(dec(model, "amountandtax", 0)));
        assertEquals(0, new BigDecimal("1000").compareTo(dec(model, "amount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo(dec(model, "price", 0)));
        assertEquals(0, new BigDecimal("1130").compareTo((BigDecimal) model.getValue("totalallamount")));
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) model.getValue("totaltaxamount")));
    }
}
