/*
 * Builds Retrofit clients for the backend services that a registry lookup reports, and caches that
 * lookup. getWhereAmI fetches the registry reply once and stores it. It also records the reply's
 * contractor and builds one AuthorizationInterceptor per contractor that offers an auth service.
 * Each service factory (catalogue, mediaGuide, mediaLocator, moneyMiner, userData, auth) looks up
 * a service of its type in that cached reply, then wraps the service's location in a Retrofit
 * client. The clients share one Gson converter, default headers and, where one exists, the
 * contractor's interceptor. clearWhereAmI forces the next lookup to go back to the registry.
 */
package ru.cn.api;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Interceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.cn.api.authorization.Account;
import ru.cn.api.authorization.AccountStorage;
import ru.cn.api.authorization.AuthorizationInterceptor;
import ru.cn.api.authorization.retrofit.AuthApi;
import ru.cn.api.catalogue.RubricItemGuideTypeDeserializer;
import ru.cn.api.catalogue.replies.CatalogueItem;
import ru.cn.api.catalogue.replies.Rubric;
import ru.cn.api.catalogue.replies.RubricOption;
import ru.cn.api.catalogue.retrofit.CatalogueApi;
import ru.cn.api.catalogue.retrofit.RubricOptionTypeDeserializer;
import ru.cn.api.catalogue.retrofit.RubricUiHintDeserializer;
import ru.cn.api.iptv.retrofit.IPTVConverterFactory;
import ru.cn.api.iptv.retrofit.IptvApi;
import ru.cn.api.medialocator.replies.Rip;
import ru.cn.api.medialocator.retrofit.MediaLocatorApi;
import ru.cn.api.medialocator.retrofit.RipStatusDeserializer;
import ru.cn.api.medialocator.retrofit.StreamingTypeDeserializer;
import ru.cn.api.money_miner.retrofit.MoneyMinerAPI;
import ru.cn.api.registry.Service;
import ru.cn.api.registry.replies.Contractor;
import ru.cn.api.registry.replies.ContractorImage;
import ru.cn.api.registry.replies.ContractorsList;
import ru.cn.api.registry.replies.WhereAmI;
import ru.cn.api.registry.retrofit.ImageProfileTypeDeserializer;
import ru.cn.api.registry.retrofit.RegistryApi;
import ru.cn.api.registry.retrofit.SupportedOfficeIdiomsDeserializer;
import ru.cn.api.tv.replies.ChannelInfo;
import ru.cn.api.tv.replies.TelecastImage;
import ru.cn.api.tv.retrofit.ChannelCategoriesDeserializer;
import ru.cn.api.tv.retrofit.DescriptionExcluder;
import ru.cn.api.tv.retrofit.ImageProfileSerializer;
import ru.cn.api.tv.retrofit.MediaGuideApi;
import ru.cn.api.userdata.replies.Attributes;
import ru.cn.api.userdata.replies.AttributesDeserializer;
import ru.cn.api.userdata.replies.ChangeOperation;
import ru.cn.api.userdata.replies.ElementsReply;
import ru.cn.api.userdata.retrofit.ChangeOperationSerializer;
import ru.cn.api.userdata.retrofit.ElementsDeserializer;
import ru.cn.api.userdata.retrofit.UserDataApi;
import ru.cn.statistics.AnalyticsManager;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;
import ru.cn.utils.http.HttpClient;

public class ServiceLocator {
    /**
     * Shared JSON converter for every client except userData and iptv; it is built once at class
     * load from the static block below.
     */
    private static final Converter.Factory jsonConverter;

    static {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Rip.StreamingType.class, new StreamingTypeDeserializer())
                .registerTypeAdapter(Rip.RipStatus.class, new RipStatusDeserializer())
                .registerTypeAdapter(ChannelInfo.CategoryType.class, new ChannelCategoriesDeserializer())
                .registerTypeAdapter(TelecastImage.Profile.class, new ImageProfileSerializer())
                .registerTypeAdapter(Rubric.UiHintType.class, new RubricUiHintDeserializer())
                .registerTypeAdapter(RubricOption.RubricOptionType.class, new RubricOptionTypeDeserializer())
                .registerTypeAdapter(CatalogueItem.MediaGuideType.class, new RubricItemGuideTypeDeserializer())
                .registerTypeAdapter(ContractorImage.ProfileType.class, new ImageProfileTypeDeserializer())
                .registerTypeAdapter(Contractor.SupportedOfficeIdioms.class, new SupportedOfficeIdiomsDeserializer());

        // Whether the DescriptionExcluder strategy is added is decided once, when the class loads,
        // so TV and non-TV builds deserialize replies with different Gson settings for the process
        // lifetime.
        if(Utils.isTV()) {
            builder.addDeserializationExclusionStrategy(new DescriptionExcluder());
        }

