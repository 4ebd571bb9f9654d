/*
 * Reads the operating system's personal certificate store (the Apple keychain on Mac, Windows-MY
 * on Windows) and caches each entry's alias, certificate and, optionally, private key in three
 * parallel arrays that share one index. The constructor fills those arrays once, and the lookup
 * methods (getCertificateList, getAliasesOP, getAlias, getPrivateKey, getCertificate, deleteCert)
 * search only that cache. addKey, addCert, getChain and deleteCert work on the live KeyStore
 * instead, so the cache does not see their changes until a new Store is built. Keystore access
 * runs inside AccessController.doPrivileged blocks, and errors are mostly logged and turned into
 * null or false.
 */
package com.quabevik.pki.store;

import com.quabevik.debug.Debug;
import com.quabevik.pki.card.Card;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

public class Store {
    
    /**
     * Live store opened by the constructor; every later method depends on it, and it is reloaded
     * by deleteCert.
     */
    KeyStore m_keyStore;
    
    /**
     * Slot i holds the certificate for m_alias[i], or null if the lookup failed.
     */
    Certificate[]   m_certs;
    
    /**
     * Slot i holds the key for m_alias[i], or null when keys were not loaded or could not be read.
     */
    PrivateKey[]    m_pvkeys;
        
    String[]        m_alias; 
    
    char []         keyChainPassword;
    
                    
    /**
     * Delegates with a null keychain password, which only matters on Mac when loadKeys is true.
     */
    public Store(boolean loadKeys) throws Exception{
        this(loadKeys,null);
    }
    
    
    public Store(boolean loadKeys, char[] keyChainPassword) throws Exception{
        Debug.log("in");
        try{
        
            Enumeration enumeration = (Enumeration)AccessController.doPrivileged(new PrivilegedAction(){
               public Object run(){
                   try{

                       // The store type is picked from the os.name substring. load(null) works
                       // here because these platform stores need no input stream, and the alias
                       // enumeration is handed out of the privileged block.
                       if(System.getProperty("os.name").contains("Mac")){
                           m_keyStore = KeyStore.getInstance("KeychainStore", "Apple");
                       }else if(System.getProperty("os.name").contains("Windows")){
                           m_keyStore = KeyStore.getInstance("Windows-MY");
                       }
                       m_keyStore.load(null);
                       return m_keyStore.aliases();
                   }catch(IOException ex){
                       Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                   }catch(NoSuchAlgorithmException ex){
                       Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                   }catch(CertificateException ex){
                       Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                   }catch(KeyStoreException ex){
                       Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                   }catch(NoSuchProviderException ex){
                       Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                   }

                   return null;
               }
            });

            Debug.log("getting sizes");
            // The arrays are sized from a separate size() call, so they hold exactly as many slots
            // as the store reported entries.
            Integer KeyStoreSize = getKeyStoreSizePrivileged();
               
            m_certs = new Certificate[KeyStoreSize];
            m_pvkeys = new PrivateKey[KeyStoreSize];
            m_alias = new String[KeyStoreSize];
            int i = 0;
            while (enumeration.hasMoreElements()) {
                // Each alias goes into slot i before its certificate is fetched, so the index ties
                // the three arrays together.
                m_alias[i] = enumeration.nextElement().toString();
                Debug.log("Encontrado certificado:" + m_alias[i]);
                try{
                    m_certs[i] = getCertificatePrivileged(m_alias[i]);
                    if(loadKeys){
                        if(System.getProperty("os.name").contains("Mac")){
                            // On Mac the keychain password given to the constructor is used. On
                            // other systems the key is requested with a null password.
                            m_pvkeys[i] = getPrivateKeyPrivileged(m_alias[i],keyChainPassword);
                        }else{
                            m_pvkeys[i] = (PrivateKey)m_keyStore.getKey(m_alias[i], null);
                        }
                    }                    
                }catch(ArrayIndexOutOfBoundsException ex){
                    // After an index error the counter is stepped back, and the i++ below then
                    // leaves i unchanged, so the next alias reuses this slot.
                    i--;
                }
                i++;
            }
        }catch(Exception ex){
            Debug.log("exception:"+ex.getLocalizedMessage());
            throw ex;
        }
        
        Debug.log("out");
    }
    
    
    /**
     * Signs the whole byte array with SHA256withRSA, so the key must be an RSA private key.
     */
    private static byte[] signDocument(byte[] aDocument, PrivateKey aPrivateKey) throws GeneralSecurityException{
        Signature signatureAlgorithm = Signature.getInstance("SHA256withRSA");
        signatureAlgorithm.initSign(aPrivateKey);
        signatureAlgorithm.update(aDocument);
        return signatureAlgorithm.sign();
    }
    
    
    public String[] getAliases(){
        return m_alias;
    }
          
    
    /**
     * Builds one row of six strings per slot: alias, serial in lowercase hex (255 gives "ff"),
     * notBefore, notAfter, issuer CN and whether a key is cached. Rows for slots with a null
     * certificate stay all null.
     */
    public String[][] getCertificateList(){
        
        String[][] aux = new String[m_alias.length][6];
        for(int i=0; i<m_alias.length; i++){
            if(m_certs[i] != null){
                X509Certificate auxCert = (X509Certificate)m_certs[i];
                BigInteger SN = auxCert.getSerialNumber();
                
                aux[i][0]=m_alias[i];
                aux[i][1]=SN.toString(16);
                // A new SimpleDateFormat is created per call, in day/month/year hour:minute form.
                aux[i][2]=new SimpleDateFormat("dd/MM/yyyy HH:mm").format(auxCert.getNotBefore());
                aux[i][3]=new SimpleDateFormat("dd/MM/yyyy HH:mm").format(auxCert.getNotAfter());
                // The issuer CN is taken from the issuer DN string by Card.extractRDNformDN.
                aux[i][4]=Card.extractRDNformDN("CN",auxCert.getIssuerDN().getName());
                if(m_pvkeys[i] != null)
                    aux[i][5]="true";
                else
                    aux[i][5]="false";
            }            
        }
        return aux;
    } 
  
    
    
    
     /**
      * Obtiene un array con los alias de los certs que contengan info de operador,
      * en principio contendrán OU=Operador u OU=Administrador
      */
     public String[] getAliasesOP(){
                   
        Debug.log("in");
        // Scratch array sized for the worst case, where every alias matches. It is trimmed to j
        // entries below.
        String[] aux = new String[m_alias.length];
        String[] result = null;
        
        int j=0;
        for(int i=0; i<m_alias.length; i++){
            if(m_certs[i] != null){
                X509Certificate auxCert = (X509Certificate)m_certs[i];
                // The match is a plain substring test on the subject name, so any OU value that
                // begins with Operador or Administrador also counts.
                String DN = auxCert.getSubjectX500Principal().getName();
                if(DN.contains("OU=Operador") || DN.contains("OU=Administrador")){
                    aux[j]=m_alias[i];
                    j++;
                }
            }            
        }
        result = new String[j];
        System.arraycopy(aux, 0, result, 0, j);
        
        Debug.log("out");
        return result;        
    }  

    
    
