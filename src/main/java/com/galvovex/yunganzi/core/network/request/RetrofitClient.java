/*
 * Builds Retrofit services on a static builder and OkHttpClient, and downloads files through a
 * singleton that holds one such service. Given an endpoint, createService swaps in a builder with
 * that base URL. Given a ProgressListener, it builds a client whose network interceptor wraps each
 * response body in ProgressResponseBody, so reading the body reports progress to the listener.
 * Both the builder and the client are static, so each createService call changes what later calls
 * build on. The singleton's listener is fixed by the first getInstance call.
 */
package com.galvovex.yunganzi.core.network.request;

import com.galvovex.yunganzi.ReaderApplication;
import com.galvovex.yunganzi.common.CommonParams;
import com.galvovex.yunganzi.common.FileUtils;
import com.galvovex.yunganzi.core.cache.CacheManager;
import com.galvovex.yunganzi.core.glide.ProgressListener;
import com.galvovex.yunganzi.core.glide.ProgressResponseBody;
import com.galvovex.yunganzi.core.network.api.ApiService;
import com.galvovex.yunganzi.core.network.api.ResponseConverterFactory;
import com.galvovex.yunganzi.core.network.api.converter.JsonConverterFactory;
import com.galvovex.yunganzi.digital.callback.ResultCallback;
import com.galvovex.yunganzi.util.Logger;
import com.galvovex.yunganzi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitClient {
    /**
     * Retrofit asks converter factories in the order they were added, so ResponseConverterFactory
     * gets the first chance at each type.
     */
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .baseUrl("https://backend.example/api/")
            .addConverterFactory(new ResponseConverterFactory())
            .addConverterFactory(JsonConverterFactory.create());
    /**
     * Rebuilt whenever createService gets a listener. A null listener reuses whatever client an
     * earlier call left here, or a plain one when there is none yet.
     */
    public static OkHttpClient okHttpClient;

    ApiService apiService;

    private HashMap<String, Call> calls = new HashMap<>();

    public CacheManager cache;

    private static volatile RetrofitClient instance;

    /**
     * Passes no endpoint, so the service uses whatever base URL the static builder holds at this
     * moment.
     */
    private RetrofitClient(ProgressListener listener) {
        cache = CacheManager.getInstance(ReaderApplication.applicationContext);
        apiService = createService(ApiService.class, null, null, listener);
    }

    /**
     * Only the first call's listener is used to build the service; a listener passed in a later
     * call has no effect on the returned instance.
     */
    public static RetrofitClient getInstance(ProgressListener listener) {
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                if (instance == null) {
                    instance = new RetrofitClient(listener);
                }
            }
        }
        return instance;

    }

    /**
     * Unlike RequestManager.downloadFile, this calls onStart and tolerates a null callback. The
     * response check and the file write both run on a new thread, so every result from onResponse
     * arrives there.
     */
    public void downloadFile(String url, final String filePath, final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        apiService.download(url, CommonParams.getParams())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                if (response != null && response.body() != null && response.body().byteStream() != null) {
                                    File file = FileUtils.saveStream(filePath, response.body().byteStream());
                                    Logger.debug("downloadFile", "-downloadFile-" + file.getAbsolutePath());
                                    if (file.exists()) {
                                        Logger.debug("downloadFile", "-downloadFile-" + 0);
                                        if (callback != null) {
                                            callback.onSuccess(file.getPath());
                                        }
                                    } else {
                                        if (callback != null) {
                                            Logger.debug("downloadFile", "-downloadFile-" + 1);
                                            callback.onFailure("");
                                        }
                                    }

                                } else {
                                    if (callback != null) {
                                        Logger.debug("downloadFile", "-downloadFile-" + 1);
                                        callback.onFailure("");
                                    }
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }
                });
    }

    public static <T> T createService(Class<T> clazz, String endpoint, HashMap header, final ProgressListener listener) {
        // The new builder replaces the static default, so later calls without an endpoint keep
        // this base URL instead of the original one.
        if (!isNullOrEmpty(endpoint)) {
            retrofitBuilder = new Retrofit.Builder()
                    .baseUrl(endpoint)
                    .addConverterFactory(new ResponseConverterFactory())
                    .addConverterFactory(JsonConverterFactory.create());
        }
        if (listener != null) {

            Logger.debug("createApiClient", "createApiClient-------0--------");
            // A network interceptor sees the response as it comes off the network. Wrapping its
            // body means progress is reported as the caller reads the stream.
            okHttpClient = new OkHttpClient().newBuilder().addNetworkInterceptor(
                    new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Logger.debug("createApiClient", "createApiClient-------1--------");
                            okhttp3.Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), listener))
                                    .build();
                        }
                    }).build();
        }
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        // Each call builds a fresh Retrofit from the shared builder, and the client set here
        // overwrites the client from any earlier call.
        return retrofitBuilder.client(okHttpClient).build().create(clazz);
    }

    public static boolean isNullOrEmpty(CharSequence charSequence) {
        return StringUtils.isNullOrEmpty(charSequence);
    }
}
