/*
 * Signs files with a key read from a card: loadRepository builds a certificate repository,
 * loadListKeys reads the card's keys against it, getKeysList exposes them for selection,
 * setSignKey picks one by alias, and signFile signs with it. Each step reads state (repository,
 * keys, signKey) left in the fields by the step before.
 */
package com.quabevik.prosign.Utils;

import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigSign;
import com.quabevik.prosign.exceptions.CardOperationExceptions;
import com.quabevik.prosign.exceptions.CertificateRepositoryExceptions;
import com.quabevik.prosign.exceptions.GuiException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class InterfacePKI {

    Sign sign = null;
    CertificateRepository repository = null;
    CardOperation card = null;
    ArrayList<CardOperation.CardKey> keys = new ArrayList<>();
    CardOperation.CardKey signKey = null;

    public InterfacePKI() {
        sign = new Sign();
    }

    public void loadRepository(ConfigCertificateRepository configRepository) {
        repository = new CertificateRepository(configRepository);
    }

    public void loadListKeys(ConfigCardOperation configCardOperation) throws CardOperationExceptions.CardPINException, CertificateRepositoryExceptions.CertificateRepositoryException, CardOperationExceptions.CardIOException, GuiException.NoValidCertificatesFound {

        card = new CardOperation(configCardOperation);
        // The card is read using the repository from loadRepository; if that was never called,
        // null is passed.
        card.loadCardContents(repository);

        keys = card.getCardKeyList();
        // The key list is replaced before this check, so an empty card also leaves keys empty for
        // later calls.
        if (keys.isEmpty()) {
            throw new GuiException.NoValidCertificatesFound();
        }

    }

    /**
     * Returns two parallel lists, aliases first and certificate info second, so index 1 in both
     * describes the second key.
     */
    public ArrayList getKeysList() {
        ArrayList res = new ArrayList<>();

        ArrayList tableKeys = new ArrayList();
        ArrayList tableKeynames = new ArrayList();

        Iterator<CardOperation.CardKey> keysIte = keys.iterator();
        while (keysIte.hasNext()) {
            CardOperation.CardKey k = keysIte.next();
            tableKeys.add(k.getCertificateAlias());
            tableKeynames.add(k.getCertificateInfo());
        }
        res.add(tableKeys);
        res.add(tableKeynames);

        return res;
    }

    public void setSignKey(String alias) throws GuiException.CertificateSelectionException {
        // Clearing first means a failed lookup leaves no key selected; the loop stops at the first
        // alias match, so a duplicate alias resolves to the earliest key.
        signKey = null;
        Iterator<CardOperation.CardKey> keysIte = keys.iterator();
        while (signKey == null && keysIte.hasNext()) {
            CardOperation.CardKey temp = keysIte.next();

            if (temp.getCertificateAlias().equals(alias)) {
                signKey = temp;
            }
        }
        if (signKey == null) {
            throw new GuiException.CertificateSelectionException();
        }
    }

    /**
     * Failures from Sign.signFile come back as the returned Exception instead of being thrown.
     */
    public Exception signFile(File file, ConfigSign config) {
        sign.addSourceFile(file, config);
        return sign.signFile(signKey);

    }
}
