/*
 * Builds a tracking-pixel URL that carries device and account identifiers. trackingUrl collects
 * the values in a fixed order and percent-encodes each with encodedValue. It joins each key and
 * value with ':' and the pairs with '.', then places that string in the c query parameter of a
 * fixed endpoint. encodedValue escapes everything except letters, digits and '.', so ':' inside a
 * value is escaped.
 */
package ru.cn.statistics;

import android.net.Uri;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

class AmberDataPixel {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * allow names extra characters to keep unescaped; every call here passes null.
     */
    private static boolean isAllowed(char c, String allow) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || (c == '.')
                || ((allow != null) && (allow.indexOf(c) != -1));
    }

    // Percent-encodes every character except letters, digits and '.'.
    private static String encodedValue(String value) {
        if (value == null) {
            return null;
        }

        int count = value.length();
        StringBuilder sb = null;

        int index = 0;
        // The scan alternates between a run of allowed characters, copied as is, and a run of
        // other characters whose UTF-8 bytes become %XX in uppercase hex; e.g. "a b" gives a%20b
        // and "é" gives %C3%A9.
        while (index < count) {
            int safeChunk = index;
            while (safeChunk < count && isAllowed(value.charAt(safeChunk), null)) {
                safeChunk++;
            }
            if (safeChunk == count) {
                // A value with no escaped character is returned without allocating a builder; on
                // later passes sb exists because an earlier pass created it.
                if (index == 0) {
                    return value;
                }
                sb.append(value, index, count);
                break;
            }

            if (sb == null) {
                sb = new StringBuilder();
            }
            if (safeChunk > index) {
                sb.append(value, index, safeChunk);
            }

            int unsafeChunkEnd = safeChunk + 1;
            while (unsafeChunkEnd < count && !isAllowed(value.charAt(unsafeChunkEnd), null)) {
                unsafeChunkEnd++;
            }
            String unsafeChunk = value.substring(safeChunk, unsafeChunkEnd);
            try {
                byte[] utf8 = unsafeChunk.getBytes("UTF-8");
                for (byte c : utf8) {
                    sb.append('%');
                    // Masking before the shift keeps both indexes in 0..15 even for bytes above
                    // 0x7F, which are negative in Java.
                    sb.append(HEX_DIGITS[(c & 0xf0) >> 4]);
                    sb.append(HEX_DIGITS[c & 0xf]);
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new AssertionError(e);
            }
            index = unsafeChunkEnd;
        }
        return sb == null ? value : sb.toString();
    }

    static String trackingUrl(String appId, String account, String androidId, String gadId, String ipAddress, String ua) {
        // LinkedHashMap keeps insertion order, so the parts always appear in this order; null
        // device ids are left out, while appId, account and ua are put regardless.
        LinkedHashMap<String, String> kv = new LinkedHashMap<>();
        if (androidId != null) {
            kv.put("dvid", androidId);
        }
        if (gadId != null) {
            kv.put("adid", gadId);
        }
        if (ipAddress != null) {
            kv.put("ipv4", ipAddress);
        }
        kv.put("sync", "up");
        kv.put("ss:634.up634", appId);
        kv.put("ss:635.up635", account);
        kv.put("ss:636.up636", account);
        kv.put("ua", ua);

        String parameter = Stream.of(kv)
                .map(e -> Stream.of(e.getKey(), encodedValue(e.getValue()))
                        .collect(Collectors.joining(":")))
                .collect(Collectors.joining("."));

        // Uri.Builder encodes the c value once more, so each '%' produced by encodedValue appears
        // as %25 in the final string.
        return Uri.parse("https://dmg.digitaltarget.ru/1/6341/i/i")
                .buildUpon()
                .appendQueryParameter("q", "s2s")
                .appendQueryParameter("c", parameter)
                .build()
                .toString();
    }

}
