/*
 * Checked exception for lock operations; besides a message or cause it can carry a flag marking
 * that the lock was not found.
 */
package com.siemens.ldapLock.entities;

public class LockException extends Exception {

    private static final long serialVersionUID = 9153094409879247471L;
    
    /**
     * False unless set through the boolean constructor; no setter exists.
     */
    private boolean notFound = false;

    public LockException() {
    }

	/**
	 * @see Exception#Exception(String)
	 */
	public LockException(String errmsg) {
		super(errmsg);
	}
	/**
	 * @see Exception#Exception(Throwable)
	 */
	public LockException(Exception e) {
		super(e);
	}
    
    /**
     * @param notfound whether the lock was not found
     */
    public LockException(boolean notfound) {
        super();
        this.notFound = notfound;
    }
    
    public boolean isNotFound() {
        return this.notFound;
        
    }
}
