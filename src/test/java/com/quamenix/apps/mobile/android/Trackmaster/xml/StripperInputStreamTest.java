/*
 * Reads pretty-printed KML through StripperInputStream in 7-byte chunks and checks that whitespace
 * between tags is gone, inside the CDATA block too, while spaces within text stay; XmlUtil then
 * parses the stripped CDATA.
 */
package com.quamenix.apps.mobile.android.Trackmaster.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StripperInputStreamTest {

	@Test
	public void prettyPrintedKmlReadsAsCompact() throws Exception {
		String pretty = "<Placemark>\n  <name>Lap 1</name>\n  <description>\n"
				+ "    <![CDATA[<div>\n  <p>Speed=12.5 mph</p>\n  <p>Alt=3 m</p>\n</div>]]>\n"
				+ "  </description>\n</Placemark>\n";
		InputStream in = new StripperInputStream(new ByteArrayInputStream(pretty.getBytes("UTF-8")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 7-byte buffer splits tags and whitespace runs across many read calls.
		byte[] buffer = new byte[7];
		for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) {
			out.write(buffer, 0, n);
		}
		String stripped = out.toString("UTF-8");

		assertEquals("<Placemark><name>Lap 1</name><description>"
				+ "<![CDATA[<div><p>Speed=12.5 mph</p><p>Alt=3 m</p></div>]]></description></Placemark>",
				stripped);

		// The CDATA body, from <div> up to but not including "]]>".
		String cdata = stripped.substring(stripped.indexOf("<div>"), stripped.indexOf("]]>"));
		NodeList paragraphs = XmlUtil.parseStringForTags(cdata, "p");
		assertEquals(2, paragraphs.getLength());
		assertEquals("Alt=3 m", paragraphs.item(1).getTextContent());
		// parseStringForText gives the first p's text.
		assertEquals("Speed=12.5 mph", XmlUtil.parseStringForText(cdata, "p"));
	}
}
