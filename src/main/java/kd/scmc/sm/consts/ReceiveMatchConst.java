package kd.scmc.sm.consts;

/**
 * Column keys of the receive-match page's counter entry (entry_b).
 */
public class ReceiveMatchConst {

    /** Columns shown only when matching advance receipts (ar_receivedbill). */
    public static final String[] AR_FIELDS = {"e_unsettledamt_cur_b"};

    /** Columns shown only when matching receipts (cas_recbill). */
    public static final String[] CAS_FIELDS = {"e_unlockamt_cur_b"};

    private ReceiveMatchConst() {
    }
}
