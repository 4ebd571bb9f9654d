/*
 * Checks whether a CA held in a file-based KeyStore matches a given issuer. Both methods load the
 * store afresh on every call from the configured type, provider, location and password, then scan
 * its aliases. repositoryHasCA compares an encoded hash of each CA subject with a supplied string,
 * while repositoryHasIssuerOf matches the issuer name and then checks the signature. Any exception
 * in either method becomes a CertificateRepositoryException.
 */
package com.quabevik.prosign.Utils;

import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.exceptions.CertificateRepositoryExceptions;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

public class CertificateRepository {

    private ConfigCertificateRepository configCertificateRepository;

    public CertificateRepository(ConfigCertificateRepository configCertificateRepository) {
        this.configCertificateRepository = configCertificateRepository;
    }

    public boolean repositoryHasCA(String issuerB64Hash) throws CertificateRepositoryExceptions.CertificateRepositoryException {
        try {
            KeyStore ks = KeyStore.getInstance(configCertificateRepository.getRepositoryType(), configCertificateRepository.getRepositoryProvider());
            // The try-with-resources closes the file as soon as load returns or throws.
            try (InputStream file = new FileInputStream(configCertificateRepository.getRepositoryLocation())) {
                ks.load(file, configCertificateRepository.getRepositoryPass().toCharArray());
            }

            String HashCA, B64HashCA;
            Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                X509Certificate cert = (X509Certificate) ks.getCertificate((String) aliases.nextElement());
                HashCA = String.valueOf(cert.getSubjectX500Principal().hashCode());
                // The compared value is the Base64 of the decimal text of the subject principal's
                // hashCode: a hash of -12345 becomes the string "-12345", whose bytes in the
                // platform default charset are then Base64-encoded.
                B64HashCA = Base64.getEncoder().encodeToString(HashCA.getBytes());
                if (B64HashCA.equals(issuerB64Hash)) {
                    return true; //El emisor del certificado del usuario esta en el repositorio
                }
            }
            return false; //Ha recorrido todo el repositorio y no encontro el issuer del certificado del usuario
        } catch (Exception e) {
            throw new CertificateRepositoryExceptions.CertificateRepositoryException();
        }
    }

    public boolean repositoryHasIssuerOf(X509Certificate userCertificate) throws CertificateRepositoryExceptions.CertificateRepositoryException {
        try {
            KeyStore ks = KeyStore.getInstance(configCertificateRepository.getRepositoryType(), configCertificateRepository.getRepositoryProvider());
            try (InputStream file = new FileInputStream(configCertificateRepository.getRepositoryLocation())) {
                ks.load(file, configCertificateRepository.getRepositoryPass().toCharArray());
            }

            Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                X509Certificate cert = (X509Certificate) ks.getCertificate((String) aliases.nextElement());
                // Entries without a certificate are skipped, and only a CA whose subject name
                // equals the user certificate's issuer name is tried.
                if (cert != null && cert.getSubjectX500Principal().equals(userCertificate.getIssuerX500Principal())) {
                    try {
                        // verify throws a GeneralSecurityException subtype when this CA's key did
                        // not sign the certificate, so several CAs sharing one name are each tried
                        // until one verifies.
                        userCertificate.verify(cert.getPublicKey());
                        return true; //El certificado del usuario esta firmado por una CA del repositorio
                    } catch (GeneralSecurityException e) {
                        //La firma no corresponde a esta CA, seguimos buscando
                    }
                }
            }
            return false; //Ha recorrido todo el repositorio y no encontro el issuer del certificado del usuario
        } catch (Exception e) {
            throw new CertificateRepositoryExceptions.CertificateRepositoryException();
        }
    }
}
