/*
 * Reads an LDIF file record by record and applies each record to the directory through the held
 * connection. Plain and add records become adds, which fall back to replacing attributes when the
 * entry already exists; delete, modify and moddn records map to the matching connection calls. An
 * LDAPException for a record is logged with its DN and file name, then either rethrown or skipped
 * depending on stopOnError.
 */
package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;
import com.siemens.dxm.util.DNUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.util.LDIF;
import netscape.ldap.util.LDIFAddContent;
import netscape.ldap.util.LDIFAttributeContent;
import netscape.ldap.util.LDIFContent;
import netscape.ldap.util.LDIFModDNContent;
import netscape.ldap.util.LDIFModifyContent;
import netscape.ldap.util.LDIFRecord;
import netscape.ldap.util.RDN;

/**
 * A common class to import an LDIF file to the target directory.
 */
public class LdifImporter {

  private static final LogSupport LOG = LogSupport.forName(LdifImporter.class);

  private LDAPConnection con;
  private boolean addOnly = false;
  /**
   * When true (the default), importFromFile rethrows the first LDAPException after logging it;
   * when false the failing record is skipped and the loop goes on.
   */
  private boolean stopOnError = true;

  public LdifImporter(LDAPConnection con) {
    Objects.requireNonNull(con, "LDAP connection must not be null");
    this.con = con;
  }

  public boolean isAddOnly() {
    return addOnly;
  }

  public boolean isStopOnError() {
    return stopOnError;
  }

  /**
   * Executes LDIF operations on an LDAP host.
   *
   * @param fileName the file name of the LDIF file
   *
   * @throws IOException
   *                                   if an I/O error occurred while
   *                                   reading from the LDIF file
   * @throws netscape.ldap.LDAPException
   *                                   if an LDAP error occurred when performing the
   *                                   operations
   */
  public void importFromFile(String fileName) throws IOException, LDAPException {
    Objects.requireNonNull(fileName, "File name must not be null");

    LDIF ldif = new LDIF(fileName);
    LDIFRecord rec;
    // nextRecord returns null at the end of the file, which ends the loop; an IOException while
    // reading is not caught here and ends the import.
    while ((rec = ldif.nextRecord()) != null) { // internally read the lines from file
      LDIFContent content = rec.getContent();
      if (content == null) continue;
      int contentType = content.getType();
      // Only LDAPException is caught per record, so any other exception thrown inside the switch
      // ends the import whatever stopOnError says.
      try {
        // Content types not listed in this switch fall through and are ignored without a log
        // entry.
        switch (contentType) {
        // A record without a changetype carries attribute content and is handled exactly like an
        // add.
        case LDIFContent.ATTRIBUTE_CONTENT:
          LDIFAttributeContent ldifAttrContent = (LDIFAttributeContent) content;
          addRecord(rec.getDN(), ldifAttrContent.getAttributes());
          break;
        case LDIFContent.ADD_CONTENT:
          LDIFAddContent ldifAddContent = (LDIFAddContent) content;
          addRecord(rec.getDN(), ldifAddContent.getAttributes());
          break;
        case LDIFContent.DELETE_CONTENT:
          processDeleteContent(rec);
          break;
        case LDIFContent.MODIFICATION_CONTENT:
          LDIFModifyContent ldifModifyContent = (LDIFModifyContent) content;
          processModificationContent(ldifModifyContent, rec);
          break;
        case LDIFContent.MODDN_CONTENT:
          LDIFModDNContent ldifModDnContent = (LDIFModDNContent) content;
          processModDnContent(ldifModDnContent, rec);
          break;
        }
      } catch (LDAPException e) {
        LOG.warn(String.format(
            "%s with LDAP Result Code '%s' when importing entry '%s' from file %s: %s",
            e.getClass().getSimpleName(),
            LDAPException.errorCodeToString(e.getLDAPResultCode()),
            rec.getDN(),
            fileName,
            e.getLDAPErrorMessage()));

        if (stopOnError) {
          throw e;
        }
      }
    }
  }

  private void addRecord(String dn, LDAPAttribute[] ldapAttributes) throws LDAPException {
    LDAPEntry entry = new LDAPEntry(dn, new LDAPAttributeSet(ldapAttributes));

    try {
      con.add(entry);
    } catch (LDAPException e) {
      // Only ENTRY_ALREADY_EXISTS is tolerated; it turns the add into a replace of the existing
      // entry's attributes, so importing the same add record twice updates instead of failing.
      if (LDAPException.ENTRY_ALREADY_EXISTS != e.getLDAPResultCode()) {
        LOG.warn(String.format("LDAPException when adding entry with DN='%s', result code = %s: %s",
            dn,
            e.errorCodeToString(),
            e.getLDAPErrorMessage()));
        throw e;
      }
      replaceAttributes(dn, ldapAttributes);
    }
  }

  private void replaceAttributes(String dn, LDAPAttribute[] ldapAttributes) throws LDAPException {
    // Naming attributes are left out of the replace, since replacing them could remove the value
    // the entry's RDN depends on. If the RDN is cn=Alice, the set is {cn}, so a cn attribute in
    // the record is skipped while mail is replaced.
    Set<String> lastRDNs = getLastRDNs(dn);
    LDAPModificationSet modset = new LDAPModificationSet();

    for (LDAPAttribute attr : ldapAttributes) {
      // Both sides are lowercased because attribute names compare case-insensitively, so CN in the
      // record still matches cn in the RDN.
      String attrNameL = attr.getName().toLowerCase();

      // add attribute to replace list, except those in last RDN
      if (!lastRDNs.contains(attrNameL)) {
        // REPLACE sets the attribute to exactly the record's values, dropping other values the
        // entry held; attributes absent from the record stay as they are.
        modset.add(LDAPModification.REPLACE, attr);
      }
    }

    try {
      con.modify(dn, modset);
    } catch (LDAPException e) {
      LOG.warn(String.format("LDAPException when modifying entry with DN='%s', result code = %s: %s",
          dn,
          e.errorCodeToString(),
          e.getLDAPErrorMessage()));
      throw e;
    }
  }

  /**
   * Returns the lowercased attribute types of the RDN from DNUtils.getRDN. The set is empty
   * when the RDN reports no types.
   */
  private Set<String> getLastRDNs(String dn) {
    Set<String> lastRDNs = new HashSet<>();

    String lastRDNString = DNUtils.getRDN(dn);
    RDN lastRDN = new RDN(lastRDNString);
    String[] lastRDNtypes = lastRDN.getTypes();
    if (lastRDNtypes == null) {
      return lastRDNs;
    }
    // A multi-valued RDN such as cn=a+uid=b yields both cn and uid.
    for (String rdn : lastRDNtypes) {
      lastRDNs.add(rdn.toLowerCase());
    }
    return lastRDNs;
  }

  private void processModificationContent(LDIFModifyContent ldifModifyContent, LDIFRecord ldifRecord) throws LDAPException {
    // All modifications of the record go to the server in a single modify request.
    con.modify(ldifRecord.getDN(), ldifModifyContent.getModifications());
  }

  private void processModDnContent(LDIFModDNContent ldifModDnContent, LDIFRecord ldifRecord) throws LDAPException {
    con.rename(ldifRecord.getDN(), ldifModDnContent.getRDN(), ldifModDnContent.getNewParent(),
        ldifModDnContent.getDeleteOldRDN());
  }

  private void processDeleteContent(LDIFRecord ldifRecord) throws LDAPException {
    con.delete(ldifRecord.getDN());
  }
}
