// Stand-in for the maker's kit BOM expansion result: the outcome for one BOM (SUCCESS or FAIL with a
// message) and its expanded components.
package kd.mpscmm.msbd.common.pojo;

import java.util.ArrayList;
import java.util.List;

public class SCMCBomExpandData {
    private final Long bomId;
    private final String resultStatus;
    private final String resultMsg;
    private final List<SCMCBomEntryData> entryDataList = new ArrayList<>();

    public SCMCBomExpandData(Long bomId, String resultStatus, String resultMsg) {
        this.bomId = bomId;
        this.resultStatus = resultStatus;
        this.resultMsg = resultMsg;
    }

    public Long getBomId() {
        return bomId;
    }

    /** "SUCCESS" or "FAIL". */
    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public List<SCMCBomEntryData> getEntryDataList() {
        return entryDataList;
    }
}
