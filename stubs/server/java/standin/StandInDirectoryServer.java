/*
 * Stand-in for the directory server this library was written for, which can't be had: the
 * in-memory directory server of the UnboundID LDAP SDK, with only the behaviour of the original
 * server that this library relies on added:
 * - the schema in standin-schema.ldif, beside the standard schema;
 * - a modify that would give a SINGLE-VALUE attribute a second value fails with
 *   constraintViolation (19);
 * - a paged-results request of page size 0 is answered unpaged;
 * - a sort request control as the Netscape SDK encodes it (its reverseOrder element is not a
 *   one-byte BOOLEAN) is read as a request for reverse order;
 * - SASL EXTERNAL binds as the subject DN of the TLS client certificate;
 * - optionally, the conditioned-operation control 1.3.12.2.1107.1.3.2.12.10: a modify carrying it
 *   is applied only when the entry matches the LDAP filter in the control's value.
 * It listens on 127.0.0.1 only: LDAP on one port, LDAPS (the self-signed certificate in
 * stubs/server/standin.jks; client certificate requested but not required) on another.
 */
package standin;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import com.unboundid.asn1.ASN1Boolean;
import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

public class StandInDirectoryServer {
    public static final String CONDITIONED_OPERATION_CONTROL = "1.3.12.2.1107.1.3.2.12.10";

    /** The JKS keystore with the server's self-signed certificate, for clients to trust. */
    public static final String KEYSTORE = "stubs/server/standin.jks";
    public static final String KEYSTORE_PASSWORD = "standin";

    private final InMemoryDirectoryServer server;
    private final boolean conditionedOperations;

