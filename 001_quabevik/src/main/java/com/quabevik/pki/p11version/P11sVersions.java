/*
 * Builds a lookup of known PKCS#11 libraries from the bundled XML resource P11s.xml, keyed by the
 * library file name that suits the current OS. The constructor parses the XML once into the shared
 * map, and the other methods only read that map. installedP11 checks which of those names exist as
 * files in the Windows system folders, and getP11 looks up a single entry.
 */
package com.quabevik.pki.p11version;

import com.quabevik.debug.Debug;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class P11sVersions {
    /**
     * Key is the library file name taken from an attribute of a p11 element; value holds that
     * element's lib/soft version pairs and its CSP name.
     */
    private HashMap<String,P11Versions> P11s;
    
     public P11sVersions(){
        Debug.log("in");
        loadXML("P11s.xml");
        Debug.log("out");
    }
    
    
    private void loadXML(String xmlFile){
        Debug.log("in");
        try {
            // Created before parsing, so if parsing fails with one of the caught exceptions the
            // map stays empty or only partly filled rather than null.
            P11s = new HashMap();
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(this.getClass().getResourceAsStream(xmlFile));           
            doc.getDocumentElement().normalize(); 
            NodeList nodeLst = doc.getElementsByTagName("p11");
            String p11 = "";
            for (int i = 0; i < nodeLst.getLength(); i++) {
                P11Versions versions = new P11Versions();
                // Pick the library attribute for the current OS, falling back to the default one
                if(System.getProperty("os.name").equals("Mac OS X")){
                    try{
                            // Attributes are read by position, not by name. If index 3 does not
                            // exist, item returns null and getNodeValue throws, which sends
                            // control to the fallback at index 1.
                            p11  = nodeLst.item(i).getAttributes().item(3).getNodeValue();
                    }catch(Exception e){
                            p11  = nodeLst.item(i).getAttributes().item(1).getNodeValue();
                    }
                }else if(System.getProperty("os.name").toLowerCase().contains("linux")){
                    try{
                            p11  = nodeLst.item(i).getAttributes().item(2).getNodeValue();
                    }catch(Exception e){
                            p11  = nodeLst.item(i).getAttributes().item(1).getNodeValue();
                    }
                }else{
                    // Any OS other than Mac OS X or Linux reads index 1 directly, with no
                    // fallback.
                    p11  = nodeLst.item(i).getAttributes().item(1).getNodeValue();
                }
                NodeList versionsLst = ((Element)nodeLst.item(i)).getElementsByTagName("version");
                int ver_number = versionsLst.getLength();
                for (int j = 0; j < ver_number; j++) {
                    Element fstElmnt = (Element)versionsLst.item(j);
                    // Only the first lib and first soft child of each version are used. A version
                    // without them throws an unchecked exception, which none of the catch clauses
                    // handle.
                    String lib = fstElmnt.getElementsByTagName("lib").item(0).getTextContent();
                    String soft = fstElmnt.getElementsByTagName("soft").item(0).getTextContent();
                    versions.addVersion(lib, soft);
                }
                // Attribute index 0 is stored as the display name that installedP11 reports for
                // found files.
                versions.setCspName(nodeLst.item(i).getAttributes().item(0).getNodeValue());
                // When two p11 elements give the same file name, the later one replaces the
                // earlier.
                P11s.put(p11, versions);
                
            }
       }catch(ParserConfigurationException parserConfigurationException){
          parserConfigurationException.printStackTrace();
      }catch(SAXException sAXException){
          sAXException.printStackTrace();
      }catch(IOException iOException){
          iOException.printStackTrace();
      }
        Debug.log("out");
    }
    
    public HashMap<String,String> installedP11(){
        Debug.log("in");
        HashMap<String,String> foundP11 = new HashMap<>();
        
        String sysdir = System.getenv("WINDIR") + "\\System32";
        String sysdir64 = System.getenv("WINDIR") + "\\SysWOW64";
        for(Map.Entry<String,P11Versions> entry : P11s.entrySet()) {
            String dll = entry.getKey();

            P11Versions versions = entry.getValue();
            String filename = sysdir + "\\" + dll;
            File f = new File(filename);
            // Both folders are checked, and the full path is the key, so a library present in both
            // folders yields two entries.
            if(f.exists()){
                foundP11.put(filename,versions.getCspName());
            }
            filename = sysdir64 + "\\" + dll;
            f = new File(filename);
            if(f.exists()){
                foundP11.put(filename,versions.getCspName());
            }
        }
        // A fixed library path is probed in addition to the names from the XML.
        String filename = System.getenv("PROGRAMFILES") + "\\Gemalto\\Classic Client\\BIN\\gclib.dll";
        File f = new File(filename);
        if(f.exists()){
                foundP11.put(filename,"Gemalto CSP");
        }
        Debug.log("out");
        return foundP11;
    }
    
    public  HashMap<String,P11Versions> getP11s(){
        return P11s;
    }
    public P11Versions getP11(String dll){
        // This name is an alias: it is answered with the entry stored under a different file name.
        if(dll.equals("AdvantisPKCS11.dll")){
            return P11s.get("AdvantCSP.dll");
        }
        return P11s.get(dll);
    }
}
