/*
 * Maps smart-card ATRs to CSP names and p11 names using the CSPs.xml resource. The constructor
 * parses that resource once into an array of CSPinfo entries, each holding parallel ATR, mask and
 * description arrays. The public scan methods list the readers of the default javax.smartcardio
 * TerminalFactory, connect to each card only to read its ATR and disconnect, hex-encode the ATR
 * and look it up in that array, where the first match in file order wins. Results come back as a
 * Vector's bracketed string or as an array, and compareATR applies the same masked rule to a
 * single pair.
 */
package com.quabevik.pki.cspinfo;

import com.quabevik.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Vector;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CSPsinfo {
	/**
	 * Filled by loadXML in the document order of the card elements and scanned in that order by
	 * every lookup. It stays null if one of the parse errors caught in loadXML occurs, since all
	 * of them are thrown before it is assigned.
	 */
	private CSPinfo CSPs[];
	
	public CSPsinfo() {
		Debug.log("in");
		loadXML("CSPs.xml");
		Debug.log("out");
	}
	
	private void loadXML(String xmlFile) {
	    try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // no external entities are resolved while parsing
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // getResourceAsStream resolves the name relative to this class's package.
	        Document doc = db.parse(this.getClass().getResourceAsStream(xmlFile));
	        doc.getDocumentElement().normalize();
	        NodeList nodeLst = doc.getElementsByTagName("card");
	        
	        CSPs = new CSPinfo[nodeLst.getLength()];
	        for (int i = 0; i < nodeLst.getLength(); i++) {
	        	CSPs[i] = new CSPinfo();
	        	// Attributes are read by position, not by name: index 0 is the CSP name, and the
	        	// index of the p11 name depends on os.name.
	        	CSPs[i].setCSPname(nodeLst.item(i).getAttributes().item(0).getNodeValue());
	        	if (System.getProperty("os.name").equals("Mac OS X")) {
		        	try {
		        		// When the element has fewer than four attributes, item(3) returns null,
		        		// getNodeValue throws, and the catch falls back to index 1; the Linux
		        		// branch does the same with index 2.
		        		CSPs[i].setp11name(nodeLst.item(i).getAttributes().item(3).getNodeValue());
		        	} catch(Exception e) {
		        		CSPs[i].setp11name(nodeLst.item(i).getAttributes().item(1).getNodeValue());
		        	}
	        	} else if (System.getProperty("os.name").toLowerCase().contains("linux")) {
	        		try {
		        		CSPs[i].setp11name(nodeLst.item(i).getAttributes().item(2).getNodeValue());
		        	} catch(Exception e) {
		        		CSPs[i].setp11name(nodeLst.item(i).getAttributes().item(1).getNodeValue());
		        	}
	        	} else {
	        		CSPs[i].setp11name(nodeLst.item(i).getAttributes().item(1).getNodeValue());
	        	}
	        	NodeList atrLst = ((Element) nodeLst.item(i)).getElementsByTagName("atr");
	        	int atr_number=atrLst.getLength();
	        	// The three arrays are sized to the atr count and filled together, so index j in
	        	// each refers to the same atr element.
	        	CSPs[i].setAtr(new String[atr_number]);
	        	CSPs[i].setAtrmask(new String[atr_number]);
	        	CSPs[i].setDescription(new String[atr_number]);
	        	String description="";
	        	for(int j = 0; j < atrLst.getLength();j++) {
	        		Node fstNode = atrLst.item(j);
	        		Element fstElmnt = (Element) fstNode;
	        		NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("value");
	        		Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
	        		NodeList fstNm = fstNmElmnt.getChildNodes();
	        		
	        		// The value element and its text are required; an atr without them throws
	        		// NullPointerException, which none of the catch clauses below handle, so the
	        		// constructor fails.
	        		CSPs[i].setAtr(j,new String(fstNm.item(0).getNodeValue()));
	        		fstNmElmntLst = fstElmnt.getElementsByTagName("mask");
	        		// A missing mask is stored as an empty string, which the lookups treat as a
	        		// request for exact equality.
	        		CSPs[i].setAtrmask(j,new String(""));
	        		if (fstNmElmntLst.getLength()>0) {
	        			fstNmElmnt = (Element) fstNmElmntLst.item(0);
	        			fstNm = fstNmElmnt.getChildNodes();
	        			CSPs[i].setAtrmask(j,new String(fstNm.item(0).getNodeValue()));
	        		}
	        		fstNmElmntLst = fstElmnt.getElementsByTagName("name");
	        		description="";
	        		if (fstNmElmntLst.getLength()>0) {
	        			// A missing name element leaves an empty description, reset for each atr
	        			// so no value carries over from the previous one.
	        			description=fstNmElmntLst.item(0).getTextContent();
	        		}
	        		CSPs[i].setDescription(j,description);
	        	}
	        }
 	       
	    }catch (ParserConfigurationException parserConfigurationException) {
	        parserConfigurationException.printStackTrace();
	    }catch (SAXException sAXException) {
	        sAXException.printStackTrace();
	    }catch (IOException iOException) {
	        iOException.printStackTrace();
	    }
	}
	/**
	 * Only entries with the same length as ATR are compared. With a mask, characters where the
	 * mask has '0' are zeroed in both strings and the rest must match: ATR "3b8f", entry "3b80"
	 * and mask "fff0" zero the last character and match. Without a mask the strings must be equal,
	 * and both cases are case-sensitive. With no match the result is a new CSPinfo that this
	 * method sets nothing on.
	 */
	public CSPinfo getCSPinfofromATR(String ATR) {
		CSPinfo result = new CSPinfo();
		for (int i=0;i<CSPs.length;i++) 
			for(int j = 0; j < CSPs[i].getAtr().length; j++)
				if (CSPs[i].getAtr()[j].length()==ATR.length()) {
					if (!CSPs[i].getAtrmask()[j].isEmpty()) {
						byte[] baGivenATR = ATR.getBytes();
						byte[] baSystemATR = CSPs[i].getAtr()[j].getBytes();
						byte[] baMask = CSPs[i].getAtrmask()[j].getBytes();
						
						String SmaskedGivenATR=""; String SmaskedSystemATR="";
						byte[] maskedgivenatr=new byte[ATR.length()];
						byte[] maskedsystematr=new byte[ATR.length()];
						// The mask is indexed at every position of ATR, so a mask shorter than the
						// ATR throws ArrayIndexOutOfBoundsException.
						for (int k=0; k < baGivenATR.length;k++) {
						    if ((char)baMask[k] != '0'){
						    	maskedgivenatr[k]=baGivenATR[k];
						    	maskedsystematr[k]=baSystemATR[k];
						    }
						    else {
						    	maskedgivenatr[k]=0;
						    	maskedsystematr[k]=0;
						    }
						}
						// Hex-encoding both masked arrays and comparing the strings gives the same
						// outcome as comparing the arrays byte by byte.
						SmaskedGivenATR=byteArrayToHexString(maskedgivenatr);
						SmaskedSystemATR=byteArrayToHexString(maskedsystematr);
						if (SmaskedGivenATR.equals(SmaskedSystemATR))
							return CSPs[i];
					} else {
						if (CSPs[i].getAtr()[j].equals(ATR))
							return CSPs[i];
					}
				}
		return result;
	}
	/**
	 * Same matching as getCSPinfofromATR, but returns the matched entry's p11 name, or an empty
	 * string, which the callers treat as not found.
	 */
	private String getP11infofromATR(String ATR) {
		String result = "";
		for (int i=0;i<CSPs.length;i++) 
			for(int j = 0; j < CSPs[i].getAtr().length; j++)
				if (CSPs[i].getAtr()[j].length()==ATR.length()) {
					if (!CSPs[i].getAtrmask()[j].isEmpty()) {
						byte[] baGivenATR = ATR.getBytes();
						byte[] baSystemATR = CSPs[i].getAtr()[j].getBytes();
						byte[] baMask = CSPs[i].getAtrmask()[j].getBytes();
						
						String SmaskedGivenATR=""; String SmaskedSystemATR="";
						byte[] maskedgivenatr=new byte[ATR.length()];
						byte[] maskedsystematr=new byte[ATR.length()];
						for (int k=0; k < baGivenATR.length;k++) {
						    if ((char)baMask[k] != '0'){
						    	maskedgivenatr[k]=baGivenATR[k];
						    	maskedsystematr[k]=baSystemATR[k];
						    }
						    else {
						    	maskedgivenatr[k]=0;
						    	maskedsystematr[k]=0;
						    }
						}
						SmaskedGivenATR=byteArrayToHexString(maskedgivenatr);
						SmaskedSystemATR=byteArrayToHexString(maskedsystematr);
						if (SmaskedGivenATR.equals(SmaskedSystemATR))
							return CSPs[i].getP11name();
					} else {
						if (CSPs[i].getAtr()[j].equals(ATR))
							return CSPs[i].getP11name();
					}
				}
		return result;
	}
	public  String getCSPsfromATRs() throws Exception {
		Debug.log("in");
		// This local list shadows the CSPs field; getCSPinfofromATR still reads the field.
		Vector<String> CSPs = new Vector<String>();
		TerminalFactory factory = TerminalFactory.getDefault();
		 
		try {
			List<CardTerminal> lectores = factory.terminals().list();
		    for (int i = 0; i < lectores.size(); i++) {
		    	final CardTerminal lector = lectores.get(i);
		    	try {
		    		// When os.name contains "mac" the method connects even if isCardPresent
		    		// reports no card; a failed connect then just skips that reader.
		    		if (lector.isCardPresent() || System.getProperty("os.name").toLowerCase().contains("mac"))
		    			try {
		    				// connect("*") accepts any protocol; a failure is logged and turned
		    				// into null inside the privileged block, so continue skips the reader
		    				// instead of ending the scan.
		    				final Card card = (Card)AccessController.doPrivileged(new PrivilegedAction() {
		    				    public Object run() {
		    				    	try {
		    							return lector.connect("*");
		    						} catch (Exception ex) {
		    							Debug.log("Excepcion: "+ex.getLocalizedMessage());
		    						    return null;
		    						}
		    				    }
		    				});
		    				if (card == null) continue;

		    				ATR myatr = card.getATR();
		    				AccessController.doPrivileged(new PrivilegedAction() {
		    				    public Object run() {
		    				        try {
		    							// disconnect(true) resets the card after its ATR has been
		    							// read; a failure here is only logged.
		    							card.disconnect(true);
		    						} catch (Exception ex) {
		    							Debug.log("Excepcion: "+ex.getLocalizedMessage());
		    						}
		    				        return null;
		    				    }
		    				});
		    				
		    				Debug.log("ATR: \"" + byteArrayToHexString(myatr.getBytes()));
		    				// byteArrayToHexString yields lowercase hex, so XML atr values must be
		    				// lowercase to match. An unmatched card adds nothing, and a CSP
		    				// matched by several cards is added once.
		    				String foundCSP = getCSPinfofromATR(byteArrayToHexString(myatr.getBytes())).getCSPname();
		    				if (!foundCSP.isEmpty()&&(!CSPs.contains(foundCSP)))
		    				{
		    					CSPs.addElement(foundCSP);
		    				}
		    			}
		                catch(Exception c) {
		                	// Any failure from the connect through the lookup is replaced by a
		                	// generic Exception, so callers see the original type only in the log.
		                	Debug.log("Excepcion: "+c.toString());
		                	throw new Exception("No hay conexion con la tarjeta o token");
		                }
		    	} catch(CardException c) {
		    		// Only isCardPresent can reach this handler, since the inner block catches
		    		// everything; the outer handler covers the terminal listing.
		    		Debug.log("Excepcion: "+c.toString());
		    		throw new Exception("No se ha encontrado una tarjeta o token");
		    	}
		    }
		} catch (CardException c) {
			Debug.log("Excepcion: "+c.toString());
			throw new Exception("No se ha encontrado un token o lector");
		}

		Debug.log("out: " + CSPs.toString());
		
		

		// Returns Vector.toString, such as "[A, B]", or "[]" when no known card is found.
		return CSPs.toString();
	}
	/**
	 * Same scan as getCSPsfromATRs, collecting distinct p11 names instead of CSP names.
	 */
	public  String getP11sfromATRs() throws Exception {
		Debug.log("in");
		Vector<String> P11s = new Vector<String>();
		TerminalFactory factory = TerminalFactory.getDefault();
		 
		try {
			List<CardTerminal> lectores = factory.terminals().list();
		    for (int i = 0; i < lectores.size(); i++) {
		    	final CardTerminal lector = lectores.get(i);
		    	try {
		    		if (lector.isCardPresent() || System.getProperty("os.name").toLowerCase().contains("mac"))
		    			try {
		    				final Card card = (Card)AccessController.doPrivileged(new PrivilegedAction() {
		    				    public Object run() {
		    				    	try {
		    							return lector.connect("*");
		    						} catch (Exception ex) {
		    							Debug.log("Excepcion: "+ex.getLocalizedMessage());
		    						    return null;
		    						}
		    				    }
		    				});
		    				if (card!=null) {
			    				ATR myatr = card.getATR();
			    				AccessController.doPrivileged(new PrivilegedAction() {
			    				    public Object run() {
			    				        try {
			    							card.disconnect(true);
			    						} catch (Exception ex) {
			    							Debug.log("Excepcion: "+ex.getLocalizedMessage());
			    						}
			    				        return null;
			    				    }
			    				});
			    				
			    				Debug.log("ATR: \"" + byteArrayToHexString(myatr.getBytes()));
			    				String foundP11 = getP11infofromATR(byteArrayToHexString(myatr.getBytes()));
			    				if (!foundP11.isEmpty()&&(!P11s.contains(foundP11)))
			    				{ 
			    					P11s.addElement(foundP11);
			    				}
		    				}
		    			}
		                catch(Exception c) {
		                	Debug.log("Excepcion: "+c.toString());
		                	throw new Exception("No hay conexion con la tarjeta o token");
		                }
		    	} catch(CardException c) {
		    		Debug.log("Excepcion: "+c.toString());
		    		throw new Exception("No se ha encontrado una tarjeta o token");
		    	}
		    }
		} catch (CardException c) {
			Debug.log("Excepcion: "+c.toString());
			throw new Exception("No se ha encontrado un token o lector");
		}

		Debug.log("out: " + P11s.toString());
		
		

		return P11s.toString();
	}
	/**
	 * Turns the bracketed list back into an array: "[a, b]" becomes "a,b" and then {"a", "b"}.
	 * Every space is removed, including any inside a name, and "[]" gives an empty array rather
	 * than one empty string.
	 */
	public String[] sgetP11sfromATRs() throws Exception {
		try {
			String aux=getP11sfromATRs();
			aux=aux.replace("[","");
			aux=aux.replace("]","");
			aux=aux.replace(" ","");
			String[] result=aux.split(",");
			if ((result.length==1)&&(result[0].isEmpty()))
				result = new String[]{};

			return result;
		} catch (Exception e) {
			throw e;
		}
		
	}
	/**
	 * Writes each byte as two lowercase hex digits, padding values below 16 with a zero, so {0x3B,
	 * 0x0F} gives "3b0f". The stream yields each byte as 0 to 255, so negative bytes never produce
	 * sign-extended digits.
	 */
	private static String byteArrayToHexString(byte[] ba) {
		   String bahs="";
		   int leido;
		   ByteArrayInputStream input = new ByteArrayInputStream(ba);
		   
		   leido=input.read();
		   while (leido!=-1) {
			   String cadAux=Integer.toHexString(leido);
			   if (cadAux.length()<2)
				   bahs+="0";
			   bahs+=cadAux;
			   leido=input.read();
		   }			   	   
		   return bahs;
	   } 
	/**
	 * Unlike the other scans, this one connects only when isCardPresent is true on every OS. It
	 * keeps duplicates and returns the hex ATRs of cards that have a p11 entry.
	 */
	public String[] getATRs() throws Exception {
		Debug.log("in");
		Vector<String> atrs = new Vector<String>();
		TerminalFactory factory = TerminalFactory.getDefault();
		 
		try {
			List<CardTerminal> lectores = factory.terminals().list();
		    for (int i = 0; i < lectores.size(); i++) {
		    	final CardTerminal lector = lectores.get(i);
		    	try {
		    		if (lector.isCardPresent())
		    			try {
		    				final Card card = (Card)AccessController.doPrivileged(new PrivilegedAction() {
		    				    public Object run() {
		    				    	try {
		    							return lector.connect("*");
		    						} catch (Exception ex) {
		    							Debug.log("Excepcion: "+ex.getLocalizedMessage());
		    						    return null;
		    						}
		    				    }
		    				});
		    				if (card == null) continue;

		    				ATR myatr = card.getATR();
		    				AccessController.doPrivileged(new PrivilegedAction() {
		    				    public Object run() {
		    				        try {
		    							card.disconnect(true);
		    						} catch (Exception ex) {
		    							Debug.log("Excepcion: "+ex.getLocalizedMessage());
		    						}
		    				        return null;
		    				    }
		    				});
		    				
		    				String atr=byteArrayToHexString(myatr.getBytes());
		    				Debug.log("ATR: \"" + atr);
		    				String foundP11 = getP11infofromATR(byteArrayToHexString(myatr.getBytes()));
		    				if (!foundP11.isEmpty())
		    				{ 
		    					atrs.addElement(atr);
		    				}
		    			}
		                catch(Exception c) {
		                	Debug.log("Excepcion: "+c.toString());
		                	throw new Exception("No hay conexion con la tarjeta o token");
		                }
		    	} catch(CardException c) {
		    		Debug.log("Excepcion: "+c.toString());
		    		throw new Exception("No se ha encontrado una tarjeta o token");
		    	}
		    }
		} catch (CardException c) {
			Debug.log("Excepcion: "+c.toString());
			throw new Exception("No se ha encontrado un token o lector");
		}

		Debug.log("out: " + atrs.toString());
		String aux=atrs.toString();
		aux=aux.replace("[","");
		aux=aux.replace("]","");
		aux=aux.replace(" ","");
		String[] result = aux.split(",");
		
		if ((result.length==1)&&(result[0].isEmpty()))
			result = new String[]{};

		return result;
	}
	/**
	 * Applies the lookups' rule to one pair: the lengths must be equal, an empty mask means exact
	 * equality, and otherwise characters where the mask has '0' are ignored.
	 */
	public boolean  compareATR(String ATR,String systemATR,String mask) {
		if (ATR.length()==systemATR.length()) {
			if (!mask.equals("")) {
				byte[] baGivenATR = ATR.getBytes();
				byte[] baSystemATR = systemATR.getBytes();
				byte[] baMask = mask.getBytes();
				
				String SmaskedGivenATR=""; String SmaskedSystemATR="";
				byte[] maskedgivenatr=new byte[ATR.length()];
				byte[] maskedsystematr=new byte[ATR.length()];
				for (int k=0; k < baGivenATR.length;k++) {
				    if ((char)baMask[k] != '0'){
				    	maskedgivenatr[k]=baGivenATR[k];
				    	maskedsystematr[k]=baSystemATR[k];
				    }
				    else {
				    	maskedgivenatr[k]=0;
				    	maskedsystematr[k]=0;
				    }
				}
				SmaskedGivenATR=byteArrayToHexString(maskedgivenatr);
				SmaskedSystemATR=byteArrayToHexString(maskedsystematr);
				if (SmaskedGivenATR.equals(SmaskedSystemATR))
					return true;
			} else {
				if (ATR.equals(systemATR))
					return true;
			}
		}
		return false;
	}
}
