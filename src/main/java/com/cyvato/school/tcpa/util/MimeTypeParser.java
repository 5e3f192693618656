/*
 * Walks an XML pull parser from its current event to the end of the document, turning the
 * extension and mimetype attributes of each "type" element into one MimeTypes entry, and skipping
 * elements with any other name.
 */
package com.cyvato.school.tcpa.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads res/xml/mimetypes.xml: each <type extension=".ext" mimetype="..."/> becomes an entry of
 * MimeTypes, keyed by the extension with its dot.
 */
public class MimeTypeParser {

	public static final String TAG_TYPE = "type";
	public static final String ATTR_EXTENSION = "extension";
	public static final String ATTR_MIMETYPE = "mimetype";

	public MimeTypeParser() {
	}

	public MimeTypes load(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		// The loop starts at the parser's current event, so tags it has already passed are never
		// read.
		int eventType = in.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
				// A missing attribute gives null, which is passed to put unchanged.
				String extension = in.getAttributeValue(null, ATTR_EXTENSION);
				String mimetype = in.getAttributeValue(null, ATTR_MIMETYPE);
				mimeTypes.put(extension, mimetype);
			}
			eventType = in.next();
		}
		return mimeTypes;
	}
}
