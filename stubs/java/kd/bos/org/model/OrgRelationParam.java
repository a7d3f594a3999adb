// Stand-in for the platform's org relation query: from which orgs, between which views, which way.
package kd.bos.org.model;

import java.util.List;

public class OrgRelationParam {
    private List<Long> orgIds;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
