/*
 * Tests LdapUtils against the ten person entries under ou=people. findEntriesPaged is run with a
 * filter, a transform and a post action that each drop or fail on one entry, so the test can show
 * which entries still end up in the result. checkNeededControls is checked on a live, an
 * unconnected and a redirected connection. The sort control builders are checked by running real
 * sorted searches through sortedSurnames.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.controls.LDAPSortControl;

import org.junit.jupiter.api.Test;

import testsupport.StandInTest;

class LdapUtilsTest extends StandInTest {
    private static final String PEOPLE = "ou=people," + BASE;

    /**
     * Runs a one-level search with the given sort control among the server controls and returns
     * each entry's first surname in the order the server sent them.
     */
    private static List<String> sortedSurnames(LDAPSortControl sort) throws Exception {
        LDAPSearchConstraints cons = conn.getSearchConstraints();
        cons.setServerControls(sort);
        LDAPSearchResults results = conn.search(PEOPLE, LDAPConnection.SCOPE_ONE, "(objectClass=person)",
                new String[] { "sn" }, false, cons);
        List<String> surnames = new ArrayList<>();
        while (results.hasMoreElements()) {
            surnames.add(results.next().getAttribute("sn").getStringValueArray()[0]);
        }
        return surnames;
    }

    @Test
    void findEntriesPagedAcceptsTransformsAndPostProcesses() throws Exception {
        List<String> postProcessed = new ArrayList<>();
        // person1 is refused by the accept filter, the transform throws for person2 and the post
        // action throws for person3. The expected result shows that each failure only drops that
        // entry and the search goes on.
        List<String> found = LdapUtils.findEntriesPaged(conn, PEOPLE, "(objectClass=person)", new String[] { "cn" },
                entry -> !entry.getDN().startsWith("cn=person1,"),
                entry -> {
                    if (entry.getDN().startsWith("cn=person2,")) {
                        throw new IllegalStateException("transform failed");
                    }
                    return LdapUtils.getStringValue(entry, "cn");
                },
                cn -> {
                    if (cn.equals("person3")) {
                        throw new IllegalStateException("postAction failed");
                    }
                    postProcessed.add(cn);
                });
        // Compared as a set because paging gives no fixed order; the size check then rules out
        // duplicates, and the post action saw exactly the returned values in the same order.
        assertEquals(IntStream.rangeClosed(4, 10).mapToObj(i -> "person" + i).collect(Collectors.toSet()),
                Set.copyOf(found));
        assertEquals(7, found.size());
        assertEquals(found, postProcessed);
    }

    @Test
    void checkNeededControlsReadsTheRootDSE() throws Exception {
        assertTrue(LdapUtils.checkNeededControls(conn, true, true));
        // An unconnected connection gives false instead of an exception.
        LDAPConnection closed = new LDAPConnection();
        assertFalse(LdapUtils.checkNeededControls(closed, false, false));

        // a root entry that lists no supported controls, as the admin entry shows it
        LDAPConnection noControls = new LDAPConnection() {
            @Override
            public LDAPSearchResults search(String base, int scope, String filter, String[] attrs,
                    boolean attrsOnly) throws LDAPException {
                return super.search(ADMIN, scope, filter, attrs, attrsOnly);
            }
        };
        // The first argument is the LDAP protocol version, 3.
        noControls.connect(3, "127.0.0.1", server.getLdapPort(), ADMIN, ADMIN_PASSWORD);
        assertFalse(LdapUtils.checkNeededControls(noControls, true, false));
    }

    @Test
    void sortControlsInBothForms() throws Exception {
        String[] sn = { "sn" };
        List<String> ascending = sortedSurnames(LdapUtils.createSortControl(sn, true));
        // The ascending list equals its own sorted copy and holds all ten surnames.
        assertEquals(ascending.stream().sorted().collect(Collectors.toList()), ascending);
        assertEquals(10, ascending.size());

        List<String> descending = sortedSurnames(LdapUtils.createSortControl(sn, false));
        List<String> reversed = new ArrayList<>(ascending);
        java.util.Collections.reverse(reversed);
        assertEquals(reversed, descending);

        // The boolean array form with one element gives the same order as the single-flag form.
        assertEquals(descending, sortedSurnames(LdapUtils.createSortControl(sn, new boolean[] { false })));
        assertEquals(ascending, sortedSurnames(LdapUtils.createSortControl(sn, new boolean[] { true })));
    }
}
