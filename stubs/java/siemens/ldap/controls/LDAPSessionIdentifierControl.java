/*
 * Stand-in for the maker's LDAP controls library, which can't be had: the session tracking
 * control, OID 1.3.6.1.4.1.21008.108.63.1, with the value SEQUENCE { sessionSourceIp,
 * sessionSourceName, formatOID, sessionTrackingIdentifier }, each an OCTET STRING.
 */
package siemens.ldap.controls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import netscape.ldap.LDAPControl;
import netscape.ldap.ber.stream.BERElement;
import netscape.ldap.ber.stream.BEROctetString;
import netscape.ldap.ber.stream.BERSequence;
import netscape.ldap.client.JDAPBERTagDecoder;

public class LDAPSessionIdentifierControl extends LDAPControl {
    private static final long serialVersionUID = 1L;

    public static final String SESSION_IDENTIFIER = "1.3.6.1.4.1.21008.108.63.1";

    private final String sessionSourceIp;
    private final String sessionSourceName;
    private final String formatOID;
    private final String sessionTrackingIdentifier;

    public LDAPSessionIdentifierControl(String sessionSourceIp, String sessionSourceName, String formatOID,
            String sessionTrackingIdentifier) {
        super(SESSION_IDENTIFIER, false, null);
        this.sessionSourceIp = sessionSourceIp;
        this.sessionSourceName = sessionSourceName;
        this.formatOID = formatOID;
        this.sessionTrackingIdentifier = sessionTrackingIdentifier;
        BERSequence seq = new BERSequence();
        seq.addElement(new BEROctetString(sessionSourceIp));
        seq.addElement(new BEROctetString(sessionSourceName));
        seq.addElement(new BEROctetString(formatOID));
        seq.addElement(new BEROctetString(sessionTrackingIdentifier));
        m_value = flattenBER(seq);
    }

    /**
     * Decodes the value of a control with this OID.
     */
    public LDAPSessionIdentifierControl(String oid, boolean critical, byte[] value) {
        super(oid, critical, value);
        try {
            BERSequence seq = (BERSequence) BERElement.getElement(new JDAPBERTagDecoder(),
                    new ByteArrayInputStream(value), new int[1]);
            this.sessionSourceIp = text(seq, 0);
            this.sessionSourceName = text(seq, 1);
            this.formatOID = text(seq, 2);
            this.sessionTrackingIdentifier = text(seq, 3);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String text(BERSequence seq, int index) {
        byte[] bytes = ((BEROctetString) seq.elementAt(index)).getValue();
        return (bytes != null) ? new String(bytes, StandardCharsets.UTF_8) : "";
    }

    public String getSessionSourceName() {
        return sessionSourceName;
    }

    public String getSessionTrackingIdentifier() {
        return sessionTrackingIdentifier;
    }
}
