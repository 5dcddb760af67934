package co.almenia.mar.network;

import co.almenia.mar.utils.Apis;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the v2 API once and hands out its XPRestService.
 */
public class RestAdaptorFactory {

    /**
     * Ends with a slash: Retrofit needs it as a base URL, and PusherSingleton appends
     * "pusher/auth" to it.
     */
    public static final String BASE_URL_V2 = Apis.baseApiV2;

    private static XPRestService restService;

    public static synchronized XPRestService getRestAdapter() {
        if (restService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL_V2)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            restService = retrofit.create(XPRestService.class);
        }
        return restService;
    }
}
