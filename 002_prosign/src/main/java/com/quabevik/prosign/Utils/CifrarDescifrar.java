/*
 * Command-line tool that RSA-encrypts a file to Base64 text and decrypts it back using a key pair
 * held in a PKCS#11 token. main parses the options, builds a SunPKCS11 provider from an inline
 * configuration, optionally lists cipher algorithms, then loads the token keystore. It takes the
 * private key under the chosen alias and the public key from that alias's certificate. cifrarRSA
 * splits the plain bytes into blocks that fit one RSA operation and writes datosCifrados.txt;
 * descifrarRSA reverses this in fixed ciphertext-size blocks and writes out.xml.
 */
package com.quabevik.prosign.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

public class CifrarDescifrar {

    public static void main(String[] args) {

        try {

            byte textoPlano[] = null;
            Key claveDescifrado = null;
            Key claveCifrado = null;
            KeyStore ks = null;
            String filename = "datos.csv";
            Boolean cipher      = false;
            Boolean decipher    = false;
            Boolean is2048      = true;
            Boolean showProviders = false;
            
            int i = 0;
            String alias  = "cipher-orange";
            String password  = "";
            
            if (args.length == 0) helpCommand();
            
            // Options are read only while the next argument starts with a dash; the first argument
            // that does not ends parsing, and it and everything after it are ignored.
            while (i < args.length && args[i].startsWith("-")) {
                String arg = args[i++];
                if (arg.equals("--help") || arg.equals("-h")) {
                    helpCommand();
                    break;
                } else if (arg.equals("--show")) {
                    showProviders = true;
                } else if (arg.equals("-c")) {
                    // The mode flags demand at least seven arguments in total, such as "-c -in
                    // datos.csv -a alias -l 2048"; only the count is checked, not which options
                    // are present.
                    if (args.length < 7) 
                        throw new Exception("Faltan parametros: usa -h para conocer los parametros");
                    cipher  = true;
                } else if (arg.equals("-d")) {
                    if (args.length < 7) 
                        throw new Exception("Faltan parametros: usa -h para conocer los parametros");
                    decipher = true;
                } else if (arg.equals("--all")) {
                    if (args.length < 7) 
                        throw new Exception("Faltan parametros: usa -h para conocer los parametros");
                    cipher = decipher = true;
                } else if (arg.equals("-in")) {
                    if (i < args.length) {
                        filename    = args[i++];
                    } else {
                        // Unlike -a and -l, a missing file name only prints a warning and keeps
                        // the default file name.
                        System.err.println("-in requires a filename.");
                    }
                } else if (arg.equals("-a")) {
                    if (i < args.length) {
                        alias = args[i++];
                    } else {
                        System.err.println("-a requires a alias name");
                        System.exit(0);
                    }
                } else if (arg.equals("-l")) {
                    if (i < args.length){
                        // Only the value 1024 switches to 1024-bit block sizes; any other number
                        // keeps the 2048-bit sizes, and a non-numeric value throws
                        // NumberFormatException, caught at the end of main.
                        if(Integer.parseInt(args[i++]) == 1024) is2048 = false;
                    }
                    else {
                        System.err.println("-l requires a keylength");
                        System.exit(0);
                    }
                } else {
                    System.err.println("CifrarDescifrar: illegal option " + arg);
                    helpCommand();
                    break;
                }
            }
            
            
            String pkcs11config = "name = nfast\n" + "library = /opt/nfast/toolkits/pkcs11/libcknfast.so\n";


            // configure with a leading "--" treats the rest as configuration text rather than a
            // file name and returns a new provider instance; SunPKCS11 names it by appending the
            // configured name, which is the name descifrarRSA looks up.
            Provider sunpkcs11 = Security.getProvider("SunPKCS11").configure("--" + pkcs11config);
            Security.addProvider(sunpkcs11);
            
            if (showProviders) {
                Provider[] providers = Security.getProviders();
                for(int j=0; j!=providers.length; j++) {
                    // Prints each provider's property keys that begin with "Cipher.", without that
                    // prefix; the process then exits without opening the keystore.
                    Iterator it = providers[j].keySet().iterator();
                    System.out.println("Provider = " + providers[j].getName());
                    while (it.hasNext()) {
                        String data = (String) it.next();
                        if (data.startsWith("Cipher.")) {
                            data = data.replace("Cipher.", "");
                            System.out.println("- " + data);
                        }
                    }
                }
                System.exit(0);
            } 
            ks = KeyStore.getInstance("PKCS11", sunpkcs11);
            ks.load(null, password.toCharArray());
            claveDescifrado = ks.getKey(alias, password.toCharArray());
            // The public key is taken only when the alias holds a private key; otherwise it stays
            // null and encryption fails at cipher initialisation.
            if (claveDescifrado instanceof PrivateKey) {
                Certificate cert = ks.getCertificate(alias);
                claveCifrado = cert.getPublicKey();
            }

            if (cipher) {
                File fstream = new File(filename);
                textoPlano = getFileBytes(fstream);
                cifrarRSA(textoPlano, claveCifrado, is2048);
            }

            if (decipher) {
                // With --all, decryption reads the datosCifrados.txt file that cifrarRSA has just
                // written instead of the -in file.
                if (cipher && decipher) filename = "datosCifrados.txt";
                File fstream = new File(filename);
                byte textoCifrado[] = getFileBytes(fstream);
                // The file holds Base64 text, so it is decoded to raw ciphertext before being
                // split into RSA blocks.
                textoCifrado = DatatypeConverter.parseBase64Binary(new String(textoCifrado));
                descifrarRSA(textoCifrado, claveDescifrado, is2048);
            }
            
            
        } catch (Exception ex) {
            // Every failure in main prints only the exception message and exits with status 0.
            System.out.println(ex.getMessage());
            System.exit(0);
        }
    }

