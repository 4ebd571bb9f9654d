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
			loadConfig(new FileInputStream(CONFIGFILE));
		} catch (Exception e) {
			throw new ConfigExceptions.LoadConfigException();
		}
	}

	public void defaultConfig() throws ConfigExceptions.LoadConfigException {
		try {
			loadConfig(new FileInputStream(DEFAULTFILE));
		} catch (Exception e) {
			throw new ConfigExceptions.LoadConfigException();
		}
	}

	protected abstract void loadConfig(InputStream filedata) throws ConfigExceptions.LoadConfigException;

	protected abstract void saveConfig() throws Exception;
}
