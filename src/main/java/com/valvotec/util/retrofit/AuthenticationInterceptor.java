package com.valvotec.util.retrofit;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the shared token of TokenUtil as the Authorization header of every request.
 */
public enum AuthenticationInterceptor implements Interceptor {
    /**
     * As an enum constant, this single instance can be added to any OkHttp client.
     */
    INSTANCE;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token is read on every request, so a new token is used from the next request on.
        Request request = chain.request();
        String authToken = TokenUtil.getAuthToken();
        // With a null or empty token, the request goes out unchanged; otherwise header replaces
        // any existing Authorization value.
        if (!TextUtils.isEmpty(authToken)) {
            request = request.newBuilder().header("Authorization", authToken).build();
        }
        return chain.proceed(request);
    }
}
