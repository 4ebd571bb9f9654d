/*
 * Reads the key entries of a card-backed KeyStore and keeps those whose certificate was issued by
 * a CA in a CertificateRepository. The constructor registers the BouncyCastle provider and stores
 * the configuration. loadCardContents then opens the KeyStore named by the configured controller
 * type and provider, probes it, walks its aliases and builds one CardKey per accepted entry. The
 * resulting list stays in the instance and is read back through getCardKeyList, which returns null
 * until loadCardContents has run.
 */
package com.quabevik.prosign.Utils;

import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.exceptions.CardOperationExceptions;
import com.quabevik.prosign.exceptions.CertificateRepositoryExceptions;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CardOperation {

    private ConfigCardOperation configCardOperation;
    /**
     * Each call to loadCardContents replaces this with a fresh list, so entries from an earlier
     * load are never kept.
     */
    private ArrayList<CardKey> cardKeyList;

    /**
     * One accepted card entry: the alias, a display label, the private key, the chain and the
     * end-entity certificate, all read from that one alias by loadCardContents.
     */
    public class CardKey {

        private String certificateAlias;
        private String certificateInfo;
        private PrivateKey privateKey;
        private X509Certificate[] certificateChain;
        private X509Certificate userCertificate;

        public CardKey(String certificateAlias, String certificateInfo, PrivateKey privateKey, X509Certificate[] certificateChain, X509Certificate userCertificate) {
            this.certificateAlias = certificateAlias;
            this.certificateInfo = certificateInfo;
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
            this.userCertificate = userCertificate;
        }

        public String getCertificateAlias() {
            return certificateAlias;
        }

        public void setCertificateAlias(String certificateAlias) {
            this.certificateAlias = certificateAlias;
        }

        public String getCertificateInfo() {
            return certificateInfo;
        }

        public void setCertificateInfo(String certificateInfo) {
            this.certificateInfo = certificateInfo;
        }

        public X509Certificate[] getCertificateChain() {
            return certificateChain;
        }

        public void setCertificateChain(X509Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
        }

        public X509Certificate getUserCertificate() {
            return userCertificate;
        }

        public void setUserCertificate(X509Certificate userCertificate) {
            this.userCertificate = userCertificate;
        }

    }

    public CardOperation(ConfigCardOperation configCardOperation) {
        // Security.addProvider leaves the provider list unchanged when a provider with the same
        // name is already installed, so building several instances registers BouncyCastle only
        // once.
        Security.addProvider(new BouncyCastleProvider()); //AÑadimos el Provider de Bouncycastle
        this.configCardOperation = configCardOperation;
    }

    public void loadCardContents(CertificateRepository knownCAs) throws CardOperationExceptions.CardPINException, CertificateRepositoryExceptions.CertificateRepositoryException, CardOperationExceptions.CardIOException {

        try {

            cardKeyList = new ArrayList<>();

            System.out.println(configCardOperation.getController().getType());
            System.out.println(configCardOperation.getController().getProvider());

            KeyStore ks = KeyStore.getInstance(configCardOperation.getController().getType(), configCardOperation.getController().getProvider());

            ks.load(null, null);
            // Una tarjeta bloqueada o sin PIN falla al consultar su contenido
            try {
                ks.size();
            } catch (Exception ex) {
                // Whatever exception the probe throws, it is reported only as a PIN problem.
                throw new CardOperationExceptions.CardPINException();
            }
            Enumeration cardAliasesList = ks.aliases(); //Obtenemos alias del KeyStore

            while (cardAliasesList.hasMoreElements()) {
                String alias = String.valueOf(cardAliasesList.nextElement());

                X509Certificate userCertificate = (X509Certificate) ks.getCertificate(alias); //Obtenemos el certificado
                
                // An alias is kept only when it has a certificate, is a key entry rather than a
                // certificate-only entry, and the repository finds a CA that signed it;
                // repositoryHasIssuerOf reopens the repository file on each call, once per
                // candidate alias.
                if (userCertificate != null && ks.isKeyEntry(alias) && knownCAs.repositoryHasIssuerOf(userCertificate)) { //Miramos si el emisor del certificado esta en el repositorio

                    PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
                    X509Certificate[] certificateChain = (X509Certificate[]) ks.getCertificateChain(alias);
                    Date certificateCreationDate = ks.getCreationDate(alias);
                    String certificateEmisor = userCertificate.getIssuerDN().getName();
                    StringTokenizer tokenizer = new StringTokenizer(certificateEmisor,",");
                    // Keeps only the text before the first comma of the issuer name: for an issuer
                    // of "CN=Example CA, O=Example, C=ES" the token is "CN=Example CA".
                    certificateEmisor = tokenizer.nextToken();
                    // The label reads like "alias | CN=Example CA creado " followed by the date in
                    // Date.toString format.
                    String certificateInfo = alias + " | " + certificateEmisor + " creado " + certificateCreationDate.toString();

                    cardKeyList.add(new CardKey(alias, certificateInfo, privateKey, certificateChain, userCertificate));
                }
            }

        } catch (CardOperationExceptions.CardPINException cardPINException) {
            // This catch must stay before the generic Exception catch, or the PIN failure raised
            // by the probe would be reported as CardIOException.
            throw new CardOperationExceptions.CardPINException();
        } catch (CertificateRepositoryExceptions.CertificateRepositoryException certificateRepositoryException) {
            throw certificateRepositoryException;
        } catch (Exception e) {
            // Repository failures pass through unchanged above; every other failure, including
            // KeyStore, cast and certificate errors, becomes a CardIOException created without the
            // original exception.
            throw new CardOperationExceptions.CardIOException();
        }

    }

    public ArrayList<CardKey> getCardKeyList() {
        return cardKeyList;
    }

    public void setCardKeyList(ArrayList<CardKey> cardKeyList) {
        this.cardKeyList = cardKeyList;
    }
}
