/*
 * Retrofit interface for every request. Each call returns a Call whose body arrives as text,
 * except download, which returns the raw stream. The signed variants carry the avmpSign header,
 * with params sent in the query for GET and as form fields for POST and PUT. postBean sends a JSON
 * body, and the token calls carry their own fixed headers.
 */
package com.galvovex.yunganzi.core.network.api;

import com.galvovex.yunganzi.home.model.BaoliaoPostBean;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Every URL is a full one; commonParams, the last argument of each method, travel as headers.
 * A null sign sends no header.
 */
public interface ApiService {

    /**
     * The header name the signed calls use, which tests also read.
     */
    String SIGN = "avmpSign";

    @GET
    Call<String> get(@Url String url, @HeaderMap Map<String, String> commonParams);

    @POST
    Call<String> post(@Url String url, @HeaderMap Map<String, String> commonParams);

    /**
     * Params become the query string, so {id=5} is sent as ?id=5.
     */
    @GET
    Call<String> signedGet(@Header(SIGN) String sign, @Url String url, @QueryMap Map<String, String> params,
                           @HeaderMap Map<String, String> commonParams);

    /**
     * FormUrlEncoded turns the FieldMap into a body such as id=5.
     */
    @FormUrlEncoded
    @POST
    Call<String> signedPost(@Header(SIGN) String sign, @Url String url, @FieldMap Map<String, String> params,
                            @HeaderMap Map<String, String> commonParams);

    @FormUrlEncoded
    @PUT
    Call<String> signedPut(@Header(SIGN) String sign, @Url String url, @FieldMap Map<String, String> params,
                           @HeaderMap Map<String, String> commonParams);

    /**
     * The bean goes through JsonConverterFactory, and no sign header is sent.
     */
    @POST
    Call<String> postBean(@Url String url, @Body BaoliaoPostBean bean, @HeaderMap Map<String, String> commonParams);

    /**
     * Streaming leaves the body unread, so a large file is never held in memory; the caller must
     * read and close it.
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url, @HeaderMap Map<String, String> commonParams);

    /**
     * The app, time, nonce and version headers go out alongside the query params, which the caller
     * builds.
     */
    @GET
    Call<String> getAppToken(@Url String url, @QueryMap Map<String, String> params, @Header("app") String app,
                             @Header("time") String time, @Header("nonce") String nonce,
                             @Header("version") String version, @HeaderMap Map<String, String> commonParams);

    @GET
    Call<String> getData(@Url String url, @HeaderMap Map<String, String> commonParams);

    @FormUrlEncoded
    @POST
    Call<String> postDataWithSign(@Header(SIGN) String sign, @Url String url, @FieldMap Map<String, String> params,
                                  @HeaderMap Map<String, String> commonParams);

    @FormUrlEncoded
    @POST
    Call<String> postDataWithToken(@Url String url, @FieldMap Map<String, String> params, @Header("app") String app,
                                   @Header("token") String token, @Header("timestamp") String timestamp,
                                   @Header("ticket") String ticket, @Header("version") String version,
                                   @HeaderMap Map<String, String> commonParams);
}
