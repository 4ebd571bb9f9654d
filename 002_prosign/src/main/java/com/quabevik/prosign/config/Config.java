/*
 * Base for settings kept in XML files under ./config, resolved against the working directory.
 * loadConfig and defaultConfig open the user file or the default file and pass the stream to the
 * subclass parser, closing it afterwards. Any failure becomes a bare LoadConfigException, with the
 * cause dropped.
 */
package com.quabevik.prosign.config;

import com.quabevik.prosign.exceptions.ConfigExceptions;

import java.io.FileInputStream;
import java.io.InputStream;

public abstract class Config {

	protected final String CONFIGFILE = "./config/config.xml";
	protected final String DEFAULTFILE = "./config/config_default.xml";

	protected Config() {
	}

	public void loadConfig() throws ConfigExceptions.LoadConfigException {
		try {
			try (InputStream in = new FileInputStream(CONFIGFILE)) {
				loadConfig(in);
			}
		} catch (Exception e) {
			throw new ConfigExceptions.LoadConfigException();
		}
	}

	public void defaultConfig() throws ConfigExceptions.LoadConfigException {
		try {
			try (InputStream in = new FileInputStream(DEFAULTFILE)) {
				loadConfig(in);
			}
		} catch (Exception e) {
			throw new ConfigExceptions.LoadConfigException();
		}
	}

	protected abstract void loadConfig(InputStream filedata) throws ConfigExceptions.LoadConfigException;

	protected abstract void saveConfig() throws Exception;
}
