/*
 * Describes a catalog entry before its full structure is loaded: name, code, thumbnail names and
 * URLs, the structure URL, numeric type, version, preview and expiry values, and download,
 * protection and updating flags. Apart from update(), which interprets a string flag, every method
 * stores or returns one field unchanged.
 */
package com.meldalia.android.beans;

public class CatalogPlaceholder {
	String catalogName;
	String catalogCode;
	String thumbBigName;
	String thumbName;
	String thumbUrl;
	String thumbBigUrl;
	String structureUrl;
	Number catalogType;
	/**
	 * Two version fields coexist: catalogVersion is a Number and version an Integer, and nothing
	 * in this class ties their values together.
	 */
	Number catalogVersion;
	Number lastPreview;
	Number expire;
	boolean restoreDownload;
	Integer version;
	/**
	 * Kept as text and read only through update(); no getter returns the raw string.
	 */
	String update;
	/**
	 * Defaults to false, as do restoreDownload and updating, until its setter runs.
	 */
	boolean isProtected;
	boolean updating;
	
	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	/**
	 * Returns true only when the stored text is exactly "1"; null, "0", "true" and " 1" all yield
	 * false.
	 */
	public boolean update(){
		if ((update != null) && ("1".equals(update))){
			return true;
		}
		return false;
	}
	
	public void setIsProtected(boolean isProt){
		this.isProtected = isProt;
	}
	
	public boolean getIsProtected(){
		return this.isProtected;
	}

	public void setUpdate(String up){
		this.update = up;
	}
	
	public void setUpdating(boolean updating){
		this.updating = updating;
	}
	
	public boolean getUpdating(){
		return updating;
	}

	public String getCatalogCode() {
		return catalogCode;
	}

	/**
	 * Integer allows null, so a caller that unboxes getVersion() into an int before this setter
	 * has run gets a NullPointerException.
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getVersion() {
		return version;
	}

	public void setCatalogCode(String catalogCode) {
		this.catalogCode = catalogCode;
	}
	
	public String getThumbName() {
		return thumbName;
	}
	public void setThumbName(String thumbName) {
		this.thumbName = thumbName;
	}
	public String getThumbBigName() {
		return thumbBigName;
	}
	public void setThumbBigName(String thumbBigName) {
		this.thumbBigName = thumbBigName;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	
	public String getThumbBigUrl() {
		return thumbBigUrl;
	}

	public void setThumbBigUrl(String thumbBigUrl) {
		this.thumbBigUrl = thumbBigUrl;
	}

	public String getStructureUrl() {
		return structureUrl;
	}
	public void setStructureUrl(String structureUrl) {
		this.structureUrl = structureUrl;
	}
	public Number getCatalogVersion() {
		return catalogVersion;
	}
	public void setCatalogVersion(Number catalogVersion) {
		this.catalogVersion = catalogVersion;
	}
	public Number getCatalogType() {
		return catalogType;
	}
	public void setCatalogType(Number catalogType) {
		this.catalogType = catalogType;
	}
	public Number getLastPreview() {
		return lastPreview;
	}
	public void setLastPreview(Number lastPreview) {
		this.lastPreview = lastPreview;
	}
	public Number getExpire() {
		return expire;
	}
	public void setExpire(Number expire) {
		this.expire = expire;
	}

	public boolean isRestoreDownload() {
		return restoreDownload;
	}

	public void setRestoreDownload(boolean restoreDownload) {
		this.restoreDownload = restoreDownload;
	}
}
