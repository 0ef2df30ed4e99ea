/*
 * Maps a fixed set of upgrade service keys to implementation class names and returns one shared
 * instance per class from the platform type container. An unknown key raises a RuntimeException
 * with a localized message.
 */
package kd.taxc.tcsd.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

    private static Log logger = LogFactory.getLog(ServiceFactory.class);

    /**
     * Filled once in the static block below; each value is a fully qualified class name that the
     * container loads by name.
     */
    private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        serviceMap.put("InvoiceTypeUpgradeServiceTcsd",
                "kd.taxc.tcsd.service.impl.upgrade.InvoiceTypeUpgradeService");
        serviceMap.put("DeclareDraftUpgradeServiceTcsd",
                "kd.taxc.tcsd.service.impl.upgrade.DeclareDraftUpgradeService");
        serviceMap.put("InvoiceNameUpgradeService", "kd.taxc.tcsd.service.impl.upgrade.InvoiceNameUpgradeService");
        serviceMap.put("RuleDeclareTypeUpgradeService", "kd.taxc.tcsd.service.impl.upgrade.RuleDeclareTypeUpgradeService");
        serviceMap.put("TcsdAppendPermItemUpgradeService", "kd.taxc.tcsd.service.impl.upgrade.TcsdAppendPermItemUpgradeService");
    }

    public static Object getService(String serviceName) {
        //获取实现类
        String className = serviceMap.get(serviceName);
        // Only keys missing from the table reach here; a null key throws NullPointerException in
        // the map lookup instead.
        if (className == null) {
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            // Arguments fill the placeholders in order: service key, then cluster name, then app
            // name.
            throw new RuntimeException(String.format(ResManager.loadKDString(
                            "%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_0", "taxc-tcsd-mservice",
                            new Object[0]),
                    serviceName, clusterName, appName));
        }
        //从缓存中获取实例
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
