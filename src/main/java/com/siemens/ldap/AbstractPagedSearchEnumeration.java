package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;

import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv3;
import netscape.ldap.controls.LDAPSortControl;

import siemens.ldap.controls.LDAPPagedResultsControl;
import siemens.ldap.controls.LDAPSessionIdentifierControl;

/**
 * Abstract class for an enumeration returned by a paged search.<br>
 * <br>
 * Derived classes must implement {@link #toRequestedType(LDAPEntry)}; the search itself is started with
 * {@code startSearch}:
 * <ul>
 * <li>Method {@link #toRequestedType(LDAPEntry)} must be implemented in such a way to actually create and return the
 * type declared.<br>
 * E.g.<br>
 * <i>
 * <pre>
 *  <code>@Override
 *  protected String toRequestedType(LDAPEntry entry) {
 *      return (entry != null) ? entry.getDN() : null;
 *  }</code>
 * </pre>
 * to return the DN of the LDAP entry.</i></li>
 * </ul>
 *
 * @param <T>
 *            type created from next entry
 */
public abstract class AbstractPagedSearchEnumeration<T> implements Enumeration<T> {
    /**
     * Logging support instance.
     */
    public static final LogSupport LOG = LogSupport.forName(AbstractPagedSearchEnumeration.class);

    /**
     * Search constraints for paged result set.
     */
    protected LDAPSearchConstraints searchConstr = new LDAPSearchConstraints();
    /**
     * Reference to (outgoing to server) paged results control.
     */

    protected LDAPPagedResultsControl pagedResultsControl = null;
    /**
     * LDAP connection for the paged search.
     */
    protected LDAPConnection ldapCon = null;
    /**
     * Session ID control.
     */
    protected LDAPSessionIdentifierControl sidCtrl = null;
    /**
     * Maximum number of entries to find.
     */
    protected int sizelimit = 0;
    /**
     * Requested pagesize.
     */
    protected int pagesize = 100;

    // -------- parameters describing the actual search request --------
    /**
     * Search scope for the paged search.
     */
    protected int scope = LDAPv3.SCOPE_SUB;
    /**
     * LDAP search base for the paged search.
     */
    protected String searchBase;
    /**
     * LDAP filter for the paged search.
     */
    protected String ldapFilter;
    /**
     * Array of attributes to be returned (may be NULL to request ALL attributes).
     */
    protected String[] reqAttrs;

    // -------- variables to hold session information --------
    /**
     * Copy of the search base used for logging.
     */
    protected String searchBase4Log = "";
    /**
     * Copy of the search filter used for logging.
     */
    protected String filter4Log = "";
    /**
     * Counter used to build unique search identifiers.
     */
    protected static AtomicInteger instanceNr = new AtomicInteger(1);
    /**
     * Unique search identifier.
     */
    protected String searchIdentifier = "";

    // -------- variables to hold state of the paged search --------
    /**
     * Reference to the results of the paged search.
     */
    protected LDAPSearchResults searchRes = null;
    /**
     * Flag whether the sizelimit was exceeded.
     */
    protected boolean sizelimitExceeded = false;
    /**
     * Next returnable entry in the search result set.
     */
    protected LDAPEntry nextEntry = null;
    /**
     * Copy of the last LDAP exception for later inspection.
     */
    protected LDAPException lastException = null;

    // -------- variables to hold statistical information --------
    /**
     * Counter of pages processed.
     */
    int nrNextPage = 0;
    /**
     * Number of entries returned.
     */
    long nrEntriesFound = 0;

    /**
     * Checks, whether the caller received a {@code LDAPException.SIZE_LIMIT_EXCEEDED} error, and thus the search result
     * is incomplete.
     *
     * @return true in case that the sizelimit was exceeded by the underlying LDAP Server.
     */
    public boolean isSizelimitExceeded() {
        return sizelimitExceeded;
    }

    /**
     * Returns the last LDAP exception thrown in an internal call to the LDAP search.
     *
     * @return Returns the last {@link LDAPException} thrown in {@code hasMoreElements()} or null if no error occurred.
     */
    public LDAPException getLastException() {
        return lastException;
    }

    /**
     * Constructor.
     *
     * @param ld                active LDAP connection
     * @param sessionIdCtrl     optional SessionIdControl being to be added to each search request
     * @param sizelimit         search size limit (0 = unlimited)
     * @param pagesize          requested pagesize (how many entries in each page are we aiming to get)
     */

