package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv3;

import siemens.ldap.controls.LDAPMaximumPagingTimeoutControl;
import siemens.ldap.controls.LDAPPagedResultsControl;
import siemens.ldap.controls.LDAPSessionIdentifierControl;

/**
 * Generic paged search implementation: all pages are read one after the other and each entry found is passed to a
 * supplied consumer.
 *
 */
public class GenericPagedSearch {

    /**
     * Logging support instance.
     */
    public static final LogSupport LOG = LogSupport.forName(GenericPagedSearch.class);

    /** Application name used for session controls created by this class */
    private static final String sidApplication = GenericPagedSearch.class.getSimpleName();

    /** LDAP session identifier (for debugging and error analysis on LDAP server side) */
    private LDAPSessionIdentifierControl sidCtrl;

    /** LDAP connection used for the search */
    private LDAPConnection ldapCon;

    /**
     * Maximum number of entries to find.
     */
    private int sizelimit;

    /**
     * Requested pagesize.
     */
    private int pagesize;

    /** Flag if in subsequent searches the maximum paging timeout should be used */
    private boolean useMaximumPagingTimeout = true;

    /**
     * Search constraints for paged result set.
     */
    private LDAPSearchConstraints searchConstr = new LDAPSearchConstraints();

    /**
     * Reference to (outgoing to server) paged results control.
     */

    private LDAPPagedResultsControl pagedResultsControl = null;

    /** Flag if by now the search result was limited via sizelimit */
    private boolean sizelimitExceeded = false;

    /**
     * Counter used to build unique search identifiers.
     */
    private static AtomicInteger instanceNr = new AtomicInteger(1);

    /**
     * Unique search identifier.
     */
    private String searchIdentifier;

    /**
     * Counter of pages processed.
     */
    private int nrNextPage;

    /**
     * @return LDAP session control
     */
    public LDAPSessionIdentifierControl getSidCtrl() {
        return sidCtrl;
    }

    /**
     * @param sidCtrl the LDAP session control to set
     */
    public void setSidCtrl(LDAPSessionIdentifierControl sidCtrl) {
        this.sidCtrl = sidCtrl;
    }

    /**
     * @return maximum number of entries to find (0 = unlimited)
     */
    public int getSizelimit() {
        return sizelimit;
    }

    /**
     * @param sizelimit maximum number of entries to find (0 = unlimited) to set
     */
    public void setSizelimit(int sizelimit) {
        this.sizelimit = sizelimit;
    }

    /**
     * @return the requested pagesize (i.e. maximum number of entries in an LDAP call)
     */
    public int getPagesize() {
        return pagesize;
    }

    /**
     * @param pagesize requested pagesize (i.e. maximum number of entries in an LDAP call) to set
     */
    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    /**
     * @return flag if in subsequent searches the maximum paging timeout should be used
     */
    public boolean isUseMaximumPagingTimeout() {
        return useMaximumPagingTimeout;
    }

    /**
     * @param useMaximumPagingTimeout flag if in subsequent searches the maximum paging timeout should be used to set
     */
    public void setUseMaximumPagingTimeout(boolean useMaximumPagingTimeout) {
        this.useMaximumPagingTimeout = useMaximumPagingTimeout;
    }

    /**
     * @return {@code true} if by now the number of search results returned by the directory reached the maximum sizelimit
     */
    public boolean isSizelimitExceeded() {
        return sizelimitExceeded;
    }

    /**
     * Constructor with underlying LDAP connection.
     *
     * @param con               active LDAP connection
     * @param sessionIdCtrl     optional SessionIdControl being to be added to each search request
     * @param sizelimit         search size limit (0 = unlimited)
     * @param pagesize          requested pagesize (how many entries in each page are we aiming to get)
     */
    public GenericPagedSearch(LDAPConnection con, LDAPSessionIdentifierControl sessionIdCtrl, int sizelimit,
            int pagesize) {
        // Checked here so that a search never starts without a connection.
        if (Objects.isNull(con)) {
            LOG.error("Missing LDAP connection");
            throw new IllegalArgumentException("LDAP connection is null");
        }
        this.ldapCon = con;
        this.sidCtrl = sessionIdCtrl;
        this.sizelimit = sizelimit;
        this.pagesize = pagesize;
    }

