package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.dxm.util.DNUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import siemens.ldap.controls.LDAPSessionIdentifierControl;

/**
* Convenience class keeping all target system configuration objects (config entries).
* target system configuration are cached in the map 'tsConfs', indexed by their normalized dn's.
* Access to an individual config is possible through getTsConfFor(dn).
* The target system to some dn, typically inside a target system, is made available by getTsDNFor(dn).
*/

public class TargetSystemConfCache {

	private static final LogSupport LOG = LogSupport.forName(TargetSystemConfCache.class);
	private static final String[] ALL_ATTRS = { "*" };
	private static final String TS_FILTER = "objectClass=dxrTargetSystem";
	
	/**
	 * Extraction string typically beginning a membership path.
	 */
	private final static String[] AccountGroupFolderCandidates = {"cn=accounts","cn=groups","cn=accounts and groups"};
	
	private final static Object LOCKOBJ = new Object();
	private static volatile TargetSystemConfCache TS_CONF_CACHE_INSTANCE = null;
	
	////////////////////////////////////////
	// Data belonging to the singleton override.
	////////////////////////////////////////
	// data for getTSconfFor up to sizelimit
	private int sizelimit = 0;
	private final int pageSize = 1000;
    /**
     * This is static, so it outlives clear() and applies to any instance created later. While
     * true, lookups that miss the map read single entries instead of reloading everything.
     */
    protected static boolean sizelimitReached = false;
	void setSizelimitReached(boolean sizelimitReached) {
		TargetSystemConfCache.sizelimitReached = sizelimitReached;
	}

	/**
	 * Administrative LDAP connection for LDAP operations.
	 */
	private LDAPConnection ldapConn = null;
	
	/** Root dn, under which we find the configuration entries*/
	private String tsRootDN = null;
	
	/**
	 * Maps the normalized DNs of the target system entries to the corresponding configuration objects.
	 */
	protected Map<String, TargetSystemConf> tsConfs;
	
	/**
	 * Only private to prevent unintended direct instantiation of this class.
	 */
	private TargetSystemConfCache(LDAPConnection ldapConn, String dnDomain, int sizelimit) {
		// The connection is cloned so that the session control set below affects only this cache's
		// copy, not the caller's connection.
		this.ldapConn = (LDAPConnection)ldapConn.clone();
		tsRootDN = "cn=targetsystems,"+LdapUtils.normalize(dnDomain);
		this.sizelimit = sizelimit;
		LDAPSessionIdentifierControl mySidControl = createSessionControl(this.ldapConn);
		LdapConvenience.setLdapSessionControl(mySidControl, this.ldapConn);
	}

	/**
	 * The first caller's connection, domain and size limit win; later calls get the existing
	 * instance and their arguments are ignored. The check is repeated inside the lock so that
	 * concurrent first calls create only one instance.
	 */
	private static TargetSystemConfCache createInstance(LDAPConnection ldapConn, String dnDomain, int sizelimit) {
		/*
		 * This may lead to objects where the LDAP connection is maybe not the intended one.
		 * This class is maybe better seen as a pseudo singleton.
		 */
		if (Objects.nonNull(TS_CONF_CACHE_INSTANCE)) {
			return TS_CONF_CACHE_INSTANCE;
		}
		synchronized (LOCKOBJ) {
			if (Objects.isNull(TS_CONF_CACHE_INSTANCE)) {
				TS_CONF_CACHE_INSTANCE = new TargetSystemConfCache(ldapConn, dnDomain, sizelimit);
			}
		}
		return TS_CONF_CACHE_INSTANCE;
	}
	/**
	 * Creates a new instance with preset configurations, replacing any existing one.
	 */
	static TargetSystemConfCache createInstance(LDAPConnection ldapConn, String dnDomain, int sizelimit, Map<String, TargetSystemConf> tsMap) {
		TS_CONF_CACHE_INSTANCE = new TargetSystemConfCache(ldapConn, dnDomain, sizelimit);
		TS_CONF_CACHE_INSTANCE.tsConfs = tsMap;
		return TS_CONF_CACHE_INSTANCE;
	}

	public static TargetSystemConfCache getInstance(LDAPConnection ldapConn, String dnDomain, int sizelimit) {
		return createInstance(ldapConn, dnDomain, sizelimit);
	}
	public static TargetSystemConfCache getInstance(LDAPConnection ldapConn, String dnDomain) {
		return createInstance(ldapConn, dnDomain, 0);
	}
	
