// Stand-in for the platform's id service: ids start from the clock at start-up times 2^20, so they do not repeat
// across runs on the same database.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService instance = new IDService();
    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 20);

    public static IDService get() {
        return instance;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
