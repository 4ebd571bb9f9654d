/*
 * Runs the console mode. startApp looks at the first argument and either prints usage, forwards to
 * CifrarDescifrar, or signs a PDF through the Sinadura console SignController. For signing, it
 * parses the arguments into PreferencesUtil and derives an output path beside the input. It then
 * copies the input to a temp file, points the --input value at that copy and parses again, so the
 * signer reads the copy and writes to the derived path. Any failure ends the process with an exit
 * code from ExitCodeManagerUtils.
 */
package com.quabevik.prosign;

import com.quabevik.prosign.Utils.CifrarDescifrar;
import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.ConfigExceptions;
import com.quabevik.prosign.wrapper.SinaduraWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.esle.sinadura.console.controllers.SignController;
import net.esle.sinadura.console.utils.ExitCodeManagerUtils;
import net.esle.sinadura.console.utils.PreferencesUtil;
import net.esle.sinadura.core.model.PdfSignaturePreferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Class for launching the application in console mode.
 * 
 */
public class ProSignCOM {

    /**
     * Set by loadCommandParameters from the token after -in or --input; stays empty if neither
     * appears.
     */
    private String filename = "";
    private String alias = "";
    /**
     * Set when -h, --help or an unrecognised option is met during loadCommandParameters.
     */
    private boolean help = false;
    
    /**
     * Filled by loadConfig, either from the configuration file or from the defaults.
     */
    private ConfigCertificateRepository configRepository = null;
    private ConfigCardOperation configCardOperation = null;
    private ConfigSignPDF configSignPDF = null;
    
    /**
     * For displaying a message.
     */
    private void showError(String message) { 
        System.err.println(message);
    }
    
    /**
     * Scans only the leading arguments that start with "-" and stops at the first that does not.
     * For example, {"-s", "-in", "a.pdf", "b.pdf"} sets filename to "a.pdf" and leaves "b.pdf"
     * unread. "-s" and "--sign" are accepted but change nothing.
     */
    public void loadCommandParameters(String[] args) {

        int i = 0;
        while (i < args.length && args[i].startsWith("-")) {
            String arg = args[i++];

            if (arg.equals("-h") || arg.equals("--help")) {
                help = true;
                // Help ends the scan, so any later options are ignored.
                break;
            } else if (arg.equals("-s") || arg.equals("--sign")) {
                
                continue;
            } else if (arg.equals("-in") || arg.equals("--input")) {
                if (i < args.length) {
                    // The next token is taken as the filename even if it starts with "-", and i
                    // moves past it so it is not read as an option.
                    filename = args[i++];
                } else {
                    System.err.println("-input requires a filename.");
                }
            } else {
                System.err.println("ProSign: illegal option " + arg);
                help = true;
                break;
            }
        }
    }
    
    /**
     * Each of the three configurations tries its file first and, on LoadConfigException, its
     * defaults. A failure is only reported on stderr, so the field is still assigned and execution
     * goes on.
     */
    private void loadConfig () {
        
        configRepository = new ConfigCertificateRepository();
        try {
            configRepository.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("Certificate repository configuration could not be loaded from the configuration file. The program will use the default configuration.");
            try {
                configRepository.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                showError("Default configuration could not be loaded.");
            }
        }

        configCardOperation = new ConfigCardOperation();
        try {
            configCardOperation.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("Card operation configuration could not be loaded from the configuration file. The program will use the default configuration.");
            try {
                configCardOperation.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                showError("Default configuration could not be loaded.");
            }
        }
        
        configSignPDF = new ConfigSignPDF();
        try {
            configSignPDF.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("PDF sign configuration could not be loaded from the configuration file. The program will use the default configuration.");
            try {
                configSignPDF.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                showError("Default configuration could not be loaded.");
            }
        }
        
    }
    
    private void helpCommand() {
        System.out.println("How to use:");
        System.out.println("\t ProSign -g|--sign|-h [--input] filename ");
        System.out.println("\t ");
        System.out.println("\t -h|--help                Display a help message");
        System.out.println("\t -g|--gui                 Starts the application in graphic mode (gui)");
        System.out.println("\t --sign                Starts the application in console mode (com)");
        System.out.println("\t [--input] filename   Specify the file to sign.");
        System.out.println("\t ");
        // Exits the JVM with status 0, so the caller never regains control.
        System.exit(0);
        
    }
    
    /**
     * Reads args[0] without a length check, so at least one argument is required; ProSign.main
     * only calls this with a non-empty array.
     */
    public void startApp(String[] args) 
    {
        if (args[0].equals("-h") || args[0].equals("--help") ){
            helpCommand();
        }
        else if (args[0].equals("--procrypt")  ){
            // Passes every argument after --procrypt on to CifrarDescifrar.
            CifrarDescifrar.main(Arrays.copyOfRange(args, 1, args.length));
        }
        else {
            try
            {   
                // This first parse only serves to read the input path.
                PreferencesUtil.parseArgs(args);
                String path = PreferencesUtil.getString(PreferencesUtil.INPUT_PATH);
                File file = new File(path);

                String fileName = file.getName(); 
                String baseName = FilenameUtils.removeExtension(fileName);
                // Non-alphanumeric characters are stripped from the base name. For example,
                // "/docs/my report-1.pdf" gives "myreport1" and the output
                // "/docs/myreport1_signed.pdf". A bare file name with no parent directory gets a
                // relative output path.
                baseName = baseName.replaceAll("[^a-zA-Z0-9]", "");  
                String outputPath = "";
                if (file.getParent() != null) {
                    outputPath = file.getParent() + "/";
                }     
                outputPath = outputPath + baseName + "_signed.pdf";

                ArrayList<String> argList = new ArrayList<String>();
                argList.addAll(Arrays.asList(args));

                argList.add("--output");
                argList.add(outputPath);

                // argList is longer than args, so toArray returns a new array holding the original
                // arguments followed by "--output" and its path.
                args = argList.toArray(args);

                // Sign a temporary copy of the input file
                File tmp = File.createTempFile("prosign", ".pdf");
                // The temp copy is removed when the JVM exits normally.
                tmp.deleteOnExit();
                FileUtils.copyFile(file, tmp);

                // Replaces the token after the literal "--input" with the temp path. The list and
                // the array hold the same elements in the same order, so the index found in one is
                // valid in the other.
                args[argList.indexOf("--input") + 1] = tmp.getAbsolutePath();
                
                // Parsed again so the preferences see the temp input and the added output.
                PreferencesUtil.parseArgs(args);

                if (PreferencesUtil.getString(PreferencesUtil.ACTION) != null && PreferencesUtil.getString(PreferencesUtil.ACTION).equals(PreferencesUtil.ACTION_SIGN)) {

                    SinaduraWrapper swrapp = new SinaduraWrapper();
                    // Null is passed here where the GUI passes its GuiApp.
                    PdfSignaturePreferences pdfPreferences = swrapp.getPdfSignaturePreferences(null);
                    pdfPreferences.getImage();

                    SignController.signPdf(pdfPreferences);
                } else {
                    System.out.println("INDIQUE LA ACCION QUE DESEA REALIZAR. --sign");
                }
               
                
                
            }
            catch (Exception e)
            {
                // Any exception, from parsing, copying or signing, ends the process with the code
                // ExitCodeManagerUtils maps it to; nothing is printed here.
                System.exit(ExitCodeManagerUtils.getExitCode(e));
            }  
        }
        
        
    }
}
