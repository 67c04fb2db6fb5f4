/*
 * Builds KML documents from track session and split marker data and reads such documents back into
 * the database. An instance wraps one DOM Document; its create methods make detached elements
 * owned by that Document. The static getKml methods call createKmlDocumentRoot first, then append
 * folders, placemarks and styleUrl references to the style ids that it and createKmlCustomIcon
 * define. The import methods reverse this, relying on the exact child order and the HTML paragraph
 * layout that the export writes into CDATA descriptions. The only import state shared across calls
 * is the static splitCount, which importSession resets for each lap and parseData advances.
 */
package com.quamenix.apps.mobile.android.Trackmaster.kml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.R;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.ProfileHelper;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.Settings;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.DataLabelUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Lap;
import com.quamenix.apps.mobile.android.Trackmaster.data.Session;
import com.quamenix.apps.mobile.android.Trackmaster.data.Setup;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarker;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarkerSet;
import com.quamenix.apps.mobile.android.Trackmaster.ui.ProgressListener;
import com.quamenix.apps.mobile.android.Trackmaster.xml.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The instance methods build nodes and need an instance from getInstance; the static methods build
 * whole documents or read them back and need no instance.
 */
public final class KmlUtil
{
   /**
    * Formats KML TimeStamp values as local time with a numeric zone offset, using the device's
    * default time zone; each instance has its own formatter.
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
   /**
    * Owner of every node these methods create; createKmlDocumentRoot also attaches the root
    * element to it.
    */
   private Document         document;
   /**
    * Negative return codes of the import methods, kept apart from the row ids returned on success.
    * KML_ERROR covers a missing name, bad data or no data; KML_CANCEL is returned when the
    * progress listener reports cancellation.
    */
   private static final int KML_ERROR             = -1;
   private static final int KML_CANCEL            = -2;

   /**
    * Symmetric bounds on Data.getAccel used by createAccelPath. Readings at or above
    * ACCEL_THRESHOLD belong to an accelerating segment, readings at or below BRAKE_THRESHOLD to a
    * braking one, and anything strictly between to neither.
    */
   private static final float    ACCEL_THRESHOLD  = 0.025492905f;
   private static final float    BRAKE_THRESHOLD  = -0.025492905f;
   /**
    * Running split number for the lap being imported. importSession sets it to 1 before each lap,
    * and parseData hands out the current value and increments it for each point carrying a split
    * time, so splits are numbered in document order within a lap.
    */
   private static int            splitCount;

   /**
    * Every node created through this instance belongs to this Document, so results can only be
    * appended into the same Document's tree; DOM rejects nodes from another document.
    */
   protected KmlUtil(Document document)
   {
      this.document = document;
   }

   public static KmlUtil getInstance(Document document)
   {
      return new KmlUtil(document);
   }

   /**
    * Builds a detached Folder whose first two children are name and description, in that order;
    * getNameFromKmlNode and getRawDescriptionFromKmlNode read folders back by those positions. The
    * description goes into a CDATA section so HTML markup in it is kept as text, and open is
    * written as 1 or 0.
    */
   public Node createFolder(String name, String description, boolean open)
   {
      Element folderElem = document.createElement("Folder");
      Element nameElem = document.createElement("name");
      Text nameText = document.createTextNode(name);
      nameElem.appendChild(nameText);
      folderElem.appendChild(nameElem);
      Element descriptionElem = document.createElement("description");
      CDATASection descriptionText = document.createCDATASection(description);
      descriptionElem.appendChild(descriptionText);
      folderElem.appendChild(descriptionElem);
      Element openElem = document.createElement("open");

      if (open)
      {
         Text openText = document.createTextNode("1");
         openElem.appendChild(openText);
      }
      else
      {
         Text openText = document.createTextNode("0");
         openElem.appendChild(openText);
      }

      folderElem.appendChild(openElem);
      return folderElem;
   }

   /**
    * Same Folder as the three-argument form, with an Icon/href appended after open, so the name
    * and description positions are unchanged.
    */
   public Node createFolder(String name, String description, boolean open, String hrefStr)
   {
      Node folderElem = createFolder(name, description, open);
      Element icon = document.createElement("Icon");
      folderElem.appendChild(icon);
      Element href = document.createElement("href");
      icon.appendChild(href);
      Text hrefText = document.createTextNode(hrefStr);
      href.appendChild(hrefText);

      return folderElem;
   }

   /**
    * Writes one LineString through the points in list order, each as "longitude,latitude,altitude
    * " with a trailing space; an empty list yields an empty coordinates element.
    */
   public Node createPath(String name, String description, ArrayList<Data> dataList)
   {
      Element placemarkElem = document.createElement("Placemark");

      Element nameElem = document.createElement("name");
      Text nameText = document.createTextNode(name);
      nameElem.appendChild(nameText);
      placemarkElem.appendChild(nameElem);
      Element descriptionElem = document.createElement("description");
      CDATASection descriptionText = document.createCDATASection(description);
      descriptionElem.appendChild(descriptionText);
      placemarkElem.appendChild(descriptionElem);
      Element linearStrElem = document.createElement("LineString");
      placemarkElem.appendChild(linearStrElem);

      Element coordElem = document.createElement("coordinates");
      linearStrElem.appendChild(coordElem);
      StringBuffer coords = new StringBuffer();

      Iterator<Data> iterData = dataList.iterator();

      while (iterData.hasNext())
      {
         Data data = iterData.next();
         coords.append(data.getLongitude());
         coords.append(",");
         coords.append(data.getLatitude());
         coords.append(",");
         coords.append(data.getAltitude());
         coords.append(" ");
      }

      Text coordText = document.createTextNode(coords.toString());
      coordElem.appendChild(coordText);

      return placemarkElem;
   }

   /**
    * Splits a drive into coloured segments and returns them with the full drive line last. Points
    * whose accel is at or beyond a threshold collect in coords; when a later reading crosses back,
    * that point is added to close the segment and a Braking or Accelerating placemark is emitted.
    * Example with accels 0, 0.03, 0.04, 0.01: the first point adds nothing, the second and third
    * collect, and at the fourth (last 0.04 at or above, current 0.01 at or below the threshold) it
    * is appended and Accelerating runs through points two to four. Empty input returns only an
    * empty drive line.
    */
   public ArrayList<Node> createAccelPath(String name, String description, ArrayList<Data> dataList)
   {
      // Starting at zero means the first point never closes a segment, since zero lies strictly
      // between the thresholds.
      float lastAccel = 0.00f;
      ArrayList<Node> lineElems = new ArrayList<Node>();
      StringBuffer pathCoords = new StringBuffer(); // Path line
      StringBuffer coords = new StringBuffer(); // Accel line buffer
      Iterator<Data> iterData = dataList.iterator();

      while (iterData.hasNext())
      {
         Data data = iterData.next();

         // Leaving a braking run. The non-empty check keeps a crossing with nothing collected from
         // emitting an empty line. The closing point is also tested below, so one point can end a
         // segment and start the next.
         if (lastAccel <= BRAKE_THRESHOLD && data.getAccel() >= BRAKE_THRESHOLD && coords.length() != 0)
         {
            coords.append(data.getLongitude());
            coords.append(",");
            coords.append(data.getLatitude());
            coords.append(",");
            coords.append(data.getAltitude());
            coords.append(" ");
            // Segments are named Braking or Accelerating and refer to the lineBrake and lineAccel
            // styles defined by createKmlDocumentRoot.
            Node accelLine = createLinePlacemark("Braking", "#lineBrake", coords.toString());
            lineElems.add(accelLine);
            coords = new StringBuffer();
         }
         else if (lastAccel >= ACCEL_THRESHOLD && data.getAccel() <= ACCEL_THRESHOLD && coords.length() != 0)
         {
            coords.append(data.getLongitude());
            coords.append(",");
            coords.append(data.getLatitude());
            coords.append(",");
            coords.append(data.getAltitude());
            coords.append(" ");
            Node accelLine = createLinePlacemark("Accelerating", "#lineAccel", coords.toString());
            lineElems.add(accelLine);
            coords = new StringBuffer();
         }

         // Any point in either zone extends the current segment, including a point that just
         // closed the previous one. Equality counts as inside, so a reading exactly at a threshold
         // after a run on the same side both closes and reopens a segment.
         if (data.getAccel() <= BRAKE_THRESHOLD || data.getAccel() >= ACCEL_THRESHOLD)
         {
            coords.append(data.getLongitude());
            coords.append(",");
            coords.append(data.getLatitude());
            coords.append(",");
            coords.append(data.getAltitude());
            coords.append(" ");
         }

         // The drive line gets every point, whatever its accel.
         pathCoords.append(data.getLongitude());
         pathCoords.append(",");
         pathCoords.append(data.getLatitude());
         pathCoords.append(",");
         pathCoords.append(data.getAltitude());
         pathCoords.append(" ");

         lastAccel = data.getAccel();
      }

      /* Clean up the last accel line, if present */
      if (lastAccel <= BRAKE_THRESHOLD && coords.length() != 0)
      {
         // A run still open at the last point has no crossing to close it, so it is emitted as it
         // stands, without an extra closing point.
         Node accelLine = createLinePlacemark("Braking", "#lineBrake", coords.toString());
         lineElems.add(accelLine);
      }
      else if (lastAccel >= ACCEL_THRESHOLD && coords.length() != 0)
      {
         Node accelLine = createLinePlacemark("Accelerating", "#lineAccel", coords.toString());
         lineElems.add(accelLine);
      }

      /* Create the drive (path) line */
      Node pathLine = createLinePlacemark("Drive Line", "#lineNormal", pathCoords.toString());
      // Added last, so the drive line is always the final element of the returned list and is
      // appended after any segments.
      lineElems.add(pathLine);

      return lineElems;
   }

