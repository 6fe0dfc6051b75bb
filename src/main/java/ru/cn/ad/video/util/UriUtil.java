package ru.cn.ad.video.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Resolves a reference against the URL of the document it came from (RFC 3986, section 5.2).
 * An absolute or empty reference, or a missing base, gives the reference unchanged.
 */
public final class UriUtil {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    private UriUtil() {
    }

    public static String resolve(String baseUri, String uri) {
        if (baseUri == null || uri == null || uri.isEmpty() || SCHEME.matcher(uri).find()) {
            return uri;
        }

        int schemeEnd = baseUri.indexOf(':') + 1;
        if (uri.startsWith("//")) {
            return baseUri.substring(0, schemeEnd) + uri;
        }

        // The base splits into scheme and authority, path, then query and fragment.
        int pathStart = schemeEnd;
        if (baseUri.startsWith("//", schemeEnd)) {
            pathStart = indexOfAny(baseUri, "/?#", schemeEnd + 2);
        }
        int queryStart = indexOfAny(baseUri, "?#", pathStart);
        int fragmentStart = indexOfAny(baseUri, "#", pathStart);
        String prefix = baseUri.substring(0, pathStart);
        String basePath = baseUri.substring(pathStart, queryStart);

        if (uri.startsWith("#")) {
            return baseUri.substring(0, fragmentStart) + uri;
        }
        if (uri.startsWith("?")) {
            return prefix + basePath + uri;
        }

        int refPathEnd = indexOfAny(uri, "?#", 0);
        String path = uri.substring(0, refPathEnd);
        if (!path.startsWith("/")) {
            // Merges with the base path up to its last segment.
            if (basePath.isEmpty() && pathStart > schemeEnd) {
                path = "/" + path;
            } else {
                path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
            }
        }

        return prefix + removeDotSegments(path) + uri.substring(refPathEnd);
    }

    private static int indexOfAny(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return s.length();
    }

    private static String removeDotSegments(String path) {
        String[] segments = path.split("/", -1);
        List<String> out = new ArrayList<>();

        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;

            if (segment.equals("..")) {
                // The leading empty segment of an absolute path stays.
                if (out.size() > 1 || (out.size() == 1 && !out.get(0).isEmpty())) {
                    out.remove(out.size() - 1);
                }
                if (last) {
                    out.add("");
                }
            } else if (segment.equals(".")) {
                if (last) {
                    out.add("");
                }
            } else {
                out.add(segment);
            }
        }

        return TextUtils.join("/", out);
    }
}
