/*
 * Runs the graphic mode. The constructor creates the GuiApp window and loads the language,
 * certificate repository, card operation and PDF signing configurations, falling back to defaults
 * and showing a dialog for each failure. startApp hands those configurations and this object to
 * the window unless some defaults could not be loaded, then shows the window on the event dispatch
 * thread. The inner FirmarDocumentos worker signs every file in the window's table in the
 * background through SinaduraWrapper, drives the progress bar and reports the results. It then
 * clears the table, and it maps each failure type to its own error dialog.
 */
package com.quabevik.prosign;

import com.quabevik.prosign.config.ConfigCardOperation;
import com.quabevik.prosign.config.ConfigCertificateRepository;
import com.quabevik.prosign.config.ConfigLanguage;
import com.quabevik.prosign.config.ConfigSignPDF;
import com.quabevik.prosign.exceptions.CardOperationExceptions;
import com.quabevik.prosign.exceptions.CertificateRepositoryExceptions;
import com.quabevik.prosign.exceptions.ConfigExceptions;
import com.quabevik.prosign.exceptions.GuiException;
import com.quabevik.prosign.exceptions.SignExceptions;
import com.quabevik.prosign.gui.GuiApp;
import com.quabevik.prosign.wrapper.SinaduraWrapper;
import com.quabevik.prosign.wrapper.exceptions.AliasesNotFoundException;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingWorker;

import net.esle.sinadura.core.exceptions.PKCS11Exception;
import net.esle.sinadura.core.model.PdfSignaturePreferences;

import org.apache.log4j.Logger;

/**
 * Class for launching the application in gui mode.
 * 
 */
public final class ProSignGUI {
   
    /**
     * Set when any configuration's defaults fail to load; startApp then skips passing the
     * configurations to the window.
     */
    private boolean loadFailed = false;
    
    private GuiApp guiapp = null;
    
    private ConfigLanguage language = null;
    private ConfigCertificateRepository configRepository = null;
    private ConfigCardOperation configCardOperation = null;
    private ConfigSignPDF configSignPDF = null;
    
    public ProSignGUI () {
        
        // Created before any configuration is loaded because showError, which the loading steps
        // below may call, uses it to display dialogs.
        guiapp = new GuiApp();
        
        language = new ConfigLanguage();
        
        try {
            language.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("Main.LoadErrors.Language","Main.LoadErrors.ErrorDialogTitle","WARNING");
            
            try {
                language.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                // Spanish is forced only when both the file and the defaults fail for the
                // language.
                language.setLanguageType(ConfigLanguage.LanguageType.es);
                showError("Main.LoadErrors.DefaultConfig","Main.LoadErrors.ErrorDialogTitle","ERROR");
                loadFailed = true;
            }
        }
        
        configRepository = new ConfigCertificateRepository();
        try {
            configRepository.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("Main.LoadErrors.CertificateRep","Main.LoadErrors.ErrorDialogTitle","WARNING");
            try {
                configRepository.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                showError("Main.LoadErrors.DefaultConfig","Main.LoadErrors.ErrorDialogTitle","ERROR");
                loadFailed = true;
            }
        }

        configCardOperation = new ConfigCardOperation();
        try {
            configCardOperation.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("Main.LoadErrors.CardOperation","Main.LoadErrors.ErrorDialogTitle","WARNING");
            try {
                configCardOperation.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                showError("Main.LoadErrors.DefaultConfig","Main.LoadErrors.ErrorDialogTitle","ERROR");
                loadFailed = true;
            }
        }
        
        configSignPDF = new ConfigSignPDF();
        try {
            configSignPDF.loadConfig();
        } catch (ConfigExceptions.LoadConfigException loadConfigException) {
            showError("Main.LoadErrors.SignPDF","Main.LoadErrors.ErrorDialogTitle","WARNING");
            try {
                configSignPDF.defaultConfig();
            } catch (ConfigExceptions.LoadConfigException ex) {
                showError("Main.LoadErrors.DefaultConfig","Main.LoadErrors.ErrorDialogTitle","ERROR");
                loadFailed = true;
            }
        }
    }
    
    /**
     * Logs the three strings joined by spaces, then shows the dialog with the same arguments.
     * Callers mostly pass message keys, which are forwarded unchanged.
     */
    public void showError(String message, String title, String errorType) { 
        Logger log = Logger.getLogger(this.getClass().getName());
        
        log.error(message + " " + title + " " + errorType);
        
        guiapp.showErrorDialog(message, title, errorType);
    }

