/*
 * Turns a certificate into an OcspRequest: the first OCSP responder URI from its authority
 * information access extension, plus its serial number. OcspFetcher then combines these with the
 * issuer to build and send the actual request. A certificate without a usable responder makes
 * createRequest throw IOException.
 */
package ssl;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.cert.X509Certificate;

import javax.inject.Singleton;

import annotations.NotNull;
import certificate.CertificateId;

/**
 * Creates the HTTP request for the OCSP response of a certificate: the responder named in the
 * certificate's authority information access extension and the serial number asked for.
 */
@Singleton
public class OcspRequestBuilder {

    @NotNull OcspRequest createRequest(final @NotNull CertificateId certId) throws IOException {
        final X509Certificate certificate = certId.getCertificate();
        return new OcspRequest(responderUri(certificate), certificate.getSerialNumber());
    }

    private static @NotNull URI responderUri(final @NotNull X509Certificate certificate) throws IOException {
        // X509Certificate returns the extension wrapped in a DER OCTET STRING, so it is unwrapped
        // before being parsed as AuthorityInformationAccess.
        final byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension != null) {
            final ASN1Primitive value = ASN1Primitive.fromByteArray(DEROctetString.getInstance(extension).getOctets());
            for (final AccessDescription description : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
                final GeneralName location = description.getAccessLocation();
                // Only OCSP entries whose location is a URI count. CA-issuer entries and OCSP
                // entries with other name types are skipped, and the first match wins.
                if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                        && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    // A malformed URI string makes URI.create throw IllegalArgumentException, not
                    // IOException.
                    return URI.create(location.getName().toString());
                }
            }
        }
        // Reached both when the extension is absent and when none of its entries qualifies.
        throw new IOException("The certificate names no OCSP responder");
    }

    /**
     * The responder to ask and the serial number of the certificate.
     */
    static class OcspRequest {

        private final @NotNull URI responder;
        private final @NotNull BigInteger serialNumber;

        OcspRequest(final @NotNull URI responder, final @NotNull BigInteger serialNumber) {
            this.responder = responder;
            this.serialNumber = serialNumber;
        }

        @NotNull URI getResponder() {
            return responder;
        }

        @NotNull BigInteger getSerialNumber() {
            return serialNumber;
        }
    }
}