    private static void helpCommand() {
        System.out.println("How to use:");
        System.out.println("\t java -jar ProyectosVarios -c|-d|-all|-h|--help|--show  [-in filename -a alias -l keyLength]");
        System.out.println("\t ");
        System.out.println("\t -h|--help        Display a help message");
        System.out.println("\t --show           Display providers list");
        System.out.println("\t -c               Application cipher data from inputs");
        System.out.println("\t -d               Application decipher data from inputs");
        System.out.println("\t --all            Application do a cipher o decipher from inputs");
        System.out.println("\t -in filename     filename from cipher or decipher");
        System.out.println("\t -a alias         Specify the alias key");
        System.out.println("\t -l keyLength     Specify the length of key");
        System.out.println("\t ");
        System.exit(0);
    }

    /**
     * Encrypts block by block with an RSA Cipher from the first installed provider that offers
     * "RSA", writes the Base64 of the joined blocks to datosCifrados.txt in the working directory,
     * overwriting it, and returns that Base64 text.
     */
    public static String cifrarRSA(byte textoPlano[], Key claveCifrado, Boolean is2048) throws Exception {

        String b64cifrado = "";
        try {

            b64cifrado = "";

            // Tamano maximo de bloque en claro para RSA con PKCS#1 (clave de 2048 o 1024 bits)
            int LEN_CIFRADO = 245;
            // The limits are the key size in bytes minus the 11 bytes of PKCS#1 v1.5 padding: 256
            // - 11 = 245 for 2048-bit keys and 128 - 11 = 117 for 1024-bit keys.
            if(!is2048)
                LEN_CIFRADO = 117;

            byte[] textoCifrado = null;

            //Creamos el strem de lectura y el de escritura
            ByteArrayOutputStream bos = null;
            ByteArrayInputStream bis = null;

            //Buffers auxiliares
            int totLen = textoPlano.length;
            int off = 0;
            // ByteArrayInputStream fills the whole buffer while enough bytes remain, so only the
            // last read can be short and it returns exactly mod bytes: a 500-byte input with
            // 245-byte blocks is read as 245, 245 and 10, with mod = 10.
            int mod = totLen % LEN_CIFRADO;

            //Preparamos el cifrador de la clave
            Cipher cifrador = Cipher.getInstance("RSA");
            cifrador.init(Cipher.ENCRYPT_MODE, claveCifrado);

            //Inicializamos el buffer auxiliar para leer del stream de entrada
            byte[] bufferCifradoAux = new byte[LEN_CIFRADO];

            //Se prepara el bytestream de salida
            bos = new ByteArrayOutputStream();

            //Se prepara el inputstream con el texto en claro
            bis = new ByteArrayInputStream(textoPlano);

            //Cifrado por bloques
            while (off >= 0) {
                //Leemos bloques de LEN_CIFRADO
                off = bis.read(bufferCifradoAux);
                //Si no hay datos, acabamos
                if (off == -1) {
                    break;
                } else {

                    byte[] bufferDescifradoAux;
                    //Ciframos el bloque
                    if (off < LEN_CIFRADO) {
                        // The short block is copied to an exact-size array so the stale tail of
                        // the buffer, left over from the previous block, is not encrypted.
                        byte[] bufferMod = new byte[mod];

                        for (int i = 0; i < mod; i++) {
                            bufferMod[i] = bufferCifradoAux[i];
                        }
                        bufferDescifradoAux = cifrador.doFinal(bufferMod);
                    } else {
                        bufferDescifradoAux = cifrador.doFinal(bufferCifradoAux);
                    }
                    //Metemos el bloque en el stream ya cifrado
                    bos.write(bufferDescifradoAux);
                }

            }

            // Each RSA block yields as many bytes as the key size, so the 500-byte example gives 3
            // × 256 = 768 bytes, which lets descifrarRSA split the result with a fixed block
            // length.
            textoCifrado = bos.toByteArray();


            //Guardamos los datos cifrados en Base 64
            b64cifrado = DatatypeConverter.printBase64Binary(textoCifrado);
            System.out.println("Los datos cifrados de han guardado en: datosCifrados.txt");
            Writer output = null;
            File file = new File("datosCifrados.txt");
            output = new BufferedWriter(new FileWriter(file));
            output.write(b64cifrado);
            
            
            output.close();


        } catch (Exception e) {
            // The exception is printed here and rethrown to main, whose catch prints its message
            // again.
            e.printStackTrace();
            System.out.println(e.getMessage());
            throw e;
        }
        return b64cifrado;
    }

