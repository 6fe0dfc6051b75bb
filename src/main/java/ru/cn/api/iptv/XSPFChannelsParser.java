/*
 * Turns an XSPF playlist into MediaLocation objects with a SAX reader, with this object as the
 * event handler. The callbacks share a text buffer and a map of per-track values. Character data
 * collects in the buffer, each recognised end tag stores its trimmed text in the map under the
 * tag's name, and a closing track tag turns the map into a location through buildLocation. Call
 * parse, then getLocations, which is null before a document has started.
 */
package ru.cn.api.iptv;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.cn.api.BaseAPI;

public class XSPFChannelsParser extends DefaultHandler {
    private final String content;

    public static final class XSPFParseException extends BaseAPI.ParseException {
        public final int code;

        public XSPFParseException(String msg, int code) {
            super(msg);
            this.code = code;
        }
    }

    private StringBuilder builder;
    private Map<String, String> locationParams = new HashMap<String, String>();
    private List<MediaLocation> locations;
    /**
     * When non-null, entries with an unusable URL (code 1003) are collected here and skipped; when
     * null, such an entry aborts the parse.
     */
    public final List<Exception> ignoredExceptions;

    public XSPFChannelsParser(String content, List<Exception> ignoredExceptions) {
        this.ignoredExceptions = ignoredExceptions;
        this.content = content;
    }

    public List<MediaLocation> getLocations() {
        return locations;
    }

    public void parse() throws IOException, SAXException, ParserConfigurationException {
        InputSource inputSource = new InputSource(new StringReader(content));
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Not validating means a DTD is not enforced; the tags are matched by name only.
        parserFactory.setValidating(false);
        SAXParser parser = parserFactory.newSAXParser();

        XMLReader reader = parser.getXMLReader();
        // External entities are resolved to empty content
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        reader.setContentHandler(this);
        reader.parse(inputSource);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        builder = new StringBuilder();
        // Fresh collections at each document start mean a reused instance does not keep results
        // from an earlier parse.
        locations = new ArrayList<MediaLocation>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, localName, atts);

        // qName is used for matching, and the factory is not namespace-aware by default, so the
        // name is the tag as written; a prefixed tag such as x:track would not match.
        if (qName.equalsIgnoreCase("track")) {
            locationParams.clear();
            builder.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // One text node may arrive in several chunks, so the chunks are appended rather than
        // assigned.
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The buffer is emptied at every end tag and at each track start, so it holds only the
        // text since the previous end tag. For example, in <title>A</title><location>u</location>,
        // the buffer at </location> holds "u" plus any whitespace, which the trim removes.
        final String value = this.builder.toString().trim();
        if (qName.equalsIgnoreCase("title")) {
            locationParams.put("title", value);
        } else if (qName.equalsIgnoreCase("location")) {
            locationParams.put("location", value);
        } else if (qName.equalsIgnoreCase("track")) {
            try {
                MediaLocation location = buildLocation(locationParams);
                if (location != null) {
                    locations.add(location);
                }
            } catch (XSPFParseException e) {
                if (ignoredExceptions != null && e.code == 1003) {
                    ignoredExceptions.add(e);
                } else {
                    // Any other error is wrapped in a SAXException, which stops reader.parse and
                    // leaves parse() through that exception.
                    throw new SAXException(e);
                }
            }

            // The map is cleared after an ignored error as well, so values never carry over into
            // the next track.
            locationParams.clear();
        } else if (qName.equalsIgnoreCase("channel-id")) {
            locationParams.put("channel-id", value);
        } else if (qName.equalsIgnoreCase("territory-id")) {
            locationParams.put("territory-id", value);
        } else if (qName.equalsIgnoreCase("recordable")) {
            locationParams.put("recordable", value);
        } else if (qName.equalsIgnoreCase("crop")) {
            locationParams.put("crop", value);
        } else if (qName.equalsIgnoreCase("aspect-ratio")) {
            locationParams.put("aspect-ratio", value);
        } else if (qName.equalsIgnoreCase("allowed-till")) {
            locationParams.put("allowed-till", value);
        } else if (qName.equalsIgnoreCase("has-timeshift")) {
            locationParams.put("has-timeshift", value);
        }
        // The buffer is reset after every end tag, recognised or not, such as trackList.
        builder.setLength(0);
    }

    private static MediaLocation buildLocation(Map<String, String> params) throws XSPFParseException {
        String location = params.get("location");
        // A track without a location element is dropped silently and not counted as an error.
        if (location == null) {
            return null;
        }

        Uri uri = Uri.parse(location);

        if (uri == null || !uri.isAbsolute()) {
            throw new XSPFParseException("Incorrect URL", 1003);
        }

        MediaLocation mediaLocation = new MediaLocation(location);
        mediaLocation.title = params.get("title");

        String channelId = params.get("channel-id");
        if (channelId != null) {
            try {
                // A malformed id is logged and left at 0, whereas the M3U parser throws in that
                // case.
                mediaLocation.channelId = Long.parseLong(channelId);
            } catch (Exception e) {
                Log.e("XSPFChannelsParser", "Unable to parse channel-id", e);
            }
        }

        String territoryId = params.get("territory-id");
        if (territoryId != null) {
            try {
                mediaLocation.territoryId = Long.parseLong(territoryId);
            } catch (Exception e) {
                Log.e("XSPFChannelsParser", "Unable to parse territory-id", e);
            }
        }

        String recordable = params.get("recordable");
        if (recordable != null) {
            mediaLocation.hasRecords = Boolean.parseBoolean(recordable);
        }

        String hasTimeshift = params.get("has-timeshift");
        if (hasTimeshift != null) {
            mediaLocation.hasTimeshift = Boolean.parseBoolean(hasTimeshift);
        }

        String crop = params.get("crop");
        if (crop != null) {
            String[] values = crop.split(":");
            // This clamp differs from the M3U one. Zero is raised to 50 rather than set to 100,
            // and a value without exactly two parts still sets the crop to 100:100. For example,
            // "0:120" gives 50:100, and "80" gives 100:100.
            int x = 100, y = 100;
            if (values.length == 2) {
                try {
                    x = Integer.parseInt(values[0]);
                } catch (Exception ignored) {/* ignore */}
                try {
                    y = Integer.parseInt(values[1]);
                } catch (Exception ignored) {/* ignore */}
                if (x > 100) {
                    x = 100;
                }
                if (y > 100) {
                    y = 100;
                }
                if (x < 50) {
                    x = 50;
                }
                if (y < 50) {
                    y = 50;
                }
            }
            mediaLocation.cropX = x;
            mediaLocation.cropY = y;
        }

        String aspectRatio = params.get("aspect-ratio");
        if (aspectRatio != null) {
            String[] values = aspectRatio.split(":");
            if (values.length == 2) {
                try {
                    mediaLocation.aspectW = Float.parseFloat(values[0]);
                    mediaLocation.aspectH = Float.parseFloat(values[1]);
                } catch (Exception ex) {
                    // Both sides are reset, so a half-parsed ratio is not kept. For example,
                    // "16:x" sets the width to 16 and then fails, so both become 0 and
                    // getAspectRatio returns 0.
                    mediaLocation.aspectW = 0;
                    mediaLocation.aspectH = 0;
                }
            }
        }

        String allowedTill = params.get("allowed-till");
        if (allowedTill != null) {
            // A non-numeric value throws NumberFormatException from endElement, which ends the
            // whole parse rather than skipping the track.
            mediaLocation.allowedTill = Integer.parseInt(allowedTill);
        }

        return mediaLocation;
    }
}
