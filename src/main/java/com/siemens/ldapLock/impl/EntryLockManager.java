package com.siemens.ldapLock.impl;

import com.siemens.date.GeneralizedTime;
import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.dirxcommon.logging.ResourceManager;
import com.siemens.dxm.util.StringUtils;
import com.siemens.ldap.LdapConvenience;
import com.siemens.ldapConn.pool.Key;
import com.siemens.ldapConn.pool.entities.LdapConnectionWrapper;
import com.siemens.ldapLock.api.IEntryLockManager;
import com.siemens.ldapLock.entities.EntryLockContext;
import com.siemens.ldapLock.entities.LockException;
import com.siemens.ldapLock.entities.LockLeasedException;
import com.siemens.ldapLock.entities.LockMode;
import com.siemens.ldapLock.entities.NotSupportedException;
import com.siemens.pool.api.PoolManager;
import com.siemens.pool.impl.PoolManagerFactoryImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPConstraints;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;

/**
 * Lock manager for entries in the directory.<br>
 * A lock is stored in the entry itself as a lock ID and a lease time attribute
 * (dxrLockID/dxrLockLeaseTime, or dxrResolveLockID/dxrResolveLockLeaseTime for resolution locks).
 * If the server supports the conditioned operation control, the lock is set and removed
 * with a single conditioned modify request.
 */
public class EntryLockManager implements IEntryLockManager {

	private static final String LDAP_LOCK_MANAGER = "LDAP_LockManager";
	/**
	 * Default lease of 10 minutes (600000 ms). It is used whenever the requested lease time is
	 * zero or negative.
	 */
	private static final Long MAX_LEASE_TIME_MILLIS = 10 * 60 * 1000L;
	/**
	 * Usage modes. They only select which message key is logged when an entry is already locked.
	 */
	public static final int forUSER = 0;
	public static final int forWORKFLOW = 1;

	private int mode = forWORKFLOW;
	private EntryLockContext entryLockContext;
	private LDAPConnection ldapConn = null;
	private static PoolManager poolManager = null;
	private static Boolean ConditionedOperationControl = null;
	private static Boolean NoModtimeUpdControl = null;

	private static final LogSupport logger = LogSupport.forName(EntryLockManager.class);

	
	static {
		ResourceManager.getDefault().addResource("com.siemens.ldapLock.impl", EntryLockManager.class.getClassLoader());
	}

	public EntryLockManager() {
	}

	/**
	 * Creates a lock manager for workflow usage.
	 *
	 * @param entryLockContext Key to get LDAPConnection from LdapPool.
	 * @param ldapConn connection to use, or null to get one from the pool
	 */
	public EntryLockManager(final EntryLockContext entryLockContext, final LDAPConnection ldapConn) {
		this(entryLockContext, ldapConn, forWORKFLOW);
	}

	/**
	 * @param entryLockContext Key to get LDAPConnection from LdapPool.
	 * @param ldapConn connection to use, or null to get one from the pool
	 * @param usageMode forUSER or forWORKFLOW
	 */
	public EntryLockManager(final EntryLockContext entryLockContext
			, final LDAPConnection ldapConn, int usageMode) {
		this();

		this.ldapConn = ldapConn;
		this.entryLockContext = entryLockContext;
		mode = usageMode;
	}

	/**
	 * @return the entryLockContext
	 */
	public EntryLockContext getEntryLockContext() {
		return entryLockContext;
	}

	/**
	 * @param entryLockContext the entryLockContext to set
	 */
	public void setEntryLockContext(EntryLockContext entryLockContext) {
		this.entryLockContext = entryLockContext;
	}
	/**
	 * @return the ldapConn
	 */
	public LDAPConnection getLdapConn() {
		return ldapConn;
	}

	/**
	 * @param ldapConn the ldapConn to set
	 */
	public void setLdapConn(LDAPConnection ldapConn) {
		this.ldapConn = ldapConn;
	}

	private static synchronized PoolManager getOrCreatePoolManager() {

			if (poolManager != null) {
			return poolManager;
		}		
		try
		{
		poolManager = new PoolManagerFactoryImpl().createPoolManager();
		
      boolean added = poolManager.addPoolSpecification(LDAP_LOCK_MANAGER, 
    		  "com.siemens.ldapConn.pool.KeyedPoolableLdapConnectionFactory", 
    		  EntryLockManager.class.getClassLoader());
      
      // The pool manager is reset to null on failure, so the next call tries to create it again.
      // Callers treat null as "no pool available".
      if (!added) {
        poolManager = null;
        logger.log("CANNOT_CREATE_POOL", LDAP_LOCK_MANAGER);
      }	
		}
	    catch (Exception e) {
        poolManager = null;
        logger.log("CANNOT_CREATE_POOL", LDAP_LOCK_MANAGER);
	    }
		return poolManager;

	}

