package testsupport;

import netscape.ldap.LDAPConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInDirectoryServer;

/**
 * Runs the test class against the stand-in directory server, started in-process on free ports
 * with the test data, and a connection bound as the administrator.
 */
public abstract class StandInTest {
    public static final String BASE = "dc=example,dc=com";
    public static final String ADMIN = "cn=admin,dc=example,dc=com";
    public static final String ADMIN_PASSWORD = "secret";

    protected static StandInDirectoryServer server;
    protected static LDAPConnection conn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // the JVM, not the code, trusts the stand-in's self-signed certificate
        System.setProperty("javax.net.ssl.trustStore", StandInDirectoryServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInDirectoryServer.KEYSTORE_PASSWORD);
        server = start(false);
        conn = connect(server);
    }

    @AfterAll
    static void stopStandIn() {
        server.stop();
    }

    public static StandInDirectoryServer start(boolean conditionedOperations) throws Exception {
        StandInDirectoryServer standIn = new StandInDirectoryServer(0, 0, conditionedOperations,
                "src/test/resources/directory.ldif", "src/test/resources/targetsystems.ldif");
        standIn.start();
        return standIn;
    }

    public static LDAPConnection connect(StandInDirectoryServer standIn) throws Exception {
        LDAPConnection ldap = new LDAPConnection();
        ldap.connect(3, "127.0.0.1", standIn.getLdapPort(), ADMIN, ADMIN_PASSWORD);
        return ldap;
    }
}
