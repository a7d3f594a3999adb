package kd.scmc.sm.business.pojo;

/**
 * 套件结构展开结果: the status of the expansion ("SUCCESS" or "FAIL"), its message, and the parent
 * info that the expansion computed.
 */
public class KitStructureResultInfo {
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";

    private String status;
    private String message;
    private KitStructureParentInfo parent;

    public KitStructureResultInfo(String status, String message, KitStructureParentInfo parent) {
        this.status = status;
        this.message = message;
        this.parent = parent;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public KitStructureParentInfo getParent() {
        return parent;
    }
}
