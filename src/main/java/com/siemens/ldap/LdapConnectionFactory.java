package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.idm.jini.util.xml.XmlConfiguration;
import com.siemens.ldapConn.pool.Key;
import com.siemens.ldapConn.pool.KeyedPoolableLdapConnectionFactory;
import com.siemens.ldapConn.pool.entities.LdapConnectionWrapper;
import com.siemens.pool.api.PoolManager;
import com.siemens.pool.impl.PoolManagerFactoryImpl;

import java.util.Objects;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

/**
 * Factory for LDAPConnections. Uses a shared pool of LDAPConnections and provides them on request for given credentials
 * (host,port,user). These connections are retrieved from the pool manager.
 * 
 *
 */
public class LdapConnectionFactory {
    private static final LogSupport LOG = LogSupport.forName(LdapConnectionFactory.class);
    private static final String POOL_TYPE = "LDAP";

    /**
     * Guards creation of the single static poolManager that all factories share.
     */
    static final Object lockPoolManagerCreation = new Object();

    static volatile PoolManager poolManager;

    protected Key connKey = null;
    protected String host;
    protected int port;
    protected boolean isSsl;
    protected String user;
    protected String password;
    
    /**
     * 
     * @return connKey to access  LDAP connection factory key
     */
    public Key getConnKey() {
        return connKey;
    }

    /**
     * Standard constructor.
     * 
     * @param host                  Host from where LDAP connections should be retrieved
     * @param port                  Port to use
     * @param isSsl                 Should we use SSL?
     * @param user                  User for the connection
     * @param password              Password for the connection
     */
    public LdapConnectionFactory(final String host, final int port, final boolean isSsl, final String user,
            final String password) {
        super();
        // Only connKey carries the parameters here. With this constructor the host, port, isSsl,
        // user and password fields stay unset.
        connKey = new Key(host, port, user, password, isSsl);
        init();
    }

    /**
     * Standard constructor.
     * 
     * @param host                  Host from where LDAP connections should be retrieved
     * @param port                  Port to use
     * @param isSsl                 Should we use SSL?
     * @param user                  User for the connection
     * @param password              Password for the connection
     * @param clientSSL             Should be use client SSL.
     * @param keyStore              Key Store 
     * @param keyStorePassword      Key Store PW
     * @param trustStore            Trust Store
     * @param trustStorePassword    Trust Store PW
     */
    public LdapConnectionFactory(final String host, final int port, final boolean isSsl, final String user,
            final String password, final boolean clientSSL, final String keyStore, final String keyStorePassword,
            final String trustStore, final String trustStorePassword) {
        super();
        connKey = new Key(host, port, user, password, isSsl, clientSSL, keyStore, keyStorePassword, trustStore,
                    trustStorePassword);
        init();
    }

    /**
     * Alternative constructor.
     * 
     * @param bindProfile   {@link XmlConfiguration} to use for creating. Values are taken from the following tags of the XML:
     *                      host, ssl, port, user
     * @param password      Password for connection
     */
    public LdapConnectionFactory(final XmlConfiguration bindProfile, final String password) {
        super();
        this.host = bindProfile.getProperty("host");
        // Missing tags give port 389, no SSL and a null user. The port stays 389 even when ssl is
        // true.
        this.port = bindProfile.getPropertyInt("port", 389);
        this.isSsl = bindProfile.getPropertyBoolean("ssl", false);
        this.user = bindProfile.getProperty("user", null);
        this.password = password;
        connKey = new Key(this.host, this.port, this.user, this.password, this.isSsl);
        init();
    }

    private void init() {
        if (Objects.nonNull(poolManager)) {
            return;
        }
        synchronized (lockPoolManagerCreation) {
            // Checked again inside the lock, so concurrent constructors create only one pool
            // manager.
            if (Objects.nonNull(poolManager)) {
                return;
            }
            // poolManager is assigned only once the pool specification is added. If adding fails,
            // the log shows it and the next constructor tries again.
            final PoolManager manager = new PoolManagerFactoryImpl().createPoolManager();
            try {
                // The pool type is registered by class name, which is loaded through this class's
                // class loader.
                manager.addPoolSpecification(POOL_TYPE, KeyedPoolableLdapConnectionFactory.class.getCanonicalName(),
                        getClass().getClassLoader());
                poolManager = manager;
            } catch (final Exception e) {
                LOG.error(String.format("%s adding pool of type %s: %s", e.getClass().getSimpleName(), POOL_TYPE,
                        e.getMessage()));
            }
        }
    }

    /**
     * Fetch a new or unused LDAP connection from pool.
     * 
     * @return Existing connection for given credentials
     * @throws Exception if obtaining the connection from pool fails
     */
    public LDAPConnection getLDAPConnection() throws Exception {
        if (Objects.isNull(poolManager)) {
            throw new Exception("No Pool Manager");
        }
        if (Objects.isNull(connKey)) {
            LOG.error("Unable to get LDAP connection because of missing connection parameters.");
            throw new Exception("No connection Parameters");
        }
        try {
            // The pool hands out a wrapper, but callers receive the bare connection. They give it
            // back through returnLdapConnection, which uses this factory's connKey.
            return ((LdapConnectionWrapper) poolManager.getConnection(POOL_TYPE, connKey)).getConnection();
        } catch (final LDAPException e) {
            LOG.error(String.format("%s with LDAP error code '%s' obtaining LDAP connection from pool for user='%s': %s",
                    e.getClass().getSimpleName(), e.errorCodeToString(), connKey.getUser(), e.getLDAPErrorMessage()));
            throw e;
        } catch (final Exception e) {
            LOG.error(String.format("%s obtaining LDAP connection from pool for user='%s': %s",
                    e.getClass().getSimpleName(), connKey.getUser(), e.getMessage()));
            throw e;
        }
    }

    /**
     * Return a given LDAPConnection 
     * 
     * @param conn  Connection to return
     */
    public void returnLdapConnection(final LDAPConnection conn) {
        // Null connections and a missing pool manager are ignored silently.
        if (Objects.isNull(conn)) {
            return;
        }
        if (Objects.isNull(poolManager)) {
            return;
        }
        if (Objects.isNull(connKey)) {
            LOG.error("Unable to get LDAP connection because of missing connection parameters.");
            return;
        }
        try {
            // A new wrapper is built around conn under this factory's connKey. Failures are
            // logged, not thrown, so the caller cannot tell that the return failed.
            poolManager.returnConnection(POOL_TYPE, connKey, new LdapConnectionWrapper(conn));
        } catch (final Exception e) {
            LOG.error(String.format("%s returning LDAP connection to pool for user='%s': %s",
                    e.getClass().getSimpleName(), connKey.getUser(), e.getMessage()));
        }
    }
}
