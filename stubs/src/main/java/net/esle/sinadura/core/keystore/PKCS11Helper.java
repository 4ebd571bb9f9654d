/*
 * Stand-in for Sinadura's PKCS11Helper (not served): the slots of a PKCS#11 library that hold a token, read
 * through the JDK's own PKCS#11 wrapper.
 */
package net.esle.sinadura.core.keystore;

import net.esle.sinadura.core.exceptions.PKCS11Exception;

import java.util.LinkedHashMap;
import java.util.Map;

import sun.security.pkcs11.wrapper.PKCS11;

public class PKCS11Helper {

	private final String library;

	public PKCS11Helper(String library, String name) {
		this.library = library;
	}

	/** slot description -> slot id */
	public Map<String, Long> getSoltsByReaderName() throws PKCS11Exception {
		Map<String, Long> slots = new LinkedHashMap<String, Long>();
		try {
			PKCS11 pkcs11 = PKCS11.getInstance(library, "C_GetFunctionList", null, false);
			for (long slot : pkcs11.C_GetSlotList(true)) {
				slots.put(new String(pkcs11.C_GetSlotInfo(slot).slotDescription).trim(), slot);
			}
		} catch (Exception e) {
			throw new PKCS11Exception(e);
		}
		return slots;
	}
}
