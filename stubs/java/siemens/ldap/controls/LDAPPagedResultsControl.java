/*
 * Stand-in for the maker's LDAP controls library, which can't be had: the RFC 2696 simple paged
 * results control, OID 1.2.840.113556.1.4.319, with the value
 * SEQUENCE { size INTEGER, cookie OCTET STRING }.
 */
package siemens.ldap.controls;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import netscape.ldap.LDAPControl;
import netscape.ldap.LDAPException;
import netscape.ldap.ber.stream.BERElement;
import netscape.ldap.ber.stream.BERInteger;
import netscape.ldap.ber.stream.BEROctetString;
import netscape.ldap.ber.stream.BERSequence;
import netscape.ldap.client.JDAPBERTagDecoder;

public class LDAPPagedResultsControl extends LDAPControl {
    private static final long serialVersionUID = 1L;

    public static final String PAGED_RESULTS = "1.2.840.113556.1.4.319";

    private int size;
    private byte[] cookie = new byte[0];

    static {
        // so that the SDK hands back the server's response control as this class
        try {
            LDAPControl.register(PAGED_RESULTS, LDAPPagedResultsControl.class);
        } catch (LDAPException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A critical request control for pages of pageSize entries, with an empty cookie.
     */
    public LDAPPagedResultsControl(int pageSize) {
        super(PAGED_RESULTS, true, null);
        this.size = pageSize;
        m_value = encode();
    }

    /**
     * Decodes a control the server sent back.
     */
    public LDAPPagedResultsControl(String oid, boolean critical, byte[] value) throws IOException {
        super(oid, critical, value);
        BERSequence seq = (BERSequence) BERElement.getElement(new JDAPBERTagDecoder(),
                new ByteArrayInputStream(value), new int[1]);
        this.size = ((BERInteger) seq.elementAt(0)).getValue();
        byte[] received = ((BEROctetString) seq.elementAt(1)).getValue();
        this.cookie = (received != null) ? received : new byte[0];
    }

    public void setSize(int size) {
        this.size = size;
        m_value = encode();
    }

    /**
     * Sets the cookie of the next request.
     */
    public void setContextBytes(byte[] cookie) {
        this.cookie = (cookie != null) ? cookie : new byte[0];
        m_value = encode();
    }

    public byte[] getContextBytes() {
        return cookie;
    }

    /**
     * @return the cookie as text, or null when it is empty: the last page
     */
    public String getContext() {
        return (cookie.length == 0) ? null : new String(cookie, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private byte[] encode() {
        BERSequence seq = new BERSequence();
        seq.addElement(new BERInteger(size));
        seq.addElement(new BEROctetString(cookie));
        return flattenBER(seq);
    }
}
