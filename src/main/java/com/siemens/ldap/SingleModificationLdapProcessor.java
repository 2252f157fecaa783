package com.siemens.ldap;

import com.siemens.dirxcommon.logging.Level;
import com.siemens.dirxcommon.logging.LogSupport;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

/**
 * Helper class for processing several operations on a LDAP entry,
 * that should be processed independent on each other.
 * In case one of the operation fails, rest of the operations should
 * continue in processing.
 *
 * This is used for the modify operation.
 */
public class SingleModificationLdapProcessor {

  public static final LogSupport logger = LogSupport.forName(SingleModificationLdapProcessor.class);

  /**
   * Performs LDAP modify operation on LDAPModificationSet one by one.
   * If the modification of an attribute fails with one of the tolerated result codes,
   * its values are modified one by one and only the unsuccessful ones are logged.
   * Binary values are retried individually as well; a failing single string value
   * is only logged.
   *
   * @param dn
   *           DN of the object that is being modified
   * @param ld
   *           LDAP connection
   * @param modset
   *           Set of modification operation to be performed
   * @param binaries
   *           contains the names of all binary attributes that may be present in the entry
   * @throws Exception
   *           if a modification fails with a result code that is not tolerated
   */
  public static void performSingleModifications(String dn, LDAPConnection ld, final LDAPModificationSet modset,
      Hashtable<String, String> binaries) throws Exception {

    boolean isBinary;
    // Each modification is sent as its own request in set order, so a tolerated failure does not
    // block the ones after it.
    for (int i = 0; i < modset.size(); i++) {
      LDAPModification mod = modset.elementAt(i);
      int operation = mod.getOp();
      LDAPAttribute attr = mod.getAttribute();

      LDAPModificationSet singleset = new LDAPModificationSet();
      singleset.add(operation, mod.getAttribute());

      try {
        ld.modify(dn, singleset);
      } catch (LDAPException e) {
        // These result codes trigger a value-by-value retry. Any other code is wrapped and stops
        // the loop, and earlier modifications stay applied.
        if (e.getLDAPResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS
            || e.getLDAPResultCode() == LDAPException.ENTRY_ALREADY_EXISTS
            || e.getLDAPResultCode() == LDAPException.NO_SUCH_ATTRIBUTE
            || e.getLDAPResultCode() == LDAPException.UNWILLING_TO_PERFORM
            || e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {

          // binaries is keyed by lowercased attribute name, and any non-null mapping marks the
          // attribute binary. binaries must not be null once a tolerated error occurs.
          isBinary = binaries.get(attr.getName().toLowerCase()) != null;
          if (isBinary) {
            Enumeration<byte[]> bvalues = attr.getByteValues();
            while (bvalues != null && bvalues.hasMoreElements()) {
              byte[] bvalue = bvalues.nextElement();
              // Binary values are retried one at a time even when there is only one.
              performSingleModification(dn, ld, operation, attr.getName(), bvalue);
            }
          } else {
            String[] values = attr.getStringValueArray();
            // Retrying per value lets the valid values of a multi-valued attribute succeed. A
            // single value would only repeat the failed request, so its error is logged instead.
            // An attribute without values logs nothing.
            if (values != null && values.length > 1) {
              for (String value : values) {
                performSingleModification(dn, ld, operation, attr.getName(), value);
              }
            } else if (values != null && values.length == 1) {
              logExceptionForStringValue(e, attr.getName(), values[0]);
            }
          }

        } else {
          throw new Exception(e);
        }
      }
    }
  }

  /**
   * Helper method which creates a modification set for one string value and performs the modification.
   *
   * @param dn
   *           DN of the object to be modified
   * @param ld
   *           LDAP connection to the directory
   * @param op
   *           LDAP operation that should be performed
   * @param name
   *           name of the attribute to be modified
   * @param value
   *           value of the attribute
   */
  private static void performSingleModification(String dn, LDAPConnection ld, int op, String name, String value)
      throws LDAPException {

    // The codes known to logExceptionForStringValue are logged; any other failure is rethrown.
    LDAPModificationSet modset = new LDAPModificationSet();
    LDAPAttribute attr = new LDAPAttribute(name, value);
    modset.add(op, attr);

    try {
      ld.modify(dn, modset);
    } catch (LDAPException e) {
      logExceptionForStringValue(e, name, value);
    }
  }

  /**
   * Helper method which creates a modification set for one binary value and performs the modification.
   *
   * @param dn
   *           DN of the object to be modified
   * @param ld
   *           LDAP connection to the directory
   * @param op
   *           LDAP operation that should be performed
   * @param name
   *           name of the attribute to be modified
   * @param bvalue
   *           value of the attribute
   */
  private static void performSingleModification(String dn, LDAPConnection ld, int op, String name, byte[] bvalue)
      throws LDAPException {
    LDAPModificationSet modset = new LDAPModificationSet();
    LDAPAttribute attr = new LDAPAttribute(name, bvalue);
    modset.add(op, attr);

    try {
      ld.modify(dn, modset);
    } catch (LDAPException e) {
      // Only these three codes are logged. Other failures of a binary value are rethrown.
      if (e.getLDAPResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
        logger.log(Level.INFO, "Adding binary attribute " + name + " failed for DN=" + dn + ". Value already exists.");
      } else if (e.getLDAPResultCode() == LDAPException.NO_SUCH_ATTRIBUTE) {
        logger.log(Level.INFO,
            "Removing binary attribute " + name + " failed for DN=" + dn + ". Value does not exist.");
      } else if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
        // Arrays.toString prints the bytes as signed decimal numbers.
        logger.log(Level.INFO, "Adding or Removing " + name + "=" + Arrays.toString(bvalue)
          + " failed for Object_DN=" + dn + ". Value_DN does not exist.");
      } else {
        throw e;
      }
    }
  }

  /**
   * Logs at INFO for the five tolerated codes. Other codes are rethrown.
   */
  private static void logExceptionForStringValue(final LDAPException e, String name, String value)
      throws LDAPException {
    if (e.getLDAPResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS) {
      logger.log(Level.INFO, "Adding " + name + "=" + value + " failed." + " Value already exists.");
    } else if (e.getLDAPResultCode() == LDAPException.ENTRY_ALREADY_EXISTS) {
      logger.log(Level.INFO, "Adding " + name + "=" + value + " failed." + " DN_value already exists in the attribute value list.");
    } else if (e.getLDAPResultCode() == LDAPException.NO_SUCH_ATTRIBUTE) {
      logger.log(Level.INFO, "Removing " + name + "=" + value + " failed." + " Value does not exist.");
    } else if (e.getLDAPResultCode() == LDAPException.UNWILLING_TO_PERFORM) {
      logger.log(Level.INFO, "Removing " + name + "=" + value + " failed." + " DN_value does not exist in the attribute value list.");
    } else if (e.getLDAPResultCode() == LDAPException.NO_SUCH_OBJECT) {
      logger.log(Level.INFO, "Adding " + name + "=" + value + " failed." + " DN_value does not exist in the directory.");
    } else {
      throw e;
    }
  }
}
