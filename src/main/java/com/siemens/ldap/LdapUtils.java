package com.siemens.ldap;

import com.siemens.dirxcommon.logging.LogSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSortKey;
import netscape.ldap.controls.LDAPSortControl;

/**
 * Static helpers around the netscape LDAP SDK: checking the root entry for controls, building sort
 * controls, normalizing DNs, reading attribute values and running a paged search that filters,
 * transforms and post-processes each entry.
 */
public class LdapUtils {

  public static final LogSupport LOG = LogSupport.forName(LdapUtils.class);

  /**
   * Checks whether the given LDAP connection supports the needed Controls. At the
   * moment two Controls are checked - the Paged Search Control and the Sort
   * Search Control.
   *
   * @param conn
   *              connection to the directory to test
   * @param needPagedControl
   *                         whether the Paged Search Control is needed in the
   *                         directory
   * @param needSortControl
   *                        whether the Sort Search Control is needed in the
   *                        directory
   *
   * @return true if the needed controls are supported
   */
  public static boolean checkNeededControls(LDAPConnection conn, boolean needPagedControl,
      boolean needSortControl) {
    boolean pagingSupported = false;
    boolean sortingSupported = false;

    // An empty base with base scope reads only the root entry, where the server lists its
    // supported control OIDs.
    final String filter = "(objectclass=*)";
    final String searchBase = "";
    final String[] attrs = {"supportedControl"};

    try {
      LDAPSearchResults res = conn.search(searchBase,
          LDAPConnection.SCOPE_BASE, filter, attrs, false);
      while (res.hasMoreElements()) {
        LDAPEntry ldapEntry = (LDAPEntry) res.nextElement();
        LDAPAttribute attr = ldapEntry.getAttribute("supportedControl");
        if (attr == null) {
          continue;
        }
        String vals[] = attr.getStringValueArray();
        for (String val : vals) {
          // OIDs of the paged results control and the sort request control
          if ("1.2.840.113556.1.4.319".equals(val)) {
            pagingSupported = true;
          } else if ("1.2.840.113556.1.4.473".equals(val)) {
            sortingSupported = true;
          }
        }
      }
    } catch (LDAPException e) {
      // Any LDAPException gives false, even when neither control is needed.
      String errmsg = String.format("Can't read supported controls from the LDAP root entry: %s",
          e.getLDAPErrorMessage());
      LOG.error(errmsg);
      return false;
    }

    // True when each control is either not needed or advertised. For example, with
    // needPagedControl true, needSortControl false and only the sort OID listed, the result is
    // false.
    return (!needPagedControl || (needPagedControl && pagingSupported))
        && (!needSortControl || (needSortControl && sortingSupported));
  }

  /**
   * Create and return a {@link LDAPSortControl} with the given {@link LDAPSortKey}s,
   * the corresponding {@link String} values of the sortAttrs array and the boolean
   * values of the ascending array.
   *
   * @param sortAttrs
   *                  the names of the attributes according to which is
   *                  sorted
   * @param ascending
   *                  a boolean array, which has to have the same size as the
   *                  sortAttrs array governing the sort order according to which
   *                  sortAttrs are sorted (true or false values)
   * @return the sort control for the given sort parameters
   */
  public static LDAPSortControl createSortControl(String[] sortAttrs, boolean[] ascending) {
    // A null sortAttrs throws NullPointerException; a null or empty ascending throws
    // IllegalArgumentException. ascending must be at least as long as sortAttrs or indexing fails,
    // and extra flags are ignored.
    Objects.requireNonNull(sortAttrs);
    if (Objects.isNull(ascending) || ascending.length == 0) {
      throw new IllegalArgumentException("array ascending null or with 0 length.");
    }

    List<LDAPSortKey> sortKeys = new ArrayList<>();
    for (int i = 0; i < sortAttrs.length; ++i) {
      if (ascending[i]) {
        sortKeys.add(new LDAPSortKey(sortAttrs[i]));
      } else {
        String attrName = sortAttrs[i];
        // A "-" prefix marks a descending key. It is added only when the name lacks one, so "-cn"
        // with false stays "-cn". An ascending flag keeps the name as given.
        String sortOrder = attrName.startsWith("-") ? "" : "-";
        sortKeys.add(new LDAPSortKey(sortOrder + attrName));
      }
    }

    LDAPSortKey[] arraySortKeys = sortKeys.toArray(new LDAPSortKey[sortKeys.size()]);
    // The control is marked critical, so a server that cannot sort fails the search instead of
    // returning unsorted results.
    return new LDAPSortControl(arraySortKeys, true);
  }

