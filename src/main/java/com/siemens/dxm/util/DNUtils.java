package com.siemens.dxm.util;

import netscape.ldap.LDAPDN;
import netscape.ldap.util.DN;

/**
 * Klasse zum Vergleich von DN's
 */
public class DNUtils {
    /**
     * Methode zum Testen, ob zwei DN's nach Normalisierung gleich sind.
     * @param dn1
     *            DN1
     * @param dn2
     *            DN2
     * @return true: wenn die beiden DN's normalisiert gleich sind.
     */
    public static boolean dnMatch(String dn1, String dn2) {
        // A null on either side never matches, even when both are null.
        if (dn1 == null || dn2 == null) {
            return false;
        }
        return normalize(dn1).equals(normalize(dn2));
    }

    /**
     * Methode zur DN-Normalisierung.
     * @param str
     *            DN für die Normalisierung
     * @return normalisierte DN
     */
    public static String normalize(String str) {
        // str must not be null: normalizeDN passes null through and toLowerCase would then throw.
        // dnMatch checks for null before calling this.
        return mergeSpaces(normalizeDN(str).toLowerCase());
    }

    public static String mergeSpaces(String str) {
        String ret = str.trim();
        // The loop is needed because replaceAll replaces non-overlapping pairs: "a   b" (three
        // spaces) becomes "a  b", and only the second pass gives "a b". After trim a double space
        // cannot start at index 0, so > 0 finds every one.
        while (ret.indexOf("  ") > 0) {
            ret = ret.replaceAll("  ", " ");
        }
        return ret;
    }

    /**
     * Normalisierung der DN
     * @param dnStr
     *            DN, die normalisiert werden soll
     * @return Normalisierte DN
     */
    public static String normalizeDN(String dnStr) {
        String ndnStr = dnStr;
        // Only DNs with a space next to a comma or an equals sign are split and rebuilt. All
        // others come back unchanged.
        if (dnStr != null
                && (dnStr.indexOf(", ") > 0 || dnStr.indexOf(" ,") > 0 || dnStr.indexOf("= ") > 0 || dnStr.indexOf(" =") > 0)) {
            String[] pairs = LDAPDN.explodeDN(dnStr, false);
            if (pairs != null) {
                for (int i = 0; i < pairs.length; i++) {
                    String s = pairs[i];
                    int idx = s.indexOf('=');
                    if (idx >= 0) {
                        // Only spaces around the first '=' of each pair are trimmed, and any
                        // further '=' stays in the value. E.g. "cn = Erika " becomes "cn=Erika".
                        s = s.substring(0, idx).trim() + '=' + s.substring(idx + 1).trim();
                    }
                    if (i == 0) {
                        ndnStr = s;
                    } else {
                        ndnStr += "," + s;
                    }
                }
            }
        }
        return ndnStr;
    }

    /**
     * Konvenienz-Methode für Parent zu einem DN
     * @param dnStr
     *            DN für die der Parent Identifiziert werden soll.
     * @return Parent
     */
    public static String getParent(String dnStr) {
        // Null input and any parse error both give null, because exceptions are swallowed.
        String ret = null;
        try {
            if (null != dnStr) {
                DN dn = new DN(dnStr);
                ret = dn.getParent().toString();
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Konvenienz-Methode zum Bestimmen des n-ten Elternelements eines DN.
     * @param dnStr
     *            DN für die ein Parent ermittelt werden soll.
     * @return n-ter Parent
     */
    public static String getNthParent(String dnStr, int n) {
        String ret = null;
        // For n <= 0 the result is null, not dnStr. A parse failure keeps the last parent found.
        // E.g. n = 2 on "cn=Erika,cn=Muster,cn=IAMS" walks up to cn=IAMS.
        while (n > 0) {
            --n;
            try {
                if (null != dnStr) {
                    DN dn = new DN(dnStr);
                    ret = dn.getParent().toString();
                    dnStr = ret;
                }
            } catch (Exception ex) {
            }
        }
        return ret;
    }

    /**
     * Konvenienz-Methode zum Bestimmen des RDN eines DN.
     * @param dnStr
     *            DN für die der RDN ermittelt werden soll.
     * @return RDN
     */
    public static String getRDN(String dnStr) {
        String ret = null;
        try {
            if (null != dnStr) {
                DN dn = new DN(dnStr);
                // Takes the leftmost RDN. An empty RDN list throws inside the try and yields null.
                ret = String.valueOf(dn.getRDNs().get(0));
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    public static void main(String[] args) {
        String dn = "cn=Erika,cn=Muster,cn=IAMS";
        System.out.println("Parent von DN=" + dn + " ist: " + getParent(dn));
        System.out.println("RDN von DN=" + dn + " ist: " + getRDN(dn));
    }
}