    public AbstractPagedSearchEnumeration(LDAPConnection ld, LDAPSessionIdentifierControl sessionIdCtrl,
            int sizelimit, int pagesize) {
        // These fields are read only when startSearch runs, so subclass constructors may still
        // overwrite them after this call.
        this.ldapCon = ld;
        this.sidCtrl = sessionIdCtrl;

        this.sizelimit = sizelimit;
        this.pagesize = pagesize;
    }

    /**
     * Start the paged result set search. May be called only once.
     *
     * @param searchBase
     *            LDAP Directory Search Base
     * @param ldapFilter
     *            LDAP Filter to specify the result entries.
     * @param reqAttrs
     *            optional array of requested attributes of result entries (null = all attributes).
     * @param sortAttrs
     *            optional array of attributenames to be used in sorting (null = no sorting).
     * @param ascending
     *            sorting order ascending or descending.
     * @throws LDAPException
     *             LDAP exception
     */
    public void startSearch(String searchBase, String ldapFilter, String[] reqAttrs, String[] sortAttrs, boolean ascending)
            throws LDAPException {
        this.searchBase = searchBase;
        this.ldapFilter = ldapFilter;
        this.reqAttrs = reqAttrs;
        // copy search base and first few chars of the filter for logging purposes
        this.searchBase4Log = searchBase;
        // ldapFilter must not be null. Only the first 100 characters are kept for logging, so a
        // 250-character filter shows characters 0 to 99.
        this.filter4Log = ldapFilter.substring(0, Math.min(100, ldapFilter.length()));
        // The counter is static and atomic, so identifiers such as "PgdSrch1" and "PgdSrch2" stay
        // distinct across all instances and threads of this class. GenericPagedSearch counts
        // separately and can produce the same names.
        this.searchIdentifier = ("PgdSrch" + instanceNr.getAndIncrement());
        LOG.info(String.format("Starting paged search %s with base='%s', filter='%s' ...", this.searchIdentifier,
                this.searchBase4Log, this.filter4Log));

        // This must run before the first page, because it places the paged results control into
        // searchConstr, which every page request reuses.
        prepareSearchControls(ldapCon, sortAttrs, pagesize, sizelimit, ascending);
        // The session control is set on the connection before the first page is requested.
        if (sidCtrl != null) {
            LdapConvenience.setLdapSessionControl(sidCtrl, ldapCon);
        }

        // read first page
        getNextPageAndReadFirstEntry();
    }
    // =============================================================================
    // Access to next entry or next page
    // =============================================================================

    @Override
    public boolean hasMoreElements() {
        // An entry is already read ahead and not yet taken, so repeated calls do not advance the
        // enumeration.
        if (nextEntry != null) {
            return true;
        }
        // searchRes is null before startSearch and after a failed page request, which ends the
        // enumeration.
        if (searchRes == null) {
            return false;
        }
        // read over next page break, if results remain on current page (e.g. due to sizelimit)
        if (preReadNextEntry()) {
            return true;
        }
        // an exceeded size limit ends the enumeration, even if the server offers a next page
        if (sizelimitExceeded) {
            return false;
        }
        // update response control, return if no more page available
        if (!checkResponseUpdateResultsControl(searchRes)) {
            return false;
        }
        return getNextPageAndReadFirstEntry();
    }

    @Override
    public T nextElement() {
        // Clearing nextEntry makes the next hasMoreElements read ahead. Without a prior true from
        // hasMoreElements, toRequestedType receives null; no NoSuchElementException is thrown.
        LDAPEntry toReturn = this.nextEntry;
        this.nextEntry = null;
        return toRequestedType(toReturn);
    }

    /**
     * Method to convert or adapt the next element of the paged result set to the desired return type "T". This method
     * shall NOT throw any exceptions and rather return a NULL value or throw in {@link #hasMoreElements()} any
     * exception thrown here.
     *
     * @param ldapEntry
     *            next element
     * @return desired return type representing the next element of the resultset
     */
    protected abstract T toRequestedType(LDAPEntry ldapEntry);

    /**
     * Loads the next page results for the paged result search, counts the number of entries and loads the first entry
     * into "nextEntry" to be consumed or reviewed by calls to {@code nextElement()}.
     *
     * @return true in case a new nextEntry is available or false otherwise
     */
    protected boolean getNextPageAndReadFirstEntry() {
        // The page counter rises before the request, so a failed request still counts as a page.
        LOG.info(String.format("Reading page %d for search %s ...", ++this.nrNextPage, searchIdentifier));
        // get data for next page using the actual paged results control and read first entry to enumerate
        try {
            searchRes = ldapCon.search(searchBase, scope, ldapFilter, reqAttrs, false, searchConstr);
            return preReadNextEntry(); // pre-read first entry of the next page
        } catch (LDAPException e) {
            lastException = e;
            // Together with nextEntry being null, this makes every later hasMoreElements return
            // false.
            searchRes = null; // return null values denoting no more elements i.e. cause the enumeration to stop
            LOG.error(String.format("LDAPException in paged search %s with searchBase='%s', filter='%s',"
                    + " LDAP result code = %s: %s",
                    searchIdentifier, searchBase, filter4Log, e.errorCodeToString(), e.getLDAPErrorMessage()));
            return false;
        }
    }