	/**
	 * If ldapConn is not yet initialized (null) in Ctor or is invalid, then we try to get
	 * a connection via a managed pool or return an exception.
	 *
	 * @throws LockException
	 */
	void genLdapConnection() throws LockException {
		Key key = entryLockContext.getKey();

		// A dropped caller connection is reconnected first. Only if that fails is it discarded in
		// favour of a pooled one.
		if (ldapConn != null && !ldapConn.isConnected()) {
			try {
				ldapConn.reconnect();
			} catch (LDAPException ex) {
				// This connection is invalid. Get an other from pool.
				ldapConn = null;
			}
		}

		// An unauthenticated connection is only logged and then used as is.
		if (ldapConn != null && !ldapConn.isAuthenticated()) {
			logger.log("NOT_AUTHENTICATED");
		}

		if (ldapConn == null) {
			PoolManager poolManager = getOrCreatePoolManager();
			if (poolManager == null) {
				throw new LockException();
			}

			try {
				LdapConnectionWrapper conn = (LdapConnectionWrapper)
						poolManager.getConnection(LDAP_LOCK_MANAGER, key);
				// The clone is kept and the pooled wrapper goes back to the pool at once. The pool
				// never lends the same wrapper to this manager for long.
				ldapConn = (LDAPConnection)conn.getConnection().clone();

				try {
					poolManager.returnConnection(LDAP_LOCK_MANAGER, key, conn);
				} catch (Exception ex2) {
					logger.log("CANNOT_RETURN_CONN", key.toString(), LDAP_LOCK_MANAGER, ex2.getLocalizedMessage());
				}


				if (ldapConn != null && !ldapConn.isConnected()) {
					try {
						ldapConn.reconnect();
					} catch (LDAPException ex) {

						// This connection is invalid. The next call gets an other from pool.
						ldapConn = null;
						throw ex;
					}
				}

				if (ldapConn != null && !ldapConn.isAuthenticated()) {
					logger.log("INTERNAL_CONNECTION_NOT_AUTHENTICATED");
				}

			} catch (Exception ex) {
				logger.log("CANNOT_CONNECT_LDAP"
						, key.getHost(), String.valueOf(key.getPort())
						, (key.getUser() != null) ? key.getUser() : "anonymous");
				throw new LockException(ex);
			}
		}
	}

	/**
	 * Lock the entry for workflow usage.
	 *
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param lockMode
	 * @param leaseTimeInMillis default is MAX_LEASE_TIME_MILLIS
	 * @throws LockException
	 */
	@Override
	public void lockEntry(String entryDN, String targetObjUID, String lockID
				, LockMode lockMode, Long leaseTimeInMillis) throws LockException {
		lockEntry(entryDN, targetObjUID, lockID, lockMode, leaseTimeInMillis, false);
	}
	
	/**
	 * Lock the entry for workflow or resolution usage.
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param lockMode
	 * @param leaseTimeInMillis default is MAX_LEASE_TIME_MILLIS
	 * @param forResolution for resolution locking
	 * @throws LockException
	 */
	@Override
	public void lockEntry(String entryDN, String targetObjUID, String lockID, 
			LockMode lockMode, Long leaseTimeInMillis, boolean forResolution)
			throws LockException {

		
	    if (logger.isDebugEnabled()) {
	    	logger.debug(String.format("EntryLockManager.lockEntry - start: forResolution=%s, entryDN='%s', dxrUid='%s', lockID=%s",
	    			forResolution,	entryDN, targetObjUID, lockID));
	    }
	    
		try {
			genLdapConnection();
			// Both control probes run once per JVM, on whichever connection reaches this first.
			// Their results are shared by all instances through static fields, even if later
			// connections go to other servers.
			if (ConditionedOperationControl == null) 
			{	
		       ConditionedOperationControl = LdapConvenience.isControlSupported(
			        "1.3.12.2.1107.1.3.2.12.10", ldapConn); 
		       if (logger.isDebugEnabled()) {
		       	logger.debug(String.format("ConditionedOperationControl supported = %s", ConditionedOperationControl));
		       }
	    	}
			
			if (NoModtimeUpdControl == null) 
			{
		       NoModtimeUpdControl = LdapConvenience.isControlSupported(
			        "1.3.12.2.1107.1.3.2.12.9", ldapConn); 
		       if (logger.isDebugEnabled()) {
		       	logger.debug(String.format("NoModtimeUpdControl supported = %s", NoModtimeUpdControl));
		       }
			}
			if (ConditionedOperationControl) {
				lockEntryNew(entryDN, targetObjUID, lockID, lockMode, leaseTimeInMillis, forResolution);
			} else {
				lockEntryOld(entryDN, targetObjUID, lockID, lockMode, leaseTimeInMillis, forResolution);
			}
			
		    if (logger.isDebugEnabled()) {
		    	logger.debug(String.format("EntryLockManager.lockEntry - finish: forResolution=%s, entryDN='%s', dxrUid='%s', lockID=%s",
		    			forResolution,	entryDN, targetObjUID, lockID));
		    }
		} 
		catch (LockLeasedException le) {
			// The remaining time is the exception's lease value minus now, in milliseconds.
			logger.warn(String.format("EntryLockManager.lockEntry failed for entryDN='%s', dxrUid='%s': entry still locked for %d msec",
					entryDN, targetObjUID, le.getRemainingLeaseTime() - System.currentTimeMillis()));
			throw le;
		} 
		catch (LockException e) {
			logger.warn(String.format("EntryLockManager.lockEntry failed for entryDN='%s', dxrUid='%s': %s",
					entryDN, targetObjUID, e.getMessage()));
			throw e;
		}
	}
	

