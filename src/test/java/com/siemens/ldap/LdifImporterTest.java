/*
 * Checks LdifImporter with two LDIF files read from src/test/resources, so the tests run from the
 * project root. The first file holds each kind of record, and the test checks their effects on the
 * server by reading attributes back. The second shows that the import stops at the first failing
 * record and does not undo the records already applied.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;

import org.junit.jupiter.api.Test;

import testsupport.StandInTest;

class LdifImporterTest extends StandInTest {
    private static final String PEOPLE = ",ou=people," + BASE;

    private static String[] values(String dn, String attr) throws LDAPException {
        LDAPEntry entry = conn.read(dn, new String[] { attr });
        // Null, not an empty array, when the entry lacks the attribute.
        return (entry.getAttribute(attr) == null) ? null : entry.getAttribute(attr).getStringValueArray();
    }

    private static boolean exists(String dn) throws LDAPException {
        try {
            conn.read(dn);
            return true;
        } catch (LDAPException e) {
            // Only NO_SUCH_OBJECT means absent; any other error code fails the test.
            assertEquals(LDAPException.NO_SUCH_OBJECT, e.getLDAPResultCode());
            return false;
        }
    }

    @Test
    void importAppliesEveryKindOfRecord() throws Exception {
        new LdifImporter(conn).importFromFile("src/test/resources/import.ldif");

        assertArrayEquals(new String[] { "plain" }, values("cn=imported" + PEOPLE, "sn"));
        assertArrayEquals(new String[] { "add" }, values("cn=added" + PEOPLE, "sn"));
        // an existing entry: its listed attributes are replaced, but not those of its RDN
        assertArrayEquals(new String[] { "replaced" }, values("cn=person1" + PEOPLE, "sn"));
        assertArrayEquals(new String[] { "person1" }, values("cn=person1" + PEOPLE, "cn"));

        assertArrayEquals(new String[] { "added" }, values("cn=person2" + PEOPLE, "description"));
        assertArrayEquals(new String[] { "modified" }, values("cn=person2" + PEOPLE, "sn"));
        assertNull(values("cn=person2" + PEOPLE, "dxrUid"));

        // person3 is gone and cn=renamed sits directly under BASE; person4 no longer exists
        // either.
        assertEquals(false, exists("cn=person3" + PEOPLE));
        assertArrayEquals(new String[] { "renamed" }, values("cn=renamed," + BASE, "cn"));
        assertEquals(false, exists("cn=person4" + PEOPLE));
    }

    @Test
    void aFailingRecordStopsTheImportAndKeepsTheRecordsBefore() throws Exception {
        // The failing record ends the import with NO_SUCH_OBJECT: person5's change before it
        // stays, and person6's change after it never happens.
        LDAPException e = assertThrows(LDAPException.class,
                () -> new LdifImporter(conn).importFromFile("src/test/resources/import-fails.ldif"));
        assertEquals(LDAPException.NO_SUCH_OBJECT, e.getLDAPResultCode());
        assertArrayEquals(new String[] { "before the failure" }, values("cn=person5" + PEOPLE, "description"));
        assertNull(values("cn=person6" + PEOPLE, "description"));
    }
}
