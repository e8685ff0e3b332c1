package com.selravia.skillbytes.transcribeonthego.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every caller shares the one Retrofit instance and OkHttp client built on the first call.
 */
public class APIClient {
    private static Retrofit retrofit = null;
    private static OkHttpClient client;
    /**
     * Retrofit requires the base URL to end in "/" so relative paths in APIInterface resolve under
     * it. The JVM system property "api.base.url" points it elsewhere, such as the stand-in server.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://app.service.example/apvi/");

    public static Retrofit getClient() {
        if (retrofit == null) {
            // Connect, write and read each wait up to 100 seconds.
            client = new OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .writeTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
