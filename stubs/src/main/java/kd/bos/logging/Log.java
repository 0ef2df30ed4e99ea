// Stand-in for the platform's logger interface: only the members this module calls.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable t);

    void error(String message, Throwable t);
}