    /**
     * Returns a new worker on each call, since a SwingWorker instance can only be executed once.
     */
    public FirmarDocumentos getFirmaDocumentos() {
        return new FirmarDocumentos();
    }
    
    
    public void startApp()
    {
        // With loadFailed set, the window still opens, but without the configurations.
        if(!loadFailed){
            guiapp.loadObjects(configRepository,configCardOperation,configSignPDF,language,this);
        }
        
        // Shown through invokeLater so the window becomes visible on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                 guiapp.setVisible(true);
            }
        });
    }
    
    
    
    /**
     * doInBackground runs on a worker thread. done runs on the event dispatch thread after it
     * returns, whether signing succeeded or an error was caught and reported.
     */
    public class FirmarDocumentos extends SwingWorker<Void, Void> {

    @Override
    public Void doInBackground() {
        
        Logger log = Logger.getLogger(this.getClass().getName());
        
        try {
        
            SinaduraWrapper swrap = new SinaduraWrapper();

            //============ progressbar inicio
            guiapp.ProgressBarIndeterminate(true,"Main.MainWindow.ProgressBar.BeginProcess");        
            //============ fin

            ArrayList<File> files=guiapp.getTableData();
            
            // An empty table becomes NoFilesToSignException, caught below to show the no-files
            // dialog.
            if(files.size() > 0){


                // Preferences are read once and shared by every file in the batch.
                PdfSignaturePreferences pdfSignaturePreferences = swrap.getPdfSignaturePreferences(guiapp);
                
                ArrayList<Exception> results = new ArrayList<>();

                //============ progressbar estado inicial signBar
               
                    guiapp.ProgressBarIndeterminate(false,"Main.MainWindow.ProgressBar.SigningDocuments");
                    log.debug("Total ficheros a firmar: " + files.size());
                    guiapp.initializeBarStatus();
                    int signProgress = 0;
                    // Integer step per file. For example, 3 files give 33, so progress reports 0,
                    // 33 and 66 before each file and then 100. With more than 100 files the step
                    // is 0, and only the final 100 moves the bar.
                    int signProgressIncrement = (int) (100.0 / files.size());
              

                //============ fin

                Iterator<File> ite = files.iterator();
                File tmp;

                // Files are signed one after another in table order, and each call adds exactly
                // one entry to results, so results matches files in size and order.
                while ( ite.hasNext() ) {
                    tmp = ite.next();
                    log.debug("Llamando wrapper para firmar fichero: " + tmp.getName());
                    // Progress is set before each file, so it counts files started rather than
                    // finished.
                    setProgress(signProgress);
                    
                    //============ rutina firma con wrapper

                    results.add(swrap.sign( tmp, guiapp, pdfSignaturePreferences ));

                    //============ fin
                    
                    signProgress += signProgressIncrement;
                }
                // Set to 100 explicitly because the truncated steps stop short, e.g. at 99 for 3
                // files.
                setProgress(100);
                
                Iterator<Exception> resultsIte = results.iterator();

                // Receives the file count and an iterator over the per-file results in signing
                // order.
                guiapp.resultSign(files.size(),resultsIte);


               

               //============ Borrar JTable

                guiapp.deleteTable();
               
            } else {
                log.debug("No hay ficheros para firmar");
                throw new GuiException.NoFilesToSignException();
            }
            }
        catch(SignExceptions.CryptographicException e){
            // The specific catches come before the general Exception one, so each known failure
            // gets its own message key.
            log.error("",e);
            showError("Main.MainWindow.FileList.StatusIcons.ErrorCrypto","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");  
        }
        catch(GuiException.NoFilesToSignException e){
            log.error("",e);
            showError("Main.MainWindow.ErrorDialog.NoFilesToSign","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }
        catch(CardOperationExceptions.CardPINException e){
            log.error("",e);
            System.out.println("error PIN");             
            showError("Main.MainWindow.ErrorDialog.IncorrectPIN","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }
        catch(CardOperationExceptions.CardIOException e){
            log.error("",e);
            showError("Main.MainWindow.ErrorDialog.CardIOError","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }
        catch(CertificateRepositoryExceptions.CertificateRepositoryException e){
            log.error("",e);
            showError("Main.MainWindow.ErrorDialog.RepositoryError","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }
        catch(GuiException.NoValidCertificatesFound e){
            log.error("",e);
            showError("Main.MainWindow.ErrorDialog.NoValidCertificatesFound","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }
        catch(PKCS11Exception e){
            // A PKCS11Exception is reported with the same incorrect-PIN message as
            // CardPINException.
            log.error("",e);
            showError("Main.MainWindow.ErrorDialog.IncorrectPIN","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }                
        catch(AliasesNotFoundException e){
            // Missing aliases use the same message as NoValidCertificatesFound.
            log.error("",e);
            showError("Main.MainWindow.ErrorDialog.NoValidCertificatesFound","Main.MainWindow.ErrorDialog.WindowTitle","ERROR");            
        }                
        catch (Exception e) {
            // Any other failure shows its localized message text directly, with a literal "Error"
            // title instead of a message key.
            log.error("",e);   
            showError(e.getLocalizedMessage(), "Error", "ERROR");
        }
        finally{
           log.debug("finally");
           // Runs after success and after every caught error, so the bar always leaves its
           // indeterminate state.
           guiapp.ProgressBarIndeterminate(false,"Main.MainWindow.ProgressBar.ProcessEnd");
        }
    
    // Void result; the outcome reaches the user through resultSign or the error dialogs.
    return null;
    }
       
    @Override
    public void done() {
        // Called once doInBackground has finished, whatever its outcome, so the window always
        // closes the signing run.
        guiapp.finishSign();             
    }
}
}