	/**
	 * Lock the entry using the conditioned operation control.
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param lockMode READ does nothing, OPTIMISTIC_WRITE is not supported
	 * @param leaseTimeInMillis default is MAX_LEASE_TIME_MILLIS
	 * @param forResolution for resolution locking
	 * @throws LockException
	 */
	private void lockEntryNew(String entryDN, String targetObjUID, String lockID, 
			LockMode lockMode, Long leaseTimeInMillis, boolean forResolution)
			throws LockException
	{
		// READ needs no directory change, and OPTIMISTIC_WRITE is rejected. Only WRITE writes lock
		// attributes.
		if (lockMode.equals(LockMode.READ)) {
			return;
		} 
		else if (lockMode.equals(LockMode.OPTIMISTIC_WRITE)) {
			throw new NotSupportedException();
		}
		try { // WRITE LOCK
			createLockNew(entryDN, targetObjUID, lockID, leaseTimeInMillis, forResolution);
		} catch (LockLeasedException ex) {
			throw ex;
		} catch (LockException e) {
			if (!e.isNotFound()) {
				throw e;
			}
			//now we must ensure, that we did not misspelled the entryDN
			//So, we look for the dxrUid
			// if not: throw LockException
			// if found: create Lock
			final String[] reqAttrs = { "dxrUid" };
			LDAPEntry entry = searchByUid(targetObjUID, reqAttrs);
			 if (entry== null) {
				 logger.log("CANNOT_READ_LOCK_BY_UID", targetObjUID);
				 throw new LockException(true);
			 }
			createLockNew(entry.getDN(), targetObjUID, lockID, leaseTimeInMillis, forResolution);
		}
	}
	
	/**
	 * Lock the entry for workflow or resolution usage without the conditioned operation control.
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param lockMode READ does nothing, OPTIMISTIC_WRITE is not supported
	 * @param leaseTimeInMillis default is MAX_LEASE_TIME_MILLIS
	 * @param forResolution for resolution locking
	 * @throws LockException
	 */
	
	private void lockEntryOld(String entryDN, String targetObjUID, String lockID, 
			LockMode lockMode, Long leaseTimeInMillis, boolean forResolution)
			throws LockException
	{
		if (lockMode.equals(LockMode.READ)) {
			return;
		} 
		else if (lockMode.equals(LockMode.OPTIMISTIC_WRITE)) {
			throw new NotSupportedException();
		}
		try { // WRITE LOCK
			// ADD fails when a lock attribute already exists, and it also fails for a missing DN.
			// Both go to modifyLock, which rereads the entry (falling back to dxrUid) and then
			// either extends or takes over the lock.
			createLock(entryDN, targetObjUID, lockID, leaseTimeInMillis, forResolution);
		} catch (LDAPException e) { // if entry already locked
			modifyLock(entryDN, targetObjUID, lockID, leaseTimeInMillis, forResolution);
		}
	}


	/**
	 * Release the entry for workflow usage.
	 *
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 */
	@Override
	public void releaseLock(String entryDN, String targetObjUID, String lockID) {
		releaseLock(entryDN, targetObjUID, lockID, false);
	}
	/**
	 * Release the entry for workflow or resolution usage.
	 *
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param forResolution for resolution locking
	 */
	@Override
	public void releaseLock(String entryDN, String targetObjUID, String lockID, boolean forResolution) {
	    if (logger.isDebugEnabled()) {
	    	logger.debug(String.format("EntryLockManager.releaseLock - start: forResolution=%s, entryDN='%s', dxrUid='%s', lockID=%s",
	    			forResolution,	entryDN, targetObjUID, lockID));
	    }
	    
		try {

			genLdapConnection();
			if (ConditionedOperationControl == null) {
				ConditionedOperationControl = LdapConvenience.isControlSupported(
						"1.3.12.2.1107.1.3.2.12.10", ldapConn);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("ConditionedOperationControl supported = %s", ConditionedOperationControl));
				}
			}
			
