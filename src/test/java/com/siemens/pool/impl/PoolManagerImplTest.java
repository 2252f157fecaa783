/*
 * Tests the PoolManager from PoolManagerFactoryImpl with the LDAP connection factory registered as
 * a pool type. Type names match without regard to case, and connections are pooled per Key. Pool
 * limits come from system properties. Each test builds its own manager, but all of them connect to
 * the one server StandInTest starts.
 */
package com.siemens.pool.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siemens.ldapConn.pool.Key;
import com.siemens.ldapConn.pool.KeyedPoolableLdapConnectionFactory;
import com.siemens.ldapConn.pool.entities.LdapConnectionWrapper;
import com.siemens.pool.api.PoolManager;

import java.util.NoSuchElementException;

import netscape.ldap.LDAPException;

import org.junit.jupiter.api.Test;

import testsupport.StandInTest;

class PoolManagerImplTest extends StandInTest {
    private static final String FACTORY = KeyedPoolableLdapConnectionFactory.class.getName();
    /**
     * Passed with each registration so that the manager can load the factory class named by
     * FACTORY.
     */
    private static final ClassLoader LOADER = PoolManagerImplTest.class.getClassLoader();

    private static Key key(String user, String password) {
        return new Key("127.0.0.1", server.getLdapPort(), user, password, false);
    }

    private static PoolManager ldapPoolManager() throws Exception {
        PoolManager pm = new PoolManagerFactoryImpl().createPoolManager();
        pm.addPoolSpecification("LDAP", FACTORY, LOADER);
        return pm;
    }

    @Test
    void addPoolSpecificationOncePerTypeIgnoringCase() throws Exception {
        PoolManager pm = new PoolManagerFactoryImpl().createPoolManager();
        assertTrue(pm.addPoolSpecification("LDAP", FACTORY, LOADER));
        // Registering an existing type again, in any case, returns false with the same factory and
        // throws with a different one.
        assertFalse(pm.addPoolSpecification("ldap", FACTORY, LOADER));
        assertThrows(Exception.class, () -> pm.addPoolSpecification("Ldap", "other.Factory", LOADER));
    }

    @Test
    void unknownTypeAndReturnBeforeBorrowThrow() throws Exception {
        PoolManager pm = ldapPoolManager();
        Key key = key(ADMIN, ADMIN_PASSWORD);
        assertThrows(Exception.class, () -> pm.getConnection("other", key));
        assertThrows(Exception.class, () -> pm.returnConnection("other", key, new LdapConnectionWrapper(null)));
        // Returning a connection of a known type that was never borrowed also throws.
        assertThrows(Exception.class, () -> pm.returnConnection("ldap", key, new LdapConnectionWrapper(null)));
    }

    @Test
    void equalKeysShareOneSubPoolAndOthersDoNot() throws Exception {
        PoolManager pm = ldapPoolManager();
        Object admin = pm.getConnection("ldap", key(ADMIN, ADMIN_PASSWORD));
        pm.returnConnection("ldap", key(ADMIN, ADMIN_PASSWORD), admin);
        // The Key is a new object but equal to the first, and the type differs in case, yet the
        // returned connection comes back. So sub-pools are found by key value and type name
        // without regard to case.
        assertSame(admin, pm.getConnection("LDAP", key(ADMIN, ADMIN_PASSWORD)));
        pm.returnConnection("ldap", key(ADMIN, ADMIN_PASSWORD), admin);

        // A different user maps to a different key and sub-pool, and so to a different connection.
        assertNotSame(admin, pm.getConnection("ldap", key("cn=person1,ou=people,dc=example,dc=com", "pw1")));
        // the idle administrator connection is not handed out for another password: a new bind fails
        assertThrows(LDAPException.class, () -> pm.getConnection("ldap", key(ADMIN, "wrong")));
    }

    @Test
    void clearDropsEveryPoolAndSpecification() throws Exception {
        PoolManager pm = ldapPoolManager();
        pm.getConnection("ldap", key(ADMIN, ADMIN_PASSWORD));
        pm.clear();
        // clear also removes the specification: borrowing fails, and registering the type again
        // returns true.
        assertThrows(Exception.class, () -> pm.getConnection("ldap", key(ADMIN, ADMIN_PASSWORD)));
        assertTrue(pm.addPoolSpecification("ldap", FACTORY, LOADER));
    }

    @Test
    void maxActiveBoundsTheGenericPoolButNotTheStackPool() throws Exception {
        // Set before the managers are built and cleared in finally, so that no other test runs
        // with a limit of one connection.
        System.setProperty("IDM_POOL_MAXACTIVE", "1");
        System.setProperty("IDM_POOL_MAXWAIT", "300");
        try {
            Key key = key(ADMIN, ADMIN_PASSWORD);
            PoolManager generic = ldapPoolManager();
            generic.getConnection("ldap", key);
            long start = System.currentTimeMillis();
            // With one connection active and a maximum of one, the next borrow waits the 300 ms
            // maximum and then throws, which the elapsed-time check confirms.
            assertThrows(NoSuchElementException.class, () -> generic.getConnection("ldap", key));
            assertTrue(System.currentTimeMillis() - start >= 300);

            PoolManager stack = new PoolManagerFactoryImpl().createPoolManager();
            stack.setPoolFactory("org.apache.commons.pool.impl.StackKeyedObjectPoolFactory");
            stack.addPoolSpecification("ldap", FACTORY, LOADER);
            // The stack pool does not apply the maximum of one, so two borrows without a return
            // give two different connections.
            assertNotSame(stack.getConnection("ldap", key), stack.getConnection("ldap", key));
        } finally {
            System.clearProperty("IDM_POOL_MAXACTIVE");
            System.clearProperty("IDM_POOL_MAXWAIT");
        }
    }
}
