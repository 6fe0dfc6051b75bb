/*
 * Retrofit converter factory that handles only IptvReply. It reads the whole body as text and
 * picks the parser from the first non-blank character. Both parsers add the entries they skip to
 * the reply's shared list, and parser failures reach Retrofit as IOExceptions.
 */
package ru.cn.api.iptv.retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import ru.cn.api.BaseAPI;
import ru.cn.api.iptv.ChannelsM3UParser;
import ru.cn.api.iptv.XSPFChannelsParser;
import ru.cn.api.iptv.replies.IptvReply;

/**
 * Reads an IPTV playlist: XSPF when the content starts with "<", M3U otherwise. Entries the
 * parsers skip are listed in parsingExceptions. A playlist that can't be parsed throws an
 * IOException whose cause is the parser's BaseAPI.ParseException.
 */
public class IPTVConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null lets Retrofit try the next converter factory for any other type.
        if (type != IptvReply.class) {
            return null;
        }

        return (Converter<ResponseBody, IptvReply>) body -> {
            // The whole playlist is read into memory in one go.
            String content = body.string();

            IptvReply reply = new IptvReply();
            reply.parsingExceptions = new ArrayList<>();

            try {
                String start = content.trim();
                // trim keeps a leading byte order mark because it is above the space character, so
                // the mark is removed here to let a leading "<" be seen.
                if (start.startsWith("\ufeff")) {
                    start = start.substring(1).trim();
                }

                if (start.startsWith("<")) {
                    XSPFChannelsParser parser = new XSPFChannelsParser(start, reply.parsingExceptions);
                    parser.parse();
                    reply.locations = parser.getLocations();
                } else {
                    reply.locations = ChannelsM3UParser.parse(content, reply.parsingExceptions);
                }
            } catch (BaseAPI.ParseException e) {
                throw new IOException(e);
            } catch (SAXException e) {
                // A SAXException may wrap the ParseException thrown from the XSPF handler. It is
                // unwrapped so the cause has the same type as for M3U, and any other SAX error is
                // wrapped in a new ParseException with its message.
                Exception reason = e.getException();
                if (!(reason instanceof BaseAPI.ParseException)) {
                    reason = new BaseAPI.ParseException(e.getMessage());
                }
                throw new IOException(reason);
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            }

            return reply;
        };
    }
}
