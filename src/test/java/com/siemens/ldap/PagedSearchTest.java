/*
 * Runs the paged search classes over the ten person entries under ou=people. GenericPagedSearch
 * hands each entry to a consumer, DnPagedSearchEnumeration and LdapPagedSearchEnumeration are
 * drained as enumerations, and LdapPagedSearch is driven page by page. Page sizes below ten force
 * several pages. Size limits below ten check that the enumeration stops and raises its exceeded
 * flag. Results are sorted before they are compared, because the server's order is not fixed.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.junit.jupiter.api.Test;

import testsupport.StandInTest;

class PagedSearchTest extends StandInTest {
    private static final String PEOPLE = "ou=people," + BASE;
    private static final String FILTER = "(objectClass=person)";
    private static final String[] SN = { "sn" };
    /**
     * Kept sorted so it can be compared with sorted(...) of any result.
     */
    private static final List<String> ALL = IntStream.rangeClosed(1, 10)
            .mapToObj(i -> "cn=person" + i + "," + PEOPLE).sorted().collect(Collectors.toList());

    private static List<String> sorted(List<String> dns) {
        return dns.stream().sorted().collect(Collectors.toList());
    }

    private static List<String> genericSearch(GenericPagedSearch search, String[] sortAttrs, boolean[] ascending)
            throws Exception {
        List<String> found = new ArrayList<>();
        // Each item is "sn|dn", so sorting the list orders it by surname first, which lets the
        // sort tests compare the list with its sorted copy.
        search.search(PEOPLE, FILTER, LDAPConnection.SCOPE_ONE, SN, sortAttrs, ascending,
                entry -> found.add(entry.getAttribute("sn").getStringValueArray()[0] + "|" + entry.getDN()));
        return found;
    }

    private static <T> List<T> drain(Enumeration<T> enumeration) {
        List<T> found = new ArrayList<>();
        while (enumeration.hasMoreElements()) {
            found.add(enumeration.nextElement());
        }
        return found;
    }

    @Test
    void genericSearchGivesEveryEntryOnceAcrossPages() throws Exception {
        List<String> dns = new ArrayList<>();
        // No size limit and three entries per page, so the ten entries need four pages and each
        // must appear once.
        new GenericPagedSearch(conn, null, 0, 3).search(PEOPLE, FILTER, LDAPConnection.SCOPE_ONE, SN,
                entry -> dns.add(entry.getDN()));
        assertEquals(ALL, sorted(dns));
    }

    @Test
    void genericSearchSortsAscendingAndDescending() throws Exception {
        List<String> ascending = genericSearch(new GenericPagedSearch(conn, null, 0, 3), SN, new boolean[] { true });
        assertEquals(10, ascending.size());
        // Equal to its own sorted copy means the server control really sorted by sn across page
        // borders.
        assertEquals(sorted(ascending), ascending);

        List<String> descending = genericSearch(new GenericPagedSearch(conn, null, 0, 3), SN, new boolean[] { false });
        List<String> reversed = new ArrayList<>(ascending);
        java.util.Collections.reverse(reversed);
        assertEquals(reversed, descending);
    }

    @Test
    void genericSearchEndsAtTheSizeLimit() throws Exception {
        // A size limit of 2 is below the ten entries: the flag must be set and fewer than ten
        // delivered, although the exact count is not pinned here.
        GenericPagedSearch search = new GenericPagedSearch(conn, null, 2, 3);
        List<String> found = genericSearch(search, null, null);
        assertTrue(search.isSizelimitExceeded());
        assertTrue(found.size() < 10);
    }

    @Test
    void genericSearchRejectsAFailingOrMissingConsumer() {
        GenericPagedSearch search = new GenericPagedSearch(conn, null, 0, 3);
        // An exception from the consumer comes out wrapped in InvocationTargetException with the
        // original as its target; a null consumer is refused with IllegalArgumentException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> search.search(PEOPLE, FILTER, LDAPConnection.SCOPE_ONE, SN, entry -> {
                    throw new IllegalStateException("consumer failed");
                }));
        assertEquals("consumer failed", e.getTargetException().getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> search.search(PEOPLE, FILTER, LDAPConnection.SCOPE_ONE, SN, null));
    }

    @Test
    void dnEnumerationWithAndWithoutPageSize() throws Exception {
        DnPagedSearchEnumeration paged = new DnPagedSearchEnumeration(conn, null, 0, 3);
        paged.startSearch(PEOPLE, FILTER, SN, null, true);
        assertEquals(ALL, sorted(drain(paged)));

        // The one-argument constructor searches without paging and must still give all ten DNs.
        DnPagedSearchEnumeration unpaged = new DnPagedSearchEnumeration(conn);
        unpaged.startSearch(PEOPLE, FILTER, SN, null, true);
        assertEquals(ALL, sorted(drain(unpaged)));
    }

    @Test
    void dnEnumerationStopsAtTheSizeLimit() throws Exception {
        // The third argument is the size limit, so exactly four DNs come out before the flag is
        // set.
        DnPagedSearchEnumeration limited = new DnPagedSearchEnumeration(conn, null, 4);
        limited.startSearch(PEOPLE, FILTER, SN, null, true);
        assertEquals(4, drain(limited).size());
        assertTrue(limited.isSizelimitExceeded());
    }

    @Test
    void entryEnumerationStopsAtASizeLimitBelowThePageSize() throws Exception {
        // A size limit of 3 below a page size of 5 still stops after three entries. The order
        // asserted is the one this server returns for this data.
        LdapPagedSearchEnumeration limited = new LdapPagedSearchEnumeration(conn, null, 3, 5);
        limited.startSearch(PEOPLE, FILTER, SN, SN, true);
        assertEquals(List.of("cn=person4," + PEOPLE, "cn=person8," + PEOPLE, "cn=person1," + PEOPLE),
                drain(limited).stream().map(LDAPEntry::getDN).collect(Collectors.toList()));
        assertTrue(limited.isSizelimitExceeded());
    }

    @Test
    void entryEnumerationWithAndWithoutPageSize() throws Exception {
        LdapPagedSearchEnumeration paged = new LdapPagedSearchEnumeration(conn, null, 0, 4);
        paged.startSearch(PEOPLE, FILTER, SN, null, true);
        assertEquals(ALL, sorted(drain(paged).stream().map(LDAPEntry::getDN).collect(Collectors.toList())));

        LdapPagedSearchEnumeration unpaged = new LdapPagedSearchEnumeration(conn, null);
        unpaged.startSearch(PEOPLE, FILTER, SN, null, true);
        List<LDAPEntry> entries = drain(unpaged);
        assertEquals(10, entries.size());
        // Without paging, the entries still carry the requested sn attribute.
        assertNotNull(entries.get(0).getAttribute("sn"));
    }

    @Test
    void enumerationUnderAMissingBaseEndsWithTheException() throws Exception {
        DnPagedSearchEnumeration missing = new DnPagedSearchEnumeration(conn, null, 0, 3);
        // With a missing base, hasMoreElements gives false instead of throwing, and the server's
        // error is kept for getLastException.
        missing.startSearch("ou=none," + BASE, FILTER, SN, null, true);
        assertFalse(missing.hasMoreElements());
        assertEquals(LDAPException.NO_SUCH_OBJECT, missing.getLastException().getLDAPResultCode());
    }

    @Test
    void pagedSearchReturnsEveryEntryPageByPageThenNull() throws Exception {
        LdapPagedSearch search = new LdapPagedSearch(conn);
        List<String> dns = new ArrayList<>();
        List<LDAPEntry> page = new ArrayList<>();
        LDAPSearchResults results = null;
        int pages = 0;
        do {
            // The previous results go back in (null on the first call), the page list is refilled
            // with up to three entries, and null is returned once nothing is left. The page must
            // be cleared on each call, or dns would hold duplicates and fail the ALL check.
            results = search.searchNextEntries(PEOPLE, FILTER, SN, null, results, page, 3);
            page.forEach(entry -> dns.add(entry.getDN()));
            assertTrue(page.size() <= 3);
            pages++;
        } while (results != null);
        assertEquals(ALL, sorted(dns));
        // Ten entries at three per page need at least four calls.
        assertTrue(pages >= 4);
    }
}
