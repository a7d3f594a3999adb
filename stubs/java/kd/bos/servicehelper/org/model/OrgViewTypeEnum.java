// Stand-in for the platform's org view types. The stand-in reads each view as a duty flag on the
// bos_org row: sale "03" fissale, purchase "02" fispurchase, production "04" fisproduce, accounting "05" fisaccounting, inventory "10" fisinventory.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_SALE("03", "fissale"),
    IS_PURCHASE("02", "fispurchase"),
    IS_PRODUCE("04", "fisproduce"),
    IS_ACCOUNTING("05", "fisaccounting"),
    IS_INVENTORY("10", "fisinventory");

    private final String viewType;
    private final String dutyField;

    OrgViewTypeEnum(String viewType, String dutyField) {
        this.viewType = viewType;
        this.dutyField = dutyField;
    }

    public String getViewType() {
        return viewType;
    }

    /** Stand-in's own: the bos_org field that marks an org of this view. */
    public String getDutyField() {
        return dutyField;
    }

    /** Stand-in's own: the view of a view type number, or null. */
    public static OrgViewTypeEnum of(String viewType) {
        for (OrgViewTypeEnum v : values()) {
            if (v.viewType.equals(viewType)) {
                return v;
            }
        }
        return null;
    }
}
