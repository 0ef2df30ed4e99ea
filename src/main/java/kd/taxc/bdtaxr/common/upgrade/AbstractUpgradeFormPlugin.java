/*
 * Base for data-upgrade services: a subclass supplies its service and logger, and every addLog
 * line is kept in the logs buffer and also written to that logger, while getStackTraceMessage
 * turns a throwable into text for such lines.
 */
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * 数据升级服务基类：日志收集
 */
public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {

    protected static final String SUCCESS_INFO = "DATA UPGRADE SUCCESS";
    protected static final String ERROR_INFO = "DATA UPGRADE ERROR";
    protected static final String INFO = "INFO";

    /**
     * The data being upgraded, shown beside an error.
     */
    protected String currentData = "";
    protected final StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String text) {
        // The level only prefixes the text; the logger receives the line at info whatever the
        // level string is.
        String line = level + ": " + text;
        logs.append(line).append('\n');
        getLogger().info(line);
    }

    protected String getStackTraceMessage(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
