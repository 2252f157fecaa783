/*
 * Stand-in for the maker's LDAP controls library, which can't be had: the maximum paging timeout
 * control, a non-critical control without a value. Its OID on the original server is not known
 * here, so OID below is a placeholder; a server that does not know a non-critical control
 * ignores it.
 */
package siemens.ldap.controls;

import netscape.ldap.LDAPControl;

public class LDAPMaximumPagingTimeoutControl extends LDAPControl {
    private static final long serialVersionUID = 1L;

    /** Placeholder OID, not the original server's. */
    public static final String OID = "1.3.6.1.4.1.99999.1.1";

    public LDAPMaximumPagingTimeoutControl() {
        super(OID, false, null);
    }
}
