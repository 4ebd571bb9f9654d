/*
 * Builds the settings for signing a PDF and runs the signature through the Sinadura console
 * signer. getPdfSignaturePreferences first calls getKsSignaturePreferences. That method gathers
 * aliases from the Windows or macOS store, from a PKCS#11 card opened by getPkcs11Store, and from
 * PKCS#12 files registered in user preferences; getAlias filters the store and card aliases. The
 * user picks one alias on the console or in the GUI, and the matching keystore is opened. The
 * result is then filled with reason, location, stamp, timestamp and OCSP values read from
 * preferences. sign copies the input to temp files, passes their paths to the Sinadura argument
 * parser, calls the signer with those settings, and copies the result next to the original.
 */
package com.quabevik.prosign.wrapper;

import com.quabevik.pki.cspinfo.CSPsinfo;
import com.quabevik.prosign.config.ConfigLanguage;
import com.quabevik.prosign.exceptions.CardOperationExceptions.CardIOException;
import com.quabevik.prosign.exceptions.CardOperationExceptions.CardPINException;
import com.quabevik.prosign.exceptions.CertificateRepositoryExceptions.CertificateRepositoryException;
import com.quabevik.prosign.exceptions.ConfigExceptions.LoadConfigException;
import com.quabevik.prosign.exceptions.DriversNotFoundException;
import com.quabevik.prosign.exceptions.GuiException.NoFilesToSignException;
import com.quabevik.prosign.exceptions.GuiException.NoValidCertificatesFound;
import com.quabevik.prosign.exceptions.SignExceptions.CryptographicException;
import com.quabevik.prosign.exceptions.SignExceptions.NoException;
import com.quabevik.prosign.gui.GuiApp;
import com.quabevik.prosign.gui.GuiGetPin;
import com.quabevik.prosign.wrapper.exceptions.AliasesNotFoundException;
import com.quabevik.prosign.wrapper.utils.PreferencesUtil;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Image;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStore.CallbackHandlerProtection;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.esle.sinadura.console.controllers.SignController;
import net.esle.sinadura.core.certificate.CertificateUtil;
import net.esle.sinadura.core.exceptions.CoreException;
import net.esle.sinadura.core.exceptions.CorePKCS12Exception;
import net.esle.sinadura.core.exceptions.NoSunPkcs11ProviderException;
import net.esle.sinadura.core.exceptions.PKCS11Exception;
import net.esle.sinadura.core.keystore.KeyStoreBuilderFactory;
import net.esle.sinadura.core.keystore.KeyStoreBuilderFactory.KeyStoreTypes;
import net.esle.sinadura.core.keystore.PKCS11Helper;
import net.esle.sinadura.core.model.KsSignaturePreferences;
import net.esle.sinadura.core.model.PdfSignaturePreferences;
import net.esle.sinadura.core.password.DummyCallbackHandler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class SinaduraWrapper {
	/**
	 * Set to the password typed for a PKCS#12 file when getKsSignaturePreferences selects a
	 * software certificate.
	 */
	private PasswordProtection ownerPassword;
	/**
	 * Obtiene el keystore y los aliases disponibles y pide seleccionar uno.
	 * @param guiapp 
	 * @return KsSignaturePreferences objeto que contiene el keystore y el alias seleccionado 
	 * @throws DriversNotFoundException 
	 * @throws PKCS11Exception 
	 * @throws NoSunPkcs11ProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws CoreException 
	 * @throws CorePKCS12Exception 
	 * @throws NoFilesToSignException 
	 * @throws CardPINException 
	 * @throws CertificateRepositoryException 
	 * @throws CardIOException 
	 * @throws NoValidCertificatesFound 
	 * @throws AliasesNotFoundException 
	 * @throws CryptographicException 
	 * @throws LoadConfigException 
	 * @throws CertificateException 
	 * @throws IOException 
	 */
	private KsSignaturePreferences getKsSignaturePreferences(GuiApp guiapp)
			throws DriversNotFoundException, PKCS11Exception,
			NoSunPkcs11ProviderException, NoSuchAlgorithmException,
			KeyStoreException, CoreException, CorePKCS12Exception,
			NoFilesToSignException, CardPINException,
			CertificateRepositoryException, CardIOException,
			NoValidCertificatesFound, AliasesNotFoundException,
			CryptographicException, LoadConfigException, IOException, CertificateException {
		
		Log log = LogFactory.getLog(SinaduraWrapper.class);
		KsSignaturePreferences ksSignaturePreferences = new KsSignaturePreferences();

		KeyStore ks = null;
		KeyStore ksp11 = null;

		// The system stores are opened with this callback protection, while pp starts as a
		// one-space password. getPkcs11Store only replaces its own copy of the parameter, so pp is
		// what the preferences carry unless a PKCS#12 alias is chosen.
		DummyCallbackHandler callbackHandler = new DummyCallbackHandler(null);
		CallbackHandlerProtection chp = new CallbackHandlerProtection(
				callbackHandler);
		char[] pass = {' '};
        PasswordProtection pp = new PasswordProtection(pass);

		// aliases is the list shown to the user, in source order: system store, then card, then
		// software entries. aliaspkcs11 is kept apart so a chosen card alias can be recognised
		// later.
		List<String> aliases = new ArrayList<String>();
		List<String> aliaspkcs11 = new ArrayList<String>();

		// Get the keystore "ks" (and "ksp11")
		if (PreferencesUtil.pertenceSOActual("win")) {
			// On Windows only the MSCAPI store is read and the card branch is skipped, so
			// aliaspkcs11 stays empty there. A store with no qualifying certificate is only
			// logged, so software entries can still be offered.
			ks = KeyStoreBuilderFactory.getKeyStore("MSCAPI",
					KeyStoreTypes.MSCAPI, null, chp);
			
			try {
				aliases = getAlias(ks);
			} catch (AliasesNotFoundException e) {
				log.error("No se han encontrado certificados en el almacén de Windows");
			}
		}else {
			if (PreferencesUtil.pertenceSOActual("mac")) {
				ks = KeyStoreBuilderFactory.getKeyStore("MACOS",
						KeyStoreTypes.MACOS, null, chp);

				try {	
	                //Acceso al software del keychain
					ks.load(null);
					aliases = getAlias(ks);

				} catch (AliasesNotFoundException e) {
					log.error("No se han encontrado certificados en el keychain");
				}
				
			}
			
			// The card is tried on every non-Windows system, macOS included, and its aliases are
			// appended after any keychain aliases.
			try {
				ksp11 = getPkcs11Store(guiapp,pp);
				aliaspkcs11 = getAlias(ksp11);

				for (String name : aliaspkcs11){
					aliases.add(name);
				}
				
			}catch(CardIOException e) {
						log.error("Tarjeta no conectada");
			}catch(AliasesNotFoundException e) {
						log.error("No se han encontrado certificados en la tarjeta");
			}catch(CardPINException e) {
						// A cancelled PIN is fatal only when no PKCS#12 file is registered;
						// otherwise the user can still pick a software certificate.
						if (PreferencesUtil.getSoftwarePreferences().isEmpty()) throw e;
						log.error("No se ha introducido el PIN de la tarjeta");
			}
		}

		//Darle el acceso a certificados guardados manualmente
		
		ArrayList<String> softlist = new ArrayList<String>();
		// The keys of the software preferences map are the names shown for PKCS#12 files, and each
		// key is also recorded in softlist for the later lookup.
		for (String name : PreferencesUtil.getSoftwarePreferences().keySet()) {
			aliases.add(name);
			softlist.add(name);
		}	

		// Reached when every source gave nothing: no system or card certificate passed getAlias
		// and no software entry is registered.
		if(aliases.isEmpty()) {
				log.error("No se han encontrado certificados validos");
				
				throw new NoValidCertificatesFound();
		}

		String alias = "";

		// Console mode reads an index from standard input. A non-numeric entry makes nextInt
		// throw, and an index outside 0..size-1 makes get throw; both exceptions propagate
		// unchecked.
		if(guiapp==null){
			Scanner scanner = new Scanner(System.in);

			System.out.println(" ");
			System.out.println(" ");
			for (int i = 0; i < aliases.size(); i++) {
				System.out.println("["+i+"] --> "+aliases.get(i));
			}
			
			System.out.print("Select alias: ");
			int intAlias = scanner.nextInt();
			alias = aliases.get(intAlias);
		
		}else{
			// The casts hold because every list assigned to aliases here is an ArrayList, either
			// created above or returned by getAlias. The same list is passed for both arguments.
			alias= guiapp.showKeyBox((ArrayList<String>)aliases, (ArrayList<String>)aliases);
		}
		
		// The lookup order decides ties. A name found in softlist is treated as PKCS#12 even if
		// the card or system store shows the same name; the card is checked before the system
		// store.
		if(softlist.indexOf(alias) != -1) {
			pp = this.getPassword();
			ownerPassword=pp;
			// The stored path is opened with the newly typed password. The signing alias is then
			// replaced by the first alias getAlias returns from that file, so the shown name need
			// not match the entry inside. If the file has no qualifying entry,
			// AliasesNotFoundException propagates.
			String pkcs12Path = (String) PreferencesUtil.getSoftwarePreferences().get(alias);
			ks = KeyStoreBuilderFactory.getKeyStore("SOFT",
					KeyStoreTypes.PKCS12, pkcs12Path, "0", pp);
			List<String> pkcs12Aliases= getAlias(ks);
			alias = pkcs12Aliases.get(0);
		}
			else if(aliaspkcs11.indexOf(alias) != -1) {
				ks = ksp11;
			}
			else if (aliases.indexOf(alias) != -1){
				if (PreferencesUtil.pertenceSOActual("win")) {
					ks = KeyStoreBuilderFactory.getKeyStore("MSCAPI",KeyStoreTypes.MSCAPI, null, chp);				
				}else if (PreferencesUtil.pertenceSOActual("mac")) {
					ks = KeyStoreBuilderFactory.getKeyStore("MACOS",KeyStoreTypes.MACOS, null, chp);
					ks.load(null);
				}
			}
			
		// The preferences carry the PKCS#12 password for software certificates and the one-space
		// placeholder in the other cases.
		ksSignaturePreferences.setPasswordProtection(pp); 
		ksSignaturePreferences.setAlias(alias); 
		ksSignaturePreferences.setKs(ks); 
		
		return ksSignaturePreferences;
	}
	
	/**
	 * Obtiene un keystore de tarjeta PKCS#11
	 * @param guiapp
	 * @param pp 
	 * @return
	 * @throws CardIOException 
	 * @throws CoreException 
	 * @throws CardPINException 
	 * @throws PKCS11Exception 
	 * @throws NoSunPkcs11ProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws CorePKCS12Exception 
	 */
	public static KeyStore getPkcs11Store(GuiApp guiapp,KeyStore.PasswordProtection pp)
			throws CardIOException, CoreException, CardPINException,
			PKCS11Exception, NoSunPkcs11ProviderException,
			NoSuchAlgorithmException, KeyStoreException, CorePKCS12Exception {
		

		// The library path is the first entry returned by the ATR lookup. A null entry, an empty
		// array or any error inside the lookup all become CardIOException.
		CSPsinfo csps = new CSPsinfo();
		String pkcs11Path="";
		try {
			pkcs11Path = csps.sgetP11sfromATRs()[0];
			if(pkcs11Path==null){
				throw new CardIOException();
			}
	   
		} catch (Exception ex) {
			throw new CardIOException();
		}

			// The helper is built from the library path and is used only to list the reader slots.
			PKCS11Helper pk11h = new PKCS11Helper(pkcs11Path, "");
			
			//getPin
			GuiGetPin ggp = new GuiGetPin(guiapp, true);
			ggp.setVisible(true);
			char[] pin = ggp.getPin();
			ggp.dispose();
			
			if(pin==null){
				throw new CardPINException();
			}
					
			// Assigning the parameter only changes the local copy; the caller's PasswordProtection
			// object stays the same.
			pp = new PasswordProtection(pin);
			Map<String, Long> slotsByReader = pk11h.getSoltsByReaderName();

			KeyStore ks=null;
			// A library with no reader slots is reported the same way as a missing card.
			if (slotsByReader.isEmpty()) {
				throw new CardIOException();
			} else {
				// The slot of the first reader in the map's iteration order is turned into text by
				// concatenation, so slot 1 becomes "1".
				String slot = slotsByReader.get(slotsByReader.keySet().iterator()
						.next())
						+ "";
				ks = KeyStoreBuilderFactory.getKeyStore("HARD",
						KeyStoreTypes.PKCS11, pkcs11Path, slot, pp);
			}
		
		return ks;
		}
	/**
	 * Obtiene una lista de aliases para un keystore.
	 * @param ks
	 * @return
	 * @throws AliasesNotFoundException 
	 * @throws KeyStoreException 
	 */
	public static List<String> getAlias(KeyStore ks)
			throws AliasesNotFoundException, KeyStoreException {
		Log log = LogFactory.getLog(SinaduraWrapper.class);
		// This preference decides whether qualifying certificates are grouped by key usage or
		// returned all together.
		boolean aplicarPreferencias = PreferencesUtil.getPreferences()
				.getBoolean("certificado.aplicar.preferencias");

		List<String> certificadosNonRepudiation = new ArrayList<String>();
		List<String> certificadosDigitalSignature = new ArrayList<String>();
		List<String> certificadosSinKeyUsage = new ArrayList<String>();
		List<String> certificadosTodos = new ArrayList<String>();

		Enumeration<String> aliases = ks.aliases();
		log.info("Alias encontrados ");

		while (aliases.hasMoreElements()) {

				String certAlias = aliases.nextElement();
								
				X509Certificate certificado = (X509Certificate) ks
						.getCertificate(certAlias);

				String issuer = certificado.getIssuerDN().getName();

				// An entry qualifies only if its issuer DN contains a fixed substring, compared
				// case-insensitively, and the entry holds a private key. All other entries are
				// only logged.
				if (issuer.toLowerCase().contains("quabevik")
						&& ks.isKeyEntry(certAlias)) {

					log.info("Certificado valido: " + certAlias);

					if (aplicarPreferencias == true) {
						// Each certificate goes into the first group it matches, so a certificate
						// with both non-repudiation and digital signature counts only as
						// non-repudiation.
						if (CertificateUtil.esNonRepudiation(certificado) == true) {
							certificadosNonRepudiation.add(certAlias);
						} else if (CertificateUtil.esDigitalSignature(certificado) == true) {
							certificadosDigitalSignature.add(certAlias);
						} else if (CertificateUtil
								.keyUsageNoDefinido(certificado) == true) {
							certificadosSinKeyUsage.add(certAlias);
						}
					} else {
						certificadosTodos.add(certAlias);
					}
				} else {
					log.info("Certificado NO valido:  " + certAlias);
				}
			

		}
		// With grouping on, only the highest-priority non-empty group is returned. For example,
		// one non-repudiation and two digital-signature certificates give a list holding just the
		// one.
		if (aplicarPreferencias == true) {
			if ((certificadosNonRepudiation.size() == 0)
					&& (certificadosDigitalSignature.size() == 0)
					&& (certificadosSinKeyUsage.size()) == 0) {
				throw new AliasesNotFoundException();
			} else {
				if (certificadosNonRepudiation.size() > 0) {
					return certificadosNonRepudiation;
				} else if (certificadosDigitalSignature.size() > 0) {
					return certificadosDigitalSignature;
				} else {
					return certificadosSinKeyUsage;
				}
			}
		} else {
			// Without grouping, every qualifying alias is returned in the keystore's enumeration
			// order, and an empty result becomes AliasesNotFoundException.
			if (certificadosTodos.size() == 0) {
				throw new AliasesNotFoundException();
			} else {
				return certificadosTodos;
			}
		}
	}
	
	/**
	 * Obtiene la contraseña del usuario en un modal parar certificado de software.
	 * @return
	 * @throws CryptographicException 
	 * @throws LoadConfigException 
	 */
	public KeyStore.PasswordProtection getPassword() throws CryptographicException, LoadConfigException	{
		// The language file is loaded only to label the dialog's title and its two buttons.
		ConfigLanguage configLanguage = new ConfigLanguage();
		configLanguage.loadConfig();

        JPanel panel = new JPanel();
        JLabel label = new JLabel("PIN:");
        JPasswordField pass = new JPasswordField(8);
        panel.add(label);
        panel.add(pass);
        String[] options = new String[]{configLanguage.getText("Main.Dialog.GetPin.okButton"), configLanguage.getText("Main.Dialog.GetPin.cancelButton") };
        // The result is the index of the pressed button, so 0 is the OK label. Cancel gives 1 and
        // closing the window gives -1.
        int option = JOptionPane.showOptionDialog(null, panel, configLanguage.getText("Main.Dialog.GetPin.Title"),
                                 JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                                 null, options, options[0]);
       
        char[] password = null;
        if(option == 0) // pressing OK button
        {
             // The typed characters are wrapped as they are; an empty field gives an empty
             // password.
             password = pass.getPassword();

            return new KeyStore.PasswordProtection(password);
        }else{
        	// Cancelling or closing the dialog surfaces as CryptographicException from
        	// getKsSignaturePreferences.
        	throw new CryptographicException();
        }

	}

	
	/**
	 * Funcion utilizada para obtener las preferencias para firmado de documentos PDF. 
	 * @param guiapp 
	 * @return PdfSignaturePreferences con las opciones para firmado PDF
	 * @throws DriversNotFoundException 
	 * @throws PKCS11Exception 
	 * @throws NoSunPkcs11ProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws CoreException 
	 * @throws CorePKCS12Exception 
	 * @throws NoFilesToSignException 
	 * @throws CardPINException 
	 * @throws CertificateRepositoryException 
	 * @throws CardIOException 
	 * @throws NoValidCertificatesFound 
	 * @throws AliasesNotFoundException 
	 * @throws CryptographicException 
	 * @throws LoadConfigException 
	 * @throws CertificateException 
	 * @throws IOException 
	 */
	public PdfSignaturePreferences getPdfSignaturePreferences(GuiApp guiapp)
			throws DriversNotFoundException, NoSunPkcs11ProviderException,
			PKCS11Exception, NoSuchAlgorithmException, KeyStoreException,
			CoreException, CorePKCS12Exception, NoFilesToSignException,
			CardPINException, CertificateRepositoryException, CardIOException,
			NoValidCertificatesFound, AliasesNotFoundException,
			CryptographicException, LoadConfigException, IOException, CertificateException {

		
		Logger log = Logger.getLogger(this.getClass().getName());
		// Alias selection, PIN and password dialogs all run here, before any PDF setting is read,
		// and their exceptions abort the method.
		KsSignaturePreferences ksSignaturePreferences = this.getKsSignaturePreferences(guiapp);

		PdfSignaturePreferences signaturePreferences = new PdfSignaturePreferences();
		/********************************************** Configuracion base ***************************************/
		signaturePreferences.setKsSignaturePreferences(ksSignaturePreferences);
		// The cache keystore is passed on with the signing keystore.
		signaturePreferences.setKsCache(PreferencesUtil.getCacheKeystoreComplete());
		
		// Asignar motivo de la firma (optional)
		String reason= PreferencesUtil.getPreferences().getString("pdf.reason");
		
		signaturePreferences.setReason(reason);
		// Asignar localización desde la que se firma el PDF (optional)
		String location=PreferencesUtil.getPreferences().getString("pdf.location");
		signaturePreferences.setLocation(location);
		
		/********************************************** Configuracion opciones visuales del sello ***************************************/
		
		// Asignar flag de sello visible
		boolean selloVisible=PreferencesUtil.getPreferences().getBoolean("pdf.visible");
		
		signaturePreferences.setVisible(selloVisible);
		// Asignar página donde situar el sello
		
		signaturePreferences.setPage(PreferencesUtil.getPreferences().getInt("pdf.page"));
		// Asignar posición del sello en el documento en coordenadas PDF 
		// (separación desde borde inferior izquierdo como origen)
		
		//Esquina inferior izquierda
		signaturePreferences.setStartX(PreferencesUtil.getPreferences().getInt("pdf.stamp.x"));  //Asignar Inicio de Posicion X
		// Both values are measured in PDF units from the bottom-left corner of the page, and width
		// and height extend the box from that corner.
		signaturePreferences.setStartY(PreferencesUtil.getPreferences().getInt("pdf.stamp.y")); //Asignar Inicio de Posicion Y
		signaturePreferences.setWidht(PreferencesUtil.getPreferences().getInt("pdf.stamp.width"));
		signaturePreferences.setHeight(PreferencesUtil.getPreferences().getInt("pdf.stamp.height"));

		
		//Asignar imagen para el sello.
		Image sello=null;
		
		// The stamp image is loaded only for a visible signature. Load errors are logged and
		// printed, and sello stays null, so the settings are still returned with no image.
		if(PreferencesUtil.getPreferences().getBoolean("pdf.visible")){
			try {
				String imagepath=PreferencesUtil.getPreferences().getString("pdf.stamp.path");
				sello = Image.getInstance(imagepath);
				
			} catch (BadElementException e) {
				log.error("", e);
				System.out.println("error: BadElementException");
			} catch (MalformedURLException e) {
				log.error("", e);
				System.out.println("error: MalformedURLException");
			} catch (IOException e) {
				log.error("", e);
				System.out.println("error: IOException");
			}
		}

		signaturePreferences.setImage(sello); 
		signaturePreferences.setCertified(PreferencesUtil.getPreferences().getInt("pdf.certified"));
		
		/********************************************** Configuracion sellado de tiempo ***************************************/
		// Asignar configuración para TSA
		
		String tsurl =null;
		String tsuser=null;
		String tspass=null;
		// When timestamping is disabled, the URL, user and password all stay null.
		if( PreferencesUtil.getPreferences().getBoolean("sign.ts.enable")){
			tsurl = PreferencesUtil.getPreferences().getString("sign.ts.url"); 
			tsuser = PreferencesUtil.getPreferences().getString("sign.ts.user"); 
			tspass = PreferencesUtil.getPreferences().getString("sign.ts.pass"); 
		}
		
		signaturePreferences.setTimestampUrl(tsurl);
		signaturePreferences.setTimestampUser(tsuser);
		signaturePreferences.setTimestampPassword(tspass);
		
		// Asignar flag de incrustación de comprobación OCSP en la firma
		
		boolean addOCSP=PreferencesUtil.getPreferences().getBoolean("sign.ocsp.enable");
		signaturePreferences.setAddOCSP(addOCSP);
		
		return signaturePreferences;
	}
	
	/**
	 * Función principal que recibe un fichero y lo firma con PDF
	 *
	 * @param file  Documento pasado como parámetro
	 * @return NoException si la firma termina correctamente; si no, la excepción que la impidió.
	 * @throws AliasesNotFoundException 
	 */
	public Exception sign(File file, GuiApp guiapp, PdfSignaturePreferences aceptarPdfPrefs)
			 throws AliasesNotFoundException
	{

		Logger log = Logger.getLogger(this.getClass().getName());
		try {
			
			// Only the last extension is removed, so "a.b.pdf" keeps "a.b".
			String baseName = FilenameUtils.removeExtension(file.getName());
			
			//Comprobacion nombre fichero sellado.
			if(PreferencesUtil.getPreferences().getBoolean("pdf.outputname.filter")){
				// With the filter on, every character that is not an ASCII letter or digit is
				// removed, so "Informe final-2" becomes "Informefinal2".
				baseName=baseName.replaceAll("[^a-zA-Z0-9]", "");
			}
			
			String outputPath = "";	
			if (file.getParent() != null){
				// A file with no parent directory writes its output relative to the working
				// directory.
				outputPath = file.getParent() + "/";
			}	
			// The suffix and ".pdf" are always added, so "contrato.pdf" becomes
			// "contrato_signed.pdf".
			outputPath = outputPath + baseName + "_signed.pdf";
			
			log.debug("Creando fichero temporal");
			// The signer reads a temp copy and writes to a second temp file; both are deleted when
			// the JVM exits.
			File copy = File.createTempFile("prosign", ".pdf");
			copy.deleteOnExit();
			FileUtils.copyFile(file, copy);
			
			File copy_signed = File.createTempFile("prosign_signed", ".pdf");
			copy_signed.deleteOnExit();
			
			
			String[] args = { "--sign",
					"--pdf",
					"--input",
					copy.getAbsolutePath(),
					"--output",
					copy_signed.getAbsolutePath(),
					"--preferences",
					PreferencesUtil.PATH_USER_PREFERENCES_MAIN
					};
			
			// signPdf receives only the preferences, and the input and output paths reach the
			// signer only through this parse, so it must run first.
			net.esle.sinadura.console.utils.PreferencesUtil.parseArgs(args);
			

			
			log.debug("Llamando funcion firmado pdf Sinadura");
			SignController.signPdf(aceptarPdfPrefs);
			
			// FileUtils.copyFile overwrites an existing output file with the same name.
			File out = new File(outputPath);
			FileUtils.copyFile(copy_signed, out);	
			return new NoException();
	} catch ( Exception e) {
		log.error("", e);
		return e;
	}
	}


}