  /**
   * Create and return a {@link LDAPSortControl} with the given {@link LDAPSortKey}s,
   * the corresponding {@link String} values of the sortAttrs array and the boolean
   * value for the sort order.
   *
   * @param sortAttrs
   *                  the names of the attributes according to which is
   *                  sorted
   * @param ascending
   *                  true for ascending sort order and false for
   *                  descending sort order
   * @return the sort control
   */
  public static LDAPSortControl createSortControl(String[] sortAttrs, boolean ascending) {
    Objects.requireNonNull(sortAttrs);

    // Every key gets the same order. An empty sortAttrs gives a control with no keys.
    String sortOrder = ascending ? "" : "-";

    List<LDAPSortKey> sortKeys = new ArrayList<>();
    for (String attr : sortAttrs) {
      sortKeys.add(new LDAPSortKey(sortOrder + attr));
    }

    LDAPSortKey[] arraySortKeys = sortKeys.toArray(new LDAPSortKey[sortKeys.size()]);
    return new LDAPSortControl(arraySortKeys, true);
  }

  /**
   * Trims and collapses runs of two or more spaces into one, e.g. "  a   b " becomes "a b". Tabs
   * are kept, and a null argument throws.
   */
  public static String mergeSpaces(String s) {
    s = s.trim();
    // After trimming, a run of spaces cannot start at index 0, so "> 0" finds every run.
    if (s.indexOf("  ") > 0) {
      return s.replaceAll(" {2,}"," ");
    }
    return s;
  }

