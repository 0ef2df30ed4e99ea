/*
 * Checks ServiceFactory's lookup by name: each of the five names listed gives an instance of its
 * upgrade class, the same object on every call, and an unknown name fails with a RuntimeException
 * whose message contains that name.
 */
package kd.taxc.tcsd.servicehelper;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.tcsd.service.impl.upgrade.DeclareDraftUpgradeService;
import kd.taxc.tcsd.service.impl.upgrade.InvoiceNameUpgradeService;
import kd.taxc.tcsd.service.impl.upgrade.InvoiceTypeUpgradeService;
import kd.taxc.tcsd.service.impl.upgrade.RuleDeclareTypeUpgradeService;
import kd.taxc.tcsd.service.impl.upgrade.TcsdAppendPermItemUpgradeService;

class ServiceFactoryTest {

    @Test
    void eachRegisteredNameGivesOneInstanceOfItsClass() {
        // Two names end in Tcsd and three do not; callers must use these exact strings.
        Map.of("InvoiceTypeUpgradeServiceTcsd", InvoiceTypeUpgradeService.class,
                "DeclareDraftUpgradeServiceTcsd", DeclareDraftUpgradeService.class,
                "InvoiceNameUpgradeService", InvoiceNameUpgradeService.class,
                "RuleDeclareTypeUpgradeService", RuleDeclareTypeUpgradeService.class,
                "TcsdAppendPermItemUpgradeService", TcsdAppendPermItemUpgradeService.class).forEach((name, type) -> {
            Object service = ServiceFactory.getService(name);
            assertInstanceOf(type, service);
            // assertSame asks for the very same object, not just an equal one.
            assertSame(service, ServiceFactory.getService(name));
        });
    }

    @Test
    void unknownNameThrowsWithTheName() {
        // Any RuntimeException subclass passes.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().contains("NoSuchService"), e.getMessage());
    }
}
