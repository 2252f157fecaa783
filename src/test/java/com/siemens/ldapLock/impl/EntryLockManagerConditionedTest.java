package com.siemens.ldapLock.impl;

/**
 * Locks set by one conditioned modify: the stand-in offers the conditioned-operation control.
 */
class EntryLockManagerConditionedTest extends EntryLockManagerCases {
    @Override
    boolean conditioned() {
        return true;
    }
}