  /**
   * Removes whitespace around the first '=' of each RDN and rejoins the RDNs with ',' without
   * spaces, e.g. "cn = John , o=x" becomes "cn=John,o=x". Case is kept, and a null DN gives null.
   */
  public static String normalizeDN(String dn) {
    if (dn == null) {
      return null;
    }

    // Fast path: the DN is returned unchanged when none of the four spacing patterns occurs after
    // its first character.
    if (dn.indexOf(", ") <= 0 &&
        dn.indexOf(" ,") <= 0 &&
        dn.indexOf("= ") <= 0 &&
        dn.indexOf(" =") <= 0) {
      return dn;
    }

    // With false, attribute types are kept in each component. A null result means the DN could not
    // be split, and the input is returned as is.
    String[] parts = LDAPDN.explodeDN(dn, false);
    if (parts == null) {
      return dn;
    }
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      // Only the first '=' splits, so a value containing '=' stays whole.
      int sep = part.indexOf('=');
      if (sep >= 0) {
        part = part.substring(0, sep).trim() + '=' + part.substring(sep+1).trim();
      }
      if (i == 0) {
        dn = part;
      } else {
        dn = dn + ',' + part;
      }
    }
    return dn;
  }

  /**
   * dn must not be null. Example: "CN = John  Smith, O=X" becomes "cn=john smith,o=x".
   */
  public static String normalize(String dn) {
    return mergeSpaces(normalizeDN(dn).toLowerCase());
  }

  /**
   * Get LDAPAttribute's string values as {@link List}&lt;{@link String}&gt;.
   */
  public static List<String> getValuesAsList(LDAPAttribute attr) {
    // A null attribute gives an empty immutable list. Otherwise the list is fixed-size and backed
    // by the value array.
    return Objects.nonNull(attr) ? Arrays.asList(attr.getStringValueArray()) : Collections.emptyList();
  }

  /**
   * Get LDAPEntry's string values for LDAPAttribute named attrName as {@link List}&lt;{@link String}&gt;.
   */
  public static List<String> getValuesAsList(LDAPEntry ldapEntry, String attrName) {
    return Objects.nonNull(ldapEntry) ? getValuesAsList(ldapEntry.getAttribute(attrName))
                                      : Collections.emptyList();
  }

  /**
   * Get first string value of LDAPAttribute with name attrName.
   * If the attribute is multi-valued, only the first value is returned.
   */
  public static String getStringValue(LDAPEntry entry, String attrName) {
    List<String> sValues = getValuesAsList(entry, attrName);
    // Gives null when the entry, the attribute or its values are absent.
    return sValues.isEmpty() ? null : sValues.get(0);
  }

  /**
   * Retrieve the string value of LDAPAttribute with name attrName.
   * If the attribute is multi-valued, only the first value is returned.
   *
   * The returned value is then transformed by transformValue.
   */
  public static String getStringValue(LDAPEntry ldapEntry, String attrName,
                                      Function<String, String> transformValue) {
    // A blank name gives null, but ldapEntry must not be null. The transform may return null, and
    // that null is returned.
    if (Objects.isNull(attrName) || attrName.isBlank()) {
      return null;
    }

    LDAPAttribute attr = ldapEntry.getAttribute(attrName);
    if (Objects.isNull(attr)) {
      return null;
    }

    String[] vals = attr.getStringValueArray();
    if (Objects.isNull(vals) || vals.length == 0) {
      return null;
    }

    return Objects.nonNull(transformValue) ? transformValue.apply(vals[0]) : vals[0];
  }

  /**
   * Retrieve string values of LDAPAttribute named attrName.
   * The returned values are then transformed by transformValue.
   */
  public static List<String> getStringValues(LDAPEntry ldapEntry, String attrName,
                                             Function<String,String> transformValue) {

    // A blank name gives an empty list, while a missing attribute or an attribute without values
    // gives null, so callers must handle both.
    if (Objects.isNull(attrName) || attrName.isBlank()) {
      return Collections.emptyList();
    }

    LDAPAttribute attr = ldapEntry.getAttribute(attrName);
    if (Objects.isNull(attr)) {
      return null;
    }

    String[] vals = attr.getStringValueArray();
    if (Objects.isNull(vals) || vals.length == 0) {
      return null;
    }

    // Values the transform maps to null are dropped. The resulting list is unmodifiable.
    return Arrays.stream(vals)
        .map(v -> Objects.nonNull(transformValue) ? transformValue.apply(v) : v)
        .filter(Objects::nonNull)
        .toList();
  }

  /**
   * Get first string value of LDAPAttribute with name attrName.
   * If the attribute is multi-valued, only the first value is used.
   * If there is no value, false is returned.
   *
   * Strings 'true' and 'TRUE' (ignoring case) are considered to be true,
   * all others are considered to be false.
   */
  public static boolean getBooleanValue(LDAPEntry entry, String attrName) {
    List<String> sValues = getValuesAsList(entry, attrName);
    if (sValues.isEmpty()) return false;
    // Only "true" in any letter case counts as true.
    return Boolean.parseBoolean(sValues.get(0));
  }

  /**
   * Transforms a 'attrname=value' (or 'attrname value') string value such that
   * the returned value is 'value' if the part before the first '=' or ' ' equals
   * attrname (ignoring case).
   * Otherwise, or if the value contains no separator, null is returned.
   */
  public static Function<String, String> transformSpecificValue(String attrname) {
    return value -> {
      // The limit of 2 splits only at the first space or '=', e.g. "mail=a=b" gives "a=b" for
      // attrname "mail". A null value throws.
      String[] splitted = value.split("[ =]", 2);
      if (splitted.length < 2) return null;
      return attrname.equalsIgnoreCase(splitted[0]) ? splitted[1] : null;
    };
  }

  /**
   * A null predicate accepts every entry. An exception from the predicate is logged and counts as
   * rejection, so one entry cannot abort the search.
   */
  private static boolean acceptEntry(LDAPEntry ldapEntry, Predicate<LDAPEntry> accept) {
    try {
      return Objects.isNull(accept) ? true : accept.test(ldapEntry);
    } catch (Exception acceptExc) {
      LOG.warn(String.format("%s testing if LDAP entry '%s' is accepted: %s.",
          acceptExc.getClass().getSimpleName(),
          ldapEntry.getDN(),
          acceptExc.getMessage()));
      return false;
    }
  }

  /**
   * On an exception the entry is logged and yields null, so it is left out of the results.
   */
  private static <T> T transformEntry(LDAPEntry ldapEntry, Function<LDAPEntry, T> transform) {
    try {
      return transform.apply(ldapEntry);
    } catch (Exception transformExc) {
      LOG.warn(String.format("%s transforming LDAP entry '%s': %s.",
          transformExc.getClass().getSimpleName(),
          ldapEntry.getDN(),
          transformExc.getMessage()));
    }

    return null;
  }

  /**
   * Gives the same object on success. If postAction throws, it gives null, so the entry is dropped
   * even though its transform succeeded.
   */
  private static <T> T performPostAction(LDAPEntry ldapEntry,
                                         T transformedEntry,
                                         Consumer<T> postAction) {
    try {
      if (Objects.nonNull(postAction)) {
        postAction.accept(transformedEntry);
      }
      return transformedEntry;
    } catch (Exception postExc) {
      LOG.warn(String.format("%s applying postAction to LDAP entry '%s': %s.",
          postExc.getClass().getSimpleName(),
          ldapEntry.getDN(),
          postExc.getMessage()));
    }

    return null;
  }

  /**
   * Helper method to process an LDAP entry: it is filtered by the given
   * predicate and transformed. If the postAction is present it's applied
   * to the transformed value.
   *
   * @param ldapEntry
   *                  LDAP entry to process
   * @param accept
   *               predicate, that evaluates if given entry should be processed
   * @param transform
   *                  function, that transforms the given entry
   * @param postAction
   *                   processing or side-effect action to be applied to
   *                   transformed entry. When null no action is applied, in case
   *                   of non-null value, action is applied
   * @return the transformed entry, or null if it was not accepted or
   *         processing failed
   */
  private static <T> T processEntry(LDAPEntry ldapEntry,
                                    Predicate<LDAPEntry> accept,
                                    Function<LDAPEntry, T> transform,
                                    Consumer<T> postAction) {
    // Order is accept, then transform, then postAction. postAction sees only non-null transform
    // results.
    if (acceptEntry(ldapEntry, accept) == false) return null;

    T transformedEntry = transformEntry(ldapEntry, transform);
    if (Objects.isNull(transformedEntry)) return null;

    transformedEntry = performPostAction(ldapEntry, transformedEntry, postAction);
    if (Objects.isNull(transformedEntry)) return null;

    return transformedEntry;
  }

  /**
   * Helper method to provide generic LDAP paged search into given searchbase.
   *
   * @param ldapConn
   *                 active LDAP connection to search with
   * @param searchbase
   *                   base of search
   * @param filter
   *               search filter
   * @param requestedAttributes
   *                            attributes to be returned
   * @param accept
   *               entries to certain search request to process
   * @param transform
   *                  generic transformation of entry before return or postAction
   * @param postAction
   *                   processing to be applied to transformed entry
   * @return list of transformed entries, that were selected and used any
   *         postAction by given accept predicate
   * @throws Exception
   *                   if the search fails
   */
  public static <T> List<T> findEntriesPaged(LDAPConnection ldapConn,
                                             String searchbase,
                                             String filter,
                                             String[] requestedAttributes,
                                             Predicate<LDAPEntry> accept,
                                             Function<LDAPEntry,T> transform,
                                             Consumer<T> postAction) throws Exception {
    // Without a connection, a non-blank base or a transform, the method returns an empty list and
    // does not search.
    if (Objects.isNull(ldapConn)) return Collections.emptyList();
    if (Objects.isNull(searchbase) || searchbase.isBlank()) return Collections.emptyList();
    if (Objects.isNull(transform)) return Collections.emptyList();

    // A missing or blank filter matches every entry.
    if (Objects.isNull(filter) || filter.isBlank()) {
      filter = "(objectclass=*)";
    }

    List<T> foundEntries = new ArrayList<>();

    // Entries are collected while the pages arrive. Entries rejected or failing in processEntry
    // are not added.
    Consumer<LDAPEntry> processEntry = ldapEntry -> {
      T transformedEntry = processEntry(ldapEntry, accept, transform, postAction);
      if (Objects.nonNull(transformedEntry)) {
        foundEntries.add(transformedEntry);
      }
    };

    GenericPagedSearch pgSearch = new GenericPagedSearch(ldapConn,
        LdapConvenience.getSessionIdentifierControl(ldapConn), 0, 100);

    try {
      pgSearch.search(searchbase, filter, LDAPConnection.SCOPE_SUB, requestedAttributes, processEntry);
      if (pgSearch.isSizelimitExceeded()) {
        // Only the first 50 characters of the filter are logged.
        int len = Math.min(filter.length(), 50);
        LOG.warn(String.format(
          "Sizelimit exceeded when searching entries although paged search was unlimited (sizelimit = 0): searchbase='%s' and filter='%s'.",
           searchbase,
           filter.substring(0, len)));
      }

      // If the search throws, the entries collected so far are discarded.
      return foundEntries;
    } catch (LDAPException e) {
      int len = Math.min(filter.length(), 50);
      LOG.warn(String.format("%s with LDAP error code = %s when searching with searchbase='%s' and filter='%s': %s",
          e.getClass().getSimpleName(),
          e.errorCodeToString(),
          searchbase,
          filter.substring(0, len),
          e.getLDAPErrorMessage()));
      // The LDAPException is wrapped in a plain Exception, so callers cannot catch it as
      // LDAPException. Other exceptions are rethrown unchanged.
      throw new Exception(e);
    } catch (Exception e) {
      int len = Math.min(filter.length(), 50);
      LOG.warn(String.format("%s when when searching with searchbase='%s' and filter='%s': %s",
          e.getClass().getSimpleName(),
          searchbase,
          filter.substring(0, len),
          e.getMessage()));
      throw e;
    }
  }
}
