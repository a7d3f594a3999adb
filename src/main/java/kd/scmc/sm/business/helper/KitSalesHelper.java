package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.pojo.KitStructureParentInfo;
import kd.scmc.sm.business.pojo.KitStructureResultInfo;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * 套件销售: whether kits are sold (the sales app parameter "kitsales"), the kit links of imported and
 * converted rows, the expansion of a kit parent row, and unit precision and rounding of quantities.
 */
public class KitSalesHelper {

    private static final String CACHE_KEY = "isKitSale_";

    /** Child fields that a kit parent sums: the two prices (times qty), then the amounts. */
    private static final String[] KIT_SUM_FIELDS = {"price", "priceandtax", "amount", "curamount", "amountandtax",
            "taxamount", "discountamount"};

    private KitSalesHelper() {
    }

    /** Whether kit sales are on (the sales app parameter, read each time). */
    public static boolean isKitSale() {
        return Boolean.TRUE.equals(SystemParamServiceHelper.getAppParameter("sm", null, "kitsales"));
    }

    /** Whether kit sales are on, read once per form and kept in its page cache. */
    public static boolean isKitSale(IPageCache pageCache, String entityName) {
        String cached = pageCache.get(CACHE_KEY + entityName);
        if (cached == null) {
            cached = String.valueOf(isKitSale());
            pageCache.put(CACHE_KEY + entityName, cached);
        }
        return Boolean.parseBoolean(cached);
    }

    /** The number of the row's material (its master's), "" without one. */
    public static String getMaterialCode(DynamicObject material) {
        return materialText(material, "number");
    }

    /** The name of the row's material (its master's), "" without one. */
    public static String getMaterialName(DynamicObject material) {
        return materialText(material, "name");
    }

    private static String materialText(DynamicObject material, String field) {
        if (material == null) {
            return "";
        }
        DynamicObject master = material.containsProperty("masterid") ? material.getDynamicObject("masterid") : null;
        String text = (master != null ? master : material).getString(field);
        return text == null ? "" : text;
    }

