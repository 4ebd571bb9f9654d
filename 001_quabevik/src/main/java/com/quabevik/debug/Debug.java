/*
 * Prints a message to standard output, prefixed with the calling class and method names.
 */
package com.quabevik.debug;

public class  Debug {
	public static final boolean DEBUG = false;
	public static void log(String what)
	{
		// Frame 0 is log itself, so frame 1 is its direct caller.
		String CallingClass = new Throwable().fillInStackTrace().getStackTrace()[1].getClassName();
		String CallingMethod = new Throwable().fillInStackTrace().getStackTrace()[1].getMethodName();
		System.out.println(CallingClass+":"+CallingMethod +":"+ "\"" + what + "\"");
	}
}
