// Stand-in for the platform's transactions, per thread: required() joins the open transaction or
// starts one, requiresNew() always starts one. The transaction that a handle started ends when that
// handle closes: it commits unless some handle in it marked rollback. Its H2 connection commits or
// rolls back, a rollback also undoes its store saves, and then its CommitListeners are told.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle current = current();
        return push(new TXHandle(name, current == null ? null : current.owner()));
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(name, null));
    }

    /** The listener is told when the open transaction ends; with none open, at once as committed. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = current();
        if (current == null) {
            listener.onEnded(false);
        } else {
            current.owner().listeners.add(listener);
        }
    }

    /** Stand-in's own: the innermost open handle of this thread, or null. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }

    /** Stand-in's own: an undo step for the open transaction's rollback; ignored with none open. */
    public static void onRollback(Runnable undo) {
        TXHandle current = current();
        if (current != null) {
            current.owner().undo.add(undo);
        }
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    static void remove(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
