/*
 * Overrides feature switches for this app from an optional XML file on the device, and falls back
 * to the inherited rules for any key the file does not set. The constructor reads the app's
 * package name, opens the file and parses it once. parse walks to each app element, readApp skips
 * entries for other packages, and parseFeature stores true/false values in the features map that
 * allows reads later. A missing file or an XmlPullParserException leaves the map as far as it was
 * filled, so bad input does not fail construction.
 */
package ru.cn.utils.customization;

import android.content.Context;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirmwareCustomization extends NoRestriction {
    private final String packageName;
    /**
     * Keyed by feature name. It holds only values parsed from the file, and a later duplicate
     * overwrites an earlier one.
     */
    private final Map<String, Boolean> features;

    FirmwareCustomization(Context context) {
        packageName = context.getPackageName();
        features = new HashMap<>();

        // null means there is no file. The stream is closed in finally even if parsing throws an
        // unchecked exception.
        InputStream in = getInputStream();
        if (in != null) {
            try {
                parse(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
    }

    private InputStream getInputStream() {
        InputStream inputStream = null;

        try {
            // A fixed absolute path; when it is absent, no overrides apply.
            inputStream = new FileInputStream("/etc/dorvolio_config.xml");
        } catch (FileNotFoundException e) {
            // no firmware config present
            return null;
        }

        return inputStream;
    }

    private void parse(InputStream in) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new InputStreamReader(in));
            parser.nextTag();
            // The root must be an apps element, otherwise require throws and nothing is read.
            parser.require(XmlPullParser.START_TAG, null, "apps");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("app")) {
                    readApp(parser);
                }
            }

        } catch (XmlPullParserException e) {
            // malformed config is ignored
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the parser just before a feature element; after nextText it sits on the feature end
     * tag. Only the trimmed texts "true" and "false" are stored; any other text, or a missing name
     * attribute, is skipped.
     */
    private void parseFeature(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "feature");
        String name = parser.getAttributeValue(null, "name");

        if (name != null) {
            String value = parser.nextText();
            if (value != null) {
                value = value.trim();
                if ("true".equals(value)) {
                    features.put(name, true);
                } else if ("false".equals(value)) {
                    features.put(name, false);
                }

                if (parser.getEventType() == XmlPullParser.TEXT) {
                    parser.nextTag();
                }
            }
        }
    }

    private void readApp(XmlPullParser parser) throws IOException, XmlPullParserException {
        String _package = parser.getAttributeValue(null, "package");

        // Entries for other packages are not read here; the loop in parse moves past them.
        if (packageName.equals(_package)) {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if ("app".equals(name) && parser.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
                parseFeature(parser);
            }
        }
    }

    @Override
    public boolean allows(String key) {
        // Only true or false values are ever put in the map, so once containsKey succeeds,
        // unboxing the result of get cannot meet a null.
        if (features.containsKey(key)) {
            return features.get(key);
        } else {
            return super.allows(key);
        }
    }
}
