/*
 * Keeps a certificate, its issuer and a refresh interval in final fields, as a value whose
 * equality and hash come from the two certificates alone.
 */
package certificate;

import java.security.cert.X509Certificate;
import java.util.Objects;

import annotations.NotNull;

/**
 * Identifies a server certificate whose OCSP response is stapled: the certificate, the
 * certificate of its issuer and the seconds after which a fetched response is refreshed.
 */
public class CertificateId {

    private final @NotNull X509Certificate certificate;
    private final @NotNull X509Certificate issuer;
    /**
     * Not part of equals or hashCode, so it never tells two ids apart.
     */
    private final int refreshInterval;

    public CertificateId(final @NotNull X509Certificate certificate,
                         final @NotNull X509Certificate issuer,
                         final int refreshInterval) {
        this.certificate = certificate;
        this.issuer = issuer;
        this.refreshInterval = refreshInterval;
    }

    public @NotNull X509Certificate getCertificate() {
        return certificate;
    }

    public @NotNull X509Certificate getIssuer() {
        return issuer;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CertificateId)) {
            return false;
        }
        final CertificateId that = (CertificateId) o;
        // Two ids with the same certificate and issuer but intervals of, say, 60 and 300 are
        // equal, so a map keyed by them keeps a single entry.
        return certificate.equals(that.certificate) && issuer.equals(that.issuer);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal ids always share a hash.
        return Objects.hash(certificate, issuer);
    }
}
