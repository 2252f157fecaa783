package com.siemens.ldapLock.api;

import com.siemens.ldapLock.entities.LockException;
import com.siemens.ldapLock.entities.LockMode;

public interface IEntryLockManager {

	void lockEntry(String entryDN, String targetObjUID,String lockID,LockMode lockMode, Long leaseTimeInMillis)
		throws LockException;

	/**
	 * Same arguments in the same order as above, plus forResolution.
	 */
	void lockEntry(String entryDN, String targetObjUID,String lockID,LockMode lockMode,  Long leaseTimeInMillis, boolean forResolution)
		throws LockException;

	void releaseLock(String entryDN, String targetObjUID,String lockID);
	
	/**
	 * Removes the lock with the given id from the entry.
	 * 
	 * @param entryDN - the DN of the locked entry
	 * @param targetObjUID - the dxrUid of the entry, used when the DN is not found
	 * @param lockID - the id of the lock
	 * @param forResolution - release the resolution lock instead of the workflow lock
	 */
	void releaseLock(String entryDN, String targetObjUID,String lockID, boolean forResolution);
}
