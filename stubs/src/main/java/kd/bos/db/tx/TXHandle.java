// Stand-in for the platform's transaction handle: close commits unless marked for rollback; a joined handle
// leaves both to the handle it joined.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final TXHandle outer;
    final Connection connection;
    private boolean rollback;

    /** A handle joined to an open one, sharing its connection. */
    TXHandle(TXHandle joined) {
        owner = joined.owner;
        outer = null;
        connection = joined.connection;
    }

    /** A handle of its own, on a new connection; the handle open before comes back when it closes. */
    TXHandle() {
        owner = this;
        outer = TX.open.get();
        try {
            connection = DB.connect();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (owner != this) {
            return;
        }
        TX.open.set(outer);
        try (Connection own = connection) {
            if (rollback) {
                own.rollback();
            } else {
                own.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
