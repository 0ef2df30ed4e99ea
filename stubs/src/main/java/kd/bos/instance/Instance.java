// Stand-in for the platform's instance information: the app and cluster names come from system properties.
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("app.name", "taxc-tcsd");
    }

    public static String getClusterName() {
        return System.getProperty("cluster.name", "local");
    }
}
