/*
 * Reads a catalog.xml file from the directory that FSUtils gives for a catalog code, and turns its
 * DOM tree into a Catalog bean that holds Page beans, each with Placeholder and Widgets beans. The
 * single method parses the whole file in one pass. It reads the catalog-level values first, then
 * each page element in document order, and within a page its image or pdf data, its placeholders
 * and its widgets. Optional elements are read only when present and are otherwise left unset.
 * Required elements that are missing or empty throw, and two levels of catch blocks absorb this.
 * Callers therefore get null, a catalog missing some or all pages, or a full catalog.
 */
package com.meldalia.android.utils;

import android.graphics.Point;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no fields, and each call builds a new parser and a new Catalog, so separate calls share no
 * data.
 */
public class XMLUtils {

	/* costruisce la struttura catalogo - individuato dal catalogCode passato - con le 
	 * informazioni presenti nel file XML interno.
	 *
	 *  - la struttura puo' essere null
	 */
	public Catalog loadXMLforCatalogPlaceholder(FSUtils fs, String catalogCode) {

		// Stays null until the Catalog is created further down. Any exception before that point
		// makes the method return null, while one after it returns the catalog as filled so far.
		Catalog catalog = null;
		try {

			// The path is the catalog directory from FSUtils plus the fixed name catalog.xml.
			// Nothing here checks that the directory exists.
			File catalogXML = new File(fs.getCatalogPath(catalogCode) + File.separator + "catalog.xml");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// niente DOCTYPE, quindi niente entita' esterne, dove il parser lo consente
			try {
				// The feature must be set before newDocumentBuilder, because the factory applies
				// it only to builders created afterwards. If the parser does not know the feature,
				// the ParserConfigurationException is swallowed and loading goes on with default
				// settings.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// funzionalita' non supportata dal parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// When catalog.xml is absent, nothing is parsed and the method returns null without
			// logging anything.
			if (catalogXML.exists()) {
				Document doc = db.parse(catalogXML);
				Element docEl = doc.getDocumentElement();

				//Recupero i dati catalogo dall'XML - quali gli attributi, name, pagesCount, urlSkin, urlDB, urlTemplate
				String catalogType = docEl.getAttribute("type");
				// getAttribute returns an empty string, not null, for an absent attribute. A root
				// element with no type attribute therefore falls back to "0" and gives catalog
				// type 0 at parseInt.
				if (catalogType == null || catalogType.equals(""))
					catalogType = "0";
				// Each required value is the text of the element's first child. A missing element
				// makes item(0) null, and an empty one makes getFirstChild() null. Either way the
				// NullPointerException reaches the last outer catch while catalog is still null.
				String name = docEl.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
				String pagesCount = docEl.getElementsByTagName("pagesCount").item(0).getFirstChild().getNodeValue();
				String urlskinzip = (docEl.getElementsByTagName("urlskinzip").item(0)).getFirstChild().getNodeValue();
				String urlxmldbzip = (docEl.getElementsByTagName("urlxmldbzip").item(0)).getFirstChild().getNodeValue();
				String cover = (docEl.getElementsByTagName("cover").item(0)).getFirstChild().getNodeValue();
				// getElementsByTagName searches every depth below the root, so the first url
				// element in document order is taken as the cover URL, wherever it sits.
				String coverUrl = (docEl.getElementsByTagName("url").item(0)).getFirstChild().getNodeValue();
				String urlgeneralresourceszip = null;
				// Both of these elements are optional. The length check leaves the value null when
				// the tag is absent, and that null is passed to the setter below.
				if(docEl.getElementsByTagName("urlgeneralresourceszip") != null && docEl.getElementsByTagName("urlgeneralresourceszip").getLength() != 0)
				    urlgeneralresourceszip = (docEl.getElementsByTagName("urlgeneralresourceszip").item(0)).getFirstChild().getNodeValue();
				String urltemplateszip = null;
				if(docEl.getElementsByTagName("urltemplateszip") != null && docEl.getElementsByTagName("urltemplateszip").getLength() != 0)
				    urltemplateszip = (docEl.getElementsByTagName("urltemplateszip").item(0)).getFirstChild().getNodeValue();

				//Riempio l'oggetto catalog con i dati
				catalog = new Catalog();
				catalog.setCatalogId(catalogCode);
				// catalog is already assigned at this point. A non-numeric type here, or a
				// non-numeric pagesCount below, therefore returns a Catalog holding only the
				// fields set before the failure.
				catalog.setCatalogType(Integer.parseInt(catalogType));
				catalog.setCatalogName(name);
				// pagesCount is stored as written and is never compared with the number of page
				// elements actually read.
				catalog.setPagesCount(Integer.parseInt(pagesCount));
				catalog.setUrlSkin(urlskinzip);
				catalog.setUrlDb(urlxmldbzip);
				catalog.setUrlTemplates(urltemplateszip);
				catalog.setUrlCover(coverUrl);
				catalog.setUrlGeneralResourcesZip(urlgeneralresourceszip);
				catalog.setCatalogCover(cover);

				//Inizio il parsing delle pagine
				Element pages = (Element) docEl.getElementsByTagName("pages").item(0);
				// Only the first pages element is used. If there is none, pages is null and this
				// call throws, so the method returns the catalog with no pages.
				NodeList pagesList = pages.getElementsByTagName("page");

				if (pagesList != null && pagesList.getLength() > 0) {
					//Ciclo su ogni singola pagina
					for (int i = 0; i < pagesList.getLength(); i++) {
						// Any failure while reading one page drops only that page, because the add
						// to catalog.getPages() is the last step of this block. The loop then
						// moves on to the next page element.
						try {
							Element page = (Element) pagesList.item(i);
							// id, number and progressive are required. An absent attribute gives
							// an empty string, which parseInt rejects, and the page is dropped.
							// Only type has a fallback, "0".
							String id = page.getAttribute("id");
							String type = page.getAttribute("type");
							if (type == null || type.equals("")) {
								type = "0";
							}
							String progressive = page.getAttribute("progressive");
							String number = page.getAttribute("number");
							String urlpagezip = (page.getElementsByTagName("urlpagezip").item(0)).getFirstChild()
									.getNodeValue();

							Page aPage = new Page();
							aPage.setPageId(Integer.parseInt(id));
							aPage.setPageType(Integer.parseInt(type));
							aPage.setPageNumber(Integer.parseInt(number));
							aPage.setPageProgressive(Integer.parseInt(progressive));
							aPage.setUrlpagezip(urlpagezip);

							// Type 0 pages read an image element and every other type reads a pdf
							// element. For example, type="2" reads the text and the width and
							// height attributes of the first pdf. That first element is searched
							// at any depth, so an image inside a placeholder counts if it comes
							// first in document order.
							if (type != null && aPage.getPageType().intValue() == 0) {
								String imageName = (page.getElementsByTagName("image").item(0))
										.getFirstChild().getNodeValue();
								Element imageElement = (Element) page.getElementsByTagName("image")
										.item(0);
								// The width and height attributes are required. An absent one
								// gives an empty string, parseInt throws, and the page is dropped.
								String imageWidth = imageElement.getAttribute("width");
								String imageHeight = imageElement.getAttribute("height");
								aPage.setImagePath(imageName);
								aPage.setImageHeight(Integer.parseInt(imageHeight));
								aPage.setImageWidth(Integer.parseInt(imageWidth));
							} else {
								String pdfName = (page.getElementsByTagName("pdf").item(0)).getFirstChild()
										.getNodeValue();
								Element pdfElement = (Element) page.getElementsByTagName("pdf").item(0);
								String imageWidth = pdfElement.getAttribute("width");
								String imageHeight = pdfElement.getAttribute("height");
								aPage.setPdfPath(pdfName);
								aPage.setPdfHeight(Integer.parseInt(imageHeight));
								aPage.setPdfWidth(Integer.parseInt(imageWidth));
							}

							// creo e aggiungo il placeholder

							Element placeholders = (Element) page.getElementsByTagName("placeholders")
									.item(0);
							// Placeholders and widgets are both optional. A page without them is
							// still added, with nothing appended to those lists.
							if (placeholders != null) {
								NodeList placeholdersList = placeholders.getElementsByTagName("placeholder");
								if (placeholdersList != null && placeholdersList.getLength() > 0) {
									for (int j = 0; j < placeholdersList.getLength(); j++) {
										Element placeholder = (Element) placeholdersList.item(j);
										// x, y, width and height are required child elements,
										// while the did attribute may be absent.
										String did = placeholder.getAttribute("did");
										String placeholderType = placeholder.getAttribute("type");
										String x = (placeholder.getElementsByTagName("x").item(0))
												.getFirstChild().getNodeValue();
										String y = (placeholder.getElementsByTagName("y").item(0))
												.getFirstChild().getNodeValue();
										String width = (placeholder.getElementsByTagName("width").item(0))
												.getFirstChild().getNodeValue();
										String height = (placeholder.getElementsByTagName("height").item(0))
												.getFirstChild().getNodeValue();
										// link, linktopid, image, linkwidth, linkheight and title
										// are optional. When present, though, each must hold text:
										// an empty one makes getFirstChild() null and drops the
										// whole page.
										String link = null;
										if(placeholder.getElementsByTagName("link") != null && placeholder.getElementsByTagName("link").getLength() > 0)
										    link = (placeholder.getElementsByTagName("link").item(0)).getFirstChild().getNodeValue();
										String linktopid = null;
										if (placeholder.getElementsByTagName("linktopid") != null && placeholder.getElementsByTagName("linktopid").getLength() > 0) {
											linktopid = (placeholder.getElementsByTagName("linktopid")
													.item(0)).getFirstChild().getNodeValue();
                                        }
										String image = null;
                                        if (placeholder.getElementsByTagName("image") != null && placeholder.getElementsByTagName("image").getLength() > 0) {
                                            image = (placeholder.getElementsByTagName("image").item(0)).getFirstChild().getNodeValue();
                                        }
										String linkwidth = null;
										if (placeholder.getElementsByTagName("linkwidth") != null && placeholder.getElementsByTagName("linkwidth").getLength() > 0) {
											linkwidth = (placeholder.getElementsByTagName("linkwidth").item(0)).getFirstChild().getNodeValue();
                                        }
										String linkheight = null;
										if (placeholder.getElementsByTagName("linkheight") != null && placeholder.getElementsByTagName("linkheight").getLength() > 0) {
											linkheight = (placeholder.getElementsByTagName("linkheight").item(0)).getFirstChild().getNodeValue();
                                        }
										String bordercolor = null;
										if (placeholder.getElementsByTagName("bordercolor") != null && placeholder.getElementsByTagName("bordercolor").getLength() > 0) {
										    // Unlike the other optional placeholder values,
										    // bordercolor tolerates an empty element, because the
										    // child-count check leaves it null instead of
										    // throwing.
										    if (placeholder.getElementsByTagName("bordercolor").item(0).getChildNodes().getLength() > 0)
										    {
										        bordercolor = (placeholder.getElementsByTagName("bordercolor").item(0)).getFirstChild().getNodeValue();
										    }
                                        }

										String title = null;
										if (placeholder.getElementsByTagName("title") != null && placeholder.getElementsByTagName("title").getLength() > 0) {
											title = (placeholder.getElementsByTagName("title").item(0)).getFirstChild().getNodeValue();
                                        } 

										Placeholder aPlaceholder = new Placeholder();
										// A missing did gives an empty string, which is stored as
										// id -1. For example, a placeholder with only a type
										// attribute gets id -1.
										if(did.length() > 0)
										    aPlaceholder.setPlaceholderId(Integer.parseInt(did));
										else
										    aPlaceholder.setPlaceholderId(-1);
										aPlaceholder.setType(placeholderType);
										aPlaceholder.setPosition(new Point(Integer.parseInt(x), Integer.parseInt(y)));
										aPlaceholder.setWidth(Integer.parseInt(width));
										aPlaceholder.setHeight(Integer.parseInt(height));
										aPlaceholder.setLink(link);
										// Optional values are set only when found, so the bean
										// keeps its own defaults for the rest. A non-numeric
										// linktopid, linkwidth or linkheight throws here and drops
										// the page.
										if (linktopid != null)
											aPlaceholder.setLinkTo(Integer.parseInt(linktopid));
										if (image != null)
											aPlaceholder.setImagePath(image);
										if (linkwidth != null)
											aPlaceholder.setFrameWidth(Integer.parseInt(linkwidth));
										if (linkheight != null)
											aPlaceholder.setFrameHeight(Integer.parseInt(linkheight));
										if (bordercolor != null)
											aPlaceholder.setBorderColor(bordercolor);
										if (title != null)
											aPlaceholder.setTitle(title);
										
										// Placeholders are appended in document order.
										aPage.getPlaceholders().add(aPlaceholder);
									}
								}
							}
							// creo e aggiungo i widget
							Element widgets = (Element) page.getElementsByTagName("widgets").item(0);
							if (widgets != null) {
								NodeList widgetsList = widgets.getElementsByTagName("widget");
								if (widgetsList != null && widgetsList.getLength() > 0) {
									for (int j = 0; j < widgetsList.getLength(); j++) {
										Element widget = (Element) widgetsList.item(j);

										String act_x = null;
										String act_y = null;
										String act_image = null;

										// Only the first activator element is read, and each of
										// its image, x and y is optional.
										Element activator = (Element) widget.getElementsByTagName("activator").item(0);
										if (activator != null) {
											NodeList node_act_icon = activator.getElementsByTagName("image");
											NodeList node_act_x = activator.getElementsByTagName("x");
											NodeList node_act_y = activator.getElementsByTagName("y");
											
											// item(0) on an empty list returns null, so these may
											// be null. Each one is dereferenced only after the
											// matching length check below.
											Element nodo_ico = (Element) node_act_icon.item(0);
											Element nodo_x = (Element) node_act_x.item(0);
											Element nodo_y = (Element) node_act_y.item(0);
											
											if (activator.getElementsByTagName("image") != null && activator.getElementsByTagName("image").getLength() > 0) {
												act_image = nodo_ico.getFirstChild().getNodeValue();
                                            }
											if (activator.getElementsByTagName("x") != null && activator.getElementsByTagName("x").getLength() > 0) {
												act_x = nodo_x.getFirstChild().getNodeValue();
                                            }
											if (activator.getElementsByTagName("y") != null && activator.getElementsByTagName("y").getLength() > 0) {
												act_y = nodo_y.getFirstChild().getNodeValue();
                                            }
										}
										
										Vector<String> wGallery = null;
										// When present, a gallery yields a Vector of the text of
										// every image below it, in document order. An empty
										// gallery still produces an empty Vector that is passed
										// on, while no gallery leaves wGallery null.
										Element gallery = (Element) widget.getElementsByTagName("gallery").item(0);
										if (gallery != null) {
										    wGallery = new Vector<String>();
									        NodeList imageGallery = gallery.getElementsByTagName("image");
											for (int z=0; z<imageGallery.getLength(); z++) {
										        wGallery.add(imageGallery.item(z).getFirstChild().getNodeValue());
										    }
										}
										
										String did = widget.getAttribute("did");
										String widgetType = widget.getAttribute("type");
										// These lookups match at any depth. The first x, y, width,
										// height or image in document order is used, whether it is
										// a direct child of the widget or sits inside its
										// activator or gallery.
										String x = (widget.getElementsByTagName("x").item(0))
												.getFirstChild().getNodeValue();
										String y = (widget.getElementsByTagName("y").item(0))
												.getFirstChild().getNodeValue();
										String width = (widget.getElementsByTagName("width").item(0))
												.getFirstChild().getNodeValue();
										String height = (widget.getElementsByTagName("height").item(0))
												.getFirstChild().getNodeValue();
										String imagepath = null;
										if(widget.getElementsByTagName("image") != null && widget.getElementsByTagName("image").getLength() > 0)
                                            imagepath = (widget.getElementsByTagName("image").item(0)).getFirstChild().getNodeValue();
										
										// backgroundcolor, bordercolor, texthtml, startvideowidget
										// and resizerule may be empty elements: the getFirstChild
										// check leaves them null instead of throwing.
										String backgroundcolor = null;
										if (widget.getElementsByTagName("backgroundcolor") != null && widget.getElementsByTagName("backgroundcolor").getLength() > 0) {
										    if (widget.getElementsByTagName("backgroundcolor").item(0).getFirstChild() != null) {
										        backgroundcolor = (widget.getElementsByTagName("backgroundcolor").item(0)).getFirstChild().getNodeValue();
										    }
										}
										
										String bordercolor = null;
										if (widget.getElementsByTagName("bordercolor") != null && widget.getElementsByTagName("bordercolor").getLength() > 0) {
                                            if (widget.getElementsByTagName("bordercolor").item(0).getFirstChild() != null) {
										        bordercolor = (widget.getElementsByTagName("bordercolor").item(0)).getFirstChild().getNodeValue();
										    }
										}
										
										String texthtml = null;
										if (widget.getElementsByTagName("texthtml") != null && widget.getElementsByTagName("texthtml").getLength() > 0) {
										    if (widget.getElementsByTagName("texthtml").item(0).getFirstChild() != null) {
										        texthtml = (widget.getElementsByTagName("texthtml").item(0)).getFirstChild().getNodeValue();
										    }
										}

										// title and the four video elements have no empty-element
										// check, so one that is present but empty drops the page.
										String title = null;
										if (widget.getElementsByTagName("title") != null && widget.getElementsByTagName("title").getLength() > 0) {
											title = (widget.getElementsByTagName("title").item(0)).getFirstChild().getNodeValue();
                                    	}
										
										String videoweb = null;
										if (widget.getElementsByTagName("videoweb") != null && widget.getElementsByTagName("videoweb").getLength() > 0) {
											videoweb = (widget.getElementsByTagName("videoweb").item(0)).getFirstChild().getNodeValue();
                                    	}
										
										String videolocal = null;
										if (widget.getElementsByTagName("videolocal") != null && widget.getElementsByTagName("videolocal").getLength() > 0) {
											videolocal = (widget.getElementsByTagName("videolocal").item(0)).getFirstChild().getNodeValue();
                                    	}
										
										String videocover = null;
										if (widget.getElementsByTagName("videocover") != null && widget.getElementsByTagName("videocover").getLength() > 0) {
											videocover = (widget.getElementsByTagName("videocover").item(0)).getFirstChild().getNodeValue();
                                    	}
										
										String videostream = null;
										if (widget.getElementsByTagName("videostream") != null && widget.getElementsByTagName("videostream").getLength() > 0) {
											videostream = (widget.getElementsByTagName("videostream").item(0)).getFirstChild().getNodeValue();
                                    	}
										
										// The value stored as startvideo is read from the
										// startvideowidget element.
										String startvideo = null;
										if (widget.getElementsByTagName("startvideowidget") != null && widget.getElementsByTagName("startvideowidget").getLength() > 0) {
										    if (widget.getElementsByTagName("startvideowidget").item(0).getFirstChild() != null) {
										        startvideo = (widget.getElementsByTagName("startvideowidget").item(0)).getFirstChild().getNodeValue();
										    }
                                    	}
										
                                        String resizerule = null;
                                        if (widget.getElementsByTagName("resizerule") != null && widget.getElementsByTagName("resizerule").getLength() > 0) {
                                            if (widget.getElementsByTagName("resizerule").item(0).getFirstChild() != null) {
                                                resizerule = (widget.getElementsByTagName("resizerule").item(0)).getFirstChild().getNodeValue();
                                            }
                                    	}
                                        
										// paged is false when the element is absent or its text is
										// exactly "false". Any other text, such as "False" or
										// "yes", makes it true, and an empty element throws and
										// drops the page.
										boolean paged = false;
										if (widget.getElementsByTagName("paged") != null && widget.getElementsByTagName("paged").getLength() > 0) {
										    if (widget.getElementsByTagName("paged").item(0).getFirstChild().getNodeValue().equals("false"))
										    {
										        paged = false;
										    }
										    else
										    {
										        paged = true;
										    }
                                        } 

										Widgets aWidget = new Widgets();
										// Same rule as for placeholders: a missing did gives id
										// -1.
										if(did.length() > 0)
										    aWidget.setWidgetId(Integer.parseInt(did));
										else
										    aWidget.setWidgetId(-1);
										aWidget.setType(widgetType);
										aWidget.setPosition(new Point(Integer.parseInt(x), Integer
												.parseInt(y)));
										aWidget.setWidth(Integer.parseInt(width));
										aWidget.setHeight(Integer.parseInt(height));
										if (imagepath != null)
											aWidget.setImagePath(imagepath);
										if (bordercolor != null)
											aWidget.setBorderColor(bordercolor);
										if (backgroundcolor != null)
											aWidget.setBackgroundColor(backgroundcolor);
										if (texthtml != null)
											aWidget.setTextHtml(texthtml);
										if (title != null)
											aWidget.setTitle(title);
										if (videoweb != null)
											aWidget.setVideoWeb(videoweb);
										if (videolocal != null)
											aWidget.setVideoLocal(videolocal);
										if (videocover != null)
											aWidget.setVideoCover(videocover);
										if (videostream != null)
											aWidget.setVideoStream(videostream);
										if (startvideo != null)
											aWidget.setStartVideo(startvideo);
										if (resizerule != null)
										    aWidget.setResizeRule(resizerule);
										if (act_x != null)
											aWidget.setActX(act_x);
										if (act_y != null)
											aWidget.setActY(act_y);
										if (act_image != null)
											aWidget.setActImage(act_image);
										// addWGalleryPath receives the whole Vector in one call.
										if (wGallery != null)
											aWidget.addWGalleryPath(wGallery);
										// paged is set on every widget, unlike the optional
										// strings, because it always holds a value, false by
										// default.
										aWidget.setPaged(paged);

										aPage.getWidgets().add(aWidget);
									}
								}
							}
							// The page is added only after all its placeholders and widgets have
							// been parsed, so a failure anywhere leaves no half-built page in the
							// catalog.
							catalog.getPages().add(aPage);
						} catch (Exception e) {
							// The failure is only printed, and the loop continues with the next
							// page element.
							e.printStackTrace();
						}
						
					}// ciclo for esterno pagine
				}// if pagesList
			}//if file xml esiste
		} catch (MalformedURLException e) {
			// Every outer catch only prints the stack trace, so no Exception leaves the method.
			// Callers see failures only as a null result or as missing pages or fields.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the file is absent or reading failed before the Catalog was created, otherwise
		// the catalog with every page that parsed.
		return catalog;
	}
}
