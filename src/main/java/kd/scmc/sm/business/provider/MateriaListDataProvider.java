/*
 * Post-processes each page of list data: once the standard provider has loaded the bills, every
 * row whose material name is blank gets the name of its material, preferring the material's master
 * record. The field keys are split once per page, before the loop over the bills.
 */
package kd.scmc.sm.business.provider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

/**
 * List data of bills whose rows keep a material name next to the material: a row with no material
 * name shows the name of its material. Both fields are given as "entry.field" (or a header field).
 */
public class MateriaListDataProvider extends ListDataProvider {

    private final String materialNameField;
    private final String materialField;

    public MateriaListDataProvider(String materialNameField, String materialField) {
        this.materialNameField = materialNameField;
        this.materialField = materialField;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection bills = super.getData(start, limit);
        // For "billentry.materialname", dot is 9, giving entry key "billentry" and name key
        // "materialname". With no dot, dot is -1, the entry key is null and substring(0) keeps the
        // whole key as a header field. A leading dot (dot 0) is also read as a header field.
        int dot = materialNameField.indexOf('.');
        String entryKey = dot > 0 ? materialNameField.substring(0, dot) : null;
        String nameKey = materialNameField.substring(dot + 1);
        // Only the part after the dot is used, so the material is read from the same row as the
        // name, whatever entry materialField names.
        String materialKey = materialField.substring(materialField.indexOf('.') + 1);
        for (DynamicObject bill : bills) {
            if (entryKey == null) {
                fillName(bill, nameKey, materialKey);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    fillName(row, nameKey, materialKey);
                }
            }
        }
        return bills;
    }

    private static void fillName(DynamicObject row, String nameKey, String materialKey) {
        DynamicObject material = row.getDynamicObject(materialKey);
        String name = row.getString(nameKey);
        // A row with no material, or with a name holding more than whitespace, keeps what it has,
        // so names already entered are never overwritten.
        if (material == null || name != null && !name.trim().isEmpty()) {
            return;
        }
        // The master's name is used when the material has a masterid property holding an object;
        // otherwise the material's own name fills the row.
        DynamicObject master = material.containsProperty("masterid") ? material.getDynamicObject("masterid") : null;
        row.set(nameKey, (master != null ? master : material).getString("name"));
    }
}
