/*
 * Exercises LdapConnectionFactory against the server from StandInTest: simple binds on the plain
 * and SSL ports, a bind profile read from XML, SASL EXTERNAL with a client certificate, and a
 * pooled connection that was disconnected. Pooling is checked by object identity: a new factory
 * with equal parameters hands back the connection returned earlier, while another user gets a
 * different one. whoAmI asks the server which DN a connection is really bound as, so each check
 * does not rest on what the client thinks.
 */
package com.siemens.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siemens.idm.jini.util.xml.XmlConfiguration;
import com.siemens.ldapConn.pool.ClientSSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPExtendedOperation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInDirectoryServer;
import testsupport.StandInTest;

class LdapConnectionFactoryTest extends StandInTest {
    private static final String HOST = "127.0.0.1";
    private static final String CLIENT_DN = "CN=client,OU=people,DC=example,DC=com";

    @TempDir
    static Path dir;

    /** The DN the server has authenticated the connection as, by the "Who am I?" operation. */
    private static String whoAmI(LDAPConnection conn) throws LDAPException {
        // The reply bytes are decoded as UTF-8 and have the form "dn:" plus the DN, which is why
        // the asserts prefix "dn:".
        byte[] value = conn.extendedOperation(new LDAPExtendedOperation("1.3.6.1.4.1.4203.1.11.3", null)).getValue();
        return new String(value, StandardCharsets.UTF_8);
    }

    private static long openFileCount() throws IOException {
        // Counts the entries of /proc/self/fd, the descriptors this process has open, so this
        // works only where /proc exists. The listing holds one descriptor of its own while
        // counting, but it does so on every call, so two counts still compare.
        try (Stream<Path> files = Files.list(Path.of("/proc/self/fd"))) {
            return files.count();
        }
    }

    @Test
    void plainSimpleBindIsPooledPerUser() throws Exception {
        LdapConnectionFactory admin = new LdapConnectionFactory(HOST, server.getLdapPort(), false, ADMIN,
                ADMIN_PASSWORD);
        LDAPConnection first = admin.getLDAPConnection();
        assertEquals("dn:" + ADMIN, whoAmI(first));
        admin.returnLdapConnection(first);

        LDAPConnection again = new LdapConnectionFactory(HOST, server.getLdapPort(), false, ADMIN,
                ADMIN_PASSWORD).getLDAPConnection();
        // Same object, not just an equal one: the first connection went back to the pool and the
        // new factory builds an identical key string.
        assertSame(first, again);

        LDAPConnection other = new LdapConnectionFactory(HOST, server.getLdapPort(), false,
                "cn=person1,ou=people,dc=example,dc=com", "pw1").getLDAPConnection();
        // Another user gives another key string, so the pool must not share the admin's
        // connection.
        assertNotSame(again, other);
        assertEquals("dn:cn=person1,ou=people,dc=example,dc=com", whoAmI(other));
    }

    @Test
    void wrongPasswordThrowsInvalidCredentials() {
        LdapConnectionFactory factory = new LdapConnectionFactory(HOST, server.getLdapPort(), false, ADMIN,
                "wrong");
        LDAPException e = assertThrows(LDAPException.class, factory::getLDAPConnection);
        // The bind fails inside getLDAPConnection and the server's result code comes through
        // unchanged.
        assertEquals(LDAPException.INVALID_CREDENTIALS, e.getLDAPResultCode());
    }

    @Test
    void bindProfileGivesHostPortAndUserAndDefaultsPortTo389() throws Exception {
        File profile = dir.resolve("profile.xml").toFile();
        Files.writeString(profile.toPath(), "<bindProfile><host>" + HOST + "</host><port>" + server.getLdapPort()
                + "</port><ssl>false</ssl><user>cn=person2,ou=people,dc=example,dc=com</user></bindProfile>");
        LDAPConnection conn = new LdapConnectionFactory(new XmlConfiguration(profile), "pw2").getLDAPConnection();
        assertEquals("dn:cn=person2,ou=people,dc=example,dc=com", whoAmI(conn));

        Files.writeString(profile.toPath(), "<bindProfile><host>" + HOST + "</host></bindProfile>");
        // The profile has no port, so 389 is used; a null password is fine here because getConnKey
        // does not connect.
        assertEquals(389, new LdapConnectionFactory(new XmlConfiguration(profile), null).getConnKey().getPort());
    }

    @Test
    void sslWithSimpleBind() throws Exception {
        LDAPConnection conn = new LdapConnectionFactory(HOST, server.getLdapsPort(), true,
                "cn=person3,ou=people,dc=example,dc=com", "pw3").getLDAPConnection();
        assertEquals("dn:cn=person3,ou=people,dc=example,dc=com", whoAmI(conn));
    }

    @Test
    void clientCertificateWithSaslExternal() throws Exception {
        String keyStore = dir.resolve("client.jks").toString();
        // keytool makes an RSA key pair whose subject is CLIENT_DN, valid for two days, in a JKS
        // store that the factory then uses as its keystore.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "client", "-keyalg", "RSA", "-dname", CLIENT_DN, "-validity", "2", "-storetype", "JKS",
                "-keystore", keyStore, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        // The password is null and client SSL is on, so the bind relies on the certificate; the
        // server's own keystore serves as the trust store so the client accepts the server
        // certificate.
        LdapConnectionFactory factory = new LdapConnectionFactory(HOST, server.getLdapsPort(), true, CLIENT_DN, null,
                true, keyStore, "changeit", StandInDirectoryServer.KEYSTORE, StandInDirectoryServer.KEYSTORE_PASSWORD);
        LDAPConnection external = factory.getLDAPConnection();
        assertEquals("dn:" + CLIENT_DN, whoAmI(external));

        // the store files are closed again once the socket factory is built
        long openFiles = openFileCount();
        // Ten builds make a descriptor left open per call show up as a different count.
        for (int i = 0; i < 10; i++) {
            assertNotNull(new ClientSSLSocketFactory().initSocketFactory(factory.getConnKey()));
        }
        assertEquals(openFiles, openFileCount());

        LdapConnectionFactory missingStore = new LdapConnectionFactory(HOST, server.getLdapsPort(), true, CLIENT_DN,
                null, true, dir.resolve("missing.jks").toString(), "changeit", StandInDirectoryServer.KEYSTORE,
                StandInDirectoryServer.KEYSTORE_PASSWORD);
        // A keystore path that does not exist makes the connect fail; any exception type passes.
        assertThrows(Exception.class, missingStore::getLDAPConnection);
    }

    @Test
    void disconnectedPooledConnectionComesBackConnected() throws Exception {
        LdapConnectionFactory factory = new LdapConnectionFactory(HOST, server.getLdapPort(), false,
                "cn=person4,ou=people,dc=example,dc=com", "pw4");
        LDAPConnection conn = factory.getLDAPConnection();
        // The connection is dropped before it goes back, so the next get has to hand out a
        // connection that is connected and bound as person4 again.
        conn.disconnect();
        factory.returnLdapConnection(conn);

        LDAPConnection renewed = factory.getLDAPConnection();
        assertTrue(renewed.isConnected());
        assertEquals("dn:cn=person4,ou=people,dc=example,dc=com", whoAmI(renewed));
    }
}
