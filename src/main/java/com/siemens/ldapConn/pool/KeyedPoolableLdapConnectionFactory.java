package com.siemens.ldapConn.pool;

import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.dirxcommon.logging.ResourceManager;
import com.siemens.dxm.util.SystemUtils;
import com.siemens.ldapConn.pool.entities.LdapConnectionWrapper;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPConstraints;
import netscape.ldap.factory.JSSESocketFactory;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Commons Pool factory that creates one LDAP connection per Key. Every pooled object is an
 * LdapConnectionWrapper.
 */
public final class KeyedPoolableLdapConnectionFactory implements KeyedPoolableObjectFactory {
    private static LogSupport logger = LogSupport.forName(KeyedPoolableLdapConnectionFactory.class);

    /**
     * Time limit in milliseconds, 15000 (15 s) unless the system property is set. Only the two
     * simple-bind paths pass these constraints to connect.
     */
    private static int timeLimit = SystemUtils.getSystemProperty(
			"IDM_LDAPPOOL_TIMELIMIT", 15000);	// 15s
    
    /** 
     * Create an instance of our LDAPConnection factory
     */
	public KeyedPoolableLdapConnectionFactory() {
		//register bundle resource
		ResourceManager.getDefault().addResource("com.siemens.ldapConn.pool");		
    } // end constructor

	/**
	 * Reinitialize an instance to be returned by the pool.
	 * @param key the pool key of the connection
	 * @param wrapper reference to the object to activate and reinitialize
	 */
	public void activateObject(Object key, Object wrapper) throws Exception {
		// Other key or object types are left unchanged.
		if ((key instanceof Key) && (wrapper instanceof LdapConnectionWrapper)) {
			Key k = (Key)key;
			LdapConnectionWrapper c = (LdapConnectionWrapper)wrapper;

			// Anonymous connections only have to be connected; user connections must also still be
			// authenticated. A failing connection is disconnected before a new one is made, so if
			// createConnection throws, the wrapper holds no connection.
			if (k.user == null) {
				//this is an anonymous connection
				if (!c.isConnected()) {
					//connection is no longer connected, create a new one.
					//disconnect existing connection
					c.disconnect();
					//create new connection
				   c.setConnection(createConnection(k, true));
				}
			} else {
				//this is an user-associated connection
				if (!c.isConnected()) {
					//connection is no longer connected, create new one
					//disconnect existing connection before creating a new one
					c.disconnect();
					//create new connection
				   c.setConnection(createConnection(k, true));
				} else if (!c.isAuthenticated()) {
					//connection is no longer authenticated, create new one
					//disconnect before connecting
					c.disconnect();
					//create new connection
				   c.setConnection(createConnection(k, true));
				}
			}
		}
	}

	/**
	 * Destroys an instance no longer needed by the pool.
	 * @param key the pool key of the connection
	 * @param wrapper reference to the object to be destroyed
	 */
	public void destroyObject(Object key, Object wrapper) throws Exception {
	    //disconnect from the external directory
	    ((LdapConnectionWrapper)wrapper).disconnect();
	}

