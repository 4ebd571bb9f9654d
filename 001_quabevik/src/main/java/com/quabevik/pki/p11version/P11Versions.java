/*
 * Maps PKCS#11 library version strings to software version strings for one CSP name. A lookup
 * returns the queried key unchanged when no mapping exists.
 */
package com.quabevik.pki.p11version;

import java.util.HashMap;

public class P11Versions {
    private String cspname;
    private HashMap<String, String> versions;
        
    public P11Versions(){
        this.versions = new HashMap<>();
    }
    
    public void addVersion(String p11version, String softversion){
        // A repeated library version replaces the earlier mapping.
        this.versions.put(p11version, softversion);
    }
    
    // Falls back to the library version itself when no software version is mapped
    public String getVersion(String p11version){
        String softVersion = this.versions.get(p11version);
        if(softVersion == null){
            return p11version;
        }
        return softVersion;
    }

    public HashMap<String, String> getVersions() {
        // Returns the live map, so changes made through it alter later getVersion results.
        return versions;
    }

    public void setCspName(String cspname) {
        this.cspname = cspname;
    }
    
    public String getCspName(){
        return this.cspname;
    }
}
