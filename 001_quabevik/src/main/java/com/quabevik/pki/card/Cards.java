package com.quabevik.pki.card;

import com.quabevik.debug.Debug;
import com.quabevik.pki.cspinfo.CSPinfo;
import com.quabevik.pki.cspinfo.CSPsinfo;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the cards found through the PKCS#11 libraries mapped from the readers' ATRs. p11s,
 * loadedp11s and modules are parallel arrays: index i refers to the same library in all three.
 */
public class Cards {
	/** array that contains the card objects for a specific pc */
	private ArrayList cards;
	private CSPsinfo myCSPsinfo;
	/** array of Pkcs#11 paths */
	private String[] p11s;
	/** array used to track loaded modules*/
	private boolean[] loadedp11s;
	/** array of pkcs11 modules*/
	private Module[] modules;
	/** array of ATRs */
	private String[] atrs;

	
	public Cards(boolean scanCertificates) throws Exception {
		Debug.log("in"); 
	    try {
	    	
	    	myCSPsinfo= new CSPsinfo();
            cards = new ArrayList();
            p11s = myCSPsinfo.sgetP11sfromATRs();
            atrs = myCSPsinfo.getATRs();
            // With no library mapped from any ATR, construction fails and no modules are loaded.
            if (p11s.length<=0)
            {
            	throw new Exception("No se han detectado tarjetas en el sistema");
            } else 
            {
            	loadedp11s = new boolean[p11s.length];
            	modules = new Module[p11s.length];
            	initP11Modules();
	            loadCards();
            }
            Debug.log("out");
	    } catch (Exception e)
	    {
	        Debug.log("Exception:" + e.getLocalizedMessage());
	    	throw e;
	    }
	
	}
	

	/**
	 * Releases the PKCS#11 modules when this object is collected, if that has not already been
	 * done.
	 */
	@Override
	protected void finalize()
	{
		finalizeP11Modules();
	}
	
	/**
	 * Inits the pkcs#11 modules. if already initializated does nothing. If first time it will be initialized and loadedp11s array will be updated.
	 * @throws Exception
	 */
	private void initP11Modules() throws Exception
	{
		Debug.log("in");
    	for (int i=0; i<p11s.length;i++)
    	{
    		try{
    			if (!loadedp11s[i])
    			{
    		        Debug.log("loading: "+p11s[i]+" ");
    		        try{
    		        	modules[i] = Module.getInstance(p11s[i]);
    		        	modules[i].initialize(null);
    		        } catch (Exception e )
    		        {
    		        	// A library that was already initialized in this process counts as loaded
    		        	// rather than as an error.
    		        	if (e.getLocalizedMessage().equals("CKR_CRYPTOKI_ALREADY_INITIALIZED"))
    		        	{
    			        	Debug.log("CKR_CRYPTOKI_ALREADY_INITIALIZED");
    		        	} else
    		        	{
    		        		throw e;	
    		        	}
    		        	
    		        }
    		        // Set only after a successful or already-done initialization, so
    		        // finalizeP11Modules closes only these modules.
    		        loadedp11s[i] = true;
    			}
    	        
    		} catch (Exception e ){
		        Debug.log("Exception: " + e.getLocalizedMessage());
    			// A failure whose message names the library path is logged and skipped.
    			// loadedp11s[i] stays false, so getP11NotLoaded reports that library. Any other
    			// failure aborts the whole initialization.
    			if (!e.getLocalizedMessage().contains(p11s[i])){
    				throw e;
    			}
    		}
    	}
    	Debug.log("out");
	}
	
	/**
	 * Unloads and finalizes the modules. It also unlinks the cards.
	 */
	public void finalizeP11Modules()
	{
		Debug.log("in");
    	
    	for (int i=0; i<p11s.length;i++)
    	{
    		try{
		        if (loadedp11s[i])
		        {
					Debug.log("closing: "+p11s[i]);
		    	    // If finalizing fails, the error is only logged and loadedp11s[i] stays true.
		    	    modules[i].finalize(null);
		    	    loadedp11s[i]= false;
		        }
    		} catch(TokenException te)
    		{
    			Debug.log("Exception: " + te.getLocalizedMessage());
    		}
    	}
    	
    	// This sets cards and modules to null. Callers that read cards afterwards need reloadCards
    	// first.
    	unlink();
    	Debug.log("out");
	}
	
	/**
	 * Loads all Cards that are found by Pkcs11 modules.
	 * @return boolean - always {@code true}.
	 * @throws Exception pkcs11 exceptions that hasn't been wraped.
	 */
    private boolean loadCards() throws Exception
    {
        for (int i = 0; i < p11s.length; i++) {

        	if (modules[i] != null)
        	{
                loadCardsFromP11(modules[i], p11s[i]);
        	}

        }
        
    	return true;
    }