   /**
    * Builds a named Placemark with a styleUrl and a tessellated LineString but no description.
    * Because child 1 is styleUrl, getRawDescriptionFromKmlNode returns null for these placemarks,
    * which is how importSession skips them. The styleUrl values passed in point at the Style ids
    * that createKmlDocumentRoot creates.
    */
   private Node createLinePlacemark(String name, String styleUrl, String coords)
   {
      Element placemarkElem = document.createElement("Placemark");

      Element nameElem = document.createElement("name");
      Text nameText = document.createTextNode(name);
      nameElem.appendChild(nameText);
      placemarkElem.appendChild(nameElem);

      Element styleElem = document.createElement("styleUrl");
      placemarkElem.appendChild(styleElem);
      Text styleText = document.createTextNode(styleUrl);
      styleElem.appendChild(styleText);

      Element linearStrElem = document.createElement("LineString");
      Element tessellateElem = document.createElement("tessellate");
      linearStrElem.appendChild(tessellateElem);
      Text tessellateText = document.createTextNode("1");
      tessellateElem.appendChild(tessellateText);
      placemarkElem.appendChild(linearStrElem);

      Element coordElem = document.createElement("coordinates");
      linearStrElem.appendChild(coordElem);

      Text coordText = document.createTextNode(coords);
      coordElem.appendChild(coordText);

      return placemarkElem;
   }

   /**
    * Point coordinates are written longitude first, and importSplitMarkerSet splits them on
    * commas, reading index 0 as longitude and index 1 as latitude. Name and description sit at
    * children 0 and 1, as with folders.
    */
   public Node createPointPlacemark(String name, String description, double latitude, double longitude, double altitude)
   {
      Element placemarkElem = document.createElement("Placemark");
      Element nameElem = document.createElement("name");
      Text nameText = document.createTextNode(name);
      nameElem.appendChild(nameText);
      placemarkElem.appendChild(nameElem);
      Element descriptionElem = document.createElement("description");
      CDATASection descriptionText = document.createCDATASection(description);
      descriptionElem.appendChild(descriptionText);
      placemarkElem.appendChild(descriptionElem);
      Element pointElem = document.createElement("Point");
      placemarkElem.appendChild(pointElem);
      Element coordElem = document.createElement("coordinates");
      pointElem.appendChild(coordElem);

      StringBuffer coords = new StringBuffer();
      coords.append(longitude);
      coords.append(",");
      coords.append(latitude);
      coords.append(",");
      coords.append(altitude);

      Text coordText = document.createTextNode(coords.toString());
      coordElem.appendChild(coordText);

      return placemarkElem;
   }

   /**
    * Placemark with only name and description and no geometry; callers attach a styleUrl
    * afterwards.
    */
   public Node createPlacemark(String name, String description)
   {
      Element placemarkElem = document.createElement("Placemark");
      Element nameElem = document.createElement("name");
      Text nameText = document.createTextNode(name);
      nameElem.appendChild(nameText);
      placemarkElem.appendChild(nameElem);
      Element descriptionElem = document.createElement("description");
      CDATASection descriptionText = document.createCDATASection(description);
      descriptionElem.appendChild(descriptionText);
      placemarkElem.appendChild(descriptionElem);

      return placemarkElem;
   }

   /**
    * The time is in epoch milliseconds and is rendered with this instance's dateFormat. For
    * example, time 0 on a device in a +0100 zone gives 1970-01-01T01:00:00+0100.
    */
   public Node createTimeStamp(long time)
   {
      Element timeStampElem = document.createElement("TimeStamp");
      Element whenElem = document.createElement("when");
      Text whenText = document.createTextNode(dateFormat.format(new Date(time)));
      whenElem.appendChild(whenText);
      timeStampElem.appendChild(whenElem);

      return timeStampElem;
   }

   /**
    * Writes units.toString(), which getUnitsFromKml reads back with Settings.valueOf; the two must
    * agree, or the import falls back to the English default.
    */
   public Node createUnits(Settings units)
   {
      Element unitsElem = document.createElement("Units");
      Text unitsText = document.createTextNode(units.toString());
      unitsElem.appendChild(unitsText);

      return unitsElem;
   }

   /**
    * Read back by getTypeFromKml, which takes the first SessionType element anywhere in the
    * document.
    */
   public Node createSessionType(String type)
   {
      Element typeElem = document.createElement("SessionType");
      Text typeText = document.createTextNode(type);
      typeElem.appendChild(typeText);

      return typeElem;
   }

   /**
    * Locale.getDisplayName is localized to the device language, so this is descriptive text rather
    * than a locale code.
    */
   public Node createLocale()
   {
      Element localeElem = document.createElement("Locale");
      Text localeText = document.createTextNode(Locale.getDefault().getDisplayName());
      localeElem.appendChild(localeText);

      return localeElem;
   }

   /**
    * Appends the kml element to the Document itself, so it can be called only once per Document,
    * because a DOM document holds one root element. It defines three line styles, lineAccel,
    * lineBrake and lineNormal, which createLinePlacemark refers to as "#id": accel and brake lines
    * have width 10 and the drive line width 2. It returns the Document element, attached under
    * kml, to which callers append further styles and folders.
    */
   public Node createKmlDocumentRoot()
   {
      Element kml = document.createElement("kml");
      kml.setAttribute("xmlns", "http://www.opengis.net/kml/2.2");
      document.appendChild(kml);
      Element documentNode = document.createElement("Document");
      Element accelStyle = document.createElement("Style");
      accelStyle.setAttribute("id", "lineAccel");
      documentNode.appendChild(accelStyle);
      Element accelLine = document.createElement("LineStyle");
      accelStyle.appendChild(accelLine);
      Element accelColor = document.createElement("color");
      accelLine.appendChild(accelColor);
      Text accelColorText = document.createTextNode("7D00FF00");
      accelColor.appendChild(accelColorText);
      Element accelWidth = document.createElement("width");
      accelLine.appendChild(accelWidth);
      Text accelWidthText = document.createTextNode("10");
      accelWidth.appendChild(accelWidthText);

      Element brakeStyle = document.createElement("Style");
      brakeStyle.setAttribute("id", "lineBrake");
      documentNode.appendChild(brakeStyle);
      Element brakeLine = document.createElement("LineStyle");
      brakeStyle.appendChild(brakeLine);
      Element brakeColor = document.createElement("color");
      brakeLine.appendChild(brakeColor);
      Text brakeColorText = document.createTextNode("7D0000FF");
      brakeColor.appendChild(brakeColorText);
      Element brakeWidth = document.createElement("width");
      brakeLine.appendChild(brakeWidth);
      Text brakeWidthText = document.createTextNode("10");
      brakeWidth.appendChild(brakeWidthText);

      Element normalStyle = document.createElement("Style");
      normalStyle.setAttribute("id", "lineNormal");
      documentNode.appendChild(normalStyle);
      Element normalLine = document.createElement("LineStyle");
      normalStyle.appendChild(normalLine);
      Element normalColor = document.createElement("color");
      normalLine.appendChild(normalColor);
      Text normalColorText = document.createTextNode("FFFFFFFF");
      normalColor.appendChild(normalColorText);
      Element normalWidth = document.createElement("width");
      normalLine.appendChild(normalWidth);
      Text normalWidthText = document.createTextNode("2");
      normalWidth.appendChild(normalWidthText);

      kml.appendChild(documentNode);

      return documentNode;
   }

