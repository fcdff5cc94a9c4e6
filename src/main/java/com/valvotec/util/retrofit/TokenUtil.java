/*
 * Keeps the current auth token in a static field behind synchronized accessors.
 */
package com.valvotec.util.retrofit;

public class TokenUtil {

    static String authToken;

    static synchronized public String getAuthToken() {
        return authToken;
    }

    static synchronized public void setAuthToken(String authToken) {
        TokenUtil.authToken = authToken;
    }
}
