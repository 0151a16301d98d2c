/*
 * A CertificateException for a certificate chain that failed validation, with a shared message for
 * a chain that is not trusted.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/*
 * A certificate chain that failed validation.
 */
public class ChainValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final String NOT_TRUSTED = "certificate chain not trusted";

    public ChainValidationException(String message) {
        super(message);
    }

    public ChainValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