    /**
     * Read the next entry to be returned by calls to nextElement() or hasMoreEntries().
     *
     * @return true in case a new nextEntry is available or false otherwise
     */
    protected boolean preReadNextEntry() {
        // Callers invoke this only while nextEntry is null. So when no entry is left, nextEntry
        // stays null and false is returned.
        try {
            if ((searchRes != null) && searchRes.hasMoreElements()) {
                nextEntry = searchRes.next();
                nrEntriesFound++;
            }
        } catch (LDAPException e) {
            // analyze and log the error
            if (LDAPException.SIZE_LIMIT_EXCEEDED == e.getLDAPResultCode()) {
                sizelimitExceeded = true;
                nextEntry = null; // return null values denoting no more elements; cause the enumeration to stop
                LOG.info(String.format("Sizelimit exceeded for paged search %s; sizelimit was: %d.",
                        this.searchIdentifier, sizelimit));
                return false;
            } else {
                // Other errors are kept for getLastException but do not stop the enumeration.
                // The rest of the current page is read on.
                lastException = e;
                LOG.error(String.format("LDAPException reading next element of paged search %s."
                        + " LDAP result code = %s: %s",
                        searchIdentifier, e.errorCodeToString(), e.getLDAPErrorMessage()));
                return preReadNextEntry();
            }
        }
        return (nextEntry != null);
    }

    /**
     * Prepare the search constraints and needed controls that are sent to the server: paging, sorting...
     *
     * @param con
     *            LDAP connection for checking supported controls
     * @param sortAttrs
     *            one or more attribute name from which the name of the sort key is derived (value of cn, uid, ou are
     *            preferred) <br>
     *            may be null to denote that no server-side sorting required
     * @param pagesize
     *            requested pagesize (= maximum number of entries to query in each result window)
     * @param sizelimit
     *            maximum number of search results returned (0=unlimited)
     * @param ascending
     *            ascending order?
     * @return {@code true} iff all requested controls are available at connection to the server<br>
     * {@code false} if at least one requested control is NOT available and the request should be aborted
     * (or attempted without it).
     */
    protected boolean prepareSearchControls(LDAPConnection con, String[] sortAttrs, int pagesize, int sizelimit,
            boolean ascending) {
        // determine, which controls are available at the directory server
        if (!LdapUtils.checkNeededControls(con, pagesize > 0, sortAttrs != null)) {
            // not all requested control available
            return false;
        }

        // create sort control
        LDAPSortControl sortCtrl = sortAttrs != null ? LdapUtils.createSortControl(sortAttrs, ascending) : null;

        // create paged results control
        pagedResultsControl = new LDAPPagedResultsControl(pagesize);

        // store the server controls for later retrieval
        LDAPControl[] searchControls = (sortCtrl != null) ? new LDAPControl[] { sortCtrl, pagedResultsControl }
                : new LDAPControl[] { pagedResultsControl };
        searchConstr.setServerControls(searchControls);
        // Aliases are always dereferenced. A sizelimit of 0 imposes no size limit, and the time
        // limit of 0 imposes none either.
        searchConstr.setDereference(LDAPv3.DEREF_ALWAYS);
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
        if (searchResults == null) {
            return false; // no response -> stop further searching
        }
        // Without response controls there is no context for a further page, so this page is the
        // last.
        LDAPControl[] returnedControls = searchResults.getResponseControls();
        if (returnedControls == null) {
            return false; // no response control -> stop further searching
        }
        for (LDAPControl control : returnedControls) {
            if (control instanceof LDAPPagedResultsControl) {
                LDAPPagedResultsControl returnedResultsControl = (LDAPPagedResultsControl) control;
                // determine, no more search windows/pages?
                if (returnedResultsControl.getContext() == null) {
                    LOG.info(String.format("Search %s received last page %d", searchIdentifier, nrNextPage));
                    return false;
                }
                // copy the returned context into outgoing paged search control for next page
                pagedResultsControl.setContextBytes(returnedResultsControl.getContextBytes());
                return true;
            }
        }
        // With no paged results control in the response, paging is treated as unsupported and the
        // current page is the last.
        return false; // response control NOT found -> paged results not supported
    }

}
