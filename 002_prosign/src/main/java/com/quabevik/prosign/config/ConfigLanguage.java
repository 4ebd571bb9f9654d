/*
 * Holds the interface language and the text table that goes with it. A load reads the root's
 * language element, and changeProperties then fills properties from ./lang/lang_<code>.properties.
 * getText looks up display strings there, and saveConfig writes the language back into
 * ./config/config.xml while keeping the rest of the document.
 */
package com.quabevik.prosign.config;

import com.quabevik.prosign.exceptions.ConfigExceptions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ConfigLanguage extends Config {

	public enum LanguageType {
		es, ca, en
	};

	protected LanguageType languageType;
	protected Properties properties;

	public ConfigLanguage() {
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
			// Must exactly match es, ca or en, or the load fails.
			languageType = LanguageType.valueOf(e.getChildText("language"));
			changeProperties();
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
			Document doc = builder.build(CONFIGFILE);

			Element e = doc.getRootElement();

			e = e.getChild("language");
			e.setText(languageType.toString());

			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			FileOutputStream file = new FileOutputStream(CONFIGFILE);
			out.output(doc, file);

			file.flush();
			file.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConfigExceptions.SaveConfigException();
		}
	}

	/**
	 * Returns null for an unknown key, and also before any load, when properties is still unset.
	 */
	public String getText(String key) {
		return properties.getProperty(key);
	}

	public void changeProperties() {
		try {
			properties = new Properties();
			// Example: en reads ./lang/lang_en.properties. If the file can't be read, the error is
			// only printed and properties stays empty, so every getText returns null.
			try (FileInputStream in = new FileInputStream("./lang/lang_" + languageType + ".properties")) {
				properties.load(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LanguageType getLanguageType() {
		return languageType;
	}

	/**
	 * Doesn't reload the texts, so call changeProperties afterwards to switch them.
	 */
	public void setLanguageType(LanguageType languageType) {
		this.languageType = languageType;
	}

}