     /**
      * Obtiene el alias de un cert según su número de serie
      */
     public String getAlias(String serialNumber) throws Exception{
                   
        Debug.log("in");
        
        /*
         Normalizamos y quitamos los 0 a la izqda
        */
        serialNumber = serialNumber.toLowerCase();
        // Example: "00AB" becomes "ab". The certificate's serial gets the same treatment below, so
        // both sides compare without case or padding differences.
        while(serialNumber.startsWith("0")){
            serialNumber = serialNumber.substring(1);
        }
    
        for(int i=0; i<m_alias.length; i++){
            if(m_certs[i] != null){
                X509Certificate auxCert = (X509Certificate)m_certs[i];
                
                Debug.log("Serial: " + auxCert.getSerialNumber().toString(16).toLowerCase());
                /*
                 Normalizamos y quitamos los 0 a la izqda
                */
                String snToCompare = auxCert.getSerialNumber().toString(16).toLowerCase();
                
                while(snToCompare.startsWith("0")){
                    snToCompare = snToCompare.substring(1);
                }
                
                // The first matching slot wins. If no slot matches, the method throws an exception
                // with message CERT_NOT_FOUND instead of returning null.
                if(serialNumber.equals(snToCompare)){
                    Debug.log("Encontrado sn:" + serialNumber + ", alias:'" + m_alias[i]  + "'");
                    return m_alias[i];
                }
            }            
        }
        Debug.log("out");
        throw new Exception("CERT_NOT_FOUND");        
    }  

    
    
    
    /**
     * Refills every key slot with a null password, whatever the platform. A slot whose read fails
     * is logged and keeps its previous value.
     */
    public void loadKeys(){
        for(int i=0; i<m_alias.length; i++){
            try {
                // Cargamos las claves privadas
                m_pvkeys[i] = (PrivateKey)m_keyStore.getKey(m_alias[i], null);
            } catch (KeyStoreException ex) {
                Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnrecoverableKeyException ex) {
                Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    


    public void addKey(String alias, PrivateKey privateKey, X509Certificate[] chain){
        Debug.log("in");
        try {
            // Writes straight into the live store with a null password. The cached arrays are not
            // updated, and any exception is printed and swallowed, so callers get no failure
            // signal.
            m_keyStore.setKeyEntry(alias, privateKey, null, chain);
        } catch (Exception ex) {
            ex.printStackTrace();
            Debug.log("Excepcion " + ex.getLocalizedMessage());
        }
        Debug.log("out");
    }
    
    
    
    /**
     * Takes a Base64-encoded DER certificate and stores it as the sole chain element for an alias
     * that already exists with the same name as the certificate's subject CN, reusing that alias's
     * private key.
     */
    public boolean addCert(String cert){
        Debug.log("in");
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            
            String certAlias="";
                        
            ByteArrayInputStream certis = new ByteArrayInputStream(Base64.decode(cert.getBytes()));
            X509Certificate myCert = (X509Certificate) certificateFactory.generateCertificate(certis); 
             
            String aux=myCert.getSubjectDN().getName();
            // The text after the first "CN=" is trimmed and cut at the next comma. Example:
            // "CN=Ana, OU=X" gives "Ana". A subject without CN= makes subjPart[1] throw, which is
            // caught below and returns false.
            String []subjPart=aux.split("CN=");
            String CN=subjPart[1].trim();
            subjPart=CN.split(",");
            CN=subjPart[0];

            Debug.log("Añadiendo certificado: "+CN);
            
            //BUSCO LA CLAVE PRIVADA 
            if(m_keyStore.getCertificate(CN)==null){
                Debug.log("no se ha encontrado el certificado original");
                return false;
            }
           
            PrivateKey pvkAux=(PrivateKey)m_keyStore.getKey(CN,null);
            
            X509Certificate[] myChain = new X509Certificate[1];
            myChain[0]=myCert;
            
            // addKey handles its own exceptions, so reaching true below means only that decoding,
            // parsing and the alias lookup succeeded.
            this.addKey(CN, pvkAux, myChain);
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Debug.log("Excepcion " + ex.getLocalizedMessage());
            return false;
        }
        
        Debug.log("out");
        return true;
    }
    
    
    
    /**
     * Linear search over the cached arrays. The result is null both for an unknown alias and for a
     * slot whose key was never loaded.
     */
    public PrivateKey getPrivateKey(String alias){
        for(int i=0; i<m_alias.length; i++){
            if(alias.equals(m_alias[i]))
                return m_pvkeys[i];
        }
        return null;
    }
    
    
    /**
     * Same search as getPrivateKey, returning the cached certificate.
     */
    public Certificate getCertificate(String alias){
        for(int i=0; i<m_alias.length; i++){
            if(alias.equals(m_alias[i]))
                return m_certs[i];
        }
        return null;
    }
    
    /**
     * Reads the chain from the live store, not from the cache. Entries that are not
     * X509Certificate stay null in the result, and null is returned when the alias has no chain or
     * an error occurs.
     */
    public X509Certificate[] getChain(String alias){
        X509Certificate[] x509 = null;
        
        try {
            Certificate[] certs =getCertificateChainPrivileged(alias);
            if(certs != null){
                x509 = new X509Certificate[certs.length];
                
                for(int i=0; i<certs.length; i++){
                    if(certs[i] instanceof X509Certificate)
                        x509[i] = (X509Certificate)certs[i];
                }
            }
            
        } catch (Exception ex) {
            Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return x509;
    }
    
    /**
     * Returns null after logging if size() fails, and the constructor then uses that value as the
     * array length.
     */
    private Integer getKeyStoreSizePrivileged(){
        return (Integer)AccessController.doPrivileged(new  PrivilegedAction() {
            public Object run() {
                try {
                    return m_keyStore.size();
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }
        });
    }
    
    /**
     * Returns the store's certificate for the alias, or null after a logged KeyStoreException.
     */
    private Certificate getCertificatePrivileged(String alias){
        return (Certificate)AccessController.doPrivileged(new  PrivilegedAction() {
            public Object run() {
                try {
                    return m_keyStore.getCertificate(alias);
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }
        });
    }
    
    
    /**
     * Key read with the caller's password. All three checked failures are logged and collapse to
     * null.
     */
    private PrivateKey getPrivateKeyPrivileged(String alias, char[] keyChainPassword){
        return (PrivateKey)AccessController.doPrivileged(new  PrivilegedAction() {
            public Object run() {
                try {
                    return m_keyStore.getKey(alias,keyChainPassword);
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                } catch (UnrecoverableKeyException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }
        });
    }
    
    /**
     * Returns the chain as stored, or null after a logged KeyStoreException.
     */
    private Certificate[] getCertificateChainPrivileged(String alias){
        return (Certificate[])AccessController.doPrivileged(new  PrivilegedAction() {
            public Object run() {
                try {
                    return m_keyStore.getCertificateChain(alias);
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }
        });
    }
    
    /**
     * Devuelve un arrayList con los certificados raiz que hay cargados en el sistema
     * @return un arrayList con los X509Certificiates
     */
    public  ArrayList<X509Certificate> getRootCertificates(){
        // Always opens the Windows-ROOT store, whatever os.name says. On a checked error it
        // returns the certificates collected up to that point, which may be an empty list.
        return (ArrayList<X509Certificate>) AccessController.doPrivileged(new  PrivilegedAction() {
            public Object run() {
                ArrayList<X509Certificate> certificates =new ArrayList<X509Certificate>();
                try {
                    //Buscamos en el almacén raíz de Windows
                    KeyStore store = KeyStore.getInstance("Windows-ROOT");
                    store.load(null);
                    Enumeration<String> aliases = store.aliases();
                    while(aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        certificates.add((X509Certificate)store.getCertificate(alias));

                    }
                } catch (IOException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                } catch (CertificateException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Store.class.getName()).log(Level.SEVERE, null, ex);
                } 
            return certificates;
            }
        });
    }
    
     
    
    /**
     * Elimina un certificado dado su serial
     */
    public boolean deleteCert(String serial) throws Exception{  
        boolean result=false;
        // Every slot is checked, so each certificate with a matching serial is deleted.
        for(int i=0; i<m_alias.length; i++){
            if(m_certs[i] != null){
                X509Certificate auxCert = (X509Certificate)m_certs[i];
                //Si el usuario tiene varios, borra todos
                BigInteger SN = auxCert.getSerialNumber();
                // The serial is compared exactly against the lowercase, unpadded hex form, so
                // unlike getAlias the argument gets no normalization. Example: serial 10 only
                // matches "a".
                String hexSerial = SN.toString(16).replaceAll(" ", "");
                if (serial.equals(hexSerial)){
                    // The entry is deleted, the change is written with store(null, null), and the
                    // store is reloaded so that containsAlias below reflects the persisted state.
                    m_keyStore.deleteEntry(m_alias[i]);
                    m_keyStore.store(null, null);
                    m_keyStore.load(null);
                    result=true;
                    // If the alias survives the reload, the entry is read, deleted, written back
                    // under the alias TMPCERT and deleted again, with a store after each step. The
                    // cached arrays are left unchanged throughout.
                    if (m_keyStore.containsAlias(m_alias[i])){

                        KeyStore.Entry entry = m_keyStore.getEntry(m_alias[i], null);

                        m_keyStore.deleteEntry(m_alias[i]);
                        m_keyStore.store(null, null);

                        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(null);     
                        m_keyStore.setEntry("TMPCERT", entry, pp);
                        m_keyStore.store(null, null);            
                        m_keyStore.deleteEntry("TMPCERT");
                        m_keyStore.store(null, null);
                        result=true;
                    }
                }
               
            }            
        }
        return result;
    }
    
}
