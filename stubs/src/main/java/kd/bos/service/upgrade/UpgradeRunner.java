// Stand-in for the platform's upgrade host: looks each named service up through ServiceFactory, runs its before-
// and after-step and prints their results.
package kd.bos.service.upgrade;

import kd.taxc.tcsd.servicehelper.ServiceFactory;

public class UpgradeRunner {

    public static void main(String[] names) {
        for (String name : names) {
            try {
                IUpgradeService service = (IUpgradeService) ServiceFactory.getService(name);
                print(name, "before", service.beforeExecuteSqlWithResult("", "", "taxc", ""));
                print(name, "after", service.afterExecuteSqlWithResult("", "", "taxc", ""));
            } catch (RuntimeException e) {
                System.out.println(name + ": " + e.getMessage());
            }
        }
    }

    private static void print(String name, String step, UpgradeResult result) {
        System.out.printf("%s %s: success=%s el=%s%nlog: %s%nerrorInfo: %s%n", name, step, result.isSuccess(),
                result.getEl(), result.getLog(), result.getErrorInfo());
    }
}
