// Stand-in for the platform's log factory: hands each call on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void info(String message, Throwable t) {
                logger.log(Level.INFO, message, t);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }
}
