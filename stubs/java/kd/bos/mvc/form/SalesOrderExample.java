// The start of the stand-in (the host's part, no platform counterpart): puts base data into the
// store, opens a new sales order through FormHost with the plug-ins its metadata joins, enters two
// rows as a user would, saves, submits and audits it, and prints the bill and what the user saw.
// Run: mvn -q compile exec:java
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SalesOrderExample {
    private SalesOrderExample() {
    }

    public static void main(String[] args) {
        DynamicObject org = baseData("bos_org", "1001", "华南销售公司");
        org.set("fissale", Boolean.TRUE);
        DynamicObject customer = baseData("bd_customer", "C001", "广州宏达贸易");
        DynamicObject currency = baseData("bd_currency", "CNY", "人民币");
        DynamicObject unit = baseData("bd_measureunits", "pcs", "件");
        DynamicObject taxRate = baseData("bd_taxrate", "V13", "13%");
        taxRate.set("taxrate", new BigDecimal("13"));
        DynamicObject pump = baseData("bd_materialsalinfo", "M001", "水泵");
        DynamicObject valve = baseData("bd_materialsalinfo", "M002", "阀门");
        SaveServiceHelper.save(new DynamicObject[] {org, customer, currency, unit, taxRate, pump, valve});

        BillView view = FormHost.openNew("sm_salorder");
        System.out.println("plug-ins joined: " + view.getPlugins().size());
        IDataModel model = view.getModel();
        model.setValue("billno", "XSDD-0001");
        model.setValue("bizdate", new Date());
        model.setValue("org", org.getPkValue());
        model.setValue("customer", customer.getPkValue());
        model.setValue("settlecurrency", currency.getPkValue());
        enterRow(model, 0, pump, unit, taxRate, "10", "113"); // the new order's first row
        enterRow(model, model.createNewEntryRow("billentry"), valve, unit, taxRate, "4", "56.5");

        for (String operation : new String[] {"save", "submit", "audit"}) {
            OperationResult result = view.invokeOperation(operation);
            if (!result.isSuccess()) {
                break;
            }
        }

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(view.getPkId(), "sm_salorder", null);
        System.out.println("bill " + bill.getString("billno") + " (id " + bill.getPkValue() + "), status "
                + bill.getString("billstatus") + ", org " + bill.getDynamicObject("org").getString("number")
                + ", customer " + bill.getDynamicObject("customer").getString("name"));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            System.out.println("  row " + row.getInt("seq") + ": " + row.getDynamicObject("material").getString("name")
                    + " qty " + row.getBigDecimal("qty") + " price incl. tax " + row.getBigDecimal("priceandtax")
                    + " amount incl. tax " + row.getBigDecimal("amountandtax"));
        }
        System.out.println("messages: " + view.getMessages());
    }

    private static DynamicObject baseData(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        obj.set("enable", "1");
        return obj;
    }

    private static void enterRow(IDataModel model, int row, DynamicObject material, DynamicObject unit,
            DynamicObject taxRate, String qty, String priceAndTax) {
        model.setValue("material", material.getPkValue(), row);
        model.setValue("unit", unit.getPkValue(), row);
        model.setValue("taxrateid", taxRate.getPkValue(), row);
        model.setValue("taxrate", taxRate.getBigDecimal("taxrate"), row);
        model.setValue("qty", new BigDecimal(qty), row);
        model.setValue("priceandtax", new BigDecimal(priceAndTax), row);
    }
}
