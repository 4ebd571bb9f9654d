/*
 * Stand-in for Sinadura's console PreferencesUtil (not served): the console's parsed arguments.
 */
package net.esle.sinadura.console.utils;

import java.util.HashMap;
import java.util.Map;

public class PreferencesUtil {

	public static final String ACTION = "action";
	public static final String ACTION_SIGN = "sign";
	public static final String INPUT_PATH = "input";
	public static final String OUTPUT_PATH = "output";
	public static final String PREFERENCES_PATH = "preferences";

	private static Map<String, String> values = new HashMap<String, String>();

	public static void parseArgs(String[] args) {
		values = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--sign")) {
				values.put(ACTION, ACTION_SIGN);
			} else if (args[i].equals("--pdf")) {
				continue;
			} else if (args[i].matches("--(input|output|preferences)") && i + 1 < args.length) {
				values.put(args[i].substring(2), args[++i]);
			} else {
				throw new IllegalArgumentException("Argumento no valido: " + args[i]);
			}
		}
	}

	public static String getString(String key) {
		return values.get(key);
	}
}
