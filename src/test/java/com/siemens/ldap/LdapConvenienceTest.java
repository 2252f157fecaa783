/*
 * Tests LdapConvenience: it sets a session tracking control on a connection and reads it back,
 * rejects blank input, looks up supported controls in the root entry, merges a control into an
 * array and sorts LDAP result codes into temporary and lasting ones. The session control is
 * checked both on a live connection, where it goes with a real read, and on an unconnected one
 * given only its encoded value.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPException;

import org.junit.jupiter.api.Test;

import siemens.ldap.controls.LDAPSessionIdentifierControl;
import testsupport.StandInTest;

class LdapConvenienceTest extends StandInTest {
    private static final String SESSION_OID = "1.3.6.1.4.1.21008.108.63.1";

    @Test
    void sessionControlIsSetAndReadBack() throws Exception {
        LDAPConnection tracked = connect(server);
        // An unrelated control is set first so the test can see that the session control is added
        // next to it and does not replace it.
        tracked.setOption(LDAPConnection.SERVERCONTROLS, new LDAPControl[] { new LDAPControl("1.2.3.4", false, null) });
        LdapConvenience.setLdapSessionControl("source", "tracking-1", tracked);
        LDAPSessionIdentifierControl read = LdapConvenience.getSessionIdentifierControl(tracked);
        assertEquals("source", read.getSessionSourceName());
        assertEquals("tracking-1", read.getSessionTrackingIdentifier());
        // Two controls: the one set above plus the session control.
        assertEquals(2, ((LDAPControl[]) tracked.getOption(LDAPConnection.SERVERCONTROLS)).length);
        // the control travels with every request
        assertTrue(tracked.read(BASE).getDN().length() > 0);

        LDAPConnection plain = new LDAPConnection();
        // A single control, not an array, holding only the encoded value: reading it back must
        // decode the source name and identifier from those bytes.
        plain.setOption(LDAPConnection.SERVERCONTROLS, new LDAPControl(SESSION_OID, false, read.getValue()));
        LDAPSessionIdentifierControl decoded = LdapConvenience.getSessionIdentifierControl(plain);
        assertEquals("source", decoded.getSessionSourceName());
        assertEquals("tracking-1", decoded.getSessionTrackingIdentifier());
    }

    @Test
    void blankSourceNameOrIdentifierGivesNoControl() {
        LDAPConnection unconnected = new LDAPConnection();
        // A source name of only a space counts as blank just like an empty identifier, and both
        // give null with no control set; a connection without controls also reads back as null.
        assertNull(LdapConvenience.setLdapSessionControl(" ", "tracking-1", unconnected));
        assertNull(LdapConvenience.setLdapSessionControl("source", "", unconnected));
        assertNull(LdapConvenience.getSessionIdentifierControl(unconnected));
    }

    @Test
    void isControlSupportedReadsTheRootDSE() throws Exception {
        // The answer comes from the controls the server's root entry lists; an OID it does not
        // list gives false.
        assertTrue(LdapConvenience.isControlSupported("1.2.840.113556.1.4.319", conn));
        assertFalse(LdapConvenience.isControlSupported("1.2.3.4.5", conn));
    }

    @Test
    void addControlToControlArrayReplacesTheSameOidAndAppendsOthers() {
        LDAPControl first = new LDAPControl("1.2.3", false, null);
        LDAPControl second = new LDAPControl("1.2.4", false, null);
        LDAPControl replacement = new LDAPControl("1.2.3", true, null);
        LDAPControl[] controls = { first, second };

        // A control with an OID already in the array takes the old one's place, keeping the order;
        // a new OID is appended at the end.
        assertArrayEquals(new LDAPControl[] { replacement, second },
                LdapConvenience.addControlToControlArray(replacement, controls));
        LDAPControl other = new LDAPControl("1.2.5", false, null);
        assertArrayEquals(new LDAPControl[] { first, second, other },
                LdapConvenience.addControlToControlArray(other, controls));
        // The input array is left as it was, so each call returns a new array.
        assertArrayEquals(new LDAPControl[] { first, second }, controls);
    }

    @Test
    void temporaryErrors() {
        // BUSY and OPERATION_ERROR count as temporary, so a caller may retry them; NO_SUCH_OBJECT
        // does not.
        assertTrue(LdapConvenience.isTemporaryError(new LDAPException("busy", LDAPException.BUSY)));
        assertTrue(LdapConvenience.isTemporaryError(new LDAPException("op", LDAPException.OPERATION_ERROR)));
        assertFalse(LdapConvenience.isTemporaryError(new LDAPException("gone", LDAPException.NO_SUCH_OBJECT)));
    }
}