        Gson gson = builder.create();

        jsonConverter = GsonConverterFactory.create(gson);
    }

    /**
     * Cached registry reply; volatile so a value set or cleared on one thread is seen by readers
     * on others, while the fetch itself is guarded by the class lock in getWhereAmI.
     */
    private static volatile WhereAmI _whereAmI = null;
    /**
     * Keyed by contractor id and guarded by synchronizing on the map itself; rebuilt from scratch
     * each time a fresh registry reply arrives.
     */
    private static final Map<Long, AuthorizationInterceptor> authenticators = new HashMap<>();
    /**
     * Contractor cache filled by getWhereAmI and getContractor, guarded by synchronizing on the
     * array; entries are never removed here.
     */
    private static LongSparseArray<Contractor> contractors = new LongSparseArray<>();

    public static AuthApi auth(Context context, long contractorId) throws Exception {
        AuthApi authApi = null;
        // Picks the auth service registered for exactly this contractor; if none is listed, null
        // is returned rather than an exception.
        Service authService = getRegistryService(context, Service.Type.auth, contractorId);

        if(authService != null) {
            // No authenticator or interceptors here, because this client is the one the
            // AuthorizationInterceptor itself uses to talk to the auth service.
            Call.Factory factory = createCallFactory(null);

            authApi = new Retrofit.Builder()
                    .baseUrl(authService.getLocation())
                    .addConverterFactory(jsonConverter)
                    .callFactory(factory)
                    .build()
                    .create(AuthApi.class);
        }

        return authApi;
    }

    public static CatalogueApi catalogue(Context context) throws Exception {
        CatalogueApi catalogue = null;
        Service catalogueService = getRegistryService(context, Service.Type.catalogue);

        if(catalogueService != null) {
            // The catalogue needs authorization, so a contractor without an interceptor is an
            // error here, unlike mediaLocator and userData which fall back to plain clients.
            AuthorizationInterceptor authenticator = getAuthenticator(catalogueService.getContractorId());

            if(authenticator == null) {
                throw new IllegalStateException("Missing authenticator for catalogue");
            }

            // The same AuthorizationInterceptor is passed both as the authenticator and as an
            // application interceptor, since it implements both okhttp roles.
            Call.Factory factory = createCallFactory(authenticator, authenticator);

            catalogue = new Retrofit.Builder()
                    .baseUrl(catalogueService.getLocation())
                    .addConverterFactory(jsonConverter)
                    .callFactory(factory)
                    .build()
                    .create(CatalogueApi.class);
        }

        return catalogue;
    }

    /**
     * Only the cached reply is dropped; the authenticators and contractors caches keep their
     * entries until the next successful getWhereAmI refills them.
     */
    public static void clearWhereAmI() {
        _whereAmI = null;
    }

    // Returns null when the contractors request fails
    public static List<Contractor> contractorsByService(Context context, Service.Type serviceType) throws Exception {
        // Every service of this type contributes its contractor id, with duplicates kept; for
        // services of contractors 3 and 7 the request asks for "3,7".
        List<Service> services = getRegistryServices(context, serviceType);
        List<Long> contractorsIds = new ArrayList<>();
        List<Contractor> result = null;

        for(Service service : services) {
            contractorsIds.add(service.getContractorId());
        }

        try {
            ContractorsList contractorsList = registry().contractors(TextUtils.join(",", contractorsIds)).execute().body();
            result = contractorsList.contractors;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Passing a lone null binds it to the authenticator, leaving the interceptor array empty, so
     * the result is a plain client with only the default headers.
     */
    private static Call.Factory createCallFactory(Authenticator authenticator, Interceptor... interceptors) {
        HttpClient.Builder builder = new HttpClient.Builder();

        if(null != authenticator) {
            builder.setAuthenticator(authenticator);
        }

        // Null entries are skipped, which lets callers pass an interceptor that getAuthenticator
        // may have returned as null.
        if(null != interceptors && interceptors.length > 0) {
            for(Interceptor interceptor : interceptors) {
                if(null != interceptor) {
                    builder.addInterceptor(interceptor);
                }
            }
        }

        Map<String, String> headers = new HashMap<>();

        headers.put("User-Agent", HttpClient.defaultUserAgent());
        // Sends only the language part of the default locale, e.g. "ru" for ru_RU.
        headers.put("Accept-Language", Locale.getDefault().getLanguage());

        // Added as a network interceptor, so the headers are applied to the request actually sent,
        // including retries made through the authenticator.
        builder.addNetworkInterceptor(new HeaderInterceptor(headers));

        HttpClient client = builder.build();

        return client.callFactory();
    }

    /**
     * Reads the stored account directly, without any network call; null means there is no account
     * or it holds no token for this contractor.
     */
    public static String getAuthToken(Context context, long contractorId) {
        String token = null;
        Account account = AccountStorage.getAccount(context, contractorId);

        if (account != null) {
            Account.Token accountToken = account.getToken();

            if (null != accountToken) {
                token = accountToken.accessToken;
            }
        }

        return token;
    }

    /**
     * Returns null for contractors without an auth service; it does not trigger a registry lookup,
     * so it relies on getWhereAmI having run.
     */
    private static AuthorizationInterceptor getAuthenticator(long contractorId) throws Exception {
        synchronized (authenticators) {
            return authenticators.get(contractorId);
        }
    }

    public static Contractor getContractor(long contractorId) {
        // Ids of zero or below are never looked up or cached.
        if (contractorId <= 0) {
            return null;
        }

        Contractor contractor;
        synchronized (contractors) {
            contractor = contractors.get(contractorId);
        }

        // On a cache miss the registry is asked for this single id, and only the first returned
        // contractor is cached; a failed request is logged and yields null.
        if (contractor == null) {
            try {
                ContractorsList contractorsList = registry().contractors(
                        String.valueOf(contractorId)
                ).execute().body();

                if (contractorsList.contractors != null && contractorsList.contractors.size() > 0) {
                    contractor = contractorsList.contractors.get(0);
                    synchronized (contractors) {
                        contractors.put(contractorId, contractor);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return contractor;
    }

    private static Service getRegistryService(Context context, Service.Type serviceType) throws Exception {
        return getRegistryService(context, serviceType, null);
    }

    /**
     * Returns the first matching service in registry order; a null contractorId accepts any
     * contractor, so the two-argument overload takes whichever service of that type comes first.
     */
    public static Service getRegistryService(Context context, Service.Type serviceType, Long contractorId) throws Exception {
        List<Service> services = getRegistryServices(context, serviceType);

        for (Service service : services) {
            if(contractorId == null || service.getContractorId() == contractorId) {
                return service;
            }
        }

        return null;
    }

    /**
     * A null serviceType returns every registered service; a missing registry reply yields an
     * empty list, not null.
     */
    public static List<Service> getRegistryServices(Context context, Service.Type serviceType) throws Exception {
        List<Service> services = new ArrayList<>();
        WhereAmI loc = getWhereAmI(context);

        if (loc != null) {
            for (Service service : loc.services) {
                if(null == serviceType || serviceType.equals(service.serviceType)) {
                    services.add(service);
                }
            }
        }

        return services;
    }

    /**
     * Synchronized on the class so concurrent callers trigger at most one registry request; later
     * callers get the cached reply.
     */
    public static synchronized WhereAmI getWhereAmI(Context context) throws Exception {
        WhereAmI whereAmI = _whereAmI;
        if (whereAmI == null) {
            try {
                whereAmI = registry().whereAmI(null, null).execute().body();
                // Caching must happen before updateServices: it calls auth(), which reaches back
                // into getWhereAmI on the same thread, and would otherwise fetch and rebuild again
                // without end.
                _whereAmI = whereAmI;

                Contractor serverContractor = whereAmI.contractor;

                if (serverContractor != null) {
                    synchronized (contractors) {
                        contractors.put(serverContractor.contractorId, serverContractor);
                    }
                }

                // Rebuilding the interceptors needs this reply, because each auth client's base
                // URL comes from its services.
                updateServices(context, whereAmI);
                AnalyticsManager.trackGeoLocation(context);

            } catch (Exception e) {
                _whereAmI = null;
                throw new Exception(e.getMessage(), e);
            }
        }

        return whereAmI;
    }

    /**
     * Not driven by the registry: the base URL is fixed and a fresh client with 10 s connect and
     * 15 s socket timeouts is built on every call.
     */
    public static IptvApi iptv(long contractorId) throws Exception {
        HttpClient.Builder clientBuilder = new HttpClient.Builder()
                .setConnectionTimeoutMillis(10000L)
                .setSocketTimeoutMillis(15000L);

        AuthorizationInterceptor authenticator = getAuthenticator(contractorId);

        // Without an interceptor for this contractor the client still works, just unauthenticated.
        if(authenticator != null) {
            clientBuilder.addInterceptor(authenticator);
            clientBuilder.setAuthenticator(authenticator);
        }

        HashMap<String, String> headers = new HashMap<>();

        // The capabilities header is sent only for a positive contractor id; a zero id gets only
        // the default headers.
        if(contractorId > 0) {
            headers.put("Client-Capabilities", "paid_content,bytefog");
        }

        headers.put("User-Agent", HttpClient.defaultUserAgent());
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        clientBuilder.addNetworkInterceptor(new HeaderInterceptor(headers));

        HttpClient client = clientBuilder.build();

        return new Retrofit.Builder()
                .baseUrl("http://api.iptv.example/")
                .addConverterFactory(new IPTVConverterFactory())
                .callFactory(client.callFactory())
                .build()
                .create(IptvApi.class);
    }

    public static MediaGuideApi mediaGuide(Context context) throws Exception {
        MediaGuideApi guideApi = null;
        // The TV guide is fetched without authorization, with only the default headers.
        Service mediaGuideService = getRegistryService(context, Service.Type.tv_guide);

        if(mediaGuideService != null) {
            Call.Factory factory = createCallFactory(null);

            guideApi = new Retrofit.Builder()
                    .baseUrl(mediaGuideService.getLocation())
                    .addConverterFactory(jsonConverter)
                    .callFactory(factory)
                    .build()
                    .create(MediaGuideApi.class);
        }

        return guideApi;
    }

    public static MediaLocatorApi mediaLocator(Context context, long contractorId) throws Exception {
        MediaLocatorApi locatorApi = null;
        // Unlike catalogue, this matches the service to the given contractor rather than taking
        // the first one of its type.
        Service mediaLocatorService = getRegistryService(context, Service.Type.media_locator, contractorId);

        if(mediaLocatorService != null) {
            AuthorizationInterceptor authenticator = getAuthenticator(mediaLocatorService.getContractorId());

            // A missing interceptor yields an unauthenticated client here instead of an error.
            Call.Factory factory = createCallFactory(authenticator, authenticator);

            locatorApi = new Retrofit.Builder()
                    .baseUrl(mediaLocatorService.getLocation())
                    .addConverterFactory(jsonConverter)
                    .callFactory(factory)
                    .build()
                    .create(MediaLocatorApi.class);
        }

        return locatorApi;
    }

    public static MoneyMinerAPI moneyMiner(Context context) throws Exception {
        MoneyMinerAPI minerAPI = null;
        Service minerService = getRegistryService(context, Service.Type.money_miner);

        if(minerService != null) {
            AuthorizationInterceptor authenticator = getAuthenticator(minerService.getContractorId());

            // Like catalogue, this treats a contractor without an interceptor as an error.
            if(authenticator == null) {
                throw new IllegalStateException("Missing authenticator for money miner");
            }

            Call.Factory factory = createCallFactory(authenticator, authenticator);

            minerAPI = new Retrofit.Builder()
                    .baseUrl(minerService.getLocation())
                    .addConverterFactory(jsonConverter)
                    .callFactory(factory)
                    .build()
                    .create(MoneyMinerAPI.class);
        }

        return minerAPI;
    }

    /**
     * Builds a new client on every call, with Config.API_URL as the base and no authorization, so
     * it can be used before any registry reply exists.
     */
    public static RegistryApi registry() {
        Call.Factory factory = createCallFactory(null);

        return new Retrofit.Builder()
                .baseUrl(Config.API_URL)
                .addConverterFactory(jsonConverter)
                .callFactory(factory)
                .build()
                .create(RegistryApi.class);
    }

    // Rebuilds one authorization interceptor per contractor that offers an auth service
    private static void updateServices(Context context, WhereAmI whereAmI) throws Exception {
        // The lock is held for the whole rebuild, so getAuthenticator callers wait and never see a
        // half-filled map.
        synchronized (authenticators) {
            // Clearing first means contractors missing from the new reply lose their interceptor.
            authenticators.clear();

            for (Service service : whereAmI.services) {
                if (service.serviceType == Service.Type.auth) {
                    long contractorId = service.getContractorId();
                    AuthApi authApi = ServiceLocator.auth(context, contractorId);

                    // auth() returns null when no auth service matches, and such contractors are
                    // left out of the map.
                    if (authApi != null) {
                        AuthorizationInterceptor authenticator = new AuthorizationInterceptor(context, authApi, contractorId);

                        authenticators.put(contractorId, authenticator);
                    }
                }
            }
        }
    }

    public static UserDataApi userData(Context context) throws Exception {
        UserDataApi userDataApi = null;
        Service userDataService = getRegistryService(context, Service.Type.user_data);

        if(userDataService != null) {
            // A contractor without an interceptor gets a plain client instead of an error.
            AuthorizationInterceptor authenticator = getAuthenticator(userDataService.getContractorId());

            Call.Factory factory = createCallFactory(authenticator, authenticator);

            // This client uses its own Gson instead of the shared converter: only @Expose fields
            // are read or written, with custom adapters for user-data replies and change
            // operations.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Attributes.class, new AttributesDeserializer())
                    .registerTypeAdapter(ChangeOperation.class, new ChangeOperationSerializer())
                    .registerTypeAdapter(ElementsReply.class, new ElementsDeserializer())
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            userDataApi = new Retrofit.Builder()
                    .baseUrl(userDataService.getLocation())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .callFactory(factory)
                    .build()
                    .create(UserDataApi.class);
        }

        return userDataApi;
    }
}
