package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;

import siemens.ldap.controls.LDAPSessionIdentifierControl;

/**
 * Paged search enumeration returning the LDAP entries as they are.
 */
public class LdapPagedSearchEnumeration extends AbstractPagedSearchEnumeration<LDAPEntry> {

    /**
     * Named after AbstractPagedSearchEnumeration, so this class logs under the base class's name.
     */
    public static final LogSupport LOG = LogSupport.forName(AbstractPagedSearchEnumeration.class);

    public LdapPagedSearchEnumeration(final LDAPConnection ld, final LDAPSessionIdentifierControl sessionIdCtrl) {
        // Passes 0 for both size limit and page size; the base class decides what zero means.
        this(ld, sessionIdCtrl, 0, 0);
    }

    /**
     * Constructor with size limit and page size.
     *
     * @param ld            LDAPConnection
     * @param sessionIdCtrl Session control
     */
    public LdapPagedSearchEnumeration(final LDAPConnection ld,
                                         final LDAPSessionIdentifierControl sessionIdCtrl,
                                         int sizelimit,
                                         int pagesize) {
        super(ld, sessionIdCtrl, sizelimit, pagesize);
    }

    /**
     * Entries are passed through unchanged.
     */
    @Override
    protected LDAPEntry toRequestedType(final LDAPEntry ldapEntry) {
        return ldapEntry;
    }
}
