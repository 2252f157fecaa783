package com.siemens.ldapConn.pool;

import com.siemens.pool.api.PoolKey;

/**
 * The parameters of one pooled LDAP connection. Every parameter that changes the connection is
 * part of the key string, so that connections are shared only between equal parameters.
 */
public class Key implements PoolKey {
    String host;
    int port;
    String user;
    String password;
    boolean isSSL;
    boolean isClientSSL;
    String keyStore;
    String keyStorePassword;
    String trustStore;
    String trustStorePassword;

    public Key(String host, int port, String user, String password, boolean isSsl) {
        this(host, port, user, password, isSsl, false, null, null, null, null);
    }

    public Key(String host, int port, String user, String password, boolean isSsl, boolean clientSSL,
            String keyStore, String keyStorePassword, String trustStore, String trustStorePassword) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.isSSL = isSsl;
        this.isClientSSL = clientSSL;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * Each field is written with its length, so no two different parameter sets give the same string.
     */
    public String toKeyString() {
        StringBuilder sb = new StringBuilder();
        for (Object field : new Object[] { host, port, user, password, isSSL, isClientSSL, keyStore,
                keyStorePassword, trustStore, trustStorePassword }) {
            String value = String.valueOf(field);
            sb.append(field == null ? -1 : value.length()).append(':').append(value).append('|');
        }
        return sb.toString();
    }

    /**
     * Host, port and user only, never a password.
     */
    @Override
    public String toString() {
        return host + ":" + port + " user=" + user;
    }
}
