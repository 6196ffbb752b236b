/*
 * Builds a self-signed X.509 certificate for a freshly made qTESLA key and checks its signature,
 * going through Bouncy Castle's certificate builder with hand-written signer and verifier
 * callbacks. The builder writes the to-be-signed bytes into a buffer that the signer owns and then
 * asks for the signature. Verification runs the same way in reverse: the certificate writes its
 * signed bytes into the verifier's buffer, and then the verifier checks them with the public key
 * taken back out of the certificate. The algorithm identifier constant is shared by the key info,
 * the signer and the verifier's check.
 */
package com.prinovan.takamakachain.block.cert;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import org.bouncycastle.asn1.bc.BCObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLAKeyGenerationParameters;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLAKeyPairGenerator;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLAPublicKeyParameters;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLASecurityCategory;
import org.bouncycastle.pqc.legacy.crypto.qtesla.QTESLASigner;

/**
 * X.509 certificates signed with qTESLA. There is no JCA provider for qTESLA, so the signer and
 * the verifier work on the lightweight classes; the algorithm identifier is
 * BCObjectIdentifiers.qTESLA_p_I (1.3.6.1.4.1.22554.2.4.11).
 */
public class X509Certs {

    /**
     * Single identifier reused for the subject key info, the signature algorithm and the check in
     * the verifier, so the three always agree.
     */
    private static final AlgorithmIdentifier QTESLA_P_I = new AlgorithmIdentifier(BCObjectIdentifiers.qTESLA_p_I);

    /**
     * Makes a qTESLA provably-secure I key pair, a self-signed certificate of its public key,
     * and checks the certificate's signature with that key. Prints both.
     */
    public static void checkCreationQTESLA() throws Exception {
        // Seeds the key generator with a new SecureRandom, so each run gives a different key pair.
        QTESLAKeyPairGenerator generator = new QTESLAKeyPairGenerator();
        generator.init(new QTESLAKeyGenerationParameters(QTESLASecurityCategory.PROVABLY_SECURE_I, new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        byte[] publicKey = ((QTESLAPublicKeyParameters) keyPair.getPublic()).getPublicData();

        // Issuer and subject are the same name, which makes the certificate self-signed.
        X500Name name = new X500Name("CN=qTESLA test certificate");
        Date notBefore = new Date();
        // Adds 365 days in milliseconds (365 × 24 × 60 × 60 × 1000 = 31,536,000,000) to the start
        // time.
        Date notAfter = new Date(notBefore.getTime() + 365L * 24 * 60 * 60 * 1000);
        // Uses the start time in milliseconds as the serial number, so two certificates made in
        // the same millisecond get the same serial.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.valueOf(notBefore.getTime()),
                notBefore, notAfter, name, new SubjectPublicKeyInfo(QTESLA_P_I, publicKey));

        // Buffer shared by the anonymous signer: the builder streams the to-be-signed structure
        // into it through getOutputStream before it calls getSignature.
        ByteArrayOutputStream toSign = new ByteArrayOutputStream();
        X509CertificateHolder certificate = builder.build(new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return QTESLA_P_I;
            }

            @Override
            public OutputStream getOutputStream() {
                return toSign;
            }

            @Override
            public byte[] getSignature() {
                // Signs the whole buffer at the moment the builder asks, so it covers every byte
                // written so far.
                QTESLASigner signer = new QTESLASigner();
                signer.init(true, keyPair.getPrivate());
                return signer.generateSignature(toSign.toByteArray());
            }
        });

        System.out.println("certificate subject: " + certificate.getSubject());
        System.out.println("serial number: " + certificate.getSerialNumber());
        System.out.println("valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter());
        System.out.println("signature algorithm: " + certificate.getSignatureAlgorithm().getAlgorithm());
        System.out.println("public key: " + certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes().length + " bytes, signature: "
                + certificate.getSignature().length + " bytes, certificate: " + certificate.getEncoded().length + " bytes");
        // Rebuilds the verifying key from the certificate's own key info rather than from the key
        // pair, which checks that the encoded key round-trips.
        System.out.println("signature verified: " + certificate.isSignatureValid(verifierProvider(certificate.getSubjectPublicKeyInfo())));
    }

    /**
     * Verifies qTESLA signatures with the public key of the key info.
     */
    private static ContentVerifierProvider verifierProvider(SubjectPublicKeyInfo keyInfo) {
        QTESLAPublicKeyParameters publicKey = new QTESLAPublicKeyParameters(QTESLASecurityCategory.PROVABLY_SECURE_I, keyInfo.getPublicKeyData().getBytes());
        return new ContentVerifierProvider() {
            @Override
            public boolean hasAssociatedCertificate() {
                return false;
            }

            @Override
            public X509CertificateHolder getAssociatedCertificate() {
                return null;
            }

            @Override
            public ContentVerifier get(AlgorithmIdentifier algorithm) {
                // Each call to get makes a fresh buffer, so bytes from one check never mix with
                // another.
                ByteArrayOutputStream signed = new ByteArrayOutputStream();
                return new ContentVerifier() {
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return algorithm;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return signed;
                    }

                    @Override
                    public boolean verify(byte[] signature) {
                        QTESLASigner signer = new QTESLASigner();
                        signer.init(false, publicKey);
                        // The algorithm test comes first and short-circuits, so a certificate
                        // signed under any other identifier yields false without running qTESLA
                        // verification.
                        return QTESLA_P_I.equals(algorithm) && signer.verifySignature(signed.toByteArray(), signature);
                    }
                };
            }
        };
    }
}
