/*
 * Defines the EntryLockManager cases that two subclasses run: one against a server that offers the
 * conditioned-operation control, and one against a server that does not. conditioned() decides
 * which kind of server start() builds. The PER_CLASS lifecycle lets @BeforeAll and @AfterAll be
 * instance methods, so each subclass starts its own server, connection and lock manager once, and
 * all of its tests share them. A lock is stored on the entry as dxrLockID and dxrLockLeaseTime, or
 * as the Resolve variants, and the tests read these attributes back. Each test uses its own person
 * entry. Person 7 is the exception: two tests use it, both with lock ID L1, so their order does
 * not matter.
 */
package com.siemens.ldapLock.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siemens.dxm.util.StringUtils;
import com.siemens.ldapConn.pool.Key;
import com.siemens.ldapLock.entities.EntryLockContext;
import com.siemens.ldapLock.entities.LockException;
import com.siemens.ldapLock.entities.LockLeasedException;
import com.siemens.ldapLock.entities.LockMode;
import com.siemens.ldapLock.entities.NotSupportedException;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.StandInDirectoryServer;
import testsupport.StandInTest;

/**
 * The lock cases, run against the stand-in without the conditioned-operation control (read and
 * modify) and with it (one conditioned modify), each in a JVM of its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class EntryLockManagerCases {
    /**
     * One minute, far larger than the 2000 ms tolerance of assertLeaseNear.
     */
    private static final long LEASE = 60000L;
    private StandInDirectoryServer server;
    private LDAPConnection conn;
    private EntryLockManager locks;

    /** Whether the stand-in offers the conditioned-operation control. */
    abstract boolean conditioned();

    @BeforeAll
    void start() throws Exception {
        server = StandInTest.start(conditioned());
        conn = StandInTest.connect(server);
        // The context has no pool key, so this manager works through the open connection passed
        // in.
        locks = new EntryLockManager(new EntryLockContext(null, StandInTest.BASE), conn);
    }

    @AfterAll
    void stop() {
        server.stop();
    }

    private static String person(int i) {
        return "cn=person" + i + ",ou=people," + StandInTest.BASE;
    }

    private String value(String dn, String attr) throws Exception {
        LDAPAttribute attribute = conn.read(dn, new String[] { attr }).getAttribute(attr);
        // Only the first value of the attribute is returned, and null when the entry lacks the
        // attribute, as it does after a release.
        return (attribute == null) ? null : attribute.getStringValueArray()[0];
    }

    private long lease(String dn, String attr) throws Exception {
        return StringUtils.toMillisFromZuluString(value(dn, attr));
    }

    private void assertLeaseNear(long expected, long lease) {
        // The 2 s tolerance absorbs the time between the lock call and the currentTimeMillis call
        // that computes the expected value.
        assertTrue(Math.abs(lease - expected) < 2000, "lease " + lease + " is not near " + expected);
    }

    @Test
    void lockWritesLockIdAndLeaseFromNow() throws Exception {
        locks.lockEntry(person(1), "uid-1", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        assertEquals("L1", value(person(1), "dxrLockID"));
        assertLeaseNear(System.currentTimeMillis() + LEASE, lease(person(1), "dxrLockLeaseTime"));

        // A lease of 0 means the default: the expected value is now plus 600000 ms, ten minutes.
        locks.lockEntry(person(2), "uid-2", "L1", LockMode.PESSIMISTIC_WRITE, 0L);
        assertLeaseNear(System.currentTimeMillis() + 600000L, lease(person(2), "dxrLockLeaseTime"));
    }

    @Test
    void sameLockIdExtendsTheLease() throws Exception {
        locks.lockEntry(person(3), "uid-3", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        long first = lease(person(3), "dxrLockLeaseTime");
        locks.lockEntry(person(3), "uid-3", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        // A renewal differs between the two modes. With the control, the lease restarts at now +
        // LEASE. With read and modify, LEASE is added to the stored lease, so a lease of T+60000
        // becomes T+120000.
        if (conditioned()) {
            assertLeaseNear(System.currentTimeMillis() + LEASE, lease(person(3), "dxrLockLeaseTime"));
        } else {
            assertEquals(first + LEASE, lease(person(3), "dxrLockLeaseTime"));
        }
        assertEquals("L1", value(person(3), "dxrLockID"));
    }

    @Test
    void otherLockIdFailsWhileLeasedAndTakesOverAfterwards() throws Exception {
        locks.lockEntry(person(4), "uid-4", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        String leaseTime = value(person(4), "dxrLockLeaseTime");
        // A different lock ID fails while the lease lasts, and the two checks below show that the
        // entry is left exactly as it was.
        assertThrows(LockLeasedException.class,
                () -> locks.lockEntry(person(4), "uid-4", "L2", LockMode.PESSIMISTIC_WRITE, LEASE));
        assertEquals("L1", value(person(4), "dxrLockID"));
        assertEquals(leaseTime, value(person(4), "dxrLockLeaseTime"));

        locks.lockEntry(person(5), "uid-5", "L1", LockMode.PESSIMISTIC_WRITE, 1L);
        // The 1 ms lease has surely expired after 50 ms, so L2 takes the lock over and gets a
        // fresh lease.
        Thread.sleep(50);
        locks.lockEntry(person(5), "uid-5", "L2", LockMode.PESSIMISTIC_WRITE, LEASE);
        assertEquals("L2", value(person(5), "dxrLockID"));
        assertLeaseNear(System.currentTimeMillis() + LEASE, lease(person(5), "dxrLockLeaseTime"));
    }

    @Test
    void readWritesNothingAndOptimisticWriteIsNotSupported() throws Exception {
        locks.lockEntry(person(6), "uid-6", "L1", LockMode.READ, LEASE);
        assertNull(value(person(6), "dxrLockID"));
        // OPTIMISTIC_WRITE is rejected and, like READ, writes nothing to the entry.
        assertThrows(NotSupportedException.class,
                () -> locks.lockEntry(person(6), "uid-6", "L1", LockMode.OPTIMISTIC_WRITE, LEASE));
        assertNull(value(person(6), "dxrLockID"));
    }

    @Test
    void missingDnFallsBackToDxrUid() throws Exception {
        // No entry exists under this DN, so the manager finds the entry by its dxrUid "uid-7",
        // which belongs to person 7 in the test data. When no entry has that uid, it throws a
        // not-found LockException.
        locks.lockEntry("cn=moved,ou=people," + StandInTest.BASE, "uid-7", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        assertEquals("L1", value(person(7), "dxrLockID"));

        LockException e = assertThrows(LockException.class, () -> locks.lockEntry("cn=moved,ou=people,"
                + StandInTest.BASE, "uid-none", "L1", LockMode.PESSIMISTIC_WRITE, LEASE));
        assertTrue(e.isNotFound());
    }

    @Test
    void releaseWithAMissingDnFallsBackToDxrUid() throws Exception {
        locks.lockEntry(person(7), "uid-7", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        locks.releaseLock("cn=moved,ou=people," + StandInTest.BASE, "uid-7", "L1");
        assertNull(value(person(7), "dxrLockID"));
        assertNull(value(person(7), "dxrLockLeaseTime"));
    }

    @Test
    void releaseByTheHolderOnlyAndNeverThrows() throws Exception {
        locks.lockEntry(person(8), "uid-8", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        // A release with a lock ID other than the holder's leaves the lock in place.
        locks.releaseLock(person(8), "uid-8", "L2");
        assertEquals("L1", value(person(8), "dxrLockID"));

        locks.releaseLock(person(8), "uid-8", "L1");
        assertNull(value(person(8), "dxrLockID"));
        assertNull(value(person(8), "dxrLockLeaseTime"));

        // Neither the DN nor the uid exists, and the release still returns without an exception.
        locks.releaseLock("cn=moved,ou=people," + StandInTest.BASE, "uid-none", "L1");
    }

    @Test
    void resolutionLocksUseTheirOwnAttributes() throws Exception {
        locks.lockEntry(person(9), "uid-9", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        // The extra true argument selects the resolution lock attributes. That lock exists
        // alongside the ordinary lock L1 and does not disturb it.
        locks.lockEntry(person(9), "uid-9", "R1", LockMode.PESSIMISTIC_WRITE, LEASE, true);
        assertEquals("R1", value(person(9), "dxrResolveLockID"));
        assertLeaseNear(System.currentTimeMillis() + LEASE, lease(person(9), "dxrResolveLockLeaseTime"));

        locks.releaseLock(person(9), "uid-9", "R1", true);
        assertNull(value(person(9), "dxrResolveLockID"));
        assertNull(value(person(9), "dxrResolveLockLeaseTime"));
        assertEquals("L1", value(person(9), "dxrLockID"));
    }

    @Test
    void withoutConnectionTheLockIsTakenThroughThePool() throws Exception {
        Key key = new Key("127.0.0.1", server.getLdapPort(), StandInTest.ADMIN, StandInTest.ADMIN_PASSWORD, false);
        // With no connection and a pool key in the context, the manager borrows a connection from
        // the pool.
        new EntryLockManager(new EntryLockContext(key, StandInTest.BASE), null)
                .lockEntry(person(10), "uid-10", "L1", LockMode.PESSIMISTIC_WRITE, LEASE);
        assertEquals("L1", value(person(10), "dxrLockID"));

        Key wrongPassword = new Key("127.0.0.1", server.getLdapPort(), StandInTest.ADMIN, "wrong", false);
        // The failed bind with the wrong password reaches the caller as a LockException.
        assertThrows(LockException.class, () -> new EntryLockManager(new EntryLockContext(wrongPassword,
                StandInTest.BASE), null).lockEntry(person(10), "uid-10", "L1", LockMode.PESSIMISTIC_WRITE, LEASE));
    }
}
