package com.welrerio.homeani;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks the flat config files (objects_config, w2_config, the scene and model files) element by
 * element. The walk ignores nesting: every start tag counts, at any depth.
 */
public class XmlUtils {

    /**
     * Moves to the first start tag of the document and checks that it is named
     * firstElementName, so a file with another root is refused before anything is read.
     */
    public static void beginDocument(XmlPullParser parser, String firstElementName)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Skips the prolog, comments and white space.
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + firstElementName);
        }
    }

    /**
     * Moves to the next start tag, or to the end of the document, where getName() is null.
     * Asking for another element once the end was reached throws, which is how readers that
     * loop until the parser fails (Widget2Utils) come to a stop.
     */
    public static void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("No more elements after the end of the document");
        }
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // End tags and text between the elements are skipped.
        }
    }
}
