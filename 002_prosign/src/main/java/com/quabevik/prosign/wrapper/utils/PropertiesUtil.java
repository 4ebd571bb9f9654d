package com.quabevik.prosign.wrapper.utils;

import java.io.File;

public class PropertiesUtil {

	/** Carpeta de ProSign del usuario, directamente bajo su carpeta personal */
	public static final String USER_BASE_PATH = System.getProperty("user.home") + File.separator + ".prosign";
}