    /**
     * Fills the cards array with the smart cards found by the given P11 module.
     * @param pkcs11Module
     * @param pkcs11dll
     * @return {@code false} if a problem occurred while loading the cards.
     */
    private boolean loadCardsFromP11(Module pkcs11Module, String pkcs11dll)
    {
    	Slot[] slots;
		try {
	    	// Passing true returns only slots with a token present, so empty readers do not shift
	    	// the pairing with the ATRs.
	    	slots = pkcs11Module.getSlotList(true); //token present are needed
	        Debug.log("Found " + slots.length + " slots");
	        // the ATRs of the readers whose cards this module serves, in the readers' order
	        ArrayList<String> p11atrs = new ArrayList<String>();
	        // Gets one entry per reader ATR whose CSP maps to this library. Duplicate ATRs are
	        // kept, so each reader still lines up with its slot.
	        for (int j = 0; j < atrs.length; j++)
	        	if (pkcs11dll.equals(myCSPsinfo.getCSPinfofromATR(atrs[j]).getP11name()))
	        		p11atrs.add(atrs[j]);
    		// Slots and ATRs are paired by index, so this relies on the module listing its
    		// token-bearing slots in the same order as the readers. The loop stops at the shorter
    		// list: with 3 slots and 2 matching ATRs, only the first 2 slots are used.
    		for (int i = 0; i < slots.length && i < p11atrs.size(); i++)
		    {                
				Debug.log("Intentando con slot: " + slots[i].getSlotID());
                CSPinfo cspinfo = myCSPsinfo.getCSPinfofromATR(p11atrs.get(i));
    			Token token = slots[i].getToken();
    			try 
    			{
    				
    				// Only for the Advantis library, tokens from another manufacturer are
    				// rejected. The catch below returns false, which ends loading for the rest of
    				// this module's slots.
    				if (pkcs11dll.equals("AdvantisPKCS11.dll") && !token.getTokenInfo().getManufacturerID().trim().equals("SERMEPA")){
    					//discard cards that are not from SERMEPA
    					throw new TokenException("CKR_TOKEN_NOT_RECOGNIZED");
    				}
    				if (!addCard(token, cspinfo, p11atrs.get(i)))
			    	{
    					System.gc();
    					return false;
			    	}    				
    			} catch(TokenException te)
    			{
    				Debug.log("Exception: " + te.getLocalizedMessage());
    				return false;
    			}
    			
		    }
	    } catch (Exception e) {
	        Debug.log("Exception: " + e.getLocalizedMessage());
	    	return false;
	    }
	    System.gc();
	    return true;
    }
	
	/**
	 * reload the smart cards found on the PC.
	 */
    private boolean reloadCards() throws Exception
    {
		Debug.log("in");
		// Every module is closed and unlinked before the rebuild, so Card objects handed out
		// earlier belong to the old modules. Unlike the constructor, finding no library is not an
		// error here: cards is left as an empty list.
		finalizeP11Modules();
		try {
	    	cards = new ArrayList();
	    	p11s = myCSPsinfo.sgetP11sfromATRs();
	    	atrs = myCSPsinfo.getATRs();
	    	if (p11s.length>0)
	    	{
	    		loadedp11s = new boolean[p11s.length];
	    		modules = new Module[p11s.length];
            	initP11Modules();
	            loadCards();
	    	}	        
		} catch (Exception e)
		{
	        Debug.log("Exception: " + e.getLocalizedMessage());
	    	throw e;
		}
		Debug.log("out");
        return true;
    }
    
    
    /**
     * Reloads the cards and returns the info of all of them as a string.
     * @return String
     * @throws Exception
     */
    public String getInfo() throws Exception 
    {
		Debug.log("in");
    	String result = null;
    	try {
    		// Always rescans the readers, so the text reflects the cards present right now.
    		reloadCards();
    		result = toString();
    	} catch (Exception e)
    	{
    		throw e;
    	}
    	Debug.log("out: " + result);
    	return result;
    }
    
    /**
     * Check if there is an UNINITIALIZED Token. 
     * @return true if there is an uninitialized card.
     * @throws Exception
     */
    public boolean existUninitializedToken() throws Exception
    {
		Debug.log("in");    	
    	Card ci;
		try {
			// cards is null after finalizeP11Modules; in that case the list is rebuilt before
			// searching.
			if (cards == null)
			{
				reloadCards();
			}
			for(Iterator it = cards.iterator(); it.hasNext();) 
			{
		        ci=(Card)it.next();
		        if (!ci.isInitialized())
		        {
		        	Debug.log("out: found!");
		        	return true;
		        }
			}
		} catch (Exception e) 
		{
			Debug.log(e.getLocalizedMessage());
			throw e;
		}
		Debug.log("out: no card found");
		return false;
    }
    
