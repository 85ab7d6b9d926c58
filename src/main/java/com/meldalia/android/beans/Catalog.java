/*
 * Holds one catalog's identity, the URLs of its cover, database, skin, templates and shared
 * resource archive, and its ordered list of Page objects. It is a plain mutable bean. Every field
 * is package-private, and each getter returns the stored reference itself, so a caller that
 * changes the returned pages list changes the catalog.
 */
package com.meldalia.android.beans;

import java.util.ArrayList;
import java.util.List;

public class Catalog{
	String catalogId;
	String catalogName;
	String catalogCover;
	/**
	 * Typed as Number, so any boxed numeric type fits. Callers must unbox it with the matching
	 * method and get null until the setter runs.
	 */
	Number catalogType;

	String urlCover;
	String urlDb;	
	/**
	 * Set independently of pages, so nothing here keeps it equal to getPages().size().
	 */
	Integer pagesCount;
	String urlSkin;
	String urlTemplates;
	String urlGeneralResourcesZip;

	/**
	 * Starts as an empty list, so getPages() returns a non-null list until setPages(null) is
	 * called.
	 */
	List<Page> pages = new ArrayList<Page>();

	public String getCatalogId() {
		return catalogId;
	}
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
	public String getCatalogName() {
		return catalogName;
	}
	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}
	public String getCatalogCover() {
		return catalogCover;
	}
	public void setCatalogCover(String catalogCover) {
		this.catalogCover = catalogCover;
	}
	
	public Number getCatalogType() {
		return catalogType;
	}
	public void setCatalogType(Number catalogType) {
		this.catalogType = catalogType;
	}
	
	public String getUrlCover() {
		return urlCover;
	}
	public void setUrlCover(String urlCover) {
		this.urlCover = urlCover;
	}
	public String getUrlDb() {
		return urlDb;
	}
	public void setUrlDb(String urlDb) {
		this.urlDb = urlDb;
	}
	public Integer getPagesCount() {
		return pagesCount;
	}
	public void setPagesCount(Integer pagesCount) {
		this.pagesCount = pagesCount;
	}
	public String getUrlSkin() {
		return urlSkin;
	}
	public void setUrlSkin(String urlSkin) {
		this.urlSkin = urlSkin;
	}
	public String getUrlTemplates() {
		return urlTemplates;
	}
	public void setUrlTemplates(String urlTemplates) {
		this.urlTemplates = urlTemplates;
	}
	public String getUrlGeneralResourcesZip() {
		return urlGeneralResourcesZip;
	}
	public void setUrlGeneralResourcesZip(String urlGeneralResourcesZip) {
		this.urlGeneralResourcesZip = urlGeneralResourcesZip;
	}
	public List<Page> getPages() {
		return pages;
	}
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
}
