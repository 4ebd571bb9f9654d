/*
 * Keeps the PDF signature options, three flags and a reason text, in step with
 * signConfig/signFormats/signFormatsPDF in the XML configuration. The constructor fixes signFormat
 * to PDFSign. loadConfig parses a given stream into the fields. saveConfig re-reads the inherited
 * CONFIGFILE, writes the four values into their existing nodes and rewrites the whole file, so the
 * other sections are kept.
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

public class ConfigSignPDF extends ConfigSign {

	private boolean includeCRL;
	private boolean includeTSA;
	private boolean includeRECT;
	private String reason;

	public ConfigSignPDF() {
		super();
		signFormat = SignType.PDFSign;
	}

	@Override
	public void loadConfig(InputStream filedata) throws ConfigExceptions.LoadConfigException {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(filedata);

			Element e = doc.getRootElement();

			// Each step assumes the child exists; a missing level gives null, the next call
			// throws, and the catch reports LoadConfigException.
			e = e.getChild("signConfig");

			e = e.getChild("signFormats");

			e = e.getChild("signFormatsPDF");

			// Boolean.parseBoolean returns true only for "true" in any case: "TRUE" gives true,
			// while "yes", "1" or an absent element (null) give false, without error.
			this.includeCRL = Boolean.parseBoolean(e.getChildText("includeCRL"));
			this.includeTSA = Boolean.parseBoolean(e.getChildText("includeTSA"));
			this.includeRECT = Boolean.parseBoolean(e.getChildText("includeRECT"));
			this.reason = e.getChildText("reason");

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

			e = e.getChild("signConfig");

			e = e.getChild("signFormats");

			e = e.getChild("signFormatsPDF");

			Element node = e.getChild("includeCRL");
			// Flags are written as "true" or "false", the form parseBoolean reads back on the next
			// load.
			node.setText(String.valueOf(this.includeCRL));

			node = e.getChild("includeTSA");
			node.setText(String.valueOf(this.includeTSA));

			node = e.getChild("includeRECT");
			node.setText(String.valueOf(this.includeRECT));

			node = e.getChild("reason");
			node.setText(this.reason);

			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			// Opening the stream truncates the file, so this comes after all nodes were found and
			// edited.
			FileOutputStream file = new FileOutputStream(CONFIGFILE);
			out.output(doc, file);

			file.flush();
			file.close();
		} catch (Exception e) {
			throw new ConfigExceptions.SaveConfigException();
		}
	}

	public boolean isIncludeCRL() {
		return includeCRL;
	}

	public void setIncludeCRL(boolean includeCRL) {
		this.includeCRL = includeCRL;
	}

	public boolean isIncludeRECT() {
		return includeRECT;
	}

	public void setIncludeRECT(boolean includeRECT) {
		this.includeRECT = includeRECT;
	}

	public boolean isIncludeTSA() {
		return includeTSA;
	}

	public void setIncludeTSA(boolean includeTSA) {
		this.includeTSA = includeTSA;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

}