	/**
	 * Synchronized, so this factory creates connections one at a time. Connect or bind errors are
	 * thrown to the pool.
	 */
	private synchronized LDAPConnection createConnection(Key key, boolean reconnect) 
		throws Exception {

		LDAPConnection c;
			
		LDAPConstraints cons = new LDAPConstraints();
		cons.setTimeLimit(timeLimit);
		
		// This copy is used only in log text; key.user, possibly null, is still what gets bound.
		String user = key.user;
		if (user == null || user.length() == 0) {
		    user = "anonymous";
		}

		logger.log("DBG_LCP_TRY_CONNECTION_PARAM", key.host, String.valueOf(key.port), key.user, Boolean.valueOf(key.isSSL),Boolean.valueOf(key.isClientSSL));

	    // Three modes: client SSL with SASL EXTERNAL, SSL with simple bind, and plain with simple
	    // bind.
	    if (key.isSSL) {
			if (key.isClientSSL) {
				ClientSSLSocketFactory factory = new ClientSSLSocketFactory();
				// This may be null if the stores could not be loaded.
				JSSESocketFactory sslSocketFactory = factory.initSocketFactory(key);
				c = new LDAPConnection(sslSocketFactory);
				// Bind in ClientSSL mode must be v3
				c.setOption(LDAPConnection.PROTOCOL_VERSION, 3);
				// Connects without credentials; the identity is bound afterwards through EXTERNAL.
				c.connect(key.host, key.port);
				// Send EXTERNAL AuthenticationMethod request
				c.authenticate(key.user, new String[] { "EXTERNAL" }, null, null);
				user += " (SSL; auth: EXTERNAL)";
			}
			else {
				JSSESocketFactory sslSocketFactory = new JSSESocketFactory((String[]) null);
				c = new LDAPConnection(sslSocketFactory);
				// use LDAP protocol version 3
				c.setOption(LDAPConnection.PROTOCOL_VERSION, 3);
				c.connect(key.host, key.port, key.user, key.password, cons);
				user += " (SSL; auth: SIMPLE)";
			}
		} else {
			c = new LDAPConnection();
			// use LDAP protocol version 3
			c.setOption(LDAPConnection.PROTOCOL_VERSION, 3);
			c.connect(key.host, key.port, key.user, key.password, cons);
			user += " (auth: SIMPLE)";
		}

		// The flag only chooses the reconnect or connect message; the debug details logged are the
		// same.
		if (reconnect) {
		    logger.log("LOG_LCP_RECONNECT", key.host, String.valueOf(key.port), user);
		    if (c.isConnected()) {
				logger.log("DBG_LCP_CONNECTED", c.getHost(), String.valueOf(c.getPort()));
		    }
		    if (c.isAuthenticated()) {
				if (key.isClientSSL) {
					logger.log("DBG_LCP_SASL_AUTHENTICATED", c.getAuthenticationDN(),
					           c.getAuthenticationMethod(), key.keyStore, key.trustStore,
					           "SUPPORTEDAUTHMETHODS: '" + c.getProperty("version.security") + "'; SUPPORTEDLDAPPROTCOL: '" + c.getProperty("version.protocol") + "'");
				}
				else {
					logger.log("DBG_LCP_SIMPLE_AUTHENTICATED", c.getAuthenticationDN(), c.getAuthenticationMethod(),
				           "SUPPORTEDAUTHMETHODS: '" + c.getProperty("version.security") + "'; SUPPORTEDLDAPPROTCOL: '" + c.getProperty("version.protocol") + "'");
				}
		    }
		}
		else {
		    logger.log("LOG_LCP_CONNECT", key.host, String.valueOf(key.port), user);
		    if (c.isConnected()) {
				logger.log("DBG_LCP_CONNECTED", c.getHost(), String.valueOf(c.getPort()));
		    }
		    if (c.isAuthenticated()) {
				if (key.isClientSSL) {
					logger.log("DBG_LCP_SASL_AUTHENTICATED", c.getAuthenticationDN(),
					           c.getAuthenticationMethod(), key.keyStore, key.trustStore,
					           "SUPPORTEDAUTHMETHODS: '" + c.getProperty("version.security") + "'; SUPPORTEDLDAPPROTCOL: '" + c.getProperty("version.protocol") + "'");
				}
				else {
					logger.log("DBG_LCP_SIMPLE_AUTHENTICATED", c.getAuthenticationDN(), c.getAuthenticationMethod(),
				           "SUPPORTEDAUTHMETHODS: '" + c.getProperty("version.security") + "'; SUPPORTEDLDAPPROTCOL: '" + c.getProperty("version.protocol") + "'");
				}
			 }
		}

		return c;
    }

	/**
	 * Create an instance that can be returned by the pool.
	 * @param key the pool key of the connection
	 * @return an instance that can be returned by the pool
	 */
	public Object makeObject(Object key) throws Exception {
		// New objects are logged as connects, not reconnects.
		return new LdapConnectionWrapper(createConnection((Key)key, false));
	}

	/**
	 * Uninitialize an instance to be returned to the pool.
	 * @param key the pool key of the connection
	 * @param obj reference to the object to be uninitialized
	 */
	public void passivateObject(Object key, Object obj) throws Exception {
		// Nothing to do
	}

	/**
	 * Ensures that the instance is safe to be returned by the pool.
	 * @param key the pool key of the connection
	 * @param wrapper reference to the object to be validated
	 * @return always true
	 */
	public boolean validateObject(Object key, Object wrapper) {
		// Stale connections are replaced in activateObject instead.
		return true;
	}
	
}