	/**
	 * This only drops the shared reference; instances already handed out keep working with their
	 * own data.
	 */
	public static void clear() {
		if (Objects.isNull(TS_CONF_CACHE_INSTANCE)) {
			return;
		}
		synchronized (LOCKOBJ) {
			if (Objects.nonNull(TS_CONF_CACHE_INSTANCE)) {
				TS_CONF_CACHE_INSTANCE = null;
			}
		}
	}

	////////////////////////////////////////
	// completion for the singleton override.
	////////////////////////////////////////
	
	// The methods below create session identifier controls:
	// a) a new one named after this class with a random tracking identifier.
	// b) one derived from the identifier of the given connection, if it has one.
	private LDAPSessionIdentifierControl createSessionControl() {
		return LdapConvenience.createSessionControl(TargetSystemConfCache.class.getCanonicalName(), UUID.randomUUID().toString());
	}
	private LDAPSessionIdentifierControl createSessionControl(LDAPConnection conn) {
		LDAPSessionIdentifierControl existingControl = LdapConvenience.getSessionIdentifierControl(conn);
		if (Objects.isNull(existingControl)) {
			return createSessionControl();
		} else {
			return LdapConvenience.createSessionControl("ClonedFrom "+existingControl.getSessionSourceName(),existingControl.getSessionTrackingIdentifier());
		}
	}
	
	/**
	 * Results are collected in a local map and published only after the search succeeds. A failed
	 * search therefore keeps the previous map, or null, which makes lookups return null and retry
	 * the load on the next call.
	 */
	private void loadTargetSystems() {
		Map<String, TargetSystemConf> localConfs = new HashMap<>();
		Consumer<LDAPEntry> processEntry = ldapEntry -> {
			final TargetSystemConf tsConf = new TargetSystemConf(ldapEntry);
			localConfs.put(LdapUtils.normalize(ldapEntry.getDN()), tsConf);
		};
		GenericPagedSearch pgSearch = new GenericPagedSearch(ldapConn, createSessionControl(ldapConn), sizelimit, pageSize);
		try {
			pgSearch.search(tsRootDN, TS_FILTER, LDAPConnection.SCOPE_SUB, ALL_ATTRS, processEntry);
			// With a size limit, only the first sizelimit target systems are cached, so the map
			// cannot be taken as complete.
			if (pgSearch.isSizelimitExceeded()) {
				sizelimitReached = true;
				LOG.info(String.format("Sizelimit exceeded when searching target systems; caching the first %d ones.",sizelimit));
			}
			tsConfs = localConfs;
			LOG.info(String.format("Loaded %d target system configurations.", tsConfs.size()));
		} catch (LDAPException e) {
			LOG.warn(String.format("LDAPException with LDAP error code = %s reading target system configurations: %s",
					e.errorCodeToString(), e.getLDAPErrorMessage()));
		} catch (InvocationTargetException e) {
			LOG.warn(String.format("%s when reading target system configurations: %s",
					e.getClass().getSimpleName(),e.getMessage()));
		}
	}
	
	/**
	 * The null check outside the lock keeps the common path lock-free once the map is loaded.
	 */
	private void init() {
		if (tsConfs != null) {
			return;
		}
		synchronized (LOCKOBJ) {
			loadTargetSystems();
		}
	}
	
	/**
	 * Candidates are tried in array order, and the first one found anywhere wins, taken at its
	 * last occurrence. For "cn=u1,cn=accounts,cn=ts1,cn=targetsystems,cn=d" the result is
	 * "cn=accounts,cn=ts1,cn=targetsystems,cn=d". "cn=accounts" also matches the start of
	 * "cn=accounts and groups".
	 */
	String getAccountsOrGroupsFolderFor(String dn) {
		for (String cand : AccountGroupFolderCandidates) {
			int idx = dn.lastIndexOf(cand);
			if (idx >= 0) {
				return dn.substring(idx);
			}
		}
		return null;
	}
	
	/**
	 * Walks up through parent DNs while they are longer than tsRootDN, so tsRootDN itself and
	 * anything above it are never looked up.
	 */
	private TargetSystemConf getTsConfFromMap(String candidateDN) {
		do {
			final TargetSystemConf tsConf = tsConfs.get(candidateDN);
			if (Objects.nonNull(tsConf)) {
				return tsConf;
			}
			candidateDN = DNUtils.getParent(candidateDN);
		} while (Objects.nonNull(candidateDN) && (candidateDN.length() > tsRootDN.length()));
		return null;
	}
	
