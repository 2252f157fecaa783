/*
 * Checks that SingleModificationLdapProcessor applies a modification set one modification at a
 * time. When a modification fails in a way it tolerates, it is retried value by value, so values
 * already present or already absent do not stop the rest. Any other result code ends the run with
 * an exception whose cause is the LDAPException, and the modifications applied before it stay in
 * place.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

import org.junit.jupiter.api.Test;

import testsupport.StandInTest;

class SingleModificationLdapProcessorTest extends StandInTest {
    private static final String PERSON = "cn=person1,ou=people," + BASE;

    private static List<String> sortedValues(String dn, String attr) throws LDAPException {
        LDAPAttribute attribute = conn.read(dn, new String[] { attr }).getAttribute(attr);
        return Arrays.stream(attribute.getStringValueArray()).sorted().collect(Collectors.toList());
    }

    @Test
    void toleratedFailuresAreRetriedValueByValue() throws Exception {
        // Seeds description "b" and photo {1,2} so the later adds collide with values that already
        // exist.
        LDAPModificationSet existing = new LDAPModificationSet();
        existing.add(LDAPModification.ADD, new LDAPAttribute("description", "b"));
        existing.add(LDAPModification.ADD, new LDAPAttribute("jpegPhoto", new byte[] { 1, 2 }));
        conn.modify(PERSON, existing);

        LDAPModificationSet modset = new LDAPModificationSet();
        // Adding a, b and c at once fails because b exists, and deleting the value "missing" fails
        // because it is absent; the expected result shows both are tolerated and the adds are
        // retried one value at a time.
        modset.add(LDAPModification.ADD, new LDAPAttribute("description", new String[] { "a", "b", "c" }));
        modset.add(LDAPModification.DELETE, new LDAPAttribute("description", "missing"));
        LDAPAttribute photos = new LDAPAttribute("jpegPhoto", new byte[] { 1, 2 });
        photos.addValue(new byte[] { 3, 4 });
        modset.add(LDAPModification.ADD, photos);
        modset.add(LDAPModification.REPLACE, new LDAPAttribute("sn", "after"));
        // The lower-case attribute name mapped to "binary" marks jpegPhoto's values as binary, so
        // the duplicate {1,2} is skipped and only {3,4} is added.
        Hashtable<String, String> binaries = new Hashtable<>();
        binaries.put("jpegphoto", "binary");

        SingleModificationLdapProcessor.performSingleModifications(PERSON, conn, modset, binaries);

        assertEquals(List.of("a", "b", "c"), sortedValues(PERSON, "description"));
        assertEquals(List.of("after"), sortedValues(PERSON, "sn"));
        byte[][] stored = conn.read(PERSON, new String[] { "jpegPhoto" }).getAttribute("jpegPhoto").getByteValueArray();
        assertEquals(2, stored.length);
        // The stored order is not fixed, so the value that is not {1,2} is taken and must be
        // {3,4}.
        assertArrayEquals(new byte[] { 3, 4 }, Arrays.equals(stored[0], new byte[] { 1, 2 }) ? stored[1] : stored[0]);
    }

    @Test
    void anotherResultCodeThrowsAndKeepsTheModificationsBefore() throws Exception {
        String admin = ADMIN;
        LDAPModificationSet modset = new LDAPModificationSet();
        modset.add(LDAPModification.REPLACE, new LDAPAttribute("description", "before"));
        // The asserted OBJECT_CLASS_VIOLATION comes from adding mail to the admin entry. It is not
        // tolerated, so the first replace stays applied and the third never runs.
        modset.add(LDAPModification.ADD, new LDAPAttribute("mail", "admin@example.com"));
        modset.add(LDAPModification.REPLACE, new LDAPAttribute("description", "after"));

        Exception e = assertThrows(Exception.class,
                () -> SingleModificationLdapProcessor.performSingleModifications(admin, conn, modset, new Hashtable<>()));
        assertEquals(LDAPException.OBJECT_CLASS_VIOLATION, ((LDAPException) e.getCause()).getLDAPResultCode());
        assertEquals(List.of("before"), sortedValues(admin, "description"));
    }
}
