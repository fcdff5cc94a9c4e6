/*
 * Declares the Retrofit endpoints, each resolved against the base URL that ServiceGenerator
 * builds; a proxy is obtained through createService. Calls typed String go through the scalars
 * converter, JsonArray and JsonObject through Gson, and ResponseBody returns the raw stream.
 */
package com.valvotec.util.retrofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiInterface {

    @GET("content/{uuid}/{name}")
    Call<ResponseBody> downloadAttachment(@Path("uuid") String uuid, @Path("name") String name);

    @GET
    Call<String> getStringResponse(@Url String fullUrl);

    /**
     * Each map entry becomes one query parameter of the request.
     */
    @GET("content")
    Call<JsonArray> getContent(@QueryMap Map<String, String> params);

    @GET("content/{uuid}")
    Call<JsonObject> getServerRecord(@Path("uuid") String uuid);

    @GET("owner")
    Call<String> getOwner();

    @GET("vehiclesAdminPortalLookUp")
    Call<JsonArray> getAdminOwnedVehicles();

    @GET("subscriptionDetails")
    Call<JsonArray> getSubscriptionDetails();

    @GET("login")
    Call<JsonObject> performLogin();

    @PUT("vehiclesAdminPortal")
    Call<JsonObject> retreiveVehicle(@Body JsonObject requestBody);

    @PUT("vehicles")
    Call<JsonObject> retreiveVehicleCyntrxOrVecima(@Body JsonObject requestBody);

    /**
     * Multipart upload: the file part and a "name" part go in the body, uuid and fileName fill the
     * path, and contentType and rev are sent as query parameters.
     */
    @Multipart
    @POST("content/{uuid}/{fileName}")
    Call<String> uploadImage(@Part MultipartBody.Part file, @Part("name") RequestBody description, @Path("uuid") String vin, @Path("fileName") String fileName, @Query("contentType") String contentType, @Query("rev") String rev);

    @POST("vehiclesAdminPortal")
    Call<JsonObject> removeAdminSharedVehicleRecord(@Body JsonObject requestBody);

}
