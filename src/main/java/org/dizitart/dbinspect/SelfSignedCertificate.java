package org.dizitart.dbinspect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An ephemeral, self-signed TLS certificate.
 *
 * <p>It exists only in memory and is built anew by every call to {@link #generate(List)}. Clients
 * are expected to pin its SHA-256 {@linkplain #fingerprint() fingerprint} rather than trust any
 * chain.
 *
 * <p>Built by hand with {@link Der}.
 */
public final class SelfSignedCertificate {

    /** The {@code ecdsa-with-SHA256} signature algorithm, named in both the TBS and its signature. */
    private static final int[] ECDSA_WITH_SHA256 = {42, 134, 72, 206, 61, 4, 3, 2};

    private static final int[] COMMON_NAME = {85, 4, 3};
    private static final int[] SUBJECT_ALT_NAME = {85, 29, 17};
    private static final int[] BASIC_CONSTRAINTS = {85, 29, 19};

    /**
     * UTCTime carries a two-digit year, which X.509 reads as 1950 to 2049.
     */
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final String fingerprint;

    private SelfSignedCertificate(X509Certificate certificate, PrivateKey privateKey, String fingerprint) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.fingerprint = fingerprint;
    }

    /**
     * Generates a certificate naming each of the given hosts, plus {@code 127.0.0.1}.
     */
    public static SelfSignedCertificate generate(List<String> hosts) {
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("EC");
            // Every call makes a fresh P-256 key pair; nothing is stored.
            keyGenerator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair keyPair = keyGenerator.generateKeyPair();

            byte[] signatureAlgorithm = Der.sequence(Der.oid(ECDSA_WITH_SHA256));
            // The same name serves as issuer and subject, which is what makes the certificate
            // self-signed.
            byte[] subject = Der.sequence(Der.set(Der.sequence(Der.oid(COMMON_NAME), Der.utf8String("dbinspect"))));

            // Valid from one hour ago for thirty days.
            Instant now = Instant.now();
            // Starting an hour back lets a client whose clock runs slightly behind accept the
            // certificate.
            byte[] validity = Der.sequence(
                    Der.utcTime(UTC_TIME.format(now.minus(1, ChronoUnit.HOURS))),
                    Der.utcTime(UTC_TIME.format(now.plus(30, ChronoUnit.DAYS))));

            // The order is fixed by X.509: version, serial, signature algorithm, issuer, validity,
            // subject, key, extensions. The serial is a non-negative random of up to 64 bits.
            byte[] tbs = Der.sequence(
                    Der.explicit(0, Der.integer(BigInteger.valueOf(2))), // v3
                    Der.integer(new BigInteger(64, new SecureRandom())),
                    signatureAlgorithm,
                    subject,
                    validity,
                    subject,
                    keyPair.getPublic().getEncoded(), // X.509 is SubjectPublicKeyInfo
                    Der.explicit(3, extensions(hosts)));

            // The algorithm used here must match signatureAlgorithm, which appears both inside the
            // TBS and after it.
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(tbs);
            // X.509 carries the signature as a BIT STRING after the signed TBS.
            byte[] der = Der.sequence(tbs, signatureAlgorithm, Der.bitString(signer.sign()));

            // Parsing the hand-built bytes back yields the X509Certificate the TLS stack needs. A
            // malformed encoding fails here as a GeneralSecurityException.
            X509Certificate certificate = (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            // The fingerprint is taken over the same DER bytes that were just parsed.
            return new SelfSignedCertificate(certificate, keyPair.getPrivate(), fingerprintOf(der));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("could not build a session certificate", e);
        }
    }

    /** The v3 extensions: a critical, empty basic-constraints extension and SANs for every host. */
    private static byte[] extensions(List<String> hosts) {
        List<byte[]> names = new ArrayList<>();
        for (String host : hosts) {
            try {
                // getByName also resolves host names, so any name that resolves is recorded by its
                // address, and by the name itself as a dNSName so that clients connecting by name
                // can verify it. A name whose lookup fails becomes a dNSName only. IPv4 gives 4
                // bytes and IPv6 gives 16.
                names.add(Der.implicitPrimitive(7, InetAddress.getByName(host).getAddress())); // iPAddress
                if (!host.contains(":") && !host.matches("[0-9.]+")) { // not an address literal
                    names.add(Der.implicitPrimitive(2, host.getBytes(StandardCharsets.US_ASCII))); // dNSName
                }
            } catch (UnknownHostException e) {
                names.add(Der.implicitPrimitive(2, host.getBytes(StandardCharsets.US_ASCII))); // dNSName
            }
        }
        // Always the loopback address, whatever else the caller named.
        names.add(Der.implicitPrimitive(7, new byte[] {127, 0, 0, 1}));

        byte[] subjectAltName = Der.sequence(
                Der.oid(SUBJECT_ALT_NAME), Der.octetString(Der.tagged(Der.SEQUENCE, Der.concat(names.toArray(new byte[0][])))));
        // The critical flag is set. An empty BasicConstraints leaves cA at its default of false,
        // so this certificate cannot sign others.
        byte[] basicConstraints =
                Der.sequence(Der.oid(BASIC_CONSTRAINTS), Der.bool(true), Der.octetString(Der.sequence()));
        return Der.sequence(basicConstraints, subjectAltName);
    }

    /** SHA-256 over the certificate's DER, rendered as colon-separated hex. */
    private static String fingerprintOf(byte[] der) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so the result is 95 characters; bytes 0A FF render as "0A:FF".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
        StringBuilder hex = new StringBuilder(digest.length * 3);
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", digest[i]));
        }
        return hex.toString();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** SHA-256 over the DER certificate, colon-separated hex. */
    public String fingerprint() {
        return fingerprint;
    }

    /** An {@link SSLContext} serving this certificate. */
    public SSLContext sslContext() {
        try {
            // The same empty password must protect the key entry and unlock it in the
            // KeyManagerFactory, or the key cannot be recovered.
            char[] password = new char[0];
            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null) initialises an empty store held only in memory.
            store.load(null, password);
            store.setKeyEntry("dbinspect", privateKey, password, new Certificate[] {certificate});

            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers leave trust to the platform default; this context is for serving
            // the certificate.
            context.init(keyManagers.getKeyManagers(), null, new SecureRandom());
            return context;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("could not build the session TLS context", e);
        }
    }

}
