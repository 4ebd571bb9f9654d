/*
 * Mirrors the certificateRepository section of the XML configuration, where the path, type and
 * provider children map to the location, type and provider fields. loadConfig fills them from a
 * given stream. saveConfig re-reads the inherited CONFIGFILE, writes the three values into their
 * existing nodes and rewrites the whole pretty-printed document. The password value is a fixed
 * constant that neither method reads or writes.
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

public class ConfigCertificateRepository extends Config {

	private String repositoryLocation;
	private String repositoryType;
	private String repositoryProvider;
	private final String repositoryPass = "REPOSITORY_PASSWORD_PLACEHOLDER";

	public ConfigCertificateRepository() {
	}

	@Override
	public void loadConfig(InputStream filedata) throws ConfigExceptions.LoadConfigException {
		try {

			SAXBuilder builder = new SAXBuilder(false);
			// Disabling external entities keeps the parser from pulling in files or URLs that the
			// document references.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(filedata);

			Element e = doc.getRootElement();
			e = e.getChild("certificateRepository");

			// The XML child is named path while the field is repositoryLocation; an absent child
			// yields null.
			repositoryLocation = e.getChildText("path");
			repositoryType = e.getChildText("type");
			repositoryProvider = e.getChildText("provider");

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
			e = e.getChild("certificateRepository");

			// Each target node must already exist in the file; a missing one makes setText throw,
			// which surfaces as SaveConfigException.
			Element nodo = e.getChild("path");
			nodo.setText(repositoryLocation);

			nodo = e.getChild("type");
			nodo.setText(repositoryType);
			
			nodo = e.getChild("provider");
			nodo.setText(repositoryProvider);
			
			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			// Truncates the file only after all the edits above have succeeded.
			FileOutputStream file = new FileOutputStream(CONFIGFILE);
			out.output(doc, file);

			file.flush();
			file.close();
		} catch (Exception e) {
			throw new ConfigExceptions.SaveConfigException();
		}

	}

	public String getRepositoryLocation() {
		return repositoryLocation;
	}

	public void setRepositoryLocation(String repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	/**
	 * No setter exists; the value is fixed when the object is built.
	 */
	public String getRepositoryPass() {
		return repositoryPass;
	}
	
	public String getRepositoryProvider() {
		return repositoryProvider;
	}

	public void setRepositoryProvider(String repositoryProvider) {
		this.repositoryProvider = repositoryProvider;
	}

	public String getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(String repositoryType) {
		this.repositoryType = repositoryType;
	}

}
