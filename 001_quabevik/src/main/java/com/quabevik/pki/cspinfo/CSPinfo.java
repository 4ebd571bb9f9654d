/*
 * Holds a CSP name, a P11 name and three string arrays (ATR, ATR mask, description), read and
 * written through plain getters and setters.
 */
package com.quabevik.pki.cspinfo;

public class CSPinfo {
	/**
	 * Starts as an empty string, while P11name and the arrays start null.
	 */
	private String CSPname=new String("");
	private String P11name;

	private String[] ATR;
	private String[] ATRMask;
	private String[] description;


	public CSPinfo() {
	}
	public String getCSPname() {
		return CSPname;
	}
	public String getP11name() {
		return P11name;
	}
	public void setCSPname(String CSPname) {
		this.CSPname = CSPname;
	}
	public void setp11name(String p11name) {
		P11name = p11name;
	}
	public String[] getAtr() {
		return ATR;
	}
	public void setAtr(String[] atr) {
		ATR = atr;
	}
	/**
	 * Needs setAtr(String[]) first with an array longer than i; otherwise the store throws.
	 */
	public void setAtr(int i, String myatr) {
		ATR[i]=myatr;
	}
	public String[] getAtrmask() {
		return ATRMask;
	}
	public void setAtrmask(String[] atrmask) {
		ATRMask = atrmask;
	}
	public void setAtrmask(int i,String myatrmask) {
		ATRMask[i]=myatrmask;
	}
	public String[] getDescription() {
		return description;
	}
	public String getDescription(int j) {
		return description[j];
	}
	public void setDescription(int j,String description) {
		this.description[j] = description;
	}
	public void setDescription(String[] description) {
		this.description = description;
	}


}