   /**
    * Defines a Style whose id is name, later referred to through createStyleUrl(name). The hotSpot
    * x and y are fractions of the icon size, so 0.5, 0 anchors the icon's bottom centre at the
    * point and 0.5, 0.5 its middle. scaleFl scales the icon.
    */
   public Node createKmlCustomIcon(String name, String hrefStr, float x, float y, float scaleFl)
   {
      Element style = document.createElement("Style");
      style.setAttribute("id", name);
      Element iconStyle = document.createElement("IconStyle");
      style.appendChild(iconStyle);
      Element scale = document.createElement("scale");
      iconStyle.appendChild(scale);

      Element hotSpot = document.createElement("hotSpot");
      hotSpot.setAttribute("x", Float.toString(x));
      hotSpot.setAttribute("y", Float.toString(y));
      hotSpot.setAttribute("xunits", "fraction");
      hotSpot.setAttribute("yunits", "fraction");
      iconStyle.appendChild(hotSpot);

      Text scaleText = document.createTextNode(Float.toString(scaleFl));
      scale.appendChild(scaleText);
      Element icon = document.createElement("Icon");
      iconStyle.appendChild(icon);
      Element href = document.createElement("href");
      icon.appendChild(href);
      Text hrefText = document.createTextNode(hrefStr);
      href.appendChild(hrefText);

      return style;
   }

   /**
    * Same Style without scale or hotSpot, so the viewer's defaults apply to both.
    */
   public Node createKmlCustomIcon(String name, String hrefStr)
   {
      Element style = document.createElement("Style");
      style.setAttribute("id", name);
      Element iconStyle = document.createElement("IconStyle");
      style.appendChild(iconStyle);
      Element icon = document.createElement("Icon");
      iconStyle.appendChild(icon);
      Element href = document.createElement("href");
      icon.appendChild(href);
      Text hrefText = document.createTextNode(hrefStr);
      href.appendChild(hrefText);

      return style;
   }

   /**
    * The "#" prefix makes the reference point at a Style id within this document; for example,
    * createStyleUrl("pathDot") yields "#pathDot".
    */
   public Node createStyleUrl(String name)
   {
      Element styleUrl = document.createElement("styleUrl");
      Text styleText = document.createTextNode("#" + name);
      styleUrl.appendChild(styleText);

      return styleUrl;
   }