    /**
     * The price and amount fields of the entry besides the kit price fields, as the bill's entry
     * type has them: decimal fields named ...price, ...priceandtax, ...amount or ...amountandtax.
     * The local currency amounts (cur...) are left out; they always follow the settlement ones.
     */
    public static List<String> getAmountAndQtyFieldList(DynamicObject bill, String entryKey) {
        List<String> fields = new ArrayList<>();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicProperty && "decimal".equals(((DynamicProperty) p).getKind())
                    && !name.startsWith("cur") && (name.endsWith("price") || name.endsWith("priceandtax")
                            || name.endsWith("amount") || name.endsWith("amountandtax"))) {
                fields.add(name);
            }
        }
        return fields;
    }

    /**
     * Links imported rows into kits, top to bottom: a parent gets a kitpid equal to its own entry
     * id, and each child below it copies the parent's kitpid, material (as kitproduct), price model
     * and transfer model; a standard row ends the kit. kitqty and parentqty are 1 on kit rows and 0
     * on standard rows. On a row priced by the other side of its kit (a parent priced by its
     * children, a child priced by its parent) the decimal fields of enableColumns are set to 0.
     * parents holds the parents met so far by kitpid.
     */
    public static void initEntryInfo4Kit(DynamicObjectCollection entries, Set<String> enableColumns,
            Map<Long, DynamicObject> parents) {
        DynamicObject parent = null;
        for (DynamicObject entry : entries) {
            String productType = entry.getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                if (entry.getPkValue() == null || entry.getLong("id") == 0L) {
                    entry.set("id", DBServiceHelper.genGlobalLongId());
                }
                entry.set("kitpid", entry.getPkValue());
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    entry.set("pricemodel", material.getString("pricemodel"));
                    entry.set("kittransfermodel", material.getString("kittransfermodel"));
                }
                parent = entry;
                parents.put(entry.getLong("kitpid"), entry);
            } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && parent != null) {
                DynamicObject parentMaterial = parent.getDynamicObject("material");
                entry.set("kitpid", parent.get("kitpid"));
                entry.set("kitproduct", parentMaterial == null ? null : parentMaterial.getDynamicObject("masterid"));
                entry.set("pricemodel", parent.get("pricemodel"));
                entry.set("kittransfermodel", parent.get("kittransfermodel"));
            } else {
                parent = null;
                entry.set("kitpid", 0L);
                entry.set("kitqty", BigDecimal.ZERO);
                entry.set("parentqty", BigDecimal.ZERO);
                continue;
            }
            if (entry.getBigDecimal("kitqty").signum() == 0) {
                entry.set("kitqty", BigDecimal.ONE);
            }
            if (entry.getBigDecimal("parentqty").signum() == 0) {
                entry.set("parentqty", BigDecimal.ONE);
            }
            boolean otherSidePriced = ProductTypeEnum.KITPARENT.getValue().equals(productType)
                    ? PriceModelEnum.CHILD.getValue().equals(entry.getString("pricemodel"))
                    : PriceModelEnum.PARENT.getValue().equals(entry.getString("pricemodel"));
            if (otherSidePriced) {
                for (String column : enableColumns) {
                    DynamicProperty p = entry.getDataEntityType().getProperty(column);
                    if (p != null && "decimal".equals(p.getKind())) {
                        entry.set(column, BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /** The decimal places of quantities in the measure unit. */
    public static int getUnitPrecision(DynamicObject unit) {
        return unit.getInt("precision");
    }

    /** How quantities in the unit are rounded: precisionaccount 2 cuts, 3 rounds up, else half up. */
    public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
        String mode = unit.getString("precisionaccount");
        if ("2".equals(mode)) {
            return RoundingMode.DOWN;
        }
        return "3".equals(mode) ? RoundingMode.UP : RoundingMode.HALF_UP;
    }

    /**
     * 下推生成的单据初始化套件信息: each kit parent row gets a new entry id and takes it as its kitpid;
     * the child rows that carry the parent's old kitpid take the new one (ctx keeps old kitpid to new
     * kitpid). A kitqty or parentqty of 0 becomes 1. The price and amount columns (enableColumns)
     * that the kit's price model leaves to the other side are cleared: on a parent priced by its
     * children, and on a child priced by its parent.
     */
    public static void initEntryInfo4KitForBOTP(DynamicObjectCollection entries, Set<String> enableColumns,
            Map<Object, Object> ctx) {
        for (DynamicObject row : entries) {
            String productType = row.getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                long newId = DBServiceHelper.genGlobalLongId();
                ctx.put(row.get("kitpid"), newId);
                row.set("id", newId);
                row.set("kitpid", newId);
            } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                Object newPid = ctx.get(row.get("kitpid"));
                row.set("kitpid", newPid == null ? 0L : newPid);
            } else {
                continue;
            }
            if (row.getBigDecimal("kitqty").signum() == 0) {
                row.set("kitqty", BigDecimal.ONE);
            }
            if (row.getBigDecimal("parentqty").signum() == 0) {
                row.set("parentqty", BigDecimal.ONE);
            }
            String priceModel = row.getString("pricemodel");
            boolean pricedElsewhere = ProductTypeEnum.KITPARENT.getValue().equals(productType)
                    ? PriceModelEnum.CHILD.getValue().equals(priceModel)
                    : PriceModelEnum.PARENT.getValue().equals(priceModel);
            if (pricedElsewhere) {
                for (String column : enableColumns) {
                    DynamicProperty property = row.getDataEntityType().getProperty(column);
                    if (property != null) {
                        row.set(column, property.defaultValue(row));
                    }
                }
            }
        }
    }

    /**
     * 展开套件结构: the kit parent row billEntryId of the saved bill with its child rows (the rows
     * of the same kitpid). The parent info sums the children's amounts and prices them per kit: price
     * and priceandtax are the children's qty times price over the parent qty, the discount rate is the
     * unit discount. A qty other than zero scales the kit to that parent qty.
     */
    public static KitStructureResultInfo expandKitStructure(String entityNumber, Long billId, Long billEntryId,
            BigDecimal qty) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber, null);
        DynamicObject parentRow = null;
        if (bill != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (billEntryId != null && billEntryId == row.getLong("id")) {
                    parentRow = row;
                }
            }
        }
        if (parentRow == null || !ProductTypeEnum.KITPARENT.getValue().equals(parentRow.getString("producttype"))) {
            return new KitStructureResultInfo(KitStructureResultInfo.FAIL, "套件父项不存在", null);
        }
        BigDecimal parentQty = parentRow.getBigDecimal("qty");
        BigDecimal kitQty = qty == null || qty.signum() == 0 ? parentQty : qty;
        BigDecimal scale = parentQty.signum() == 0 ? BigDecimal.ONE : kitQty.divide(parentQty, 10, RoundingMode.HALF_UP);
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        int amtPrecision = BillTplHelper.precision(currency, "amtprecision");
        int pricePrecision = BillTplHelper.precision(currency, "priceprecision");
        int curAmtPrecision = BillTplHelper.precision(bill.getDynamicObject("currency"), "amtprecision");
        BigDecimal[] sums = new BigDecimal[KIT_SUM_FIELDS.length];
        Arrays.fill(sums, BigDecimal.ZERO);
        int children = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (row != parentRow && ProductTypeEnum.KITCHILD.getValue().equals(row.getString("producttype"))
                    && row.getLong("kitpid") == parentRow.getLong("kitpid")) {
                children++;
                for (int i = 0; i < KIT_SUM_FIELDS.length; i++) {
                    BigDecimal value = i < 2 ? row.getBigDecimal("qty").multiply(row.getBigDecimal(KIT_SUM_FIELDS[i]))
                            : row.getBigDecimal(KIT_SUM_FIELDS[i]);
                    sums[i] = sums[i].add(value);
                }
            }
        }
        if (children == 0) {
            return new KitStructureResultInfo(KitStructureResultInfo.FAIL, "套件父项没有子项", null);
        }
        KitStructureParentInfo parent = new KitStructureParentInfo();
        if (parentQty.signum() != 0) {
            parent.setPrice(sums[0].divide(parentQty, pricePrecision, RoundingMode.HALF_UP));
            parent.setPriceAndTax(sums[1].divide(parentQty, pricePrecision, RoundingMode.HALF_UP));
        }
        parent.setAmount(sums[2].multiply(scale).setScale(amtPrecision, RoundingMode.HALF_UP));
        parent.setCurAmount(sums[3].multiply(scale).setScale(curAmtPrecision, RoundingMode.HALF_UP));
        parent.setAmountAndTax(sums[4].multiply(scale).setScale(amtPrecision, RoundingMode.HALF_UP));
        parent.setTaxAmount(sums[5].multiply(scale).setScale(amtPrecision, RoundingMode.HALF_UP));
        parent.setDiscountAmount(sums[6].multiply(scale).setScale(amtPrecision, RoundingMode.HALF_UP));
        if (kitQty.signum() != 0) {
            parent.setDiscountRate(parent.getDiscountAmount().divide(kitQty, pricePrecision, RoundingMode.HALF_UP));
        }
        return new KitStructureResultInfo(KitStructureResultInfo.SUCCESS, null, parent);
    }
}
