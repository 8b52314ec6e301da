/*
 * Builds an OCSP request for one certificate, POSTs it to the responder URI that
 * OcspRequestBuilder found, and parses and checks the answer before handing it back. fetch derives
 * the certificate ID from the issuer and the requested serial number and may add a random nonce.
 * It keeps both so that check can compare the response with exactly what was sent. An HTTP or OCSP
 * failure ends in an exception rather than a partial response.
 */
package ssl;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import annotations.NotNull;

/**
 * Sends an OCSP request over HTTP POST and returns the responder's answer if it is successful
 * and answers for the certificate asked for (and, with a nonce, echoes that nonce).
 */
final class OcspFetcher {

    private static final SecureRandom random = new SecureRandom();

    private OcspFetcher() {
    }

    static @NotNull OCSPResp fetch(final @NotNull OcspRequestBuilder.OcspRequest request,
                                   final @NotNull X509Certificate issuer,
                                   final int timeoutSeconds,
                                   final boolean useNonce,
                                   final boolean useSha256) throws Exception {

        // The hash algorithm chosen here goes into the certificate ID, and check matches the whole
        // ID, so a responder that answers with an ID built on the other algorithm fails with "does
        // not answer for the certificate".
        final DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build().get(useSha256
                ? new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)
                : CertificateID.HASH_SHA1);
        final CertificateID id = new CertificateID(digest, new JcaX509CertificateHolder(issuer), request.getSerialNumber());

        final OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(id);
        // Stays null without a nonce, which tells check to skip the nonce comparison.
        byte[] nonce = null;
        if (useNonce) {
            final byte[] random16 = new byte[16];
            random.nextBytes(random16);
            // RFC 8954: the extension's value is the DER encoding of an OCTET STRING holding the nonce.
            nonce = new DEROctetString(random16).getEncoded();
            builder.setRequestExtensions(new Extensions(
                    new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce)));
        }
        final byte[] body = builder.build().getEncoded();

        final HttpURLConnection connection = (HttpURLConnection) request.getResponder().toURL().openConnection();
        // Both limits take the same value, so a timeoutSeconds of 5 gives 5000 ms to connect and
        // then up to 5000 ms for each blocking read.
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setRequestProperty("Accept", "application/ocsp-response");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status but 200 is rejected before the body is read, so an error page is never
            // parsed as OCSP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("OCSP responder answered HTTP " + connection.getResponseCode());
            }
            final OCSPResp response;
            try (InputStream in = connection.getInputStream()) {
                response = new OCSPResp(in.readAllBytes());
            }
            check(response, id, nonce);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static void check(final @NotNull OCSPResp response, final @NotNull CertificateID id, final byte[] nonce) throws Exception {
        // The checks run in this order: OCSP status, then the nonce, then the certificate ID; the
        // first that fails decides the message.
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new IOException("OCSP responder answered status " + response.getStatus());
        }
        final BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        if (nonce != null) {
            final Extension echoed = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // The request put the DER-encoded OCTET STRING in the extension value, so that full
            // encoding is compared with the echoed value's octets. A responder that leaves the
            // nonce out fails here.
            if (echoed == null || !Arrays.equals(nonce, echoed.getExtnValue().getOctets())) {
                throw new IOException("OCSP response does not carry the request's nonce");
            }
        }
        // One matching single response is enough. The certificate status inside it is not judged
        // here, so a revoked answer still passes and is returned to the caller.
        for (final SingleResp single : basic.getResponses()) {
            if (single.getCertID().equals(id)) {
                return;
            }
        }
        throw new IOException("OCSP response does not answer for the certificate");
    }
}
