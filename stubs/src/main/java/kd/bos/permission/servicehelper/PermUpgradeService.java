// Stand-in for the platform's base class of permission upgrades: only the stack trace helper.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    public String printMyStatckTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