   /**
    * Utility methods to read TRACKMASTER data from a KML file.
    */
   public static String getTrackmasterNoteFromKmlNode(Node parent)
   {
      try
      {
         // Returns the text XmlUtil finds for the description's p tags, falling back to the whole
         // raw description when that text is empty. Returns null when there is no non-blank
         // description or parsing throws.
         String text = getRawDescriptionFromKmlNode(parent);

         if (text != null && text.trim().length() > 0)
         {
            String noteText = XmlUtil.parseStringForText(text, "p");

            if (noteText == null || noteText.trim().length() == 0)
            {
               noteText = text;
            }

            return noteText;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Expects the description to be the node's second child, as createFolder and the placemark
    * builders write it; whitespace text nodes between elements in a parsed file would shift that
    * position and yield null. A CDATA child is returned only when its text is non-blank, while a
    * plain Text child is returned as is, even if blank. A description with no child throws inside
    * the try and also yields null.
    */
   public static String getRawDescriptionFromKmlNode(Node parent)
   {
      try
      {
         Node descriptionNode = parent.getChildNodes().item(1);

         if (descriptionNode != null && descriptionNode.getNodeName().equalsIgnoreCase("description"))
         {
            Node childNode = descriptionNode.getFirstChild();
            String cdata;

            if (childNode.getNodeType() == Node.CDATA_SECTION_NODE)
            {
               CDATASection cdataNode = (CDATASection) childNode;
               cdata = cdataNode.getData();

               if (cdata != null && cdata.trim().length() > 0)
               {
                  return cdata;
               }
            }
            else if (childNode.getNodeType() == Node.TEXT_NODE)
            {
               Text descriptionText = (Text) childNode;
               cdata = descriptionText.getData();
               return cdata;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Utility methods to read TRACKMASTER data from a KML file.
    */
   public static String getNameFromKmlNode(Node parent)
   {
      String data = null;

      try
      {
         // Takes the node's first child as the name element and that element's first child as its
         // text. A null node, a missing child or a non-text child throws inside the try and leaves
         // data null. A CDATA name also passes the cast, since CDATASection extends Text.
         Node nameNode = parent.getFirstChild();
         Text nameText = (Text) nameNode.getFirstChild();
         data = nameText.getData();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return data;
   }

   /**
    * Falls back to UnitsMode_English when there is no Units element, when it has no text child, or
    * when valueOf rejects the text; only the first Units element in the document counts.
    */
   public static Settings getUnitsFromKml(Document document)
   {
      NodeList units = document.getElementsByTagName("Units");
      Settings unitsMode = Settings.UnitsMode_English;

      try
      {
         if (units.getLength() != 0)
         {
            Text unitsText = (Text) units.item(0).getFirstChild();
            unitsMode = Settings.valueOf(unitsText.getData());
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return unitsMode;
   }

   /**
    * Defaults to "TMLAP" when the document has no SessionType element or its text cannot be read.
    */
   public static String getTypeFromKml(Document document)
   {
      NodeList type = document.getElementsByTagName("SessionType");
      String typeMode = "TMLAP";

      try
      {
         if (type.getLength() != 0)
         {
            Text typeText = (Text) type.item(0).getFirstChild();
            typeMode = typeText.getData();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return typeMode;
   }

   /**
    * Substitutes "--" for a missing value so descriptions do not show the word null.
    */
   private static String nullCheck(String value)
   {
      return value == null ? "--" : value;
   }

   /**
    * HTML-escapes user text before it goes into descriptions, so characters such as < and & stay
    * literal when the HTML is rendered; null passes through as null.
    */
   private static String encode(String value)
   {
      return value == null ? null : TextUtils.htmlEncode(value);
   }

   /**
    * Methods to create KML from session data.
    */
   public static Document getKml(Context context, SplitMarkerSet splitMarkers, ProgressListener progressListener) throws ParserConfigurationException
   {
      DocumentBuilderFactory docBuilderFactory = null;
      DocumentBuilder docBuilder = null;
      Document document = null;
      // Exports a split marker set as one open Folder of point placemarks, one per marker, in the
      // set's iteration order. Progress is counted per marker; on cancellation the loop stops and
      // the partly filled document is still returned.
      docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilder = docBuilderFactory.newDocumentBuilder();
      document = docBuilder.newDocument();
      progressListener.setMaxValue(splitMarkers.size());

      KmlUtil kmlUtil = KmlUtil.getInstance(document);

      Node root = kmlUtil.createKmlDocumentRoot();

      StringBuffer splitMarkerSetDescription = new StringBuffer("<div><p>");
      splitMarkerSetDescription.append(context.getResources().getString(R.string.split_marker_label));
      splitMarkerSetDescription.append("</p>");

      // Split marker notes
      if (splitMarkers.getNotes() != null && splitMarkers.getNotes().trim().length() != 0
            && !splitMarkers.getNotes().equals("No notes."))
      {
         // Notes are left out when they are null, blank or equal to the literal "No notes.";
         // otherwise they are HTML-escaped into their own paragraph.
         splitMarkerSetDescription.append("<p>");
         splitMarkerSetDescription.append(encode(splitMarkers.getNotes()));
         splitMarkerSetDescription.append("</p>");
      }

      splitMarkerSetDescription.append("<p><a href=\"http://www.racelog.example\">&copy; Racelog, LLC.</a></p></div>");

      // The set's name becomes the Folder name that importSplitMarkerSet reads back from the first
      // Folder in the document.
      Node markerSetFolder = kmlUtil.createFolder(splitMarkers.getName(), splitMarkerSetDescription.toString(), true);
      root.appendChild(markerSetFolder);
      Node localeNode = kmlUtil.createLocale();
      markerSetFolder.appendChild(localeNode);

      String splitLabel = context.getResources().getString(R.string.split_label);
      DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);
      Iterator<SplitMarker> iterMarkerSet = splitMarkers.iterator();

      while (iterMarkerSet.hasNext())
      {
         progressListener.setMaxValue(splitMarkers.size());
         SplitMarker marker = iterMarkerSet.next();
         StringBuffer markerDescription = new StringBuffer("<div><p>");
         // Marker numbers are shown one-based, so marker index 0 appears as the split label
         // followed by " 1".
         markerDescription.append(splitLabel + " " + (marker.getMarkerIndex() + 1));
         markerDescription.append("</p>");
         String placemarkName = splitLabel + " " + (marker.getMarkerIndex() + 1);
         markerDescription.append("<p>");
         markerDescription.append(dataLabelUtil.getLatitudeLabel());
         markerDescription.append(FormatUtil.getLatLongFormat().format(marker.getLatitude()));
         markerDescription.append("</p>");
         markerDescription.append("<p>");
         markerDescription.append(dataLabelUtil.getLongitudeLabel());
         markerDescription.append(FormatUtil.getLatLongFormat().format(marker.getLongitude()));
         markerDescription.append("</p></div>");

         // Markers are placed at altitude 0; the description repeats latitude and longitude in the
         // lat/long format.
         Node markerSetPlacemark = kmlUtil.createPointPlacemark(placemarkName, markerDescription.toString(), marker
               .getLatitude(), marker.getLongitude(), 0.0);

         markerSetFolder.appendChild(markerSetPlacemark);
         progressListener.incrementProgress();

         // Checked after the increment, so a cancelled export still contains the marker just
         // added.
         if (progressListener.isCancelled())
            break;
      }

      return document;
   }

   /**
    * Exports a session as the kml root with all line and icon styles, then one open Folder for the
    * session holding SessionType, Units, Locale, an optional setup folder, and one folder per lap
    * in session order. The session Folder comes first in document order, which importSession
    * relies on. Progress advances per data point inside createLap; on cancellation the remaining
    * laps are skipped and the partial document is returned.
    */
   public static Document getKml(Context context, Session session, ProgressListener progressListener)
         throws ParserConfigurationException
   {

      DocumentBuilderFactory docBuilderFactory = null;
      DocumentBuilder docBuilder = null;
      Document document = null;
      docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilder = docBuilderFactory.newDocumentBuilder();
      document = docBuilder.newDocument();

      KmlUtil kmlUtil = KmlUtil.getInstance(document);

      Node root = kmlUtil.createKmlDocumentRoot();

      /* KML styles */
      Node pathDotIconNode = kmlUtil.createKmlCustomIcon("pathDot", "http://www.racelog.example/files/pathDot.png", .5f,
            .5f, .25f);
      // These style ids are the names that createLap and createSetup pass to createStyleUrl;
      // renaming one on either side breaks the link.
      root.appendChild(pathDotIconNode);
      Node startFlagIconNode = kmlUtil.createKmlCustomIcon("startFlag", "http://www.racelog.example/files/startFlag.png",
            .5f, 0.f, 2f);
      root.appendChild(startFlagIconNode);
      Node endFlagIconNode = kmlUtil.createKmlCustomIcon("endFlag", "http://www.racelog.example/files/endFlag.png", .5f,
            0.f, 2f);
      root.appendChild(endFlagIconNode);
      Node splitMarkerIconNode = kmlUtil.createKmlCustomIcon("splitMarker",
            "http://www.racelog.example/files/splitMarker.png", .5f, 0.f, 1f);
      root.appendChild(splitMarkerIconNode);

      /*
       * Setup styles
       */
      Node setupGeneralIconNode = kmlUtil.createKmlCustomIcon("setupGeneral",
            "http://www.racelog.example/files/setup_general.png", .5f, 0.f, 1f);
      root.appendChild(setupGeneralIconNode);

      Node setupBrakesIconNode = kmlUtil.createKmlCustomIcon("setupBrakes",
            "http://www.racelog.example/files/setup_brakes.png", .5f, 0.f, 1f);
      root.appendChild(setupBrakesIconNode);

      Node setupSuspensionIconNode = kmlUtil.createKmlCustomIcon("setupSuspension",
            "http://www.racelog.example/files/setup_suspension.png", .5f, 0.f, 1f);
      root.appendChild(setupSuspensionIconNode);

      Node setupEngineIconNode = kmlUtil.createKmlCustomIcon("setupEngine",
            "http://www.racelog.example/files/setup_engine.png", .5f, 0.f, 1f);
      root.appendChild(setupEngineIconNode);

      Node setupTiresIconNode = kmlUtil.createKmlCustomIcon("setupTires",
            "http://www.racelog.example/files/setup_tires.png", .5f, 0.f, 1f);
      root.appendChild(setupTiresIconNode);

      StringBuffer sessionDescription = new StringBuffer("<div><p>");

      sessionDescription.append(context.getResources().getString(R.string.trackmaster_session_label));
      sessionDescription.append("</p>");

      sessionDescription.append("<p>");
      // Session date in short format; it is not read back, because importSession gives the new
      // session the current time.
      sessionDescription.append(FormatUtil.getShortDateFormat().format(new Date(session.getTime())));
      sessionDescription.append("</p>");

      sessionDescription.append("<p>");
      sessionDescription.append(context.getResources().getString(R.string.weather_label));
      sessionDescription.append(": ");
      // Weather, wind, humidity and notes are null-checked before escaping, so missing values show
      // as "--".
      sessionDescription.append(encode(nullCheck(session.getWeather())));
      sessionDescription.append("</p>");

      sessionDescription.append("<p>");
      sessionDescription.append(context.getResources().getString(R.string.wind_label));
      sessionDescription.append(": ");
      sessionDescription.append(encode(nullCheck(session.getWind())));
      sessionDescription.append("</p>");

      sessionDescription.append("<p>");
      sessionDescription.append(context.getResources().getString(R.string.humidity_label));
      sessionDescription.append(": ");
      sessionDescription.append(encode(nullCheck(session.getHumidity())));
      sessionDescription.append("</p>");

      sessionDescription.append("<p>");
      sessionDescription.append(context.getResources().getString(R.string.temperature_label));
      sessionDescription.append(": ");
      // Temperature is converted with ConversionUtil and followed by the user's temperature unit
      // label.
      sessionDescription.append(ConversionUtil.convertToTemp(session.getTemp()) + " "
            + ConversionUtil.getTemperatureUnits(context));
      sessionDescription.append("</p>");

      /*
       * Approximate (lap start)
       */
      sessionDescription.append("<p>");
      sessionDescription.append(context.getResources().getString(R.string.pressure_label));
      sessionDescription.append(": ");
      // Pressure is estimated from the session temperature and the altitude of the first data
      // point of the last lap, then shown to one decimal place with the user's pressure unit.
      sessionDescription.append(FormatUtil.getOneDecimalFormat().format(
            ConversionUtil.convertToPressure(context, session.getTemp(), (float) session.getLastLap()
                  .getFirstDataPoint().getAltitude()))
            + " " + ConversionUtil.getPressureUnits(context));
      sessionDescription.append("</p>");

      /* Session notes */
      sessionDescription.append("<p>");
      sessionDescription.append(encode(nullCheck(session.getNotes())));
      sessionDescription.append("</p>");

      try
      {

         // Opens and immediately closes the profile picture's content URI only to test that it can
         // be read. Any failure, including a missing or unparseable URI, skips the image tag
         // instead of aborting the export. The tag refers to the picture by a relative file name.
         context.getContentResolver().openInputStream(
               Uri.parse(ProfileHelper.getInstance(context).getProfilePic())).close();

         sessionDescription.append("<p>");
         sessionDescription.append("<img src=\"profilePic.jpg\"/>");
         sessionDescription.append("</p>");
      }
      catch (Exception e)
      {
      }

      /* Driver */
      sessionDescription.append("<p>");
      // Driver name, track credential and website come from the current profile, not from the
      // session.
      sessionDescription.append(encode(ProfileHelper.getInstance(context).getName()));
      sessionDescription.append("</p>");
      
      sessionDescription.append("<p>");
      sessionDescription.append(encode(nullCheck(ProfileHelper.getInstance(context).getTrackCred())));
      sessionDescription.append("</p>");
      
      // The link is added only for a non-blank website, and the same escaped text serves as both
      // href and link text.
      if (ProfileHelper.getInstance(context).getWebSite() != null
            && ProfileHelper.getInstance(context).getWebSite().trim().length() > 0)
      {
         sessionDescription.append("<p><a href=\"");
         sessionDescription.append(encode(ProfileHelper.getInstance(context).getWebSite()));
         sessionDescription.append("\">");
         sessionDescription.append(encode(ProfileHelper.getInstance(context).getWebSite()));
         sessionDescription.append("</a></p>");
      }

      /* Vehicle */
      if (session.getVehicle() != null)
      {
         // Vehicle name, weight in the user's weight units, a picture tested the same way as the
         // profile picture, and the vehicle notes appear only when the session has a vehicle.
         sessionDescription.append("<p>");
         sessionDescription.append(encode(session.getVehicle().getVehicle())).append("</p>");
         sessionDescription.append("<p>");
         sessionDescription.append(FormatUtil.getOneDecimalFormat().format(
               ConversionUtil.convertToWeight(context, session.getVehicle().getWeight())));
         sessionDescription.append(" ");
         sessionDescription.append(ConversionUtil.getWeightUnits(context));
         sessionDescription.append("</p>");

         try
         {
            context.getContentResolver().openInputStream(Uri.parse(session.getVehicle().getVehicleUri())).close();

            sessionDescription.append("<p>");
            sessionDescription.append("<img src=\"vehiclePic.jpg\"/>");
            sessionDescription.append("</p>");
         }
         catch (Exception e)
         {
         }

         sessionDescription.append("<p>");
         sessionDescription.append(encode(nullCheck(session.getVehicle().getNotes())));
         sessionDescription.append("</p>");
      }

      sessionDescription.append("<p><a href=\"http://www.racelog.example\">&copy; Racelog, LLC.</a></p></div>");

      // The session name becomes the Folder name that importSession reads back as the new
      // session's name.
      Node sessionFolder = kmlUtil.createFolder(session.getName(), sessionDescription.toString(), true,
            "http://www.racelog.example/files/trackmaster_32.png");
      root.appendChild(sessionFolder);
      // SessionType, Units and Locale sit inside the session folder after its Icon, so they do not
      // disturb the name and description positions.
      Node typeNode = kmlUtil.createSessionType(session.getType());
      sessionFolder.appendChild(typeNode);
      // Units come from the current settings and record which units the exported numbers are in,
      // so that parseData can convert speed back on import.
      Settings units = SettingsHelper.getInstance(context).getUnitsMode();
      Node unitsNode = kmlUtil.createUnits(units);
      sessionFolder.appendChild(unitsNode);
      Node localeNode = kmlUtil.createLocale();
      sessionFolder.appendChild(localeNode);

      /* Setup */
      if (session.getSetup() != null)
      {
         // The setup folder's name has a space between the label and the setup name, so
         // Integer.parseInt rejects it and importSession does not take it for a lap.
         Node setupFolder = kmlUtil.createSetup(context, session.getSetup(), progressListener);
         sessionFolder.appendChild(setupFolder);
      }

      Node sessionIcon = kmlUtil.createStyleUrl("session");
      sessionFolder.appendChild(sessionIcon);

      Iterator<Lap> iterLap = session.iterator();

      while (iterLap.hasNext())
      {
         Lap lap = iterLap.next();
         // Each lap folder is built fully, or up to cancellation, before the check here ends the
         // loop.
         Node lapFolder = kmlUtil.createLap(context, lap, progressListener);
         sessionFolder.appendChild(lapFolder);

         if (progressListener.isCancelled())
            break;
      }

      return document;
   }

   /**
    * Builds the setup folder with five placemarks, general, brakes, suspension, engine and tires,
    * each carrying a styleUrl to the matching setup icon that getKml defines. Text fields go
    * through nullCheck and encode, while numeric fields are appended by plain string conversion.
    * Four-corner values are listed in LF, RF, LR, RR order, separated by single spaces.
    */
   public Node createSetup(Context context, Setup setup, ProgressListener progressListener)
   {
      StringBuffer setupDescription = new StringBuffer("<div><p>");
      // The description escapes the setup name, while the folder name uses it raw because it goes
      // into a text node, which the DOM serializer escapes itself.
      setupDescription.append(context.getResources().getString(R.string.menu_setup) + " " + encode(setup.getName()));
      setupDescription.append("</p></div>");

      Node setupFolder = createFolder(
            context.getResources().getString(R.string.menu_setup) + " " + setup.getName(),
            setupDescription.toString(), true, "http://www.racelog.example/files/setup.png");

      Node setupIcon = createStyleUrl("setup");
      setupFolder.appendChild(setupIcon);

      StringBuffer setupGeneral = new StringBuffer("<div><p>");
      setupGeneral.append(context.getResources().getString(R.string.edit_setup_race_engineer_label) + " "
            + encode(nullCheck(setup.getRaceEngineer())));
      setupGeneral.append("</p>");
      setupGeneral.append("<p>");
      setupGeneral.append(context.getResources().getString(R.string.edit_setup_general_notes_label) + " "
            + encode(nullCheck(setup.getGeneralNotes())));
      setupGeneral.append("</p></div>");

      Node generalNode = createPlacemark(context.getResources().getString(
            R.string.edit_setup_general_tab_label), setupGeneral.toString());

      Node generalIcon = createStyleUrl("setupGeneral");
      generalNode.appendChild(generalIcon);

      setupFolder.appendChild(generalNode);

      StringBuffer setupBrakes = new StringBuffer("<div><p>");
      setupBrakes.append(context.getResources().getString(R.string.edit_setup_front_pads_label) + " "
            + encode(nullCheck(setup.getFrontPads())));
      setupBrakes.append("</p>");
      setupBrakes.append("<p>");
      setupBrakes.append(context.getResources().getString(R.string.edit_setup_rear_pads_label) + " "
            + encode(nullCheck(setup.getRearPads())));
      setupBrakes.append("</p>");
      setupBrakes.append("<p>");
      setupBrakes.append(context.getResources().getString(R.string.edit_setup_front_rotors_label) + " "
            + encode(nullCheck(setup.getFrontRotors())));
      setupBrakes.append("</p>");
      setupBrakes.append("<p>");
      setupBrakes.append(context.getResources().getString(R.string.edit_setup_rear_rotors_label) + " "
            + encode(nullCheck(setup.getRearRotors())));
      setupBrakes.append("</p>");
      setupBrakes.append("<p>");
      setupBrakes.append(context.getResources().getString(R.string.edit_setup_brake_bias_label) + " "
            + setup.getBrakeBias());
      setupBrakes.append("</p>");
      setupBrakes.append("<p>");
      setupBrakes.append(context.getResources().getString(R.string.edit_setup_brake_notes_label) + " "
            + encode(nullCheck(setup.getBrakeNotes())));
      setupBrakes.append("</p></div>");

      Node brakesNode = createPlacemark(context.getResources().getString(R.string.edit_setup_brakes_tab_label),
            setupBrakes.toString());

      Node brakesIcon = createStyleUrl("setupBrakes");
      brakesNode.appendChild(brakesIcon);

      setupFolder.appendChild(brakesNode);

      StringBuffer setupSuspension = new StringBuffer("<div><p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_front_shocks_label) + " "
            + encode(nullCheck(setup.getFrontShocks())));
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_rear_shocks_label) + " "
            + encode(nullCheck(setup.getRearShocks())));
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_front_springs_label) + " "
            + encode(nullCheck(setup.getFrontSprings())));
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_rear_springs_label) + " "
            + encode(nullCheck(setup.getRearSprings())));
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      // Sway bars and toe list the front value, then the rear.
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_sway_bars_label) + " "
            + setup.getFrontSway() + " " + setup.getRearSway());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_toe_label) + " "
            + setup.getToeFront() + " " + setup.getToeRear());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_compression_label) + " "
            + setup.getCompressionLF() + " " + setup.getCompressionRF() + " " + setup.getCompressionLR() + " "
            + setup.getCompressionRR());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_rebound_label) + " "
            + setup.getReboundLF() + " " + setup.getReboundRF() + " " + setup.getReboundLR() + " "
            + setup.getReboundRR());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_caster_label) + " "
            + setup.getCasterLF() + " " + setup.getCasterRF() + " " + setup.getCasterLR() + " "
            + setup.getCasterRR());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_camber_label) + " "
            + setup.getCamberLF() + " " + setup.getCamberRF() + " " + setup.getCamberLR() + " "
            + setup.getCamberRR());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_ride_height_label) + " "
            + setup.getRideHeightLF() + " " + setup.getRideHeightRF() + " " + setup.getRideHeightLR() + " "
            + setup.getRideHeightRR());
      setupSuspension.append("</p>");
      setupSuspension.append("<p>");
      setupSuspension.append(context.getResources().getString(R.string.edit_setup_suspension_notes_label) + " "
            + encode(nullCheck(setup.getSuspensionNotes())));
      setupSuspension.append("</p></div>");

      Node suspensionNode = createPlacemark(context.getResources().getString(
            R.string.edit_setup_suspension_tab_label), setupSuspension.toString());

      Node suspensionIcon = createStyleUrl("setupSuspension");
      suspensionNode.appendChild(suspensionIcon);

      setupFolder.appendChild(suspensionNode);

      StringBuffer setupEngine = new StringBuffer("<div><p>");
      setupEngine.append(context.getResources().getString(R.string.edit_setup_map_label) + " "
            + encode(nullCheck(setup.getMap())));
      setupEngine.append("</p>");
      setupEngine.append("<p>");
      setupEngine.append(context.getResources().getString(R.string.edit_setup_air_fuel_label) + " "
            + setup.getAirFuel());
      setupEngine.append("</p>");
      setupEngine.append("<p>");
      setupEngine.append(context.getResources().getString(R.string.edit_setup_boost_label) + " "
            + setup.getBoost());
      setupEngine.append("</p>");
      setupEngine.append("<p>");
      setupEngine.append(context.getResources().getString(R.string.edit_setup_gear_ratio_label) + " "
            + setup.getGearRatio());
      setupEngine.append("</p>");
      setupEngine.append("<p>");
      setupEngine.append(context.getResources().getString(R.string.edit_setup_engine_notes_label) + " "
            + encode(nullCheck(setup.getEngineNotes())));
      setupEngine.append("</p></div>");

      Node engineNode = createPlacemark(context.getResources().getString(R.string.edit_setup_engine_tab_label),
            setupEngine.toString());

      Node engineIcon = createStyleUrl("setupEngine");
      engineNode.appendChild(engineIcon);

      setupFolder.appendChild(engineNode);

      StringBuffer setupTires = new StringBuffer("<div><p>");
      setupTires.append(context.getResources().getString(R.string.edit_setup_tires_label) + " "
            + encode(nullCheck(setup.getTires())));
      setupTires.append("</p>");
      setupTires.append("<p>");
      setupTires.append(context.getResources().getString(R.string.edit_setup_pressures_label) + " "
            + setup.getPressureLF() + " " + setup.getPressureRF() + " " + setup.getPressureLR() + " "
            + setup.getPressureRR());
      setupTires.append("</p>");
      setupTires.append("<p>");
      setupTires.append(context.getResources().getString(R.string.edit_setup_tire_notes_label) + " "
            + encode(nullCheck(setup.getTireNotes())));
      setupTires.append("</p></div>");

      Node tiresNode = createPlacemark(context.getResources().getString(R.string.edit_setup_tires_tab_label),
            setupTires.toString());

      Node tiresIcon = createStyleUrl("setupTires");
      tiresNode.appendChild(tiresIcon);

      setupFolder.appendChild(tiresNode);

      return setupFolder;
   }

   /**
    * Builds one lap folder: an HTML stats description, one point placemark per data point with a
    * timestamp and icon style, then the accel segments and drive line from createAccelPath. Each
    * point's description is written as labelled paragraphs that parseData reads back, so label
    * text and number formats must stay in step with it. Progress is incremented once per point.
    */
   public Node createLap(Context context, Lap lap, ProgressListener progressListener)
   {
      DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);

      /* Lap stats */
      StringBuffer lapDescription = new StringBuffer("<div><p>");
      lapDescription.append(context.getResources().getString(R.string.lap_label));
      lapDescription.append("</p>");

      lapDescription.append("<p>");
      lapDescription.append(context.getResources().getString(R.string.lap_time_label));
      lapDescription.append("=");
      lapDescription.append(FormatUtil.getTimerFormat().format(new Date(lap.getLapTime())));
      lapDescription.append("</p>");

      lapDescription.append("<p>");
      lapDescription.append(context.getResources().getString(R.string.top_speed_label));
      lapDescription.append("=");
      // Speeds and distance are converted to the user's units before formatting, and each is
      // followed by its unit label.
      lapDescription.append(FormatUtil.getSpeedFormat().format(
            ConversionUtil.convertToSpeed(context, lap.getTopSpeed())));
      lapDescription.append(" ");
      lapDescription.append(ConversionUtil.getSpeedUnits(context));
      lapDescription.append("</p>");

      lapDescription.append("<p>");
      lapDescription.append(context.getResources().getString(R.string.average_speed_label));
      lapDescription.append("=");
      lapDescription.append(FormatUtil.getSpeedFormat().format(
            ConversionUtil.convertToSpeed(context, lap.getAverageSpeed())));
      lapDescription.append(" ");
      lapDescription.append(ConversionUtil.getSpeedUnits(context));
      lapDescription.append("</p>");

      lapDescription.append("<p>");
      lapDescription.append(context.getResources().getString(R.string.distance_label));
      lapDescription.append("=");
      lapDescription.append(FormatUtil.getTwoDecimalFormat().format(
            ConversionUtil.convertToDistanceLarge(context, lap.getDistance())));
      lapDescription.append(" ");
      lapDescription.append(ConversionUtil.getDistanceLargeUnits(context));

      lapDescription.append("</p>");

      // Same "No notes." rule as the split marker export.
      if (lap.getNotes() != null && lap.getNotes().trim().length() != 0 && !lap.getNotes().equals("No notes."))
      {
         lapDescription.append("<p>");
         lapDescription.append(encode(lap.getNotes()));
         lapDescription.append("</p>");
      }

      lapDescription.append("</div>");

      // Only lap number 1 is written open.
      Node lapFolder = createFolder(lap.getLapName(), lapDescription.toString(), (lap.getLapNo() == 1),
            "http://www.racelog.example/files/lap.png");
      Node lapIcon = createStyleUrl("lap");
      lapFolder.appendChild(lapIcon);

      // dataIndex numbers points from 0 within the lap; startTime and lastSplit are set from the
      // first point and feed the elapsed and split times.
      int dataIndex = 0;
      long startTime = 0;
      long lastSplit = 0;

      Iterator<Data> iterData = lap.iterator();

      while (iterData.hasNext())
      {
         // Progress is incremented and cancellation checked before the next point is read, so a
         // cancelled lap keeps only the points already added.
         progressListener.incrementProgress();

         if (progressListener.isCancelled())
            break;

         Data data = iterData.next();

         if (dataIndex == 0)
         { // Start point
            startTime = data.getTime();
            lastSplit = startTime;
         }

         /*
          * Add points for this lap.
          */

         StringBuffer dataDescription = new StringBuffer("<div><p>");

         // The first paragraph is the data label followed by the index; importSession recognises
         // data placemarks by finding the data label in the description.
         dataDescription.append(dataLabelUtil.getDataLabel() + dataIndex);
         dataDescription.append("</p>");

         String placemarkName = dataLabelUtil.getDataLabel() + dataIndex;

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getTimeLabel());
         dataDescription.append(FormatUtil.getLongDateFormat().format(new Date(data.getTime())));
         dataDescription.append("</p>");

         // Split time is measured from the previous split, or from the lap start for the first
         // split. Example: a start at 1000 ms with splits at 31000 and 61000 ms gives split times
         // of 30000 ms and 30000 ms, with lastSplit moving to each split's time.
         if (data.getSplitId() > 0)
         { // Split point
            dataDescription.append("<p>");
            dataDescription.append(dataLabelUtil.getSplitTimeLabel());
            dataDescription.append(FormatUtil.getTimerFormat().format(new Date(data.getTime() - lastSplit)));
            dataDescription.append("</p>");
            // After lastSplit moves on, the placemark is renamed with the split label, so a point
            // with split id 3 gets the suffix 2.
            lastSplit = data.getTime();
            // Data split id is +1 over marker set id
            placemarkName = dataLabelUtil.getSplitLabel() + (data.getSplitId() - 1);
         }

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getElapsedTimeLabel());
         // Elapsed time since the lap's first point, formatted as a timer value.
         dataDescription.append(FormatUtil.getTimerFormat().format(new Date(data.getTime() - startTime)));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getLatitudeLabel());
         // Latitude and longitude use the precise format here, and parseData parses them with the
         // same format; altitude, bearing, accel and lateral accel share the two-decimal format.
         dataDescription.append(FormatUtil.getPreciseLatLongFormat().format(data.getLatitude()));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getLongitudeLabel());
         dataDescription.append(FormatUtil.getPreciseLatLongFormat().format(data.getLongitude()));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getAltitudeLabel());
         dataDescription.append(FormatUtil.getTwoDecimalFormat().format(data.getAltitude()));
         dataDescription.append(" ");
         // Altitude gets a unit suffix after a space; parseData cuts altitude and speed at the
         // first space to drop it.
         dataDescription.append(ConversionUtil.getDistanceSmallUnits(context));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getBearingLabel());
         dataDescription.append(FormatUtil.getTwoDecimalFormat().format(data.getBearing()));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getAccelLabel());
         dataDescription.append(FormatUtil.getTwoDecimalFormat().format(data.getAccel()));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getLateralAccelLabel());
         dataDescription.append(FormatUtil.getTwoDecimalFormat().format(data.getLateralAccel()));
         dataDescription.append("</p>");

         dataDescription.append("<p>");
         dataDescription.append(dataLabelUtil.getSpeedLabel());
         dataDescription.append(FormatUtil.getSpeedFormat().format(
               ConversionUtil.convertToSpeed(context, data.getSpeed())));
         dataDescription.append(" ");
         dataDescription.append(ConversionUtil.getSpeedUnits(context));
         dataDescription.append("</p>");

         dataDescription.append("</div>");

         Node dataPlacemark = createPointPlacemark(placemarkName, dataDescription.toString(),
               data.getLatitude(), data.getLongitude(), data.getAltitude());

         // TimeStamp is appended after name, description and Point, leaving the name and
         // description positions intact.
         Node timeStamp = createTimeStamp(data.getTime());
         dataPlacemark.appendChild(timeStamp);

         // Style precedence: the first point always gets the start flag and the last point the end
         // flag, even if either is a split. Only inner points can show a split marker, and the
         // rest get a path dot. A single-point lap gets only the start flag.
         if (dataIndex == 0)
         { // Start point
            Node startFlag = createStyleUrl("startFlag");
            dataPlacemark.appendChild(startFlag);
         }
         else if (dataIndex == (lap.size() - 1))
         { // End point
            Node endFlag = createStyleUrl("endFlag");
            dataPlacemark.appendChild(endFlag);
         }
         else if (data.getSplitId() > 0)
         { // Split Marker
            Node splitMarker = createStyleUrl("splitMarker");
            dataPlacemark.appendChild(splitMarker);
         }
         else
         { // Drive line dot
            Node pathDot = createStyleUrl("pathDot");
            dataPlacemark.appendChild(pathDot);
         }

         lapFolder.appendChild(dataPlacemark);
         dataIndex++;
      }

      StringBuffer pathBuffer = new StringBuffer("<div><p>");
      pathBuffer.append(context.getResources().getString(R.string.lap_label));
      pathBuffer.append("</p></div>");

      // The segments are built from the whole lap, even when the point loop stopped early on
      // cancellation. They are appended after all point placemarks, with the drive line last.
      Iterator<Node> iter = createAccelPath(lap.getLapName(), pathBuffer.toString(), lap).iterator();

      while (iter.hasNext())
      {
         Node path = iter.next();
         lapFolder.appendChild(path);
      }

      return lapFolder;
   }

   /**
    * Methods to read session data from KML
    * 
    * @throws Exception
    */
   public static long importSplitMarkerSet(Context context, Document document, SQLiteDatabase db,
         ProgressListener progressListener) throws Exception
   {
      // Treats the first Folder in the document as the split marker set. With no Folder, item(0)
      // is null, getNameFromKmlNode returns null, and the import ends with KML_ERROR before
      // anything is saved.
      NodeList markerSet = document.getElementsByTagName("Folder");
      Node markerSetFolder = markerSet.item(0);
      String name = getNameFromKmlNode(markerSetFolder);

      if (name == null)
      {
         return KML_ERROR;
      }

      // The set is inserted before any marker so that markers can be added against it; from then
      // on, every failure or cancellation deletes it again.
      SplitMarkerSet splitMarkerSet = new SplitMarkerSet(name);

      // Get marker set metadata
      String notes = getTrackmasterNoteFromKmlNode(markerSetFolder);

      if (notes != null)
      {
         splitMarkerSet.setNotes(notes);
      }

      // Save split marker set, markers added below
      splitMarkerSet.insert(db);

      /* Process all the points as split markers */
      try
      {
         // Every Point element in the document is taken as a marker, in document order, whichever
         // folder holds it.
         NodeList pointsList = document.getElementsByTagName("Point");

         for (int index = 0; index < pointsList.getLength(); index++)
         {
            progressListener.setMaxValue(pointsList.getLength());

            // Expects the Point's first child to be coordinates and that element's first child to
            // hold "longitude,latitude,altitude"; any other layout throws and ends in the cleanup
            // below.
            Text pointsText = (Text) pointsList.item(index).getFirstChild().getFirstChild();
            String[] coordinates = pointsText.getData().split(",");

            // Degrees become integer microdegrees for GeoPoint, truncating toward zero; for
            // example, latitude 37.4219999 becomes 37421999.
            int latitude = (int) (Double.parseDouble(coordinates[1]) * 1E6);
            int longitude = (int) (Double.parseDouble(coordinates[0]) * 1E6);
            GeoPoint point = new GeoPoint(latitude, longitude);
            splitMarkerSet.addMarker(point, db);
            progressListener.incrementProgress();

            if (progressListener.isCancelled())
            {
               // Deleting the set on cancel leaves no half-imported marker set behind.
               splitMarkerSet.delete(db);
               return KML_CANCEL;
            }
         }
      }
      catch (Exception e)
      {
         /* Clean up failed imports */
         splitMarkerSet.delete(db);
         // Parse and database errors roll back the same way; errors from the insert itself happen
         // before the try and propagate to the caller.
         return KML_ERROR;
      }

      return splitMarkerSet.getId();
   }

   /**
    * Import a session from a KML document that was created by our exporter.
    * 
    * @param context
    *           current context (activity)
    * @return long row id of session, KML_ERROR on error or KML_CANCEL when cancelled
    * @throws Exception
    */
   public static long importSession(Context context, Document document, SQLiteDatabase db,
         ProgressListener progressListener) throws Exception
   {
      // The session folder is the first Folder, which getKml writes before the setup and lap
      // folders; all Folders, that one included, are scanned below for laps.
      NodeList folders = document.getElementsByTagName("Folder");
      Node sessionFolder = folders.item(0);
      String name = getNameFromKmlNode(sessionFolder);

      if (name == null)
      {
         return KML_ERROR;
      }

      String type = getTypeFromKml(document);
      // The session gets the import time rather than the exported date, and the type from the
      // first SessionType element or "TMLAP".
      Session session = new Session(name, System.currentTimeMillis(), type);

      // Get session metadata
      String note = getTrackmasterNoteFromKmlNode(sessionFolder);

      if (note != null)
      {
         session.setNotes(note);
      }

      // Save session
      session.insert(db);

      /* Process all of the data points */
      try
      {
         // Everything after the insert is inside the try, so any exception, cancellation or empty
         // result deletes the session. Units are read once for the whole document and passed to
         // every parseData call.
         Settings unitsMode = getUnitsFromKml(document);
         DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);
         // The progress maximum counts every Placemark in the document, including setup and line
         // placemarks that are never parsed, so progress need not reach the maximum.
         int dataCount = document.getElementsByTagName("Placemark").getLength();

         /* Read laps from kml */
         for (int i = 0; i < folders.getLength(); i++)
         {
            Node lapNode = folders.item(i);
            String folderName = getNameFromKmlNode(lapNode);

            /* Only process folders whose names are integers */
            if (isInteger(folderName))
            {
               // Each integer-named folder adds a new lap stamped with the current time, before
               // its notes and data are read.
               Lap lap = session.addLap(System.currentTimeMillis(), db);

               String lapNote = getTrackmasterNoteFromKmlNode(lapNode);

               if (lapNote != null)
               {
                  lap.setNotes(lapNote);
                  lap.update(db);
               }

               // The lap folder is deep-copied into a fresh Document, so getElementsByTagName
               // below returns only this lap's Placemarks, in document order.
               Document lapDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
               lapDoc.appendChild(lapDoc.importNode(lapNode, true));

               NodeList dataNodes = lapDoc.getElementsByTagName("Placemark");
               splitCount = 1; // 1st split is at 1

               for (int j = 0; j < dataNodes.getLength(); j++)
               {
                  progressListener.setMaxValue(dataCount);

                  Node dataNode = dataNodes.item(j);

                  if (dataNode.getNodeName().equalsIgnoreCase("Placemark"))
                  {
                     String text = getRawDescriptionFromKmlNode(dataNode);

                     // Only placemarks whose description contains the data label are parsed; line
                     // placemarks have no description, so getRawDescriptionFromKmlNode returns
                     // null for them.
                     if (text != null && text.indexOf(dataLabelUtil.getDataLabel()) >= 0)
                     {
                        lap.addData(parseData(text, lap.getId(), context, unitsMode), db);
                     }
                  }

                  // Cancellation is checked after every placemark, parsed or not, and again after
                  // each folder; each time, the whole session is deleted.
                  if (progressListener.isCancelled())
                  {
                     session.delete(db);
                     return KML_CANCEL;
                  }
                  else
                  {
                     progressListener.incrementProgress();
                  }
               }
            }

            if (progressListener.isCancelled())
            {
               session.delete(db);
               return KML_CANCEL;
            }
         }

         /* Abort on 0 data */
         if (session.getCurrentLap().size() == 0 || session.size() == 0)
         {
            // A session with no lap, or whose current lap holds no data, is deleted and reported
            // as KML_ERROR.
            session.delete(db);
            return KML_ERROR;
         }
      }
      catch (Exception e)
      {
         // Any parse failure, including a single bad data point, discards the whole session.
         e.printStackTrace();

         /* Clean up failed imports */
         session.delete(db);
         return KML_ERROR;
      }

      return session.getId();
   }

   /**
    * Parse data point from routine XML text (from the Description node). The
    * text should be in the same as what is produced by our export process.
    */
   private static Data parseData(String cdata, long lapId, Context context, Settings unitsMode)
         throws Exception
   {
      // Fields not found in the description keep these defaults; for example, a point with no time
      // paragraph gets time 0.
      double altitude = 0;
      float bearing = 0;
      double latitude = 0;
      double longitude = 0;
      float speed = 0;
      long time = 0;
      float accel = 0;
      float lateralAccel = 0;
      int split = -1; // Only positive values are splits

      // Each p element of the description holds one labelled value; a p without a child node fails
      // the cast or the read and throws out of parseData.
      NodeList nodes = XmlUtil.parseStringForTags(cdata, "p");
      DataLabelUtil dataLabelUtil = DataLabelUtil.getInstance(context);

      for (int i = 0; i < nodes.getLength(); i++)
      {
         Text textNode = (Text) nodes.item(i).getFirstChild();
         String text = textNode.getData();

         // Labels are tested with startsWith in this order and the first match wins, so if one
         // label began with another, the longer one would have to be tested first.
         if (text.startsWith(dataLabelUtil.getAltitudeLabel()))
         {
            // The number lies after the first '=' and before the first space, which drops the unit
            // suffix that createLap writes; an unparseable value throws out of parseData.
            Number altitudeNumber = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
                  text.substring(text.indexOf('=') + 1, text.indexOf(' ')).trim());
            altitude = altitudeNumber.doubleValue();
         }
         else if (text.startsWith(dataLabelUtil.getBearingLabel()))
         {
            Number bearingNumber = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
                  text.substring(text.indexOf('=') + 1).trim());
            bearing = bearingNumber.floatValue();
         }
         else if (text.startsWith(dataLabelUtil.getLatitudeLabel()))
         {
            Number latitudeNumber = (Number) FormatUtil.getPreciseLatLongFormat().parseObject(
                  text.substring(text.indexOf('=') + 1).trim());
            latitude = latitudeNumber.doubleValue();
         }
         else if (text.startsWith(dataLabelUtil.getLongitudeLabel()))
         {
            Number longitudeNumber = (Number) FormatUtil.getPreciseLatLongFormat().parseObject(
                  text.substring(text.indexOf('=') + 1).trim());
            longitude = longitudeNumber.doubleValue();
         }
         else if (text.startsWith(dataLabelUtil.getSpeedLabel()))
         {
            // Speed is cut at the first space like altitude and converted from the units recorded
            // in the file; the other values are stored as parsed.
            Number speedNumber = (Number) FormatUtil.getSpeedFormat().parseObject(
                  text.substring(text.indexOf('=') + 1, text.indexOf(' ')).trim());
            speed = ConversionUtil.convertFromSpeed(context, speedNumber.floatValue(), unitsMode);
         }
         else if (text.startsWith(dataLabelUtil.getTimeLabel()))
         {
            // Parsed with the same long date format that createLap uses, so the timestamp is only
            // as precise as that format.
            Date date = (Date) FormatUtil.getLongDateFormat().parseObject(
                  text.substring(text.indexOf('=') + 1).trim());
            time = date.getTime();
         }
         else if (text.startsWith(dataLabelUtil.getAccelLabel()))
         {
            Number accelNumber = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
                  text.substring(text.indexOf('=') + 1).trim());
            accel = accelNumber.floatValue();
         }
         else if (text.startsWith(dataLabelUtil.getLateralAccelLabel()))
         {
            Number lateralAccelNumber = (Number) FormatUtil.getTwoDecimalFormat().parseObject(
                  text.substring(text.indexOf('=') + 1).trim());
            lateralAccel = lateralAccelNumber.floatValue();
         }
         else if (text.startsWith(dataLabelUtil.getSplitTimeLabel()))
         {
            // Marker index is +1 here
            split = splitCount;
            // Only the presence of the split time paragraph matters, not its value; points
            // carrying one get 1, 2, 3 and so on in the order parseData sees them within a lap.
            splitCount++;
         }
      }

      return new Data(lapId, altitude, bearing, latitude, longitude, speed, accel, lateralAccel, split, time);
   }

   /**
    * Check if a string is numeric. Used to identify lap folders.
    */
   private static boolean isInteger(String string)
   {
      boolean result = false;

      try
      {
         // parseInt throws for null, blank text, embedded spaces and values outside int range, but
         // accepts a leading sign, so "-3" and "+3" also count as lap folders.
         Integer.parseInt(string);
         result = true;
      }
      catch (Exception e)
      {
         result = false;
      }

      return result;
   }
}