	/**
	 * 
	 * Retrieve from the cached data the configuration belonging to a given account or group DN.
	 * If undetermined, null is returned.
	 * This is generally determined as having the following characteristics:
	 * <br>
	 * 1) It has 2 strongly separated parts:<br>
	 * 	  The first part describes the position inside the target system, whereas
	 *    the second part describes the target system in which the DN is located.<br>
	 *    The distinction is given by an occurence of 'cn=accounts', 'cn=groups' or
	 *    'cn=accounts and groups' in the DN, which must contain 'cn=targetsystems,cn='.
	 * 2) This function seeks any knowledge about the second part and returns accordingly.
	 * 
	 * @param dn: the DN giving the position of an account or group.
	 * @return Instance of TargetSystemConf describing the target system in which the argument DN is located
	 * 	       is returned. If not determinable null is returned.
	 */
	public TargetSystemConf getTsConfFor(String dn) {
		if (Objects.isNull(dn) || dn.isEmpty()) {
			return null;
		}
		init();
		if (Objects.isNull(tsConfs)) {
			return null;
		}
		String normdDN = LdapUtils.normalize(dn);
		// A DN outside any target systems subtree cannot belong to a target system, so no map
		// lookup or LDAP access is made.
		if (!normdDN.contains("cn=targetsystems,cn=")) {
			return null;
		}
		// Try to be quick: If known, we have the result:
		TargetSystemConf tsConf = tsConfs.get(normdDN);
		if (Objects.nonNull(tsConf)) {
			return tsConf;
		}
		// resulting case: we assume to have an account, group or account-group path as DN. 
		String candidateDN = getAccountsOrGroupsFolderFor(normdDN);
		if (Objects.isNull(candidateDN)) {
			return null;
		}
		// Get the parent of candidateDN and work with it thereafter
		candidateDN = DNUtils.getParent(candidateDN);
		// go up the dn until the hit is found or we reach or pass tsRootDN.
		tsConf = getTsConfFromMap(candidateDN);
		if (Objects.nonNull(tsConf)) {
			return tsConf;
		}
		// A complete cache may simply be outdated, so it is reloaded once and the lookup repeated.
		// A truncated cache is not reloaded, because it would stay truncated; entries are read one
		// by one instead.
		if (!sizelimitReached) {
			loadTargetSystems();
			return getTsConfFromMap(candidateDN);
		} else {
			return searchTargetSystemFor(candidateDN);
		}
	}

	/**
	 * The values view belongs to the map current at the time of the call; a later reload replaces
	 * the map, not its contents.
	 */
	public Collection<TargetSystemConf> getTsConfs() {
		init();
		return Objects.nonNull(tsConfs) ? tsConfs.values() : Collections.emptyList();
	}
	
	public String getTsDNFor(String dn) {
		final TargetSystemConf tsConf = getTsConfFor(dn);
		return Objects.nonNull(tsConf) ? tsConf.getDN() : null;
	}
	
	/**
	 * Any LDAP error other than "no such object" ends the walk with null. That error has already
	 * been logged by readTargetSystemConf.
	 */
	private TargetSystemConf searchTargetSystemFor(String dn) {
		String candidateDN = dn;
		try {
			do {
				final TargetSystemConf tsConf = readTargetSystemConf(candidateDN);
				if (Objects.nonNull(tsConf)) {
					return tsConf;
				}
				candidateDN = DNUtils.getParent(candidateDN);
			} while (Objects.nonNull(candidateDN) && (candidateDN.length() > tsRootDN.length()));
		} catch (LDAPException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Reads the target system entry at the given DN.
	 * Returns null if the entry does not exist (no such object) or is not a target system;
	 * other LDAP exceptions are logged and rethrown.
	 * @param dn The DN of some target system to be found.
	 * @return IF successful the TargetSystemConf instance referencing the LDAP entry. Otherwise null
	 *         is returned.
	 * @throws LDAPException
	 */
	private TargetSystemConf readTargetSystemConf(String dn) throws LDAPException {
		LDAPSearchResults res;
		try {
			// A base search reads only the entry at dn itself, and the filter rejects entries that
			// are not target systems.
			res = ldapConn.search(dn, LDAPConnection.SCOPE_BASE, TS_FILTER, ALL_ATTRS, false);
			if (res == null || !res.hasMoreElements()) {
				return null;
			}
			LDAPEntry entry = res.next();
			return new TargetSystemConf(entry);
		} catch (LDAPException e) {
			// A missing level is expected while walking up parent DNs.
			if (LDAPException.NO_SUCH_OBJECT == e.getLDAPResultCode()) {
				return null;
			}
			LOG.warn(String.format("%s with LDAP error code = %s reading entry with DN '%s': %s",
					e.getClass().getSimpleName(), e.errorCodeToString(), dn, e.getLDAPErrorMessage()));
			throw e;
		}
	}
}
