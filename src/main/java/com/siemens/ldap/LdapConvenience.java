/*
 * Static helpers for the Netscape LDAP SDK that build a session identifier control from the local
 * host address, a source name and a tracking identifier, and install it in or read it from a
 * connection's SERVERCONTROLS option. setLdapSessionControl(String, String, LDAPConnection) chains
 * createSessionControl into the two-argument overload, which replaces an existing control that has
 * the session control ID or appends the new one. Further helpers check the root DSE's
 * supportedControl values for an OID, merge a control into an array by ID, and sort LDAPException
 * result codes into temporary or not. No state is kept besides the shared logger and the format
 * OID constant.
 */
package com.siemens.ldap;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.siemens.dirxcommon.logging.Level;
import com.siemens.dirxcommon.logging.LogSupport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Objects;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import siemens.ldap.controls.LDAPSessionIdentifierControl;

public class LdapConvenience {

    public static final LogSupport logger = LogSupport.forName(LdapConvenience.class);
    /**
     * Passed as the format argument of every control built by createSessionControl.
     */
    public static final String SESSION_CTRL_FORMAT_OID = "1.3.6.1.4.1.21008.108.63.1.3";

    /**
     * Returns null after a warning when either argument is null, empty or only whitespace, e.g. a
     * source name of "  ". Otherwise the control carries the local host's IP address text, the
     * source name, SESSION_CTRL_FORMAT_OID and the tracking identifier.
     */
    public static LDAPSessionIdentifierControl createSessionControl(
            String sessionSourceName, String sessionTrackingIdentifier) {

        if (isNull(sessionSourceName) || sessionSourceName.isBlank()) {
            logger.warn(String.format("No LDAP session control without session source name."));
            return null;
        }
        if (isNull(sessionTrackingIdentifier) || sessionTrackingIdentifier.isBlank()) {
            logger.warn(String.format("No LDAP session control without session tracking identifier."));
            return null;
        }

        String sessionSourceIp;
        try {
            sessionSourceIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            sessionSourceIp = "unknown";
        }
        return new LDAPSessionIdentifierControl(sessionSourceIp, sessionSourceName,
                SESSION_CTRL_FORMAT_OID, sessionTrackingIdentifier);
    }

    /**
     * Unlike the control overload, a null connection only logs a warning and returns null here
     * instead of throwing. A null result also occurs when createSessionControl rejected the
     * arguments, in which case nothing is installed.
     */
    public static LDAPSessionIdentifierControl setLdapSessionControl(String sessionSourceName,
            String sessionTrackingIdentifier, LDAPConnection connection) {

        if (isNull(connection)) {
            logger.warn(String.format("Unable to set LDAP session control without LDAP connection."));
            return null;
        }
        LDAPSessionIdentifierControl sessionControl = createSessionControl(
                sessionSourceName, sessionTrackingIdentifier);
        if (nonNull(sessionControl)) {
            setLdapSessionControl(sessionControl, connection);
        }
        return sessionControl;
    }

    /**
     * A null connection throws, but a null control is silently ignored. An LDAPException while
     * reading or writing the server controls option is logged, not rethrown.
     */
    public static void setLdapSessionControl(LDAPSessionIdentifierControl sessionControl, LDAPConnection connection) {

        if (Objects.isNull(connection)) {
            throw new IllegalArgumentException("No connection");
        }
        if (isNull(sessionControl)) {
            return;
        }

        try {
            // The current option is read first so that installing the session control keeps the
            // other server controls already registered on the connection.
            LDAPControl serverControls[] = (LDAPControl[]) connection.getOption(LDAPConnection.SERVERCONTROLS);
            if (serverControls != null) {
                LDAPControl newControls[] = null;
                for (int i=0; i < serverControls.length; i++) {
                    // Matches against the fixed ID literal, not sessionControl.getID(). The first
                    // match is replaced in a copy of the array, so [A, S, B] becomes [A, new, B].
                    if (serverControls[i].getID().equals("1.3.6.1.4.1.21008.108.63.1")) {
                        newControls = new LDAPControl[serverControls.length];
                        System.arraycopy(serverControls, 0, newControls, 0, serverControls.length);
                        newControls[i] = sessionControl;
                        break; // one is found...
                    }
                }
                // With no match, a copy one slot longer gets the control at the end, so [A, B]
                // becomes [A, B, new].
                if (newControls == null) { // not found yet
                    newControls = new LDAPControl[serverControls.length+1];
                    System.arraycopy(serverControls, 0, newControls, 0, serverControls.length);
                    newControls[serverControls.length] = sessionControl;
                }
                connection.setOption(LDAPConnection.SERVERCONTROLS, newControls);
            } else { // there are no other controls registered so far
                // With no controls registered, the single control is set directly rather than
                // wrapped in an array.
                connection.setOption(LDAPConnection.SERVERCONTROLS, sessionControl);
            }
        } catch (LDAPException ex) {
            logger.error(String.format("LDAPException with error code = %s when setting session identifier control: %s",
                    ex.errorCodeToString(), ex.getLDAPErrorMessage()));
        }
    }

