package security;

import annotations.Nullable;

import java.security.cert.Certificate;

/**
 * The certificate a client presented on a TLS connection.
 */
public class CertificateHolder {

    @Nullable
    private final Certificate certificate;

    public CertificateHolder(@Nullable final Certificate certificate) {
        this.certificate = certificate;
    }

    @Nullable
    public Certificate getCertificate() {
        return certificate;
    }
}
