package testsupport;

import netscape.ldap.LDAPConnection;

import standin.StandInDirectoryServer;

/**
 * Starts the stand-in directory server in-process on free ports with the test data.
 */
public final class StandIn {
    public static final String BASE = "dc=example,dc=com";
    public static final String ADMIN = "cn=admin,dc=example,dc=com";
    public static final String ADMIN_PASSWORD = "secret";

    private StandIn() {
    }

    public static StandInDirectoryServer start(boolean conditionedOperations, String... ldifFiles) throws Exception {
        String[] files = new String[ldifFiles.length + 1];
        files[0] = "src/test/resources/directory.ldif";
        for (int i = 0; i < ldifFiles.length; i++) {
            files[i + 1] = "src/test/resources/" + ldifFiles[i];
        }
        StandInDirectoryServer server = new StandInDirectoryServer(0, 0, conditionedOperations, files);
        server.start();
        return server;
    }

    /**
     * A plain connection bound as the administrator.
     */
    public static LDAPConnection connect(StandInDirectoryServer server) throws Exception {
        LDAPConnection conn = new LDAPConnection();
        conn.connect(3, "127.0.0.1", server.getLdapPort(), ADMIN, ADMIN_PASSWORD);
        return conn;
    }
}
