// Stand-in for the platform's bill entity type: a main entity type whose metadata marks it a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String appId, String caption) {
        super(name, false, appId, caption);
    }
}
