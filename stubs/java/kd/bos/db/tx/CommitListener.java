// Stand-in for the platform's transaction listener: told when the transaction it joined has ended.
package kd.bos.db.tx;

public interface CommitListener {
    /** Called after the transaction commits (false) or rolls back (true). */
    void onEnded(boolean rollbacked);
}