    /**
     * {@code Constructor} with underlying LDAP connection, default {@code sizelimit} unlimited and default
     * {@code pagesize} 100.
     *
     * @param con               active LDAP connection
     * @param sessionIdCtrl     optional SessionIdControl to be added to each search request
     */
    public GenericPagedSearch(LDAPConnection con, LDAPSessionIdentifierControl sessionIdCtrl) {
        // The defaults are no size limit and 100 entries per page.
        this(con, sessionIdCtrl, 0, 100);
    }

    /**
     * Performs the paged search. In addition to the parameters as described in {@link LDAPConnection#search(String,
     * int, String, String[], boolean, LDAPSearchConstraints) LDAPConnection.search} the entry processing can be supplied
     * in form of a {@link java.util.function.Consumer Consumer<LDAPEntry>}. If parameter {@code processEntry} is
     * {@code null} the method will return with {@code IllegalArgumentException}. If the {@code processEntry.accept()}
     * method throws an exception, the returned {@code InvocationTargetException} will contain the originating one as
     * {@code getTargetException()}.
     *
     * @param searchBase
     *            start of LDAP search
     * @param filter
     *            LDAP filter describing to which entries the search is restricted
     * @param scope
     *            LDAP search scope (base, one-level or sub-tree)
     * @param reqAttrs
     *            requested attributes (to be returned for each entry found),
     *            may be NULL (request ALL attributes)
     * @param processEntry
     *            method to process (consume) each entry returned by the directory
     * @throws LDAPException
     *             LDAP exception occurred at search
     * @throws InvocationTargetException
     *             any exception thrown by the {@code processEntry.accept()} method will be wrapped in an
     *             {@code InvocationTargetException} in order to enable the caller to filter then for not propagating the
     *             exception.
     * @throws IllegalArgumentException
     *             if the {@code processEntry} argument is set to {@code null}
     */
    public void search(String searchBase, String filter, int scope, String[] reqAttrs, Consumer<LDAPEntry> processEntry)
            throws LDAPException, InvocationTargetException, IllegalArgumentException {
        // Null sortAttrs and ascending mean no sort control is requested.
        search(searchBase, filter, scope, reqAttrs, null, null, processEntry);
    }

