/*
 * Runs a subtree search one page at a time with a paged results control, collecting each page's
 * entries into a list supplied by the caller. The caller calls searchNextEntries repeatedly and
 * passes back the LDAPSearchResults from the previous call. The first call builds the search
 * constraints once; each later call uses checkResponse to copy the server's cookie into the paged
 * control before searching again, until a null return signals the end. A session identifier
 * control and an optional sort control go with every page, and messages go to the PrintWriter when
 * one was given, otherwise to the logger.
 */
package com.siemens.ldap;

import com.siemens.idm.jini.util.logging.LogSupport;

import java.io.PrintWriter;
import java.util.List;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.controls.LDAPSortControl;

import siemens.ldap.controls.LDAPPagedResultsControl;
import siemens.ldap.controls.LDAPSessionIdentifierControl;

public class LdapPagedSearch {

    /**
     * Built on the first searchNextEntries call and reused for all later pages, so the sort
     * control and maxResults passed to later calls have no effect.
     */
    private LDAPSearchConstraints searchConstr = null;
    /**
     * Holds the paging cookie between calls; checkResponse updates it from each response.
     */
    private LDAPPagedResultsControl pagedResultsControl = null;
    private LDAPConnection ldap = null;
    /**
     * When non-null, status and error messages are printed here instead of being logged.
     */
    private PrintWriter out = null;

    /**
     * Sent with every page when non-null. If none was given, the first search fills it from the
     * connection's server controls option.
     */
    private LDAPSessionIdentifierControl sidCtrl = null;

    private static final LogSupport logger = LogSupport.getInstance(LdapPagedSearch.class);

    public LdapPagedSearch(LDAPConnection ld) {
        ldap = ld;
    }

    public LdapPagedSearch(LDAPConnection ld, LDAPSessionIdentifierControl sessionIdCtrl) {
        ldap = ld;
        sidCtrl = sessionIdCtrl;
    }

    public LdapPagedSearch(LDAPConnection ld, PrintWriter pw, int size_limit) {
        ldap = ld;
        out = pw;
    }

    public LdapPagedSearch(LDAPConnection ld, LDAPSessionIdentifierControl sessionIdCtrl
            , boolean pagingOnly, int size_limit) {
        this(ld, sessionIdCtrl);
    }

    /**
     * Clears entries first, so the list holds only the current page. Returns the results to pass
     * into the next call, or null once the last page was reached or the unpaged fallback search
     * ran. Any other failure throws an Exception carrying the error text.
     */
    public LDAPSearchResults searchNextEntries(String searchBase,
                                        String ldapFilter,
                                        String[] reqAttrs,
                                        LDAPSortControl sortCtrl,
                                        LDAPSearchResults searchRes,
                                        List<LDAPEntry> entries,
                                        int maxResults) throws Exception {
        entries.clear();
        // Only the first call configures paging, and maxResults becomes the page size, so 500
        // requests pages of up to 500 entries.
        if (searchConstr == null) {
            pagedResultsControl = new LDAPPagedResultsControl(maxResults);
            pagedResultsControl.setSize(maxResults);

            searchConstr = new LDAPSearchConstraints();
            searchConstr.setMaxResults(0);

            if (sidCtrl == null) {
                sidCtrl = getSessionControlFromOptions();
            }

            // The paged control is always placed first, followed by the sort control and then the
            // session control when present.
            if (sidCtrl == null) {
                 if (sortCtrl != null) {
                     searchConstr.setServerControls(
                         new LDAPControl[] {pagedResultsControl,sortCtrl});
                 } else {
                     searchConstr.setServerControls(pagedResultsControl);
                 }
            } else {
                 if (sortCtrl != null) {
                     searchConstr.setServerControls(new LDAPControl[]
                             {pagedResultsControl,sortCtrl,sidCtrl});
                 } else {
                     searchConstr.setServerControls(new LDAPControl[]
                             {pagedResultsControl,sidCtrl});
                 }

            }
        }
        try {
            // A null searchRes starts the search. Otherwise checkResponse decides whether another
            // page follows; a false answer returns null without searching.
            if (searchRes == null || checkResponse(searchRes)) {

                searchRes = ldap.search(searchBase, LDAPConnection.SCOPE_SUB,
                        ldapFilter, reqAttrs, false, searchConstr);
                addEntries(searchRes, entries);
            }
            else {
                searchRes = null;
            }
        }
        catch (Exception e) {
            String msg;
            if (e instanceof LDAPException) {
                msg = e.toString();
            } else {
                msg = e.getMessage();
            }
            if (out != null) {
                out.println("Error while searching entries with searchbase '"+searchBase
                        + "' and filter '" + ldapFilter + "'; error: " + msg);
            } else {
                logger.warning("Error while searching entries with searchbase '"+searchBase
                        + "' and filter '" + ldapFilter + "'; error: " + msg);
            }

            // cannot handle LDAPPagedResultsControl:
            if (e instanceof LDAPException &&
                    ((LDAPException)e).getLDAPResultCode() == LDAPException.UNAVAILABLE_CRITICAL_EXTENSION) {
                // Retries once with no constraints, so without paging, sort or session control,
                // adding all entries and returning null so the caller stops paging. If the retry
                // also fails, that error is reported and the original error is thrown below.
                try {
                    LDAPSearchResults res = ldap.search(searchBase, LDAPConnection.SCOPE_SUB
                        , ldapFilter, reqAttrs, false);
                    addEntries(res, entries);
                    return null;
                } catch (Exception ex) {
                    if (out != null) {
                        out.println("Error while searching entries again (without paging and size"
                            + " limit) with searchbase '"+searchBase
                            + "' and filter '" + ldapFilter + "'; error: " + ex.toString());
                    } else {
                        logger.warning("Error while searching entries again (without paging and size"
                            + " limit) with searchbase '"+searchBase
                            + "' and filter '" + ldapFilter + "'; error: " + ex.toString());
                    }
                }

            }
            // Also reached for errors raised by checkResponse, such as a response that lacks a
            // paged results control.
            throw new Exception("Searching for entries failed; error: " + msg);
        }
        return searchRes;
    }

