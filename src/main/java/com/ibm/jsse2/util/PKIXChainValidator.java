package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/*
 * Validator which builds and validates certificate chains with the PKIX algorithm.
 */
public final class PKIXChainValidator extends AbstractChainValidator {

    private static final boolean revocationEnabled;
    private static final boolean defaultEnabled = true;

    private static final String[] stringTable;
    static {
        String[] strings = {
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };

        /*
         * Decode the obfuscated strings of this class in place.
         */
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= (i % 5 != 0) ?
                        (i % 5 != 1) ?
                                (i % 5 != 2) ?
                                        (i % 5 != 3) ?
                                                '\"' : '`' : '^' : 'O' : '0'
                        ;
            }
            strings[index] = new String(chars).intern();
        }

        stringTable = strings;
    }

    static {
        revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(stringTable[15]));
    }

    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters builderParams;
    private int chainLength = -1;
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;

    /*
     * When set, a chain whose last certificate is not signed by a trusted key of its
     * issuer is rejected instead of being completed by path building.
     */
    private final boolean verifySignatures;

    PKIXChainValidator(String trustType, Collection<X509Certificate> trustedCerts) {
        super(stringTable[0], trustType);
        if (trustedCerts instanceof Set<?>) {
            this.trustedCerts = (Set<X509Certificate>) trustedCerts;
        } else {
            this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        }

        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate trustedCert : trustedCerts) {
            anchors.add(new TrustAnchor(trustedCert, null));
        }

        try {
            this.builderParams = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(stringTable[5] + e.toString(), e);
        }

        configureRevocation(trustType);

        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate trustedCert : trustedCerts) {
            X500Principal subject = trustedCert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(stringTable[8], stringTable[6]);
        } catch (CertificateException e) {
            throw new RuntimeException(stringTable[3], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(stringTable[4], e);
        }

        verifySignatures = trustType.equals(stringTable[7]);
    }

    PKIXChainValidator(String trustType, PKIXBuilderParameters builderParams) {
        super(stringTable[0], trustType);
        this.trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor anchor : builderParams.getTrustAnchors()) {
            X509Certificate cert = anchor.getTrustedCert();
            if (cert != null) {
                trustedCerts.add(cert);
            }
        }

        this.builderParams = builderParams;
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate trustedCert : this.trustedCerts) {
            X500Principal subject = trustedCert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(stringTable[8], stringTable[6]);
        } catch (CertificateException e) {
            throw new RuntimeException(stringTable[3], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(stringTable[4], e);
        }

        verifySignatures = trustType.equals(stringTable[7]);
    }

    /**
     * Return the set of trusted certificates consulted by this validator.
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    /*
     * Get the length of the cert chain used to successfully prove the validity
     * of the cert chain.
     */
    public int getChainLength() {
        return chainLength;
    }

    private void configureRevocation(String trustType) {
        /*
         * Revocation checking follows the system property only for the two
         * matching trust types; it is off for all others.
         */
        if ((trustType == stringTable[11]) ||
            (trustType == stringTable[10])) {
            builderParams.setRevocationEnabled(revocationEnabled);
        } else {
            builderParams.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getBuilderParameters() {
        return builderParams;
    }

    /*
     * Overridden implementation which uses the PKIX algorithm to find a
     * trust path which proves valid.
     */
    @Override
    X509Certificate[] buildValidatedChain(final X509Certificate[] certs, Collection<X509Certificate> roots,
                                                 AlgorithmConstraints constraints, Object parameter)
            throws CertificateException {
        /*
         * Reject a missing or empty chain.
         */
        if (certs == null || certs.length == 0) {
            throw new CertificateException(stringTable[9]);
        }

        /*
         * Work on a copy of the base PKIXBuilderParameters.
         */
        PKIXBuilderParameters pbParams = (PKIXBuilderParameters)builderParams.clone();

        if (constraints != null) {
          pbParams.addCertPathChecker(new AlgorithmChecker(constraints));
        }

        /*
         * Check the chain for an already existing trust to minimize
         * the overhead of building a chain.
         */
        X500Principal lastIssuer = null;
        for (int i = 0; i < certs.length; i++) {
            X509Certificate cert = certs[i];
            X500Principal subjectPrincipal = cert.getSubjectX500Principal();
            if (i != 0 && !subjectPrincipal.equals(lastIssuer)) {
                // the chain is not in order, so build a path instead
                return buildPath(certs, roots, pbParams);
            }

            // also see if this chain is trusted
            if (trustedCerts.contains(cert) ||
                    (keysBySubject.containsKey(subjectPrincipal) &&
                     keysBySubject.get(subjectPrincipal).contains(cert.getPublicKey()))) {
                if (i == 0) {
                    return new X509Certificate[] {certs[0]};
                }
                /*
                 * There is already a trust anchor in our chain, so no
                 * need to build one ourselves - simply validate the
                 * chain up to index i.
                 */
                X509Certificate[] trustedCertChain = new X509Certificate[i];
                System.arraycopy(certs,             0,
                                 trustedCertChain,  0,
                                 i);
                return validatePath(trustedCertChain, pbParams);
            }
            lastIssuer = cert.getIssuerX500Principal();
        }
        /*
         * If the issuer of the last certificate is a trusted subject whose
         * key accepts that certificate, validate the entire chain.
         */
        X509Certificate endCert = certs[certs.length - 1];
        X500Principal endCertCaPrincipal = endCert.getIssuerX500Principal();
        X500Principal endCertPrincipal = endCert.getSubjectX500Principal();

        if (keysBySubject.containsKey(endCertCaPrincipal) &&
                verifyWithAnyKey(keysBySubject.get(endCertCaPrincipal), endCert)) {
            return validatePath(certs, pbParams);
        }

        // with verifySignatures the chain is not trusted at this point
        if (verifySignatures) {
            if (certs.length > 1) {
                // validate the rest of the chain against the last certificate as its only anchor
                X509Certificate[] shifted = new X509Certificate[certs.length - 1];
                System.arraycopy(certs, 0, shifted, 0, shifted.length);
                try {
                    pbParams.setTrustAnchors(Collections.singleton(new TrustAnchor(certs[certs.length - 1], null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(shifted, pbParams);
            }
            throw new ChainValidationException(ChainValidationException.NOT_TRUSTED);
        }

        // continue with default PKIX build as last CA is not trusted to validate initial certificate
        return buildPath(certs, roots, pbParams);
    }

    private boolean verifyWithAnyKey(List<PublicKey> publicKeys, X509Certificate cert) {
        if (verifySignatures) {
            for (PublicKey publicKey : publicKeys) {
                try {
                    cert.verify(publicKey);
                    return true;
                } catch (Exception e) {
                    // try next
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private static X509Certificate[] appendTrustAnchor(CertPath certPath, TrustAnchor trustAnchor)
            throws CertificateException {
        /*
         * Convert the built certificate chain to an array of
         * X509Certificate objects and return.
         */
        List<? extends Certificate> certList = certPath.getCertificates();
        X509Certificate[] builtCertchain =
                new X509Certificate[certList.size() + 1];
        certList.toArray(builtCertchain);

        X509Certificate trustAnchorCert = trustAnchor.getTrustedCert();
        if (trustAnchorCert == null) {
            throw new ChainValidationException(stringTable[14]);
        }
        builtCertchain[builtCertchain.length - 1] = trustAnchorCert;

        return builtCertchain;
    }

    private void applyDate(PKIXBuilderParameters pbParams) {
        Date date = validationDate;
        if (date != null) {
            pbParams.setDate(date);
        }
    }

    private X509Certificate[] validatePath(X509Certificate[] certs,
                                                  PKIXBuilderParameters pbParams)
            throws CertificateException {
        try {
            applyDate(pbParams);

            CertPathValidator validator =
                    CertPathValidator.getInstance(stringTable[0], stringTable[1]);

            CertPath cp = certFactory.generateCertPath(Arrays.asList(certs));
            chainLength = certs.length;

            return appendTrustAnchor(cp, ((PKIXCertPathValidatorResult)validator.validate(cp, pbParams)).getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException(stringTable[2] + e.toString(), e);
        }
    }

    private X509Certificate[] buildPath(X509Certificate[] certs,
                                        Collection<X509Certificate> rootCerts,
                                        PKIXBuilderParameters pbParams)
            throws CertificateException {
        try {
            applyDate(pbParams);

            /*
             * Target the path at the leaf cert.
             */
            X509CertSelector certSelect = new X509CertSelector();
            certSelect.setCertificate(certs[0]);
            pbParams.setTargetCertConstraints(certSelect);

            /*
             * Make the received chain and the given root certificates
             * available to the path builder.
             */
            Collection<X509Certificate> storeCerts = new ArrayList<X509Certificate>();
            storeCerts.addAll(Arrays.asList(certs));
            if (rootCerts != null) {
                storeCerts.addAll(rootCerts);
            }
            pbParams.addCertStore(CertStore.getInstance(stringTable[12],
                    new CollectionCertStoreParameters(storeCerts),
                    stringTable[1]));

            /*
             * Perform path building based on custom PKIXBuilderParameters.
             */
            CertPathBuilder builder =
                    CertPathBuilder.getInstance(stringTable[0], stringTable[1]);

            PKIXCertPathBuilderResult buildResult = (PKIXCertPathBuilderResult)
                    builder.build(pbParams);

            return appendTrustAnchor(buildResult.getCertPath(), buildResult.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException(stringTable[13] + e.toString(), e);
        }
    }
}
