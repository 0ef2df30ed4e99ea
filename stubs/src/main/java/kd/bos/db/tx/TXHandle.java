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

    TXHandle(TXHandle joined) {
        owner = joined == null ? this : joined.owner;
        outer = TX.open.get();
        try {
            connection = joined == null ? DB.connect() : joined.connection;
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
