/*
 * Stand-in for Sinadura's PdfSignaturePreferences (not served): what a PDF signature is made with.
 */
package net.esle.sinadura.core.model;

import com.itextpdf.text.Image;

import java.security.KeyStore;

public class PdfSignaturePreferences {

	private KsSignaturePreferences ksSignaturePreferences;
	private KeyStore ksCache;
	private String reason, location, timestampUrl, timestampUser, timestampPassword;
	private boolean visible, addOCSP;
	private int page, startX, startY, widht, height, certified;
	private Image image;

	public KsSignaturePreferences getKsSignaturePreferences() { return ksSignaturePreferences; }
	public void setKsSignaturePreferences(KsSignaturePreferences ksSignaturePreferences) { this.ksSignaturePreferences = ksSignaturePreferences; }
	public KeyStore getKsCache() { return ksCache; }
	public void setKsCache(KeyStore ksCache) { this.ksCache = ksCache; }
	public String getReason() { return reason; }
	public void setReason(String reason) { this.reason = reason; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public boolean getVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
	public int getStartX() { return startX; }
	public void setStartX(int startX) { this.startX = startX; }
	public int getStartY() { return startY; }
	public void setStartY(int startY) { this.startY = startY; }
	public int getWidht() { return widht; }
	public void setWidht(int widht) { this.widht = widht; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public Image getImage() { return image; }
	public void setImage(Image image) { this.image = image; }
	public int getCertified() { return certified; }
	public void setCertified(int certified) { this.certified = certified; }
	public String getTimestampUrl() { return timestampUrl; }
	public void setTimestampUrl(String timestampUrl) { this.timestampUrl = timestampUrl; }
	public String getTimestampUser() { return timestampUser; }
	public void setTimestampUser(String timestampUser) { this.timestampUser = timestampUser; }
	public String getTimestampPassword() { return timestampPassword; }
	public void setTimestampPassword(String timestampPassword) { this.timestampPassword = timestampPassword; }
	public boolean getAddOCSP() { return addOCSP; }
	public void setAddOCSP(boolean addOCSP) { this.addOCSP = addOCSP; }
}
