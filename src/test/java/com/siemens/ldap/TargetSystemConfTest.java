/*
 * Checks how TargetSystemConf reads a target-system entry and how TargetSystemConfCache maps
 * account and group DNs to their target system, using the directory data that StandInTest loads
 * and its shared administrator connection. The cache is static, shared state handed out by
 * getInstance, so each test asks for it anew and clearCache resets it after every test. Without
 * that reset, one test's instance, contents or size-limit state would carry into the next.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testsupport.StandInTest;

class TargetSystemConfTest extends StandInTest {
    private static final String DOMAIN = "cn=My-Company";
    private static final String TARGET_SYSTEMS = "cn=TargetSystems," + DOMAIN;
    private static final String LDAP1 = "cn=LDAP1," + TARGET_SYSTEMS;
    private static final String LDAP2 = "cn=LDAP2," + TARGET_SYSTEMS;
    /**
     * LDAP3 sits one level deeper, below cn=Cluster, so the cache must find target systems
     * anywhere below TargetSystems, not only among its direct children.
     */
    private static final String LDAP3 = "cn=LDAP3,cn=Cluster," + TARGET_SYSTEMS;

    @AfterEach
    void clearCache() {
        TargetSystemConfCache.clear();
        // Reset as well, so that the size limit of 1 used in
        // pastTheSizeLimitTargetSystemsAreReadOneByOne cannot change how later tests load.
        TargetSystemConfCache.sizelimitReached = false;
    }

    private static TargetSystemConf read(String dn) throws Exception {
        return new TargetSystemConf(conn.read(dn));
    }

    /**
     * Collected into a set, so the checks do not depend on the order in which getTsConfs returns
     * the configurations.
     */
    private static Set<String> dns(TargetSystemConfCache cache) {
        return cache.getTsConfs().stream().map(TargetSystemConf::getDN).collect(Collectors.toSet());
    }

    /**
     * Writes a minimal entry of class dxrTargetSystem directly below TARGET_SYSTEMS, to create a
     * target system after the cache has loaded.
     */
    private static void addTargetSystem(String name) throws Exception {
        LDAPAttributeSet attrs = new LDAPAttributeSet();
        attrs.add(new LDAPAttribute("objectClass", new String[] { "top", "dxrTargetSystem" }));
        attrs.add(new LDAPAttribute("cn", name));
        conn.add(new LDAPEntry("cn=" + name + "," + TARGET_SYSTEMS, attrs));
    }

    @Test
    void configurationReadFromTheEntry() throws Exception {
        TargetSystemConf ldap1 = read(LDAP1);
        assertTrue(ldap1.needsAccounts());
        assertTrue(ldap1.needsMemberState());
        assertEquals("dxrPrimaryKey", ldap1.getAssignAttribute());
        assertEquals("member", ldap1.getMemberAttribute());
        assertTrue(ldap1.isMembersAtAccount());
        assertEquals(500, ldap1.getGroupMemberLimit());
        assertTrue(ldap1.getIgnoreNestedGroups());
        assertEquals(30, ldap1.getMaxTime2Delete());
        assertEquals(7, ldap1.getMaxTime2Disable());
        assertTrue(ldap1.isSmoothAccountCreation());
        assertEquals(List.of(LDAP2, LDAP3), ldap1.getPeerTS());
        // The raw attributes include the entry's DN under the key "dn", and their keys are lower
        // case: "dxroptions" holds three values here.
        assertEquals(List.of(LDAP1), ldap1.getAttributes().get("dn"));
        assertEquals(3, ldap1.getAttributes().get("dxroptions").size());

        // LDAP2 sets few options, so it shows the defaults: assign attribute "dn", a group member
        // limit of 0, and null rather than a number for the time to delete.
        TargetSystemConf ldap2 = read(LDAP2);
        assertFalse(ldap2.needsAccounts());
        assertEquals("dn", ldap2.getAssignAttribute());
        assertEquals(0, ldap2.getGroupMemberLimit());
        assertFalse(ldap2.isMembersAtAccount());
        assertFalse(ldap2.getIgnoreNestedGroups());
        assertNull(ldap2.getMaxTime2Delete());
        assertFalse(ldap2.isSmoothAccountCreation());
        assertEquals("uid", read(LDAP3).getAssignAttribute());

        // The copy keeps the settings and shares the same peer list instance, but it starts with
        // an empty raw attribute map.
        TargetSystemConf copy = new TargetSystemConf(ldap1);
        assertEquals(LDAP1, copy.getDN());
        assertEquals(500, copy.getGroupMemberLimit());
        assertEquals(30, copy.getMaxTime2Delete());
        assertSame(ldap1.getPeerTS(), copy.getPeerTS());
        assertTrue(copy.getAttributes().isEmpty());
    }

    @Test
    void cacheFindsTheTargetSystemOfAnAccountOrGroup() {
        TargetSystemConfCache cache = TargetSystemConfCache.getInstance(conn, DOMAIN);
        assertEquals(Set.of(LDAP1, LDAP2, LDAP3), dns(cache));

        assertEquals(LDAP1, cache.getTsDNFor("cn=user1,cn=Accounts," + LDAP1));
        // DNs are matched without regard to case or to spaces around '=' and ','.
        assertEquals(LDAP1, cache.getTsDNFor("CN=user1 , cn = accounts,CN=ldap1,cn=targetsystems,cn=my-company"));
        assertEquals(LDAP2, cache.getTsDNFor("cn=g1,cn=sub,cn=Groups," + LDAP2));
        assertEquals(LDAP3, cache.getTsConfFor("cn=x,cn=Accounts and Groups," + LDAP3).getDN());
        // A DN outside TargetSystems, or below a target system the directory does not hold, gives
        // null.
        assertNull(cache.getTsConfFor("cn=person1,ou=people," + BASE));
        assertNull(cache.getTsConfFor("cn=user1,cn=Accounts,cn=Unknown," + TARGET_SYSTEMS));
    }

    @Test
    void aTargetSystemAddedLaterIsFoundByTheReload() throws Exception {
        TargetSystemConfCache cache = TargetSystemConfCache.getInstance(conn, DOMAIN);
        assertEquals(3, cache.getTsConfs().size());
        addTargetSystem("LDAP4");
        // The cache held three systems when LDAP4 was added, so finding it means that a miss below
        // TargetSystems triggers a reload.
        assertEquals("cn=LDAP4," + TARGET_SYSTEMS, cache.getTsDNFor("cn=u,cn=Accounts,cn=LDAP4," + TARGET_SYSTEMS));
        // Deleted again because every test in the class shares the server, and the others expect
        // three target systems.
        conn.delete("cn=LDAP4," + TARGET_SYSTEMS);
    }

    @Test
    void pastTheSizeLimitTargetSystemsAreReadOneByOne() {
        // With a limit of 1, the first load keeps one configuration, and each of the other systems
        // is read on its first lookup.
        TargetSystemConfCache cache = TargetSystemConfCache.getInstance(conn, DOMAIN, 1);
        assertEquals(1, cache.getTsConfs().size());
        assertEquals(LDAP1, cache.getTsDNFor("cn=user1,cn=Accounts," + LDAP1));
        assertEquals(LDAP2, cache.getTsDNFor("cn=user1,cn=Accounts," + LDAP2));
        assertEquals(LDAP3, cache.getTsDNFor("cn=user1,cn=Accounts," + LDAP3));
    }

    @Test
    void clearLetsTheNextInstanceStartAfresh() {
        TargetSystemConfCache first = TargetSystemConfCache.getInstance(conn, DOMAIN);
        assertSame(first, TargetSystemConfCache.getInstance(conn, DOMAIN));
        TargetSystemConfCache.clear();
        assertNotSame(first, TargetSystemConfCache.getInstance(conn, DOMAIN));
    }
}