    /**
     * Performs the paged search. In addition to the parameters as described in {@link LDAPConnection#search(String,
     * int, String, String[], boolean, LDAPSearchConstraints) LDAPConnection.search} the entry processing can be supplied
     * in form of a {@link java.util.function.Consumer Consumer<LDAPEntry>}. If parameter {@code processEntry} is
     * {@code null} the method will return with {@code IllegalArgumentException}. If the {@code processEntry.accept()}
     * method throws an exception, the returned {@code InvocationTargetException} will contain the originating one as
     * {@code getTargetException()}.
     *
     * @param searchBase
     *            start of LDAP search
     * @param filter
     *            LDAP filter describing to which entries the search is restricted
     * @param scope
     *            LDAP search scope (base, one-level or sub-tree)
     * @param reqAttrs
     *            requested attributes (to be returned for each entry found),
     *            may be NULL (request ALL attributes)
     * @param sortAttrs
     *            Array of strings describing in which order the entries are returned
     * @param ascending
     *            order of sorting for {@code sortAttrs}
     * @param processEntry
     *            method to process (consume) each entry returned by the directory
     * @throws LDAPException
     *             LDAP exception occurred at search
     * @throws InvocationTargetException
     *             any exception thrown by the {@code processEntry.accept()} method will be wrapped in an
     *             {@code InvocationTargetException} in order to enable the caller to filter then for not propagating the
     *             exception.
     * @throws IllegalArgumentException
     *             if the {@code processEntry} argument is set to {@code null}
     */
    public void search(String searchBase, String filter, int scope, String[] reqAttrs, String[] sortAttrs,
            boolean[] ascending, Consumer<LDAPEntry> processEntry)
            throws LDAPException, InvocationTargetException, IllegalArgumentException {
        // This is checked first, so no session control, counter value or search is used when there
        // is no handler.
        if (Objects.isNull(processEntry)) {
            LOG.error("No paged search with missing handler for entry processing");
            throw new IllegalArgumentException("No handler for entry processing");
        }
        // copy first few chars of the filter for logging purposes
        final String filter4Log = filter.substring(0, Math.min(100, filter.length()));
        // The static counter gives each search call on any instance its own identifier, e.g.
        // "PgdSrch7".
        this.searchIdentifier = ("PgdSrch" + instanceNr.getAndIncrement());
        LOG.debug(String.format("Starting paged search %s with base='%s', filter='%s' ...", this.searchIdentifier,
                searchBase, filter4Log));

        // The control is created once and kept in the field, so later searches on this instance
        // reuse the identifier of the first search.
        if (Objects.isNull(sidCtrl)) {
            sidCtrl = LdapConvenience.createSessionControl(sidApplication, searchIdentifier);
        }
        // check and add session control
        LdapConvenience.setLdapSessionControl(sidCtrl, ldapCon);

        // analyze search constraints: decide which controls can be included
        if (!prepareSearchControls(ldapCon, sortAttrs, pagesize, sizelimit, ascending)) {
            // The search goes on anyway with searchConstr as it was before this call: either fresh
            // constraints without controls, or those of an earlier search on this instance.
            LOG.warn("Not all requested search controls available");
        }
        // read following page until no more page available
        boolean finished = false;
        // Counts are reset on each call. nrNextPage is a field so that
        // checkResponseUpdateResultsControl can log it.
        long nrEntriesFound = 0;
        nrNextPage = 0;
        do {
            this.nrNextPage++;
            try {
                // searchConstr is reused for every page, and its paged results control carries the
                // context from the previous response.
                final LDAPSearchResults searchRes = ldapCon.search(searchBase, scope, filter, reqAttrs, false,
                        searchConstr);
                if (Objects.isNull(searchRes)) {
                    LOG.warn(String.format("SearchResult null for paged search %s", this.searchIdentifier));
                    // Returns without reading further pages and without the final summary log.
                    return;
                }
                // read next result page entries
                while (searchRes.hasMoreElements()) {
                    LDAPEntry ldapEntry = searchRes.next();
                    nrEntriesFound++;
                    try {
                        // Any exception from the consumer stops the whole search. Remaining
                        // entries and pages are not read, the search is abandoned, and the cause
                        // is wrapped in InvocationTargetException.
                        processEntry.accept(ldapEntry);
                    } catch (Exception e) {
                        LOG.error(String.format("%s in paged search %s processing entry '%s': %s",
                                e.getClass().getSimpleName(), this.searchIdentifier, ldapEntry.getDN(), e.getMessage()));
                        ldapCon.abandon(searchRes);
                        throw new InvocationTargetException(e);
                    }
                }
                // update response control, finish if no more page available
                if (!checkResponseUpdateResultsControl(searchRes)) {
                    finished = true;
                }
            } catch (LDAPException e) {
                // Only a size limit ends the loop normally. Every other LDAPException is logged
                // and rethrown, even though entries read before it were already passed to the
                // consumer.
                if (LDAPException.SIZE_LIMIT_EXCEEDED != e.getLDAPResultCode()) {
                    LOG.error(String.format("LDAPException in paged search %s with searchBase='%s', filter='%s',"
                            + " LDAP result code = %s: %s",
                            this.searchIdentifier, searchBase, filter4Log, e.errorCodeToString(), e.getLDAPErrorMessage()));
                    throw e;
                }
                // This flag is never reset, so once set it stays true for later searches on this
                // instance.
                sizelimitExceeded = true;
                finished = true;
                LOG.info(String.format("Sizelimit %d exceeded for paged search %s.", sizelimit, this.searchIdentifier));
            }
        } while (!finished);
        LOG.debug(String.format("Paged search %s returned %d result entries in %d pages.",
                this.searchIdentifier, nrEntriesFound, nrNextPage));
    }

