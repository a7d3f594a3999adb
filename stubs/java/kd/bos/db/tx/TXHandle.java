// Stand-in for the platform's transaction handle (see TX): markRollback marks the whole
// transaction, close ends it when this handle started it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;
    private Connection connection;
    final List<Runnable> undo = new ArrayList<>();
    final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(String name, TXHandle owner) {
        this.name = name;
        this.owner = owner;
    }

    TXHandle owner() {
        return owner == null ? this : owner;
    }

    public void markRollback() {
        owner().rollback = true;
    }

    /** Stand-in's own: the transaction's database connection, opened on first use. */
    public Connection getConnection() throws SQLException {
        TXHandle o = owner();
        if (o.connection == null) {
            o.connection = DB.openConnection();
            o.connection.setAutoCommit(false);
        }
        return o.connection;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.remove(this);
        if (owner != null) {
            return;
        }
        try {
            if (connection != null) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Transaction " + name + " could not end", e);
        }
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
        for (CommitListener listener : listeners) {
            listener.onEnded(rollback);
        }
    }
}