			if (NoModtimeUpdControl == null) {
				NoModtimeUpdControl = LdapConvenience.isControlSupported(
						"1.3.12.2.1107.1.3.2.12.9", ldapConn);
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("NoModtimeUpdControl supported = %s", NoModtimeUpdControl));
				}
			}
			try {
				if (ConditionedOperationControl) {
					releaseLockNew(entryDN, targetObjUID, lockID, forResolution);
				} else {
					releaseLockOld(entryDN, targetObjUID, lockID, forResolution);
				}
			}
			catch (LockException e) {
				// A not-found entry is located again by dxrUid. The retry always goes through the
				// conditioned path.
				if (e.isNotFound()) {
					// If the entryDN is wrong, then we can find the entryDN via dxrUid
					// and then try again

					final String[] reqAttrs = { "dxrUid" };
					LDAPEntry entry = searchByUid(targetObjUID, reqAttrs);
					if (entry == null) {
						logger.warn(String.format("EntryLockManager.releaseLock: Unable to find entry by DN='%s' or dxrUid='%s' "
								, entryDN, targetObjUID));
						throw new LockException(true);
					}
					releaseLockNew(entry.getDN(), targetObjUID, lockID, forResolution);					
				} else {
					throw e;
				}
		    }
		} catch (LockException ex) {
			// Every LockException is swallowed, including a failed dxrUid retry, so callers never
			// see a release failure. Only the debug log in finally records the end of the call.
			return;
		} 
		finally {
		    if (logger.isDebugEnabled()) {
		    	logger.debug(String.format("EntryLockManager.releaseLock - finished: forResolution=%s, entryDN='%s', dxrUid='%s', lockID=%s",
		    			forResolution,	entryDN, targetObjUID, lockID));
		    }
		}
	}

	/**
	 * Releases the entry for workflow or resolution usage without the conditioned operation control.
	 *
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param forResolution for resolution locking
	 */
	
	private void releaseLockOld(String entryDN, String targetObjUID
			, String lockID, boolean forResolution) throws LockException {
		String dxrLockID = null;
		String dxrLockLeaseTime = null;
		String LockLeaseTimeAttrType;
		String LockIDAttrType;
		
		if (forResolution) {
			LockLeaseTimeAttrType = "dxrResolveLockLeaseTime";
			LockIDAttrType = "dxrResolveLockID";
		}
		else {
			LockLeaseTimeAttrType = "dxrLockLeaseTime";
			LockIDAttrType = "dxrLockID";
		}
		
		final String[] reqAttrs = {
				LockLeaseTimeAttrType, 
				LockIDAttrType,
				// adding dxrUid, because we need to re-try releaseLock with a searchByUid
				"dxrUid" };

		// Throws a not-found LockException instead of returning null. The DN is taken from the
		// entry found, which may differ from the one given.
		LDAPEntry existingEntry = searchByDNorUID(entryDN, targetObjUID, reqAttrs);
		entryDN = existingEntry.getDN();
		
		LDAPAttribute attr = existingEntry.getAttribute(LockIDAttrType);
		if (attr != null) {
			dxrLockID = attr.getStringValueArray()[0];
		}
		attr = existingEntry.getAttribute(LockLeaseTimeAttrType);
		if (attr != null) {
			dxrLockLeaseTime = attr.getStringValueArray()[0];
		}
		// Only the holder of the stored lockID may release. Both attributes are deleted by the
		// values just read, so a lock changed in between makes the modify fail.
		if (dxrLockID != null && dxrLockID.equals(lockID)) {
			try {
				final LDAPModificationSet modSet = new LDAPModificationSet();
				if (dxrLockLeaseTime != null && dxrLockLeaseTime.isEmpty() == false) {
					attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
					modSet.add(LDAPModification.DELETE, attr);
				}
				if (dxrLockID != null) {
					if (dxrLockID.isEmpty() == false) {
						attr = new LDAPAttribute(LockIDAttrType, dxrLockID);
						modSet.add(LDAPModification.DELETE, attr);
					}
				}
				LDAPConstraints cons = new LDAPConstraints();
				ArrayList<LDAPControl> Controls = new ArrayList<LDAPControl>();
				addSessionTrackingControl(ldapConn, Controls);
				addNoModtimeUpdControl(Controls);
				cons.setServerControls(Controls.toArray(new LDAPControl[Controls.size()]));
				ldapConn.modify(entryDN, modSet, cons);
				logger.log("DELETE_LOCK", entryDN);
				
			} catch (LDAPException e) {
				// Failures end here. The caller gets no exception.
				logger.log("CANNOT_DELETE_LOCK", entryDN, e.toString());
				// The exception is not passed to the caller, since nothing can be done
				// with it there; logging is sufficient.
			}
		} else {
			logger.log("LOCK_NOT_FOUND_DEL", lockID, entryDN);
		}
	}
	
	/**
	 * Releases the entry for workflow or resolution usage using the conditioned operation control.
	 * Throws an exception, if it does not succeed. 
	 * 
	 * @param entryDN
	 * @param targetObjUID
	 * @param lockID
	 * @param forResolution
	 * @throws LockException
	 */
	private void releaseLockNew(String entryDN, String targetObjUID, String lockID, boolean forResolution) throws LockException {
		String dxrLockLeaseTime = null;
	
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("EntryLockManager - releasing lock for entry DN='%s'", entryDN));
		}

		String lockLeaseTimeAttrType;
		String lockIDAttrType;
		if (forResolution) {
			lockLeaseTimeAttrType = "dxrResolveLockLeaseTime";
			lockIDAttrType = "dxrResolveLockID";
		} 
		else {
			lockLeaseTimeAttrType = "dxrLockLeaseTime";
			lockIDAttrType = "dxrLockID";
		}

		LDAPAttribute attr = new LDAPAttribute(lockLeaseTimeAttrType, dxrLockLeaseTime);
		final LDAPModificationSet modSet = new LDAPModificationSet();
		modSet.add(LDAPModification.DELETE, attr);
		attr = new LDAPAttribute(lockIDAttrType, lockID);
		modSet.add(LDAPModification.DELETE, attr);

		try {
			// The condition limits the delete to an entry that still holds this lockID.
			final String searchTmpl = forResolution? "(dxrResolveLockID=%s)" : "(dxrLockId=%s)";
			String searchString = String.format(searchTmpl, escapeFilterValue(lockID));
			List<LDAPControl> controls = new ArrayList<>();
			addSessionTrackingControl(ldapConn, controls);
			addNoModtimeUpdControl(controls);

			// Critical, so a server that cannot evaluate the condition rejects the modify. The
			// filter string is sent as bytes in the platform default charset.
			controls.add(new LDAPControl(
					"1.3.12.2.1107.1.3.2.12.10",
					true,
					searchString.getBytes()));
			LDAPConstraints cons = new LDAPConstraints();
			cons.setServerControls(controls.toArray(new LDAPControl[controls.size()]));
			ldapConn.modify(entryDN, modSet, cons);
		} 		
		catch (LDAPException e) {
			// CONSTRAINT_VIOLATION (19) means the condition failed, so the entry does not hold
			// this lockID. That is treated as already released. NO_SUCH_OBJECT (32) is thrown as
			// not found, so that releaseLock looks the entry up again by dxrUid.
			if (e.getLDAPResultCode() != LDAPException.CONSTRAINT_VIOLATION) {
				logger.warn(String.format("EntryLockManager cannot delete the lock for entry '%s' with lockID '%s': %s",
						entryDN, lockID, e.errorCodeToString()));
				if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
					throw new LockException(true);
				}
				throw new LockException(e);
			}
			// We can continue if the LDAP Result code is "19", ignore this exception.
			logger.info(String.format("EntryLockManager cannot delete the lock for entry '%s' with lockID '%s' because it was not found",
					entryDN, lockID));
		}

	}

	/**
	 * Create lock
	 * 
	 * @param leaseTimeInMillis in msec, or not positive to use MAX_LEASE_TIME_MILLIS
	 * @param lockID
	 * @return true if the lock was created
	 * @throws LDAPException if the entry is already locked or does not exist
	 */
	private boolean createLock(String entryDN, String targetObjUID, String lockID
			, Long leaseTimeInMillis, boolean forResolution) throws LockException, LDAPException {
		  
		boolean locked = false;
		String LockLeaseTimeAttrType;
		String LockIDAttrType;
		if (forResolution) {
			LockLeaseTimeAttrType = "dxrResolveLockLeaseTime";
			LockIDAttrType = "dxrResolveLockID";
		} 
		else {
			LockLeaseTimeAttrType = "dxrLockLeaseTime";
			LockIDAttrType = "dxrLockID";
		}

		// The lease time must not be null, because it is unboxed for the comparison. For example,
		// 30000 gives an expiry 30 s from now, and 0 gives now plus 600000 ms.
		final GeneralizedTime gt = new GeneralizedTime(new Date().getTime() 
				+ ((leaseTimeInMillis > 0) ? leaseTimeInMillis : MAX_LEASE_TIME_MILLIS));

		String dxrLockLeaseTime = gt.toStringWithMillis();

		final LDAPModificationSet	modSet = new LDAPModificationSet();
		LDAPAttribute attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
		modSet.add(LDAPModification.ADD, attr);
		attr = new LDAPAttribute(LockIDAttrType, lockID);
		modSet.add(LDAPModification.ADD, attr);
		
		try {
			LDAPConstraints cons = new LDAPConstraints();
			ArrayList<LDAPControl> Controls = new ArrayList<LDAPControl>();
			addSessionTrackingControl(ldapConn, Controls);
			addNoModtimeUpdControl(Controls);
			cons.setServerControls(Controls.toArray(new LDAPControl[Controls.size()]));
			ldapConn.modify(entryDN, modSet, cons);
			locked = true;
			logger.log("CREATE_LOCK", entryDN);
		} 
		catch (LDAPException e) {
			// These codes are rethrown raw so that lockEntryOld falls back to modifyLock. Any
			// other failure is wrapped and ends the lock attempt.
			if (e.getLDAPResultCode() == LDAPException.CONSTRAINT_VIOLATION
					|| e.getLDAPResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
				throw e; // no new lock created
			} else if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				throw e; // no lock created
 			}
			logger.log("CANNOT_CREATE_LOCK", entryDN, e.toString());
			throw new LockException(e);
		}

		return locked;
	}

	/**
	 * Create lock
	 * 
     * OID.1.3.12.2.1107.1.3.2.12.10 (conditioned Operation control) 
     * This control may be sent with a modify request and 
     * contains a filter in the asn 1 ber sequence 
	 * @param leaseTimeInMillis in msec, or not positive to use MAX_LEASE_TIME_MILLIS
	 * @param lockID
	 * @return true if the lock was created
	 * @throws LockException
	 */
	private boolean createLockNew(String entryDN, String targetObjUID, String lockID, 
			Long leaseTimeInMillis, boolean forResolution) throws 	LockException {
		  
		boolean locked = false;
		String LockSearchString;
		final GeneralizedTime gt = new GeneralizedTime(new Date().getTime() 
				+ ((leaseTimeInMillis > 0) ? leaseTimeInMillis : MAX_LEASE_TIME_MILLIS));

		String dxrLockLeaseTime = gt.toStringWithMillis();
 		
		// Taken as a separate instant from the new lease, so that the filter compares stored
		// leases against the current time.
		final GeneralizedTime gti = new GeneralizedTime(new Date().getTime());
		String dxrLockLeaseTimeNow = gti.toStringWithMillis();
		String LockLeaseTimeAttrType;
		String LockIDAttrType;
		if (forResolution) {
			LockLeaseTimeAttrType = "dxrResolveLockLeaseTime";
			LockIDAttrType = "dxrResolveLockID";
		} 
		else {
			LockLeaseTimeAttrType = "dxrLockLeaseTime";
			LockIDAttrType = "dxrLockID";
		}
		
			
		final LDAPModificationSet	modSet = new LDAPModificationSet();
		LDAPAttribute attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
		// REPLACE rather than ADD, so relocking with the same ID, or taking over an expired lock,
		// overwrites the old values. The lease then restarts at now plus the lease time.
		modSet.add(LDAPModification.REPLACE, attr);
		attr = new LDAPAttribute(LockIDAttrType, lockID);
		modSet.add(LDAPModification.REPLACE, attr);
		
		// The conditioned operation control makes the server apply this modify only if the entry's
		// filter matches: no lock ID and no lease time at all, or the lock is already ours, or the
		// stored lease is at or before now. Otherwise the server answers CONSTRAINT_VIOLATION.
		// Test and write are therefore one atomic step.
		try {
			if (forResolution) {
				LockSearchString = "(|(&(!(dxrResolveLockID=*))(!(dxrResolveLockLeaseTime=*)))(dxrResolveLockID=%s)(dxrResolveLockLeaseTime<=%s))";
			}
			else {
				LockSearchString = "(|(&(!(dxrLockId=*))(!(dxrLockLeaseTime=*)))(dxrLockId=%s)(dxrLockLeaseTime<=%s))";
			}
			String ControlSearchString = String.format(LockSearchString, escapeFilterValue(lockID), dxrLockLeaseTimeNow);
			LDAPConstraints cons = new LDAPConstraints();
			ArrayList<LDAPControl> Controls = new ArrayList<LDAPControl>();
			addNoModtimeUpdControl(Controls);
			addSessionTrackingControl(ldapConn, Controls);
			Controls.add(new LDAPControl(
					"1.3.12.2.1107.1.3.2.12.10",
					true,
					ControlSearchString.getBytes()));
			cons.setServerControls(Controls.toArray(new LDAPControl[Controls.size()]));
			ldapConn.modify(entryDN, modSet, cons);
			locked = true;
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("EntryLockManager - creating lock for DN '%s'", entryDN));
			}
		} 
		catch (LDAPException e) {
			if (e.getLDAPResultCode() == LDAPException.CONSTRAINT_VIOLATION) { 
				String logMsg = "ENTRY_ALREADY_LOCKED_NOTIME";
				// This is the lease this call tried to set, not the holder's stored lease, because
				// the rejected modify returns no entry data.
				final Long leaseInLdapMillis = StringUtils.toMillisFromZuluString(dxrLockLeaseTime);
				if (mode == forUSER) {
					logMsg = "USER_ALREADY_LOCKED_NOTIME";
				} else if (mode == forWORKFLOW) {
					logMsg = "WF_ALREADY_LOCKED_NOTIME";
				}
				logger.log(logMsg, entryDN);
				throw new LockLeasedException(leaseInLdapMillis);
			} 
			else if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				throw new LockException(true); // no lock created
			}
			else if (e.getLDAPResultCode() == LDAPException.UNWILLING_TO_PERFORM) {//==53
				logger.log("CANNOT_CREATE_LOCK", entryDN, e.toString());
				throw new LockException(e);
			}
			logger.log("CANNOT_CREATE_LOCK", entryDN, e.toString());
			throw new LockException(e);
		}

		return locked;
	}

	
	/**
	 * Modifies an existing lock: extends the lease if the entry is locked with the same lockID,
	 * or replaces lock ID and lease time if the existing lease has expired.
	 * @param entryDN current entry's DN (may be null, then the entry is searched by its dxrUid)
	 * @param targetObjUID DXR-UID of the entry
	 * @param lockID
	 * @param leaseTimeInMillis
	 * @param forResolution for resolution locking
	 * @throws LockException
	 */

	private void modifyLock(String entryDN, String targetObjUID, String lockID, Long leaseTimeInMillis, boolean forResolution) throws LockException {

		String LockLeaseTimeAttrType;
		String LockIDAttrType;
		if (forResolution) {
			LockLeaseTimeAttrType = "dxrResolveLockLeaseTime";
			LockIDAttrType = "dxrResolveLockID";
		} 
		else {
			LockLeaseTimeAttrType = "dxrLockLeaseTime";
			LockIDAttrType = "dxrLockID";
		}
		final String[] reqAttrs = {
				LockLeaseTimeAttrType, 
				LockIDAttrType,
				// adding dxrUid, to be able to check the entry found by DN
				"dxrUid" };

		String dxrLockLeaseTime = null;
		String dxrLockID = null;
		LDAPAttribute attr = null;
		final LDAPModificationSet modSet = new LDAPModificationSet();
		LDAPEntry existingEntry = searchByDNorUID(entryDN, targetObjUID, reqAttrs);
		entryDN = existingEntry.getDN();

		/*
		 * Check if the lease is gt for the dxrLockLeaseTime(Zulu)
		 * If the lease gt is older, a new lock should be granted.
		 */
		attr = existingEntry.getAttribute(LockLeaseTimeAttrType);
		if (attr != null) {
			dxrLockLeaseTime = attr.getStringValueArray()[0];
		}
		
		attr = existingEntry.getAttribute(LockIDAttrType);
		if (attr != null) {
			dxrLockID = attr.getStringValueArray()[0];
		}

		Long now = new Date().getTime();
		Long leaseInLdapMillis = StringUtils.toMillisFromZuluString(dxrLockLeaseTime);

		// A lease exactly equal to now still counts as held here.
		if (leaseInLdapMillis >= now) {

			// The lock is granted for the user/wf, but the lockID has to be the same, 
			// which is stored in the directory.
			if (!dxrLockID.equals(lockID)) {
				String logMsg = "ENTRY_ALREADY_LOCKED";
				if (mode == forUSER) {
					logMsg = "USER_ALREADY_LOCKED";
				} else if (mode == forWORKFLOW) {
					logMsg = "WF_ALREADY_LOCKED";
				}
				logger.log(logMsg, entryDN
						, new GeneralizedTime(leaseInLdapMillis).toStringWithMillis());
				throw new LockLeasedException(leaseInLdapMillis);
			}

			// With the same lockID, we can extend the lease.

			if (dxrLockLeaseTime != null && dxrLockLeaseTime.isEmpty() == false) {
				// The old value is deleted by its exact value. If another process changed it since
				// the read, the modify fails with NO_SUCH_ATTRIBUTE and is reported as already
				// locked, not silently overwritten.
				attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
				modSet.add(LDAPModification.DELETE, attr);
			}
			// Extending adds the lease time to the stored expiry, not to now. For example, with 2
			// minutes left and a lease time of 600000 ms, the lock now expires in 12 minutes.
			final GeneralizedTime newLeaseInLdap = new GeneralizedTime(
					leaseInLdapMillis
					+ ((leaseTimeInMillis > 0) ? leaseTimeInMillis : MAX_LEASE_TIME_MILLIS));
			dxrLockLeaseTime = newLeaseInLdap.toStringWithMillis();
			attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
			modSet.add(LDAPModification.ADD, attr);

		} // end if lease is valid
		else {
			// The existing lease has expired, we can create a new lock.
			// Hence, we replace the attribute dxrLockLeaseTime and dxrLockID
			if (dxrLockLeaseTime != null) {
				if (dxrLockLeaseTime.isEmpty() == false) {
					attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
					modSet.add(LDAPModification.DELETE, attr);
				}
			}
			final GeneralizedTime gt = new GeneralizedTime(new Date().getTime() 
					+ ((leaseTimeInMillis > 0) ? leaseTimeInMillis : MAX_LEASE_TIME_MILLIS));

			dxrLockLeaseTime = gt.toStringWithMillis();
			attr = new LDAPAttribute(LockLeaseTimeAttrType, dxrLockLeaseTime);
			modSet.add(LDAPModification.ADD, attr);
			if (dxrLockID != null) {
				if (dxrLockID.isEmpty() == false) {
					attr = new LDAPAttribute(LockIDAttrType, dxrLockID);
					modSet.add(LDAPModification.DELETE, attr);
				}
			}
			attr = new LDAPAttribute(LockIDAttrType, lockID);
			modSet.add(LDAPModification.ADD, attr);

		} // end if lease expired

		// The set is never empty here, because both branches add at least one ADD.
		if (modSet.size() > 0) {
			try {
				LDAPConstraints cons = new LDAPConstraints();
				ArrayList<LDAPControl> Controls = new ArrayList<LDAPControl>();
				addSessionTrackingControl(ldapConn, Controls);
				addNoModtimeUpdControl(Controls);
				cons.setServerControls(Controls.toArray(new LDAPControl[Controls.size()]));
				ldapConn.modify(entryDN, modSet, cons);
				logger.log("MODIFY_LOCK", entryDN);
			} 
			catch (LDAPException e) {
				// ATTRIBUTE_OR_VALUE_EXISTS could mean, that a concurrent process created a new lock
				if (e.getLDAPResultCode() == LDAPException.CONSTRAINT_VIOLATION
						|| e.getLDAPResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS
						|| e.getLDAPResultCode() == LDAPException.NO_SUCH_ATTRIBUTE) {
					// Besides CONSTRAINT_VIOLATION and ATTRIBUTE_OR_VALUE_EXISTS,
					// NO_SUCH_ATTRIBUTE is counted as locked, since it shows the values read
					// earlier were changed concurrently.
					String logMsg = "ENTRY_ALREADY_LOCKED";
					if (mode == forUSER) {
						logMsg = "USER_ALREADY_LOCKED";
					} else if (mode == forWORKFLOW) {
						logMsg = "WF_ALREADY_LOCKED";
					}
					logger.log(logMsg, entryDN, dxrLockLeaseTime);
					// Like the other LockLeasedException sites, an absolute expiry is passed: the
					// lease this modify tried to write.
					throw new LockLeasedException(StringUtils.toMillisFromZuluString(dxrLockLeaseTime));
				}
				logger.log("CANNOT_MODIFY_LOCK", entryDN, e.toString());
				throw new LockException(e);
			}
		} // end modSet.size() > 0
	}

	private LDAPEntry searchByDNorUID(String entryDN, String uid, String[] reqAttrs) throws LockException {

		LDAPEntry entry = null;
		
		// Without a DN the lookup goes straight to dxrUid. For forUSER, an entry whose dxrUID
		// differs from the given uid is replaced by the entry found by uid.
		if (entryDN == null) {
			entry = searchByUid(uid, reqAttrs);
		}
		else {
			try {
				entry = ldapConn.read(entryDN, reqAttrs);
				
				if (mode == forUSER) {
					final LDAPAttribute attr = entry.getAttribute("dxrUID");
					if (attr != null) {
						String dxrUid = attr.getStringValueArray()[0];
						if (dxrUid != null) {
							if (!dxrUid.equals(uid)) { // FALL BACK!
								// The provided dxrUid seems to be different from the returned dxrUid.
								//   => We should use the new dn !!!
								entry = searchByUid(uid, reqAttrs);
							}
						}
					}
				}
			} catch (LDAPException ex) {
				// Only NO_SUCH_OBJECT triggers the uid search. Any other read error is thrown as a
				// LockException that is not a not-found one.
				if (ex.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
				      // The given Entry DN does not exists!! it is possible that we know the lock ID
					entry = searchByUid(uid, reqAttrs);
				} else {
					logger.log("CANNOT_READ_LOCK", entryDN, uid);
					throw new LockException(ex);
				}
			}
		}
		// Both paths converge here, so callers never receive a null entry.
		if (entry == null) {
			logger.log("CANNOT_READ_LOCK", entryDN, uid);
			throw new LockException(true);
		}

		return entry;
	}
	
	
	/**
	 * Returns the first match under the context's domain (subtree scope), or null when nothing
	 * matches.
	 */
	private LDAPEntry searchByUid(String uid, String[] reqAttrs) throws LockException {
		LDAPEntry entry = null;

		try {
			String filter = "(dxrUid=" + escapeFilterValue(uid) +")";
			
			LDAPSearchResults res = ldapConn.search(entryLockContext.getDomain()
					, LDAPv2.SCOPE_SUB, filter, reqAttrs, false);
			
			// Only the first result is used. Any further matches are ignored.
			while (res.hasMoreElements()) { 
				entry = res.next();
				break;
			}

		} catch (LDAPException ex) {
			logger.log("CANNOT_READ_LOCK_BY_UID", uid);
			throw new LockException(ex);
		}

		return entry;
	}

	/**
	 * Escapes the characters with special meaning in an LDAP filter value.
	 */
	private static String escapeFilterValue(String value) {
		// Null in gives null out. Escaping follows the LDAP filter rules, so "a*b" becomes "a\2ab"
		// and a lockID cannot widen or break the filters built from it.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only the first control with this OID in the connection's constraints is copied. If there is
	 * none, nothing is added.
	 */
	private void addSessionTrackingControl(LDAPConnection conn, List<LDAPControl> Controls)
	{
		// copy the session tracking control from the connection's constraints
	  	LDAPConstraints oldCons = conn.getConstraints();

		LDAPControl[] oldLdapControls = oldCons.getServerControls();
		if (oldLdapControls != null) {
		  	for (LDAPControl oldLdapControl: oldLdapControls) 
		  	{ 
		  		if (oldLdapControl.getID().equals("1.3.6.1.4.1.21008.108.63.1")) 
		  		{
		  			Controls.add(oldLdapControl);
		  			break;
		  		}
		  	}
		}
	}
	
	private void addNoModtimeUpdControl(List<LDAPControl> Controls) {
		// Unboxes the static flag, so this must run only after lockEntry or releaseLock has probed
		// the server. A null flag would throw NullPointerException.
		if (NoModtimeUpdControl) {
			Controls.add(new LDAPControl(
					"1.3.12.2.1107.1.3.2.12.9",
					true, null));
		}
	}
}
