/*
 * Checks that ServiceFactory.getService, given a key it does not know, throws a RuntimeException
 * whose message contains that key.
 */
package kd.fi.cas.servicehelper;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServiceFactoryTest {

    @Test
    void unknownKeyThrowsWithTheKeyInTheMessage() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("noSuchService"));
        assertTrue(e.getMessage().contains("noSuchService"), e.getMessage());
    }
}