    /**
     * Returns the first control whose ID equals the same literal that setLdapSessionControl
     * matches. It returns null if the option is unset, nothing matches, or reading fails with an
     * LDAPException. A matching plain LDAPControl is rebuilt as an LDAPSessionIdentifierControl
     * from its ID, criticality and value bytes.
     */
    public static LDAPSessionIdentifierControl getSessionIdentifierControl(LDAPConnection connection) {

        try {
            LDAPControl serverControls[] = (LDAPControl[]) connection.getOption(LDAPConnection.SERVERCONTROLS);
            if (isNull(serverControls)) {
                return null;
            }
            for (LDAPControl serverControl : serverControls) {
                if ("1.3.6.1.4.1.21008.108.63.1".equals(serverControl.getID())) {
                    return serverControl instanceof LDAPSessionIdentifierControl ?
                        (LDAPSessionIdentifierControl) serverControl :
                        new LDAPSessionIdentifierControl(serverControl.getID(),
                                serverControl.isCritical(), serverControl.getValue());
                }
            }
        } catch (LDAPException ex) {
            logger.error(String.format("LDAPException with error code = %s when getting session identifier control: %s",
                    ex.errorCodeToString(), ex.getLDAPErrorMessage()));
        }

        return null;
    }

    /**
     * Reads the root DSE (empty base DN, base scope, filter (objectclass=*)), requesting only
     * supportedControl, and returns true if any value equals control_OID exactly. Attribute names
     * are compared ignoring case; values are not. An LDAPException is logged as a warning and
     * yields false, so an unreadable server is treated like one lacking the control.
     */
    public static boolean isControlSupported(String control_OID, LDAPConnection connection) {
        boolean isSupported = false;
        LDAPSearchResults res;
        LDAPEntry findEntry;
        LDAPAttributeSet findAttrs;
        LDAPAttribute anAttr;
        String filter = "(objectclass=*)";
        String searchBase = "";
        String[] attrs = { "supportedControl" };

        try {
            res = connection.search(searchBase,LDAPConnection.SCOPE_BASE, filter, attrs, false);
            while(res.hasMoreElements()) {
                findEntry = (LDAPEntry)res.nextElement();
                findAttrs = findEntry.getAttributeSet();
                Enumeration<LDAPAttribute> enumAttrs = findAttrs.getAttributes();
                while (enumAttrs.hasMoreElements()) {
                    anAttr = enumAttrs.nextElement();
                    if (anAttr.getName().equalsIgnoreCase("supportedControl")) {
                        Enumeration<String> enumVals = anAttr.getStringValues();
                        while (enumVals.hasMoreElements()) {
                            String aVal = enumVals.nextElement();
                            if (aVal.equals(control_OID)) {
                                isSupported = true;
                            }
                        }
                    }
                }
            }
        }
        catch ( LDAPException e ) {
            logger.log(Level.WARNING, "The LDAP controls could not be read from the LDAP server to check if the given control is "
                    + "supported. LDAPException: " + e.toString() + " The control is just not used.");
        }
        return isSupported;
    }

    /**
     * Returns controls unchanged when newControl is null, and a one-element array when controls is
     * null. Otherwise the input array is left as is: a control with the same ID is replaced in a
     * copy, or newControl is appended to a copy one slot longer. An exception during the scan is
     * logged, and whatever newControls holds is returned, which is null if no copy was built yet.
     */
    public static LDAPControl[] addControlToControlArray(LDAPControl newControl, LDAPControl[] controls) {
        LDAPControl[] newControls = null;

        if (newControl == null) {
            return controls;
        }
        if (controls == null) {
            newControls = new LDAPControl[1];
            newControls[0] = newControl;
            return newControls;
        }

        try {
            for (int i=0; i < controls.length; i++) {
                if (controls[i].getID().equals(newControl.getID())) {
                    newControls = new LDAPControl[controls.length];
                    System.arraycopy(controls, 0, newControls, 0, controls.length);
                    newControls[i] = newControl;
                    break; // one is found...
                }
            }
            if (newControls == null) { // not found yet
                newControls = new LDAPControl[controls.length+1];
                System.arraycopy(controls, 0, newControls, 0, controls.length);
                newControls[controls.length] = newControl;
            }
        }
        catch (Exception e) {
            logger.log(Level.ERROR, "The LDAP control could not be added to control array. Exception: " + e.toString());
        }
        return newControls;
    }

    /**
     * Treats as temporary the result codes that may succeed on retry: operations error, busy,
     * unavailable, unwilling to perform, server down and connect error. For example, a BUSY
     * exception gives true and any code outside this list gives false.
     */
    public static boolean isTemporaryError(LDAPException e) {
        boolean isTemp = false;

        switch(e.getLDAPResultCode()) {

            case LDAPException.OPERATION_ERROR :
            case LDAPException.BUSY :
            case LDAPException.UNAVAILABLE :
            case LDAPException.UNWILLING_TO_PERFORM :
            case LDAPException.SERVER_DOWN :
            case LDAPException.CONNECT_ERROR :
                isTemp = true;
                break;
        }
        return isTemp;
    }
}
