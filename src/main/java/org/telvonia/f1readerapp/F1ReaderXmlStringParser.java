/*
 * Turns a feed stream into F1ReaderListItem objects by plain string search instead of an XML
 * parser. parse reads the whole stream as text and runs it through Utils.unescapeHtml, then
 * readFeed cuts it at each <item> and readEntry takes the first match of each field tag inside
 * that slice. Missing tags yield empty strings; only the guid gets a default.
 */
package org.telvonia.f1readerapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class F1ReaderXmlStringParser {

	public List<F1ReaderListItem> parse(InputStream in) throws IOException {
		// The finally closes the stream whether reading or parsing fails.
		try {
			String xml = Utils.unescapeHtml(slurp(in, 1024));
			return readFeed(xml);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8; a read error is passed on, so a cut feed is not taken as
	 * whole.
	 */
	public static String slurp(final InputStream input, final int bufferSize) throws IOException {
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        try {
            final Reader in = new InputStreamReader(input, "UTF-8");
            try {
                for (;;) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        return out.toString();
    }

	static List<F1ReaderListItem> readFeed(String xml) throws IOException {
		List<F1ReaderListItem> items = new ArrayList<F1ReaderListItem>();
		String entry = "";
		String tag="<item>";
		String endtag="</item>";
		int start = xml.indexOf(tag);
		while(start>-1) {
			// The search for </item> starts at the <item> just found; the slice excludes the
			// closing tag, and the next <item> is sought past it. A last <item> with no closing
			// tag ends the loop and is dropped.
			int next = xml.indexOf(endtag,start);
			if (next>-1) {
				entry = xml.substring(start,next);
				F1ReaderListItem item = readEntry(entry);
				items.add(item);
				start = xml.indexOf(tag,1+next);
			} else start = -1;
		}
		return items;
	}

	static F1ReaderListItem readEntry(String xml) throws IOException {
		F1ReaderListItem item = new F1ReaderListItem();
		item.setTitle(getTag("<title>","</title>",xml));
		item.setDescription(getTag("<description>","</description>",xml));
		item.setUrl(getTag("<link>","</link>",xml));
		// A missing guid becomes "0" and id 0; a non-numeric guid throws NumberFormatException,
		// which aborts the whole feed.
		item.setId(Integer.parseInt(getTag("<guid>","</guid>",xml,"0")));
		item.setDate(getTag("<pubDate>","</pubDate>",xml));
		// Takes the text between url=" and the next quote, e.g. <media:thumbnail url="a.jpg"/>
		// gives a.jpg.
		item.setThumb(getTag("<media:thumbnail url=\"","\"",xml));
		item.setColor(getTag("<color>","</color>",xml));
		return item;
	}

	static String getTag(String tag, String endtag, String xml, String defaultValue) {
		String val = getTag(tag,endtag,xml);
		// Any empty result is replaced, so a tag that is present but empty also gets the default.
		return (val.equals("")) ? defaultValue : val;
	}

	/**
	 * Finds the first opening tag and the first end tag after it; e.g. "<title>Hi</title>" gives
	 * "Hi", and a missing tag or end tag gives "".
	 */
	static String getTag(String tag, String endtag, String xml) {
		String ret = "";
		int tagLen = tag.length();
		int start = xml.indexOf(tag);
		if (start>-1) {
			start+=tagLen;
			int end = xml.indexOf(endtag,start);
			if (end>-1) {
				ret = xml.substring(start,end);
			}
		}
		return ret;
	}

}
