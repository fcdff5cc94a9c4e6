/*
 * Rebuilds the parser's events into one flat string once, in the constructor, and then answers
 * every lookup by substring search over that string in a key-then-value layout. Tags are rebuilt
 * with names only and no attributes, so an empty element such as <true/> comes out as
 * <true></true>. Any exception during parsing is swallowed, and the string keeps whatever was read
 * up to that point.
 */
package com.valvotec.main;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XMLData {
	XmlPullParser xpp; //XMLPullParser Object
	String xmldoc			=	"";

	public XMLData(XmlPullParser iparser)
	{
		// Store the XMLPullParser object in a class global variable
		xpp = iparser;
		try {
			int eventType = xpp.getEventType(); //Find the current event type
			// Process the XML Until all tags/ text data are processed or you reach the end of the document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					xmldoc 						 += "<"+xpp.getName()+">";
					break;
				case XmlPullParser.END_TAG:
					xmldoc 						 += "</"+xpp.getName()+">";
					break;
				// The next() method reports whitespace between tags as TEXT, so that whitespace is
				// appended here as well.
				case XmlPullParser.TEXT:
					xmldoc 						 += xpp.getText();
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		}
		catch (Throwable t) {
		}
	}

	public String getValue(String ikey)
	{
		// Example: "<key>name</key><string>Bob</string>" skips past "</key>", drops the value's
		// opening tag up to its ">", and cuts at the next "</", giving "Bob". A missing key gives
		// "".
		int fieldIndex = xmldoc.indexOf("<key>"+ikey+"</key>");

		if(fieldIndex == -1)
			return "";
		String temp = xmldoc.substring(fieldIndex);
		temp = temp.substring(temp.indexOf("</key>"));
		temp = temp.substring(6);
		temp = temp.substring(temp.indexOf(">")+1);
		temp = temp.substring(0,temp.indexOf("</"));
		return temp;
	}

	public ArrayList<String> getRules(String ikey)
	{
		int fieldIndex = xmldoc.indexOf(ikey+"</key>");
		if(fieldIndex == -1)
			return new ArrayList<String>();
		String temp = xmldoc.substring(fieldIndex);
		// Only text up to the first "</dict>" after the key is used.
		temp = temp.substring(temp.indexOf("<dict>")+6,temp.indexOf("</dict>"));

		// Example: "<key>a</key><true></true><key>b</key><false></false>" splits into a leading
		// piece before the first key, which the loop skips by starting at 1, then pieces for "a"
		// and "b". Each piece is cut at "</key>", so the result is [a, b].
		String[] temparr = temp.split("<key>");
		ArrayList<String> ruleList = new ArrayList<String>();

		for(int i=1;i<temparr.length;i++)
		{
			String res = temparr[i].split("</key>")[0];
			ruleList.add(res);
		}
		return ruleList;
	}

	public String getXmlArrVals(String fieldName)
	{
		int fieldIndex = xmldoc.indexOf(fieldName+"</key><array>");
		if(fieldIndex == -1)
			return "";

		String temp = xmldoc.substring(fieldIndex);
		int lastIndex = temp.indexOf("</array>");
		temp = temp.substring(temp.indexOf("<string>")+8,lastIndex);

		// Example: "<string>x</string><string>y</string>" is cut to "x</string><string>y</string>"
		// and becomes "x,y".
		temp = temp.replace("</string><string>",",");
		temp = temp.replace("</string>","");
		return temp;
	}

	public boolean checkFieldPresence(String fieldName)
	{
		int fieldIndex = xmldoc.indexOf(fieldName+"</key>");

		if(fieldIndex == -1)
			return false;

		return true;
	}

	public boolean checkBooleanVal(String ikey)
	{
		int fieldIndex = xmldoc.indexOf(ikey+"</key>");

		if(fieldIndex == -1)
			return false;

		String temp = xmldoc.substring(fieldIndex);
		temp = temp.substring(temp.indexOf("</key>")+6);
		// Reads the name of the tag right after "</key>", so "<true></true>" gives true and any
		// other tag gives false.
		temp = temp.substring(1,temp.indexOf(">"));
		if(temp.equals("true"))
			return true;

		return false;
	}
}
