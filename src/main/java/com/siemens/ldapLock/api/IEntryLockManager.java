package com.siemens.ldapLock.api;

import com.siemens.ldapLock.entities.LockException;
import com.siemens.ldapLock.entities.LockMode;

/**
 * Parameter names differ between overloads (lockClass/lockType, lockScope/lockGroup), but the
 * positions match.
 */
public interface IEntryLockManager {

	void lockEntry(String lockId, String lockClass,String lockScope,LockMode lockMode, Long leaseTime)
		throws LockException;

	/**
	 * Same arguments in the same order as above, plus refresh.
	 */
	void lockEntry(String lockId, String lockType,String lockGroup,LockMode lockMode,  Long leaseTime, boolean refresh)
		throws LockException;

	void releaseLock(String lockId, String lockType,String lockGroup);
	
	/**
	 * Removes the lock with the given id, class and scope.
	 * 
	 * @param lockID - the id of the object
	 * @param lockClass - the type of the object
	 * @param lockScope - the group of the object
	 * @param forceUnlock - force the removal of the lock entry
	 */
	void releaseLock(String lockID, String lockClass,String lockScope, boolean forceUnlock);
}