    /**
     * @param ldapPort              LDAP port, 0 for a free one
     * @param ldapsPort             LDAPS port, 0 for a free one
     * @param conditionedOperations whether the conditioned-operation control is supported
     * @param ldifFiles             the entries; those whose parent is not among them are the base DNs
     */
    public StandInDirectoryServer(int ldapPort, int ldapsPort, boolean conditionedOperations, String... ldifFiles)
            throws Exception {
        this.conditionedOperations = conditionedOperations;
        List<Entry> entries = new ArrayList<>();
        for (String ldifFile : ldifFiles) {
            entries.addAll(LDIFReader.readEntries(ldifFile));
        }
        Set<DN> dns = new HashSet<>();
        for (Entry entry : entries) {
            dns.add(entry.getParsedDN());
        }
        List<DN> baseDNs = new ArrayList<>();
        for (Entry entry : entries) {
            if (!dns.contains(entry.getParsedDN().getParent())) {
                baseDNs.add(entry.getParsedDN());
            }
        }

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDNs.toArray(new DN[0]));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                Schema.getSchema(StandInDirectoryServer.class.getResourceAsStream("/standin-schema.ldif"))));

        SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(KEYSTORE, KEYSTORE_PASSWORD.toCharArray(), "JKS", null),
                new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", loopback, ldapPort, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, ldapsPort,
                        serverSSL.createSSLServerSocketFactory(), null, true, false));
        config.addSASLBindHandler(new ExternalBindHandler());
        config.addInMemoryOperationInterceptor(new Interceptor());

        server = new InMemoryDirectoryServer(config);
        server.addEntries(entries);
    }

    public void start() throws LDAPException {
        server.startListening();
    }

    public void stop() {
        server.shutDown(true);
    }

    public int getLdapPort() {
        return server.getListenPort("ldap");
    }

    public int getLdapsPort() {
        return server.getListenPort("ldaps");
    }

    /**
     * Usage: StandInDirectoryServer ldapPort ldapsPort [--conditioned-operations] ldifFile...
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandInDirectoryServer ldapPort ldapsPort [--conditioned-operations] ldifFile...");
            System.exit(2);
        }
        boolean conditioned = args[2].equals("--conditioned-operations");
        StandInDirectoryServer standIn = new StandInDirectoryServer(Integer.parseInt(args[0]),
                Integer.parseInt(args[1]), conditioned, Arrays.copyOfRange(args, conditioned ? 3 : 2, args.length));
        standIn.start();
        System.out.println("Stand-in directory server on 127.0.0.1: LDAP port " + standIn.getLdapPort()
                + ", LDAPS port " + standIn.getLdapsPort() + ", certificate in " + KEYSTORE);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        new CountDownLatch(1).await();
    }

    /**
     * SASL EXTERNAL: authenticated as the subject of the TLS client certificate.
     */
    private static final class ExternalBindHandler extends InMemorySASLBindHandler {
        @Override
        public String getSASLMechanismName() {
            return "EXTERNAL";
        }

        @Override
        public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                ASN1OctetString credentials, List<Control> controls) {
            Socket socket = handler.getClientConnection().getSocket();
            if (socket instanceof SSLSocket) {
                try {
                    X509Certificate cert = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
                    handler.setAuthenticatedDN(new DN(cert.getSubjectX500Principal().getName(X500Principal.RFC2253)));
                    return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
                } catch (SSLPeerUnverifiedException | LDAPException e) {
                    // no usable client certificate
                }
            }
            return new BindResult(messageID, ResultCode.INAPPROPRIATE_AUTHENTICATION,
                    "SASL EXTERNAL needs a TLS client certificate", null, null, null);
        }
    }

    private final class Interceptor extends InMemoryOperationInterceptor {
        /** The BER type of the reverseOrder element of a sort key: [1]. */
        private static final byte REVERSE_ORDER_TYPE = (byte) 0x81;

        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
            Control paged = request.getRequest().getControl(SimplePagedResultsControl.PAGED_RESULTS_OID);
            if (paged != null && new SimplePagedResultsControl(paged.getOID(), paged.isCritical(),
                    paged.getValue()).getSize() == 0) {
                SearchRequest unpaged = request.getRequest().duplicate();
                unpaged.setControls(without(unpaged.getControls(), SimplePagedResultsControl.PAGED_RESULTS_OID));
                request.setRequest(unpaged);
            }
            Control sort = request.getRequest().getControl(ServerSideSortRequestControl.SERVER_SIDE_SORT_REQUEST_OID);
            if (sort != null) {
                SearchRequest sorted = request.getRequest().duplicate();
                List<Control> controls = new ArrayList<>(List.of(without(sorted.getControls(), sort.getOID())));
                controls.add(readReverseOrder(sort));
                sorted.setControls(controls);
                request.setRequest(sorted);
            }
        }

        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            Entry entry = result.getSearchEntry();
            if (conditionedOperations && entry.getDN().isEmpty() && entry.hasAttribute("supportedControl")) {
                Entry rootDSE = entry.duplicate();
                rootDSE.addAttribute("supportedControl", CONDITIONED_OPERATION_CONTROL);
                result.setSearchEntry(rootDSE);
            }
        }

        @Override
        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
            ModifyRequest modify = request.getRequest().duplicate();
            Entry entry = server.getEntry(modify.getDN());
            Control condition = modify.getControl(CONDITIONED_OPERATION_CONTROL);
            if (conditionedOperations && condition != null) {
                modify.setControls(without(modify.getControls(), CONDITIONED_OPERATION_CONTROL));
                request.setRequest(modify);
                Filter filter = Filter.create(new String(condition.getValue().getValue(), StandardCharsets.UTF_8));
                if (entry != null && !filter.matchesEntry(entry, server.getSchema())) {
                    throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION,
                            "The entry does not match the condition " + filter);
                }
            }
            if (entry == null) {
                return;
            }
            Entry modified;
            try {
                modified = Entry.applyModifications(entry, true, modify.getModifications());
            } catch (LDAPException e) {
                return; // the server answers this itself
            }
            for (Attribute attribute : modified.getAttributes()) {
                AttributeTypeDefinition type = server.getSchema().getAttributeType(attribute.getBaseName());
                if (type != null && type.isSingleValued() && attribute.size() > 1) {
                    throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION,
                            "Attribute " + attribute.getName() + " is single-valued");
                }
            }
        }

        /**
         * @return the sort control with each reverseOrder element encoded as a BOOLEAN TRUE
         */
        private Control readReverseOrder(Control sort) throws LDAPException {
            try {
                List<ASN1Element> keys = new ArrayList<>();
                for (ASN1Element key : ASN1Sequence.decodeAsSequence(sort.getValue().getValue()).elements()) {
                    List<ASN1Element> parts = new ArrayList<>();
                    for (ASN1Element part : ASN1Sequence.decodeAsSequence(key).elements()) {
                        parts.add(part.getType() == REVERSE_ORDER_TYPE ? new ASN1Boolean(REVERSE_ORDER_TYPE, true) : part);
                    }
                    keys.add(new ASN1Sequence(parts));
                }
                return new Control(sort.getOID(), sort.isCritical(), new ASN1OctetString(new ASN1Sequence(keys).encode()));
            } catch (ASN1Exception e) {
                throw new LDAPException(ResultCode.DECODING_ERROR, e.getMessage());
            }
        }

        private Control[] without(Control[] controls, String oid) {
            List<Control> kept = new ArrayList<>();
            for (Control control : controls) {
                if (!control.getOID().equals(oid)) {
                    kept.add(control);
                }
            }
            return kept.toArray(new Control[0]);
        }
    }
}
