// Stand-in for the platform's transactions: the handle open on a thread lends its connection to the DB calls there.
package kd.bos.db.tx;

import java.sql.Connection;

public class TX {

    static final ThreadLocal<TXHandle> open = new ThreadLocal<>();

    /** Joins the handle open on this thread, or opens one. */
    public static TXHandle required() {
        TXHandle current = open.get();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    /** Opens a handle of its own, with its own connection, until it is closed. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        open.set(handle);
        return handle;
    }

    public static Connection connection() {
        TXHandle current = open.get();
        return current == null ? null : current.connection;
    }
}
