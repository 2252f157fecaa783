/*
 * A LockException subtype with no members beyond the serial version id.
 */
package com.siemens.ldapLock.entities;

public class NotSupportedException extends LockException {

    private static final long serialVersionUID = 6921464313688251429L;

}
