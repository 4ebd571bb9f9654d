/*
 * Keeps the card-operation controller settings, a type and a provider string, in step with the
 * cardOperation/controller section of the XML configuration. loadConfig parses a given stream into
 * the shared Controller. saveConfig re-reads the inherited CONFIGFILE, overwrites just those two
 * nodes and rewrites the whole file, so the other sections survive.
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

public class ConfigCardOperation extends Config {

	/**
	 * Non-static inner class, so each instance belongs to an enclosing ConfigCardOperation; both
	 * fields stay null until loaded or set.
	 */
	public class Controller {

		private String type;
		private String provider;

		public String getProvider() {
			return provider;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

	}

	private Controller controller;

	public ConfigCardOperation() {
		controller = new Controller();
	}

	@Override
	public void loadConfig(InputStream filedata) throws ConfigExceptions.LoadConfigException {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(filedata);

			Element e = doc.getRootElement();
			// If cardOperation or controller is absent, a null is dereferenced below and the catch
			// reports LoadConfigException.
			e = e.getChild("cardOperation");

			Element contr = e.getChild("controller");

			// An absent type or provider child gives null text, which is stored as is.
			controller.setType(contr.getChildText("type"));
			controller.setProvider(contr.getChildText("provider"));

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
			e = e.getChild("cardOperation");

			Element contr = e.getChild("controller");
			Element nodo = contr.getChild("type");

			nodo.setText(controller.getType());

			nodo = contr.getChild("provider");

			nodo.setText(controller.getProvider());

			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			// Opening the stream truncates the file, so it is done only after parsing and editing
			// have succeeded.
			FileOutputStream file = new FileOutputStream(CONFIGFILE);
			out.output(doc, file);

			file.flush();
			file.close();
		} catch (Exception e) {
			throw new ConfigExceptions.SaveConfigException();
		}

	}

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

}
