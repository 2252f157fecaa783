/*
 * Checks the DN helpers of DNUtils: matching that ignores spacing and case but never matches null,
 * walking up to parents and cutting out the RDN, and normalizing spaces.
 */
package com.siemens.dxm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DNUtilsTest {

    @Test
    void dnMatchIgnoresSpacingAndCaseButNeverMatchesNull() {
        assertTrue(DNUtils.dnMatch("cn = Erika  Muster , cn=IAMS", "CN=erika muster,cn=iams"));
        assertFalse(DNUtils.dnMatch("cn=Erika,cn=IAMS", "cn=Max,cn=IAMS"));
        assertFalse(DNUtils.dnMatch(null, null));
        assertFalse(DNUtils.dnMatch("cn=Erika", null));
    }

    @Test
    void parentsAndRdn() {
        String dn = "cn=Erika,cn=Muster,cn=IAMS";
        assertEquals("cn=Muster,cn=IAMS", DNUtils.getParent(dn));
        // Two levels up drops two RDNs; asking for the 0th parent gives null, not the DN itself.
        assertEquals("cn=IAMS", DNUtils.getNthParent(dn, 2));
        assertNull(DNUtils.getNthParent(dn, 0));
        assertEquals("cn=Erika", DNUtils.getRDN(dn));
        assertNull(DNUtils.getParent(null));
        assertNull(DNUtils.getRDN(null));
    }

    @Test
    void normalizeDNTrimsAroundEqualsAndCommasOnly() {
        // Spaces inside a value such as "Erika Muster" stay; only those next to '=' and ',' go.
        assertEquals("cn=Erika Muster,o=X", DNUtils.normalizeDN("cn = Erika Muster , o= X"));
        assertEquals("cn=Erika", DNUtils.normalizeDN("cn=Erika"));
        assertNull(DNUtils.normalizeDN(null));
    }
}