    /**
     * Uses the first LDAPPagedResultsControl among the response controls. A null context means the
     * last page was reached and gives false; otherwise its cookie bytes are copied into
     * pagedResultsControl and true is returned. A response with no such control throws.
     */
    private boolean checkResponse(LDAPSearchResults searchRes) throws Exception {
        LDAPControl [] returnedControls = searchRes.getResponseControls();
        LDAPPagedResultsControl response = null;
        if ( returnedControls != null ) {
            for ( int i = 0; i < returnedControls.length; i++ ) {
                if (returnedControls[ i ] instanceof LDAPPagedResultsControl ) {
                    // Response should be a control of this class
                    response = (LDAPPagedResultsControl) returnedControls[ i ];
                    // If there was no cookie, the size limit has been reached, and there are no further pages
                    if (response.getContext() == null) {
                        if (out != null) {
                            out.println("Null context: last page reached. Processing of simple "
                                    + "paged results finished.");
                        } else {
                            logger.finest("Null context: last page reached. Processing of simple "
                                    + "paged results finished.");
                        }
                        return false;
                    } else {
                        pagedResultsControl.setContextBytes(response.getContextBytes());

                        byte[] cookie = response.getContextBytes();
                        // The cookie is shown as signed decimal bytes separated by spaces, so
                        // bytes 12 and -3 give "12 -3 ".
                        String cookieDisplay = "";
                        for ( int j = 0; j < cookie.length; j++ ) {
                               cookieDisplay = cookieDisplay + cookie[ j ] + " ";
                            }
                        if (out != null) {
                            out.println("Setting cookie="+cookieDisplay+" for next search.");
                        } else {
                            logger.finest("Setting cookie="+cookieDisplay+" for next search.");
                        }
                    }
                    return true;
                }
            }
        }
        throw new Exception("No LDAPPagedResultsControl returned by the server. Processing of "
                + "simple paged results aborted.");
    }

    /**
     * A null result set adds nothing. Elements that are LDAPException objects instead of entries
     * are logged with their message and result code and then skipped, so collection continues with
     * the rest.
     */
    private void addEntries(LDAPSearchResults res, List<LDAPEntry> entries)
            throws LDAPException {
        if (res != null) {
            while(res.hasMoreElements()) {
                Object entry = res.nextElement();
                if (entry instanceof LDAPException) {
                    logger.warning("addEntries: LdapException: "
                            + ((LDAPException)entry).getLDAPErrorMessage()
                            + " rc: " + ((LDAPException)entry).getLDAPResultCode());
                } else {
                    entries.add((LDAPEntry)entry);
                }
            }
        }
    }

    /**
     * The server controls option may hold one control or an array. Matches by class rather than
     * by ID and takes the first match. Returns null if none is found or the option cannot be read.
     */
    private LDAPSessionIdentifierControl getSessionControlFromOptions() {
        LDAPSessionIdentifierControl sessionControl = null;
        try {
            Object controls = ldap.getOption(LDAPConnection.SERVERCONTROLS);
            LDAPControl[] serverControls = null;
            // A single control is wrapped in a one-element array so that both shapes of the option
            // go through the same loop.
            if (controls instanceof LDAPControl) {
                serverControls = new LDAPControl[]{(LDAPControl)controls};
            } else if (controls instanceof LDAPControl[]) {
                serverControls = (LDAPControl[]) controls;
            }
            if (serverControls != null) {
                for (LDAPControl serverControl : serverControls) {
                    if (serverControl instanceof LDAPSessionIdentifierControl) {
                        sessionControl = (LDAPSessionIdentifierControl) serverControl;
                        break;
                    }
                }
            }
        } catch (LDAPException e) {
            sessionControl = null;
        }
        return sessionControl;
    }
}
