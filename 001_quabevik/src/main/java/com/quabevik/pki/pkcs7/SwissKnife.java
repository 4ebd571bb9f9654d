/*
 * Toggles a Windows CSP library on or off by renaming it in the system directory through a cmd.exe
 * move. On other operating systems it does nothing.
 */
package com.quabevik.pki.pkcs7;

import com.quabevik.debug.Debug;

import java.io.IOException;

public class SwissKnife{

	// Renames the Advantis CSP library so that it is not picked up
	public static void disableAdvantis(){
		String osName = System.getProperty("os.name");
		if(osName.contains("Windows")){
			Debug.log("Disabling Advantis CSP");
			try{
				// waitFor blocks until the move finishes. The exit code is ignored, so a failed
				// move, for example from a missing file or missing rights, is not reported.
				Runtime.getRuntime().exec("cmd.exe /C move %windir%\\system32\\AdvantCSP.dll %windir%\\system32\\XAdvantCSP.dll").waitFor();
			}catch(IOException | InterruptedException ex){
				Debug.log("Excepcion: " + ex.getLocalizedMessage());
			}
		}
	}
	public static void enableAdvantis(){
		String osName = System.getProperty("os.name");
		if(osName.contains("Windows")){
			Debug.log("Enabling Advantis CSP");
			try{
				Runtime.getRuntime().exec("cmd.exe /C move %windir%\\system32\\XAdvantCSP.dll %windir%\\system32\\AdvantCSP.dll").waitFor();
			}catch(IOException | InterruptedException ex){
				Debug.log("Excepcion: " + ex.getLocalizedMessage());
			}
		}
	}
}