	/**
	* Check if the SN is present in any card belonging to this eP11.
	* @return true if SN present.
	* @throws Exception throwed if the function has any problem reading the serial numbers of the certificates in the card.
	*/
	public boolean ExisteSN(String SN) throws Exception
	{
		Debug.log("in");
	    Card ci;
	    boolean found = false;
	    ArrayList serials;
	    try 
	    {
	    	for(Iterator it = cards.iterator(); it.hasNext() && !found;) 
	    	{
	    		ci=(Card)it.next();
	    		serials = ci.getSerialNumbersFromCard();
	    		if (serials != null && serials.contains(SN))
	    		{
	    			found = true;
	    		}
	    	}
	    } catch (Exception e)
	    {
	    	Debug.log(e.getLocalizedMessage());
	    	// Any failure while reading serials is reported as SERIAL_NOT_FOUND instead of
	    	// returning false. The loop stops at the first card that holds the serial.
	    	throw new Exception("SERIAL_NOT_FOUND");
	    } 
	    if (found == true)  
	    {
	    	Debug.log("out: Serial found");
	    	return true;
	    } else
	    {
	    	Debug.log("out: Serial not found");
	    	return false;
	    }
	} 
	
    /**
     * Adds a card to the Card array
     * @param token
     * @param cspinfo
     * @param atr
     * @return boolean true if card has added successfully
     * @throws Exception
     */
    private boolean addCard(Token token, CSPinfo cspinfo, String atr) throws Exception
    {
	        //if card has not been initialized or it is, create a card 
        try 
        {
        	//skip tokens manufactured by A.E.T. on bit4id and Gemalto modules
        	boolean add = true;
        	// For bit4 libraries or Gemalto CSPs, tokens whose manufacturer contains "a.e.t." are
        	// left out. The method still returns true, so the remaining slots are still loaded.
        	if (cspinfo.getP11name().contains("bit4") || cspinfo.getCSPname().toLowerCase().contains("gemalto"))
        	{
    			if (token.getTokenInfo().getManufacturerID().toLowerCase().contains("a.e.t."))
    			{
    				add = false;
    			}
        	}
        	if (add)
        	{
            	cards.add(new Card(token, cspinfo, atr));
                     	
        	}

        	return true;
        } catch (TokenException e)
        {
	        Debug.log("Exception: " + e.getLocalizedMessage());
	        /*skip if the token isn't recognized*/
	        if (e.getLocalizedMessage().equals("CKR_TOKEN_NOT_RECOGNIZED"))
	        {
	        	return true;
	        }
        	throw e;
        } catch (Exception e) {
        	throw e;
        }
 
    	
    }

    /**
     * Returns the first UNITIALIZED Card found in the array 
     * @return Card
     * @throws Exception
     */
    public Card getInitializableCards() throws Exception 
    {
        Card ci;
        for(Iterator it = cards.iterator();it.hasNext();) 
        {
            ci=(Card)it.next();
            if (!ci.isInitialized())
            {
                return ci;
            }
        }
        throw new Exception("NOT_FOUND_INITIALIZABLE_CARDS");
    }
    
    /**
     * Returns the first UNITIALIZED Card in specific slot found in the array 
     * @return Card
     * @throws Exception
     */
    public Card getInitializableCards(String slot_id) throws Exception 
    {
        Card ci;
        String tmp;
        for(Iterator it = cards.iterator();it.hasNext();) 
        {
            ci=(Card)it.next();
            // The slot id is compared in its decimal string form, so slot_id must be given the
            // same way, e.g. "1".
            tmp = String.valueOf(ci.getToken().getSlot().getSlotID());
            if (slot_id.equals(tmp) && !ci.isInitialized())
            {
                return ci;
            }
        }
        throw new Exception("NOT_FOUND_INITIALIZABLE_CARDS");
    }

    /**
     * call deleteOrphanP11Objects for every Card Object found in the array.
     * @throws Exception
     */
    public void deleteOrphanP11Objects() throws Exception
    {
		Debug.log("in");
    	Card ci;
    	try 
    	{
	        for(Iterator it = cards.iterator(); it.hasNext();) 
	        {
	            ci=(Card)it.next();
	            ci.deleteOrphanObjects();
	        }
    	} catch (Exception e){
    		throw e;
    	}
		Debug.log("out");
    }
    
