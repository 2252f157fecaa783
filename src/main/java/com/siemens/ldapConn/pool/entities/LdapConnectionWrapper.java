package com.siemens.ldapConn.pool.entities;

import netscape.ldap.LDAPConnection;

/**
 * Mutable holder, so activateObject can swap in a new connection while the pool keeps the same
 * object.
 */
public class LdapConnectionWrapper {
	private LDAPConnection conn;

	/**
	 * Wrap LDAPConnection instance into an object, so that
	 * it can be passed into the pool.
	 * 
	 * @param connection LDAPConnection instance to be wrapped
	 */
	public LdapConnectionWrapper(LDAPConnection connection) {
		this.conn = connection;
	}

	/**
	 * Get the underlying LDAPConnection wrapped by this
	 * LdapConnectionWrapper object.
	 * 
	 * @return - LDAPConnection object
	 */
	public LDAPConnection getConnection() {
		return conn;
	}
	
	/**
	 * Set the LDAPConnection object
	 * 
	 * @param conn - LDAPConnection object to be set.
	 */
	public void setConnection(LDAPConnection conn) {
		this.conn = conn;
	}

	/**
     * Disconnect socket connection and all of its resources of 
     * the wrapped LDAP connection object.
     */
	public void disconnect() {
		// Disconnect errors are swallowed and conn is always cleared, so a second call does
		// nothing.
		try {
			if (conn != null)
				conn.disconnect();
		} catch (Exception ignored) {
		}
		conn = null;
	}

	/**
	 * A wrapper without a connection counts as neither connected nor authenticated.
	 */
	public boolean isConnected() {
		if (conn == null)
			return false;
		else
			return conn.isConnected();
	}
	
	/**
	 * Return the authentication state of the LDAP connection of this
	 * user. Authentication state is gained and stored by
	 * calling one of the various authenticate() methods.
	 */
	public boolean isAuthenticated() {
		if (conn == null)
			return false;
		else
			return conn.isAuthenticated();
	}
}
