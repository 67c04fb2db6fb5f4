/*
 * Both methods build a fresh DOM parser for each call; parseStringForText reuses
 * parseStringForTags and keeps only the first match's text.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the HTML fragments kept in KML descriptions, such as "<div><p>a</p><p>b</p></div>".
 */
public class XmlUtil {

	/**
	 * The fragment is wrapped in a root element first, so several top-level tags are allowed. The
	 * descriptions end with "&amp;copy;", which is declared for them.
	 */
	public static NodeList parseStringForTags(String fragment, String tag) throws Exception {
		// The internal DOCTYPE declares the copy entity, so a fragment that uses it parses. Any
		// other named entity, or malformed markup, makes parse throw.
		InputSource source = new InputSource(new StringReader(
				"<!DOCTYPE root [<!ENTITY copy \"&#169;\">]><root>" + fragment + "</root>"));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		// Matches the tag at any depth, in document order.
		return document.getElementsByTagName(tag);
	}

	/**
	 * The text of the first such tag, or null when there is none.
	 */
	public static String parseStringForText(String fragment, String tag) throws Exception {
		NodeList nodes = parseStringForTags(fragment, tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		Node node = nodes.item(0);
		// getTextContent joins the text of all descendants, so "<p>a<b>c</b></p>" gives "ac".
		return node.getTextContent();
	}

}
