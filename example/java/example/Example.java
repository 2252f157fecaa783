/*
 * Runs one connection through an LDIF import, a DN listing and a lock round trip. The factory
 * hands out one pooled connection that serves every step and takes it back at the end. The lock
 * manager is built from the factory's own key, so it reaches the same server as the same user. The
 * entry it locks is expected to be created by the imported LDIF under ou=people of the given base.
 */
package example;

import com.siemens.ldap.DnPagedSearchEnumeration;
import com.siemens.ldap.LdapConnectionFactory;
import com.siemens.ldap.LdifImporter;
import com.siemens.ldapLock.entities.EntryLockContext;
import com.siemens.ldapLock.entities.LockMode;
import com.siemens.ldapLock.impl.EntryLockManager;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;

/**
 * The README's example: gets a pooled connection, imports an LDIF file, lists the DNs under the
 * base and locks and releases one entry.
 * Usage: Example host port bindDN password ldifFile baseDN
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        String base = args[5];
        LdapConnectionFactory factory = new LdapConnectionFactory(host, port, false, args[2], args[3]);
        LDAPConnection conn = factory.getLDAPConnection();
        System.out.println("Connected to " + host + ":" + port + " as " + conn.getAuthenticationDN());

        new LdifImporter(conn).importFromFile(args[4]);
        System.out.println("Imported " + args[4]);

        // The third argument is the size limit, where 0 lets the tests in PagedSearchTest get all
        // ten entries, and the fourth is the page size, so a larger tree is fetched two DNs per
        // page.
        DnPagedSearchEnumeration dns = new DnPagedSearchEnumeration(conn, null, 0, 2);
        // In LDAP the attribute list "1.1" asks the server for no attributes, so only DNs come
        // back, which is all a DN enumeration needs.
        dns.startSearch(base, "(objectClass=*)", new String[] { "1.1" }, null, true);
        while (dns.hasMoreElements()) {
            System.out.println("  " + dns.nextElement());
        }

        // This DN only exists if the LDIF file above created it; otherwise the lock and the reads
        // below fail.
        String dn = "cn=Anna Beispiel,ou=people," + base;
        EntryLockManager locks = new EntryLockManager(new EntryLockContext(factory.getConnKey(), base), conn);
        // The owner "uid-anna" and the lock name "example-lock" must be given again unchanged to
        // releaseLock below.
        locks.lockEntry(dn, "uid-anna", "example-lock", LockMode.PESSIMISTIC_WRITE, 60000L);
        // Both lock attributes are read straight from the entry, so the printout shows what the
        // lock manager stored on the server.
        printLock("Locked", conn.read(dn, new String[] { "dxrLockID", "dxrLockLeaseTime" }));
        locks.releaseLock(dn, "uid-anna", "example-lock");
        printLock("Released", conn.read(dn, new String[] { "dxrLockID", "dxrLockLeaseTime" }));

        // Handing the connection back lets a later factory with equal parameters reuse it.
        factory.returnLdapConnection(conn);
    }

    private static void printLock(String step, LDAPEntry entry) {
        System.out.println(step + " " + entry.getDN() + ": dxrLockID=" + entry.getAttribute("dxrLockID")
                + ", dxrLockLeaseTime=" + entry.getAttribute("dxrLockLeaseTime"));
    }
}
