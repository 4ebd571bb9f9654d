package com.quabevik.prosign;

import com.quabevik.prosign.wrapper.utils.PropertiesUtil;

import java.io.File;

/**
 * Entry point for this application.
 * 
 * This class instanciates one of these objects: ProSignGUI, if -g parameter is
 * sent to application or no arguments are given, or ProSignCOM otherwise.
 * 
 */
public class ProSign 
{
    public boolean commandLineActivate = false;
    private ProSignGUI prosigng = null;
    private ProSignCOM prosignc = null;
    
    public ProSign() {
        
    }
    
    public ProSign(boolean guiCOM) {
        
        // Both modes read and write under the user base path, so it is created first; mkdir
        // creates only the last directory level.
        File f = new File(PropertiesUtil.USER_BASE_PATH);
        if (!f.exists()){
            f.mkdir();
        }
        
        if (guiCOM) {
            prosigng = new ProSignGUI();
        }
        else {
            prosignc = new ProSignCOM();
        }
                
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) 
    {
        boolean guiCOM = false;
        if (args.length > 0) {
            for (String key : args) {
                // Matching ignores case and position, so "x.pdf -G" still selects graphic mode.
                if (key.toUpperCase().equals("-G") || key.toUpperCase().equals("--GUI")) {
                    guiCOM = true;
                }
            }
        } 

        // No arguments at all also opens the GUI, which lets ProSignCOM read args[0] without a
        // length check.
        if (guiCOM || args.length == 0) {
            ProSign ps = new ProSign(true);
            ps.prosigng.startApp();
        }
        else {
            ProSign ps = new ProSign(false);
            ps.prosignc.startApp(args);
        }
    }
}