    /**
     * Prepare the search constraints and needed controls that are sent to the server: paging, sorting...
     *
     * @param con
     *            LDAP connection for checking supported controls
     * @param sortAttrs
     *            and array of strings describing the keys to sort on<br>
     *            may be null to denote that no server-side sorting required
     * @param pagesize
     *            requested pagesize (= maximum number of entries to query in each result window)
     * @param sizelimit
     *            maximum number of search results returned (0=unlimited)
     * @param ascending
     *            array of flags: ascending order? (one for each sort key)
     * @return {@code true} iff all requested controls are available at connection to the server<br>
     * {@code false} if at least one requested control is NOT available and the request should be aborted
     * (or attempted without it).
     */
    protected boolean prepareSearchControls(LDAPConnection con, String[] sortAttrs,
            int pagesize, int sizelimit, boolean[] ascending) {
        // determine, which controls are available at the directory server
        if (!LdapUtils.checkNeededControls(con, pagesize > 0, (sortAttrs != null))) {
            // not all requested control available
            return false;
        }

        // The paged results control always comes first. It is created even when pagesize is 0 and
        // paging support was not checked.
        final List<LDAPControl> searchControls = new ArrayList<>();
        pagedResultsControl = new LDAPPagedResultsControl(pagesize);
        searchControls.add(pagedResultsControl);

        try {
            if (Objects.nonNull(sortAttrs)) {
                searchControls.add(LdapUtils.createSortControl(sortAttrs, ascending));
            }
        } catch (Exception e) {
            // A failing sort control is only logged. The search then runs unsorted, and this
            // method still returns true.
            LOG.error(String.format("%s creating LDAPSortControl: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
        // This flag is on by default, and the control is added to every search while it is set.
        if (useMaximumPagingTimeout) {
            searchControls.add(new LDAPMaximumPagingTimeoutControl());
        }
        // store the server controls for later retrieval
        searchConstr.setServerControls(searchControls.toArray(new LDAPControl[0]));
        searchConstr.setDereference(LDAPv3.DEREF_ALWAYS);
        // A value of 0 for sizelimit or for the time limit means no limit.
        searchConstr.setMaxResults(sizelimit);
        searchConstr.setTimeLimit(0);
        return true;
    }

    /**
     * Evaluate the server response control to be used for the next search (retrieve the contextID for the next page of
     * search results).
     *
     * @param searchResults
     *            LDAPSearchResults from last completed search
     * @return {@code true} iff another LDAP paged search should be done,
     *         {@code false} if no more response control available or server signaled this is the last "window"/"page".
     */
    protected boolean checkResponseUpdateResultsControl(LDAPSearchResults searchResults) {
        if (Objects.isNull(searchResults)) {
            return false; // no response -> stop further searching
        }
        final LDAPControl[] returnedControls = searchResults.getResponseControls();
        if (Objects.isNull(returnedControls)) {
            return false; // no response control -> stop further searching
        }
        for (final LDAPControl control : returnedControls) {
            // Pattern matching for instanceof needs Java 16 or later.
            if (control instanceof final LDAPPagedResultsControl returnedResultsControl) {
                // determine, no more search windows/pages?
                if (Objects.isNull(returnedResultsControl.getContext())) {
                    LOG.debug(String.format("Search %s received last page %d", this.searchIdentifier, nrNextPage));
                    return false;
                }
                // copy the returned context into outgoing paged search control for next page
                pagedResultsControl.setContextBytes(returnedResultsControl.getContextBytes());
                return true;
            }
        }
        // Without a paged results control in the response, the current page is taken as the last.
        return false; // response control NOT found -> paged results not supported
    }

}
