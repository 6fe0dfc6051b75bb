/*
 * Downloads a channel playlist through the IPTV service client and returns its locations.
 * getChannels reads a registered service's location and contractor id, and getUserChannels reads a
 * URL the user gave, with contractor 0. Both go through load and report a format error to tracking
 * when the parsers skipped some entries.
 */
package ru.cn.api.iptv;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import retrofit2.Response;
import ru.cn.api.BaseAPI;
import ru.cn.api.ServiceLocator;
import ru.cn.api.iptv.replies.IptvReply;
import ru.cn.api.registry.Service;
import ru.cn.statistics.TrackingApi;
import ru.cn.utils.http.HttpException;

public class IptvLoader {

    public static List<MediaLocation> getChannels(Context context, Service service, boolean forceLoad) throws Exception {
        String url = service.getLocation();
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (forceLoad) {
            // A random "_" query parameter makes each forced request URL different, so caches
            // cannot return an old playlist.
            int random = Math.abs(new Random().nextInt());
            builder.appendQueryParameter("_", String.valueOf(random));
        }

        url = builder.build().toString();
        IptvReply reply = load(service.getContractorId(), url);

        // Skipped entries are only reported, not fatal: the locations that did parse are still
        // returned. The details use the service location without the cache-busting parameter.
        if (reply.parsingExceptions.size() > 0) {
            String details = "url=" + service.getLocation() + ";contractor=" + service.getContractorId();
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_FORMAT_ERROR, "IPTVError", 1003, details);
        }

        return reply.locations;
    }

    public static List<MediaLocation> getUserChannels(final Context context, final String source) throws Exception {
        IptvReply reply = load(0L, source);

        if (reply.parsingExceptions.size() > 0) {
            String details = "url=" + source;
            TrackingApi.Helper.error(context, TrackingApi.ErrorCode.CHANNELS_FORMAT_ERROR, "IPTVError", 1003, details);
        }

        return reply.locations;
    }

    /**
     * A status outside 2xx throws HttpException; a playlist the parsers reject throws their
     * BaseAPI.ParseException, which the converter can only hand on inside an IOException.
     */
    private static IptvReply load(long contractorId, String url) throws Exception {
        try {
            Response<IptvReply> response = ServiceLocator.iptv(contractorId).locations(url).execute();
            if (!response.isSuccessful()) {
                throw new HttpException(response.code());
            }
            return response.body();
        } catch (IOException e) {
            if (e.getCause() instanceof BaseAPI.ParseException) {
                throw (BaseAPI.ParseException) e.getCause();
            }
            throw e;
        }
    }
}
