/*
 * Stand-in for Sinadura's DummyCallbackHandler (not served): answers password callbacks with the
 * password it was given, if any.
 */
package net.esle.sinadura.core.password;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

public class DummyCallbackHandler implements CallbackHandler {

	private final char[] password;

	public DummyCallbackHandler(char[] password) {
		this.password = password;
	}

	public void handle(Callback[] callbacks) {
		for (Callback callback : callbacks) {
			if (callback instanceof PasswordCallback && password != null) {
				((PasswordCallback) callback).setPassword(password);
			}
		}
	}
}
