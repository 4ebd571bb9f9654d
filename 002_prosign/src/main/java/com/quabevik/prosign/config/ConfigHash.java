/*
 * Holds the chosen digest algorithm, read from and written back to the cryptoConfig/hashAlgorithm
 * element of the XML configuration. A load sets hashType, setHashType changes it in memory only,
 * and saveConfig writes it back into ./config/config.xml. Both parsers turn off external entities,
 * so no outside resources are fetched.
 */
package com.quabevik.prosign.config;

import com.quabevik.prosign.exceptions.ConfigExceptions;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ConfigHash extends Config {

	public enum HashType {
		SHA1, SHA256, MD5, RIPEMD160
	};

	/**
	 * Standard object identifiers of the four digests listed in HashType.
	 */
	public final String SHA1_OID = "1.3.14.3.2.26";
	public final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
	public final String MD5_OID = "1.2.840.113549.2.5";
	public final String RIPEMD160_OID = "1.3.36.3.2.1";

	protected HashType hashType;

	public ConfigHash() {
		super();
	}

	@Override
	public void loadConfig(InputStream filedata) throws ConfigExceptions.LoadConfigException {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(filedata);

			Element e = doc.getRootElement();
			e = e.getChild("cryptoConfig");

			// The text must equal a constant name exactly, such as "SHA256"; "sha256" or a missing
			// element throws, and that becomes LoadConfigException.
			hashType = HashType.valueOf(e.getChildText("hashAlgorithm"));
		} catch (Exception e) {
			throw new ConfigExceptions.LoadConfigException();
		}
	}

	@Override
	public void saveConfig() throws ConfigExceptions.SaveConfigException {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Reloads the user file rather than the default and rewrites only hashAlgorithm, so
			// every other element is written back unchanged, pretty-printed.
			Document doc = builder.build(CONFIGFILE);

			Element e = doc.getRootElement();
			e = e.getChild("cryptoConfig");

			e = e.getChild("hashAlgorithm");
			e.setText(hashType.toString());

			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			FileOutputStream file = new FileOutputStream(CONFIGFILE);
			out.output(doc, file);

			file.flush();
			file.close();
		} catch (Exception e) {
			throw new ConfigExceptions.SaveConfigException();
		}
	}

	public HashType getHashType() {
		return hashType;
	}

	public void setHashType(HashType hashType) {
		this.hashType = hashType;
	}
}
