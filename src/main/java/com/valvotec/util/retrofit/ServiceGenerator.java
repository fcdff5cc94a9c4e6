/*
 * Builds a Retrofit instance on a base URL from ConnectionUtil, then lets createService attach the
 * shared AuthenticationInterceptor once a non-empty token arrives. The token is stored in
 * TokenUtil and Retrofit is rebuilt around the intercepted client.
 */
package com.valvotec.util.retrofit;

import android.content.Context;
import android.text.TextUtils;

import com.valvotec.util.ConnectionUtil;

import java.util.concurrent.Executors;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class ServiceGenerator {

    private OkHttpClient.Builder httpClient;
    private Retrofit.Builder builder;
    private Retrofit retrofit;

    public ServiceGenerator(boolean background, Context context) {
        // Scalars is registered before Gson, so String responses are handled by it and JSON types
        // fall through to Gson.
        builder = new Retrofit.Builder()
                .baseUrl(ConnectionUtil.getWebServiceBaseUrl(context))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());

        // background generators deliver callbacks off the main thread
        if (background) {
            builder.callbackExecutor(Executors.newSingleThreadExecutor());
        }

        httpClient = new OkHttpClient.Builder();

        // Until a token is supplied, this instance uses Retrofit's default client without the
        // interceptor.
        retrofit = builder.build();
    }

    public <S> S createService(Class<S> serviceClass, String username, String password) {
        return createService(serviceClass, getAuthToken(username, password));
    }

    /**
     * A null or empty token skips setup and reuses whatever Retrofit was last built.
     */
    public <S> S createService(Class<S> serviceClass, String authToken) {
        if (!TextUtils.isEmpty(authToken)) {
            TokenUtil.setAuthToken(authToken);

            AuthenticationInterceptor interceptor = AuthenticationInterceptor.INSTANCE;

            // Later calls only refresh the stored token, because the interceptor is added once per
            // generator.
            if (!httpClient.interceptors().contains(interceptor)) {
                httpClient.addInterceptor(interceptor);

                builder.client(httpClient.build());
                retrofit = builder.build();

                String clientName = ServiceGenerator.this instanceof BackgroundServiceGenerator ?
                        "Background" : "Foreground";
                System.out.println("Interceptor List ( " +
                        clientName +
                        " )= " + httpClient.interceptors());
            }
        }

        return retrofit.create(serviceClass);
    }

    /**
     * Yields null unless both values are non-empty, which makes createService skip authentication.
     */
    private static String getAuthToken(String username, String password) {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            return Credentials.basic(username, password);
        }

        return null;
    }


}
