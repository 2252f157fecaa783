package com.siemens.ldap;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;

import siemens.ldap.controls.LDAPSessionIdentifierControl;

/**
 * Enumeration returning the distinguished names of all entries returned by a paged search.
 */
public class DnPagedSearchEnumeration extends AbstractPagedSearchEnumeration<String> {

    /**
     * Constructor with underlying LDAP connection, default maximum sizelimit unlimited and default {@code pagesize}.
     *
     * @param ld                active LDAP connection
     */
    public DnPagedSearchEnumeration(LDAPConnection ld) {
        // pagesize 0 is passed here, replacing the field default of 100. checkNeededControls is
        // then asked without paging, but a paged results control of size 0 is still created.
        super(ld, null, 0, 0);
    }

    /**
     * {@code Constructor} with underlying LDAP connection, default maximum sizelimit unlimited and default
     * {@code pagesize}.
     *
     * @param ld                active LDAP connection
     * @param sessionIdCtrl     optional SessionIdControl to be added to each search request
     */
    public DnPagedSearchEnumeration(LDAPConnection ld, LDAPSessionIdentifierControl sessionIdCtrl) {
        super(ld, sessionIdCtrl, 0, 0);
    }

    /**
     * Constructor with underlying LDAP connection and default {@code pagesize}.
     *
     * @param ld                active LDAP connection
     * @param sessionIdCtrl     optional SessionIdControl to be added to each search request
     * @param sizelimit         search size limit (0 = unlimited)
     */

    public DnPagedSearchEnumeration(LDAPConnection ld, LDAPSessionIdentifierControl sessionIdCtrl, int sizelimit) {
        this(ld, sessionIdCtrl);
        // Setting this after the chained constructor takes effect because sizelimit is read only
        // in startSearch.
        this.sizelimit = sizelimit;
    }

    /**
     * Constructor with underlying LDAP connection. If parameter {@code pagesize} given with value greater 0, page wise
     * searching with maximum of {@code pagesize} results will be performed. If parameter {@code sizelimit} is given
     * with value greater 0, only the first {@code sizelimit} results will be returned. Both parameters may be used
     * together.
     *
     * @param ld                active LDAP connection
     * @param sessionIdCtrl     optional SessionIdControl to be added to each search request
     * @param sizelimit
     *            search size limit (0 = unlimited)
     * @param pagesize
     *            requested pagesize (how many entries in each page are we aiming to get)
     */

    public DnPagedSearchEnumeration(LDAPConnection ld, LDAPSessionIdentifierControl sessionIdCtrl, int sizelimit,
            int pagesize) {
        this(ld, sessionIdCtrl, sizelimit);
        this.pagesize = pagesize;

    }

    @Override
    protected String toRequestedType(LDAPEntry ldapEntry) {
        // ldapEntry is null when nextElement is called with no entry read ahead, and getDN then
        // throws NullPointerException.
        return ldapEntry.getDN();
    }

}
