package com.siemens.ldapLock.impl;

/**
 * Locks set by reading and modifying: the stand-in does not offer the conditioned-operation control.
 */
class EntryLockManagerReadModifyTest extends EntryLockManagerCases {
    @Override
    boolean conditioned() {
        return false;
    }
}
