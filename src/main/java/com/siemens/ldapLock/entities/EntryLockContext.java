package com.siemens.ldapLock.entities;

import com.siemens.ldapConn.pool.Key;

/**
 * The Key of the lock manager's pooled connection and the domain DN under which entries are
 * looked up by dxrUid.
 */
public class EntryLockContext {
	private Key key;
	private String domain;

	public EntryLockContext(Key key, String domain) {
		super();
		this.key = key;
		this.domain = domain;
	}

	public Key getKey() {
		return key;
	}

	public String getDomain() {
		return domain;
	}
}
