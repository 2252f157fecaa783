package com.siemens.ldapLock.entities;

/**
 * LockContext uses PESSIMISTIC_WRITE unless told otherwise.
 */
public enum LockMode {
	//read mode
	READ,
	//optimistic write mode
	OPTIMISTIC_WRITE,
	//pessimistic write mode
	PESSIMISTIC_WRITE
}
