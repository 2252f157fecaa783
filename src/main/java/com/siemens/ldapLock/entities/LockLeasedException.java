package com.siemens.ldapLock.entities;

public class LockLeasedException extends LockException {

    private static final long serialVersionUID = 3334134474734511512L;
	/**
	 * time in millisecond until the lock is no longer leased
	 */
	private Long remainingLeaseTime = 0L;

	public Long getRemainingLeaseTime() {
		return remainingLeaseTime;
	}

	/**
	 * Stored as given; a null argument replaces the 0 default.
	 */
	public LockLeasedException(Long remainingLeaseTime) {
		super();
		this.remainingLeaseTime = remainingLeaseTime;
	}

}
