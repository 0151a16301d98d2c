package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/*
 * Base of the validators that build and validate certificate chains.
 */
public abstract class AbstractChainValidator {

    private final String type;
    private final String variant;

    // the date the chain is validated at; null for the current time
    Date validationDate;

    AbstractChainValidator(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    public static AbstractChainValidator getInstance(String variant, Collection<X509Certificate> trustedCerts) {
        return new PKIXChainValidator(variant, trustedCerts);
    }

    public static AbstractChainValidator getInstance(String variant, PKIXBuilderParameters params) {
        return new PKIXChainValidator(variant, params);
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /*
     * Validates the chain and returns it as validated, ending with its trust anchor.
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
                                            AlgorithmConstraints constraints, Object parameter)
            throws CertificateException {
        return buildValidatedChain(chain, otherCerts, constraints, parameter);
    }

    abstract X509Certificate[] buildValidatedChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
                                                   AlgorithmConstraints constraints, Object parameter)
            throws CertificateException;
}
