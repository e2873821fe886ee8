/*
 * Scans an OPML stream start tag by start tag and turns each outline carrying an xmlUrl into an
 * OPMLItem, in document order. Nesting is not tracked, so outlines inside folders are found too,
 * while folder outlines without xmlUrl are skipped. A document with no such outlines yields an
 * empty list, and malformed XML becomes an IOException.
 */
package net.zensalor.android.yapp.rss;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.zensalor.android.yapp.model.OPMLItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the feed outlines of an OPML document: every outline with an xmlUrl, titled by its text.
 */
public class OPMLParser {

    public ArrayList<OPMLItem> parse(InputStream in) throws IOException {
        ArrayList<OPMLItem> items = new ArrayList<OPMLItem>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "outline".equals(parser.getName())) {
                    String url = parser.getAttributeValue(null, "xmlUrl");
                    if (url != null) {
                        OPMLItem item = new OPMLItem();
                        // title is null when the outline has no text attribute.
                        item.title = parser.getAttributeValue(null, "text");
                        item.url = url;
                        items.add(item);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return items;
    }
}
