// Stand-in for the maker's kit BOM component: one row of an expanded kit BOM, with the component's
// material master, its quantity per parent quantity and its validity dates.
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;
import java.util.Date;

public class SCMCBomEntryData {
    private Long entryMaterialId;
    private String entryMaterialNumber;
    private String entryMaterialName;
    private Date entryValidDate;
    private Date entryInvalidDate;
    private BigDecimal entryQtyNumerator;
    private BigDecimal entryQtyDenominator;

    public SCMCBomEntryData(Long entryMaterialId, String entryMaterialNumber, String entryMaterialName,
            Date entryValidDate, Date entryInvalidDate, BigDecimal entryQtyNumerator, BigDecimal entryQtyDenominator) {
        this.entryMaterialId = entryMaterialId;
        this.entryMaterialNumber = entryMaterialNumber;
        this.entryMaterialName = entryMaterialName;
        this.entryValidDate = entryValidDate;
        this.entryInvalidDate = entryInvalidDate;
        this.entryQtyNumerator = entryQtyNumerator;
        this.entryQtyDenominator = entryQtyDenominator;
    }

    /** The component's material master id. */
    public Long getEntryMaterialId() {
        return entryMaterialId;
    }

    public String getEntryMaterialNumber() {
        return entryMaterialNumber;
    }

    public String getEntryMaterialName() {
        return entryMaterialName;
    }

    public Date getEntryValidDate() {
        return entryValidDate;
    }

    public Date getEntryInvalidDate() {
        return entryInvalidDate;
    }

    /** 子件用量 */
    public BigDecimal getEntryQtyNumerator() {
        return entryQtyNumerator;
    }

    /** 父件用量 */
    public BigDecimal getEntryQtyDenominator() {
        return entryQtyDenominator;
    }
}
