/*
 * Builds a JSSE socket factory for LDAP connections from the key store and trust store files named
 * by a pool Key. initSocketFactory reads the paths and passwords from the Key and loads each store
 * that is given. It turns the stores into key and trust managers, initializes an SSLContext with
 * them and wraps the context's socket factory. Any exception during this setup is logged and
 * leaves the result null rather than propagating. Client authentication is switched on in the
 * constructor and reported by isClientAuth.
 */
package com.siemens.ldapConn.pool;

import com.siemens.dirxcommon.logging.LogSupport;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import netscape.ldap.LDAPSSLSocketFactory;
import netscape.ldap.factory.JSSESocketFactory;

// supports client authentication using keystores
public class ClientSSLSocketFactory extends LDAPSSLSocketFactory {
    // -----------
    // DATA
    // -----------
    private static final LogSupport logger = LogSupport.forName(ClientSSLSocketFactory.class);
    private static final String DEFAULT_SSL_PROTOCOL = "TLS";//$NON-NLS-1$
    private static final String DEFAULT_SSL_KEYSTORE_FORMAT = "JKS";//$NON-NLS-1$
    private static final String DEFAULT_SSL_KEY_MANAGER_ALGORITHM = "SunX509";//$NON-NLS-1$

    //------------
    // METHODS
    //------------
    public ClientSSLSocketFactory() {
        // Passes true to the superclass to request client authentication, which isClientAuth also
        // reports.
        super(true);   //clientauth=true
    } // end constructor

    /**
     * Returns null when loading a store or building the context fails; the error is logged with
     * the Key's host, port and store paths.
     */
    public JSSESocketFactory initSocketFactory(Key key) {
        JSSESocketFactory sslSocketFactory = null;

        String type = DEFAULT_SSL_PROTOCOL;
        String kstype = DEFAULT_SSL_KEYSTORE_FORMAT;
        String kmtype = DEFAULT_SSL_KEY_MANAGER_ALGORITHM;

        if (DEFAULT_SSL_PROTOCOL.equals(type)) {
            String keystore = key.getKeyStore();
            String keyPwd = key.getKeyStorePassword();
            String truststore = key.getTrustStore();
            String trustPwd = key.getTrustStorePassword();
            if (logger.isDebugEnabled()) {
                logger.log("DBG", "setting up client SSL socket factory with keystore " + keystore //$NON-NLS-1$ //$NON-NLS-2$
                        + " truststore " + truststore); //$NON-NLS-1$
            }
            try {
                SSLContext ctx = SSLContext.getInstance(type);

                KeyManager[] keyMgrs = null;
                if (keystore != null) {
                    // A null password makes KeyStore.load skip the integrity check; the same char
                    // array is reused below to unlock the private keys.
                    char[] passphrase = (keyPwd != null) ? keyPwd.toCharArray() : null;
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmtype);
                    KeyStore ks = KeyStore.getInstance(kstype);
                    // Load keyStore from specified file with password
                    try (FileInputStream in = new FileInputStream(keystore)) {
                        // The try-with-resources closes the file even when load throws, and the
                        // exception then reaches the outer catch.
                        ks.load(in, passphrase);
                    }
                    // Logs the store path with its entry count, then each alias, so the loaded
                    // certificates can be checked in the log.
                    logger.log("LOG_LCP_SSL_STORE", keystore, Integer.valueOf(ks.size())); //$NON-NLS-1$
                    Enumeration e = ks.aliases();
                    while (e.hasMoreElements()) {
                        logger.log("LOG_LCP_SSL_ALIAS", e.nextElement()); //$NON-NLS-1$
                    }
                    kmf.init(ks, passphrase);
                    keyMgrs = kmf.getKeyManagers();
                }

                TrustManager[] trustMgrs = null;
                if (truststore != null) {
                    char[] passphrase = (trustPwd != null) ? trustPwd.toCharArray() : null;
                    // Uses the same algorithm name as the key manager factory.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(kmtype);
                    KeyStore ts = KeyStore.getInstance(kstype);
                    // Load trustStore from specified file with password
                    try (FileInputStream in = new FileInputStream(truststore)) {
                        ts.load(in, passphrase);
                    }
                    logger.log("LOG_LCP_SSL_STORE", truststore, Integer.valueOf(ts.size())); //$NON-NLS-1$
                    Enumeration e = ts.aliases();
                    while (e.hasMoreElements()) {
                        logger.log("LOG_LCP_SSL_ALIAS", e.nextElement()); //$NON-NLS-1$
                    }
                    // Only the store is needed here; the trust store password is used solely to
                    // load the file.
                    tmf.init(ts);
                    trustMgrs = tmf.getTrustManagers();
                }

                // A null key or trust manager array lets SSLContext fall back to the installed
                // providers' defaults, and a null random source uses the default one.
                ctx.init(keyMgrs, trustMgrs, null);
                sslSocketFactory = new JSSESocketFactory(null, ctx.getSocketFactory());

                if (logger.isDebugEnabled()) {
                    logger.log("DBG", "set up client SSL socket factory finished"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } catch (Exception e) {
                logger.log("ERR_LCP_SSL_FACTORY", key.getHost(), //$NON-NLS-1$
                        Integer.valueOf(key.getPort()), key.getKeyStore(), key.getTrustStore(),e.toString());
            }
        } else {
            if (logger.isDebugEnabled())
                logger.log("DBG", "setting up a default client SSL socket factory"); //$NON-NLS-1$ //$NON-NLS-2$
            sslSocketFactory = new JSSESocketFactory();
        }

        return sslSocketFactory;
    }

    // overwritten dummy method
    @Override
    public Object getCipherSuites() {
        // Supplies no cipher suite setting.
        return null;
    } // end getCipherSuites()

    // overwritten dummy method
    @Override
    public boolean isClientAuth() {
        return true;
    }
}