    /**
     * Decrypts fixed-size RSA blocks with RSA/ECB/PKCS1Padding from the token provider, writes the
     * result as text to out.xml in the working directory and returns the plain bytes.
     */
    public static byte[] descifrarRSA(byte textoCifrado[], Key claveDescifrado, Boolean is2048) throws Exception {

        // Tamano de bloque cifrado RSA (clave de 2048 o 1024 bits)
        int LEN_DESCIFRADO = 256;
        // Each ciphertext block is exactly the key size, 256 bytes for 2048-bit keys and 128 for
        // 1024-bit keys, matching what cifrarRSA produced.
        if(!is2048)
            LEN_DESCIFRADO = 128;

        //Array de datos descifrados
        byte textoDescifrado[] = null;

        //Creamos el strem de lectura y el de escritura
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;

        //Buffers auxiliares
        int totLen = textoCifrado.length;
        int off = 0;
        // For ciphertext from cifrarRSA the length is a multiple of the block size, so mod is 0
        // and every read fills the buffer: 768 bytes are read as three 256-byte blocks.
        int mod = totLen % LEN_DESCIFRADO;

        //Preparamos el cifrador de la clave
        Cipher cifrador = null;
        try {
            // The provider is looked up by the name built when main configured it; if no such
            // provider is registered, getInstance throws IllegalArgumentException, which is
            // printed and rethrown.
            cifrador = Cipher.getInstance("RSA/ECB/PKCS1Padding", Security.getProvider("SunPKCS11-nfast"));
            cifrador.init(Cipher.DECRYPT_MODE, claveDescifrado);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        //Inicializamos el buffer auxiliar para leer del stream de entrada
        byte[] bufferCifradoAux = new byte[LEN_DESCIFRADO];

        //Se prepara el bytestream de salida
        bos = new ByteArrayOutputStream();

        //Se prepara el inputstream con el texto cifrado
        bis = new ByteArrayInputStream(textoCifrado);

        //Descifrado por bloques
        while (off >= 0) {

            //Leemos bloques de LEN_DESCIFRADO
            off = bis.read(bufferCifradoAux);
            //Si no hay datos, acabamos
            if (off == -1) {
                break;
            } else {

                byte[] bufferDescifradoAux;
                //Desciframos el bloque
                if (off < LEN_DESCIFRADO) {
                    // A trailing short block can occur only for input that cifrarRSA did not
                    // produce; it is copied to an exact-size array before decryption.
                    byte[] bufferMod = new byte[mod];

                    for (int i = 0; i < mod; i++) {
                        bufferMod[i] = bufferCifradoAux[i];
                    }

                    bufferDescifradoAux = cifrador.doFinal(bufferMod);
                } else {
                    bufferDescifradoAux = cifrador.doFinal(bufferCifradoAux);
                }
                //Metemos el bloque en el stream ya descifrado
                bos.write(bufferDescifradoAux);
            }

        }

        //Generamos el buffer de datos descifrados
        textoDescifrado = bos.toByteArray();

        //Guardamos los datos descifrados en out.xml
        FileWriter fstream = new FileWriter("out.xml");
        BufferedWriter out = new BufferedWriter(fstream);
        // The plain bytes become a String in the platform default charset before being written.
        out.write(new String(textoDescifrado));
        out.close();

        System.out.println("Los datos descifrados de han guardado en: out.xml");

        return textoDescifrado;
    }
    
    
    /**
     * Obtener el array de bytes de un fichero.
     * @param file fichero al cual se le extraerán dichos bytes
     * @return array de bytes correspondiente al fichero introducido como parámetro.
     * @throws IOException error
     */
    public static byte[] getFileBytes(File file) throws IOException{
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            // The file is read in 4096-byte chunks into an in-memory buffer, so the whole file is
            // held in memory.
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed here and close errors are ignored; if opening the file
            // fails, that exception propagates and the return is never reached.
            try {
                if (ous != null) {
                    ous.close();
                }
            } catch (IOException e) {
            }
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
    }
}