    /**
     * call deleteOrphanP11Objects specific Card Objects from the array.
     * @param slot_id
     * @throws Exception
     */
    public void deleteOrphanP11Objects(String slot_id) throws Exception
    {
		Debug.log("in");
    	Card ci;
    	String tmp;
    	try 
    	{
	        for(Iterator it = cards.iterator(); it.hasNext();) 
	        {
	            ci=(Card)it.next();
	            tmp = String.valueOf(ci.getToken().getSlot().getSlotID());
	            if (slot_id.equals(tmp))
	            {
		            ci.deleteOrphanObjects();
	            }
	        }
    	} catch (Exception e){
    		throw e;
    	}
		Debug.log("out");
    }
    
    /**
     * Returns the first User Card Found in the array
     * @return Card
     * @throws Exception
     */
    public Card getUserCard() throws Exception
    {
		Debug.log("in");
    	Card ci;
        for(Iterator it = cards.iterator(); it.hasNext();) 
        {
            ci=(Card)it.next();
            // A user card is any card without an operator certificate.
            if (!ci.hasOperatorCert())
            {
        		Debug.log("out");
                return ci;
            }
        }
        Debug.log("User card not found");
		Debug.log("out");
        throw new Exception("User card not found");
    }
    
    /**
     * Returns the first User Card Found in the array that it is in the SLOT indicated by parameter.
     * @param slot_id
     * @return Card
     * @throws Exception
     */
    public Card getUserCard(String slot_id) throws Exception
    {
		Debug.log("in");
    	Card ci;
    	String tmp;
        for(Iterator it = cards.iterator(); it.hasNext();) 
        {
            ci=(Card)it.next();
            tmp = String.valueOf(ci.getToken().getSlot().getSlotID());
            if (!ci.hasOperatorCert() && slot_id.equals(tmp))
            {
        		Debug.log("out");
                return ci;
            }
        }
        Debug.log("User card not found");
		Debug.log("out");
        throw new Exception("User card not found");
    }
    
    /**
     * Returns the first Oper Card Found in the array
     * @return Card
     * @throws Exception
     */
    public Card getOperCard() throws Exception
    {
		Debug.log("in");
    	Card ci;
        for(Iterator it = cards.iterator(); it.hasNext();) 
        {
            ci=(Card)it.next();
            if (ci.hasOperatorCert())
            {
                return ci;
            }
        }
        Debug.log("Operator card not found");
		Debug.log("out");
        throw new Exception("Operator card not found");
    }
    
    /**
     * return all the card info converted to string
     * @return String
     */
    @Override
    public String toString()
    {
        Card ci;        
        String result = "";
        int i = 0;
        
        for(Iterator it = cards.iterator(); it.hasNext();) 
        {
            ci=(Card)it.next();
            result += "Tarjeta " + i + ": " + ci.toString() + "\n";
            i++;
        }
        // An empty card list gives a fixed message instead of an empty string.
        if (result.equals(""))
        {
        	result = "No se ha encontrado ninguna tarjeta"; 
        }
        
        return result;
        
    }
    
    /**
     * Returns the 1st Card Found in the array
     * @return Card
     * @throws Exception
     */
    public Card getCard() throws Exception
    {
		Debug.log("in");
    	Card ci;
        for(Iterator it = cards.iterator(); it.hasNext();) 
        {
            // Returns the first card in load order. An empty list falls through to the exception.
            ci = (Card)it.next();
            return ci;

        }
		Debug.log("out");
        throw new Exception("No se ha encontrado ninguna tarjeta");
 
    }

    /**
     * return cards array
     * @return ArrayList
     */
    public ArrayList getCards()
    {
    	return cards;
    }

    /**
     * Returns the Card Found in the array that it is in the SLOT indicated by parameter.
     * @param slot_id
     * @return Card
     * @throws Exception
     */
    public Card getCard(String slot_id) throws Exception
    {
		Debug.log("in");
    	Card card;
    	String tmp;
        for(Iterator it = cards.iterator(); it.hasNext();) 
        {
            card =(Card) it.next();
            tmp = String.valueOf(card.getToken().getSlot().getSlotID());
            if (slot_id.equals(tmp))
            {
                return card;
            }
        }
		Debug.log("out");
        throw new Exception("No se ha encontrado ninguna tarjeta");
    }
    


    
	/**
	 * Unlink the Cards and Modules objects
	 */
    private void unlink()
    {
    	modules = null;
    	cards = null;
    	System.gc();
    }
    
    /**
     * Return an ArrayList with the libraries that are not loaded. 
     * @return ArrayList
     */
    public ArrayList<String> getP11NotLoaded()
    {
    	ArrayList<String> notloaded = new ArrayList();
    	// This reflects the last initialization. After finalizeP11Modules every entry is false, so
    	// all libraries are listed.
    	for (int i=0;i<loadedp11s.length;i++)
    	{
    		if (!loadedp11s[i])
    		{
    			notloaded.add(p11s[i]);
    		}
    	}
    	return notloaded;
    }
}
