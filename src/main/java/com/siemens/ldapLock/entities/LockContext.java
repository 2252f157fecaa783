/*
 * Holds a lock's id, the time of its lease kept as a string, and its lock mode, which defaults to
 * PESSIMISTIC_WRITE unless set.
 */
package com.siemens.ldapLock.entities;

public class LockContext {

	//stored lock-id
	private String lockID;
	//timestamp of lease
	private String leasedTime;

	//lockMode
	private LockMode lockMode = LockMode.PESSIMISTIC_WRITE;

	public LockContext() {
		super();
	}

	/**
	 * Sets only id and lease time; the mode stays at its default.
	 */
	public LockContext(String lockID, String leasedTime) {
		super();
		this.lockID = lockID;
		this.leasedTime = leasedTime;
	}

	public String getLockID() {
		return lockID;
	}

	public void setLockID(String lockID) {
		this.lockID = lockID;
	}

	public String getLeasedTime() {
		return leasedTime;
	}

	public void setLeasedTime(String leasedTime) {
		this.leasedTime = leasedTime;
	}

	public LockMode getLockMode() {
		return lockMode;
	}

	public void setLockMode(LockMode lockMode) {
		this.lockMode = lockMode;
	}
}
