/*
 * Sends the app's HTTP requests through one lazily built ApiService and reports each outcome to a
 * ResultCallback as onSuccess or onFailure. The text requests (get, post, the signed variants and
 * postBean) call onStart first, attach CommonParams.getParams(), and on success pass on the string
 * form of the response body. The signed variants also send a signature that signParams computes
 * from the same parameter map. The download methods write a body to a file or decode it into a
 * bitmap on a new thread, so their success callbacks, and the failures found while writing or
 * decoding, run on that thread. fetchAppToken resolves a device ID and returns a cached token if
 * there is one; otherwise it requests a signed token and caches it for slightly less than its
 * stated lifetime.
 */
package com.galvovex.yunganzi.core.network.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvovex.yunganzi.R;
import com.galvovex.yunganzi.ReaderApplication;
import com.galvovex.yunganzi.common.CommonParams;
import com.galvovex.yunganzi.common.DeviceIdProvider;
import com.galvovex.yunganzi.common.FileUtils;
import com.galvovex.yunganzi.core.cache.CacheManager;
import com.galvovex.yunganzi.core.network.api.ApiService;
import com.galvovex.yunganzi.core.network.api.RetrofitFactory;
import com.galvovex.yunganzi.digital.callback.ResultCallback;
import com.galvovex.yunganzi.home.model.BaoliaoPostBean;
import com.galvovex.yunganzi.home.security.HmacSigner;
import com.galvovex.yunganzi.util.EncodeUtils;
import com.galvovex.yunganzi.util.Logger;
import com.galvovex.yunganzi.util.StringUtils;
import com.galvovex.yunganzi.util.ToastUtils;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestManager {

    /**
     * Built in the constructor. The request methods rebuild it from RetrofitFactory when they find
     * it null; the download methods use it as it stands.
     */
    ApiService apiService;
    /**
     * Keyed by the urlParams string of get and post. A second request to the same urlParams
     * replaces the earlier entry, and no shown code removes entries.
     */
    private HashMap<String, Call> calls = new HashMap<>();
    /**
     * fetchAppToken stores the app token here and reads it back, and downloadImage stores decoded
     * bitmaps here.
     */
    public CacheManager cache;

    /**
     * volatile, so a thread that sees a non-null reference in getInstance's unsynchronized first
     * check also sees the fully constructed object.
     */
    private static volatile RequestManager instance;
    private WeakReference<HashMap<String, Call>> callsRef = new WeakReference<>(calls);

    private RequestManager() {
        cache = CacheManager.getInstance(ReaderApplication.applicationContext);
        apiService = RetrofitFactory.create(ApiService.class);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists. The second check
     * inside the lock stops two threads that both saw null from each building an instance.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends urlParams as the request path with the common parameters. A null callback is allowed,
     * because every use of callback is guarded.
     */
    public Call get(String urlParams, final ResultCallback callback) {
        Logger.warn("simpleGetRequest urlParams ", urlParams);
        // onStart runs synchronously on the caller's thread before the call is enqueued, so it
        // precedes onSuccess or onFailure.
        if (callback != null) {
            callback.onStart();
        }
        // Recreated lazily, so a request still goes out if the field was cleared after
        // construction.
        if (apiService == null) {
            apiService = RetrofitFactory.create(ApiService.class);
        }
        Call call = apiService.get(urlParams, CommonParams.getParams());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // There are three outcomes. A successful status with a body gives onSuccess with
                // the body's string form. A successful status with no body gives the "no return
                // value" message. Any other status, for example a 404, gives an empty message, the
                // same as a transport failure.
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().toString() != null) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("no return value : ");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (callback != null) {
                    callback.onFailure("");
                }
            }
        });
        // Recorded after enqueue under its urlParams. This overwrites any earlier call with the
        // same key, so the map holds only the latest call per path.
        calls.put(urlParams, call);
        return call;
    }

    /**
     * Same flow as get, through apiService.post, and results reach the callback exactly as in get,
     * including the empty message for a non-success status.
     */
    public Call post(String urlParams, final ResultCallback callback) {
        Logger.warn("simpleGetRequest urlParams ", urlParams);
        if (callback != null) {
            callback.onStart();
        }
        if (apiService == null) {
            apiService = RetrofitFactory.create(ApiService.class);
        }
        Call call = apiService.post(urlParams, CommonParams.getParams());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().toString() != null) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("no return value : ");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (callback != null) {
                    callback.onFailure("");
                }
            }
        });
        calls.put(urlParams, call);
        return call;
    }


    /**
     * ---------------------------------------- signedGet ---------------------------
     */
    public Call signedGet(String url, HashMap params, final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        if (apiService == null) {
            apiService = RetrofitFactory.create(ApiService.class);
        }
        // signParams runs on the same map that is sent, so the signature matches the parameters as
        // they are now. It can return null when the map is empty or signing fails, and the request
        // is still sent.
        Call call = apiService.signedGet(signParams(params), url, params,CommonParams.getParams());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Unlike get and post, a non-success status reports "no return value" rather than
                // an empty message, and the call is not recorded in calls.
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().toString() != null) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("no return value : ");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("no return value : ");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (callback != null) {
                    callback.onFailure("");
                }
            }
        });
        return call;
    }

    /**
     * ---------------------------------------- signedPost ---------------------------
     */
    public Call signedPost(String url, HashMap params, final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        if (apiService == null) {
            apiService = RetrofitFactory.create(ApiService.class);
        }
        // Same signing and result handling as signedGet, sent through signedPost.
        Call call = apiService.signedPost(signParams(params), url, params,CommonParams.getParams());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().toString() != null) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("no return value : ");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("no return value : ");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (callback != null) {
                    callback.onFailure("");
                }
            }
        });
        return call;
    }

    /**
     * ---------------------------------------- signedPut ---------------------------
     */
    public Call signedPut(String url, HashMap params, final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        if (apiService == null) {
            apiService = RetrofitFactory.create(ApiService.class);
        }
        // Same signing and result handling as signedGet, sent through signedPut.
        Call call = apiService.signedPut(signParams(params), url, params,CommonParams.getParams());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().toString() != null) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("no return value : ");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("no return value : ");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (callback != null) {
                    callback.onFailure("");
                }
            }
        });
        return call;
    }

    public Call postBean(String url, BaoliaoPostBean baoliaoPostBean, final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        if (apiService == null) {
            apiService = RetrofitFactory.create(ApiService.class);
        }
        // Passes the bean to apiService.postBean with the common parameters and no signature.
        // Results are mapped as in signedGet.
        Call call = apiService.postBean(url, baoliaoPostBean,CommonParams.getParams());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().toString() != null) {
                        if (callback != null) {
                            callback.onSuccess(response.body().toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure("no return value : ");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("no return value : ");
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (callback != null) {
                    callback.onFailure("");
                }
            }
        });
        return call;

    }

    /**
     * Calls no onStart and checks callback for null on no path. The result is onSuccess with the
     * saved file's path or onFailure with an empty message.
     */
    public void downloadFile(String url, final String filePath, final ResultCallback callback) {
        apiService.download(url, CommonParams.getParams())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // byteStream is checked here and read again inside the thread. Because the
                        // write happens on a new thread, onSuccess and the write-failure onFailure
                        // run there rather than on the Retrofit callback thread.
                        if (response != null && response.body() != null && response.body().byteStream() != null) {
                            Logger.debug("downloadFile", "downloadFile-onResponse-" + response.body().byteStream());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Success is decided only by whether the returned file exists,
                                    // not by its size.
                                    File file = FileUtils.saveStream(filePath, response.body().byteStream());
                                    Logger.debug("downloadFile", "-downloadFile-" + file.getAbsolutePath());
                                    if (file.exists()) {
                                        Logger.debug("downloadFile", "-downloadFile-" + 0);
                                        callback.onSuccess(file.getPath());
                                    } else {
                                        Logger.debug("downloadFile", "-downloadFile-" + 1);
                                        callback.onFailure("");
                                    }
                                }
                            }).start();
                        } else {
                            callback.onFailure("");
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onFailure("");
                    }
                });
    }



    /**
     * Checks storage before sending anything. When FileUtils.isStorageAvailable is false it only
     * shows the down_fail toast, and the callback is never called, so a caller waiting on it gets
     * no result.
     */
    public void downloadFileChecked(String url, final String filePath, final ResultCallback callback) {
        if (FileUtils.isStorageAvailable()) {
            apiService.download(url, CommonParams.getParams())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only a null response or body fails early, on the Retrofit callback
                            // thread; unlike downloadFile, byteStream itself is not checked here.
                            if (response == null || response.body() == null) {
                                callback.onFailure("");
                                return;
                            }
                            Logger.debug("downloadFile", "downloadFile-onResponse-" + response.body().byteStream());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Writes through writeStreamExternal rather than saveStream.
                                    // Success again rests only on the file existing afterwards.
                                    File file = FileUtils.writeStreamExternal(filePath, response.body().byteStream());
                                    Logger.debug("downloadFile", "-downloadFile-" + file.getAbsolutePath());
                                    if (file.exists()) {
                                        Logger.debug("downloadFile", "-downloadFile-" + 0);
                                        callback.onSuccess(file.getPath());
                                    } else {
                                        Logger.debug("downloadFile", "-downloadFile-" + 1);
                                        callback.onFailure("");
                                    }
                                }
                            }

                            ).start();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            callback.onFailure("");
                        }
                    });

        } else {
            ToastUtils.show(ReaderApplication.getInstace().getApplicationContext(), ReaderApplication.getInstace().getResources().getString(R.string.down_fail));
        }
    }

    /**
     * The whole response check runs on the new thread, so every result from onResponse reaches the
     * callback off the Retrofit callback thread. onSuccess receives the decoded Bitmap rather than
     * a string.
     */
    public void downloadImage(String url, final String cacheKey, final ResultCallback callback) {
        apiService.download(url, CommonParams.getParams())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                if (response != null && response.body() != null) {
                                    Bitmap bitmap = null;
                                    try {
                                        // Any decoding exception is swallowed and leaves bitmap
                                        // null, and data BitmapFactory cannot decode also yields
                                        // null. Both cases fall through to onFailure.
                                        bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                    } catch (Exception e) {

                                    }

                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        // Cached under cacheKey before the callback runs, with 24
                                        // * 60 * 60 = 86400, the number of seconds in a day, as
                                        // the lifetime argument.
                                        cache.put(cacheKey, bitmap, 24 * 60 * 60);
                                        callback.onSuccess(bitmap);
                                    } else {
                                        callback.onFailure("");
                                    }
                                } else {
                                    callback.onFailure("");

                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callback.onFailure("");
                    }
                });
    }


    /**
     * ---------------------------------------- signParams ---------------------------
     */
    private String signParams(HashMap params) {
        // Returns null in several cases: an empty map, no AVMP instance on the application, or any
        // exception while signing. A null map also ends here, because params.size() throws inside
        // the try.
        try {
            if (params.size() > 0) {
                Logger.info("avmpSignToken", params.toString());
                if (ReaderApplication.getInstace().getAVMP() != null) {
                    // The signed bytes are the UTF-8 form of the map's toString text, so the
                    // signature depends on the HashMap's iteration order as well as its contents.
                    // The returned bytes are read back as a UTF-8 String.
                    byte[] secSignBytes = ReaderApplication.getInstace().getAVMP().avmpSign(3, params.toString().getBytes("UTF-8"));
                    return new String(secSignBytes, "UTF-8");
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The token cache is checked only after the device ID is resolved, so the preferences and push
     * lookups run even when a cached token is returned.
     */
    public void fetchAppToken(final ResultCallback callback) {
        if (callback != null) {
            callback.onStart();
        }


        // The device ID is chosen in order: the value stored in device_id.xml, then the push SDK's
        // client id, which is stored for next time, then DeviceIdProvider. The DeviceIdProvider
        // value is not stored, so it is computed again on each call until a client id appears.
        SharedPreferences sharedPreferences = ReaderApplication.getInstace().getApplicationContext().getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        String deviceID = sharedPreferences.getString("device_id", null);
        if (StringUtils.isNullOrEmpty(deviceID)) {
            PushManager pushManager = PushManager.getInstance();
            deviceID = pushManager.getClientid(ReaderApplication.getInstace().getApplicationContext());
            if (StringUtils.isNullOrEmpty(deviceID)) {
                deviceID = new DeviceIdProvider(ReaderApplication.getInstace().getApplicationContext()).getDeviceId();
            } else {
                sharedPreferences.edit().putString("device_id", deviceID).apply();
            }
        }

        // A cached token means the server is not contacted: the callback gets the token right
        // away, on the caller's thread, after onStart.
        String appToken = cache.getAsString("app_token");
        if (!StringUtils.isNullOrEmpty(appToken)) {
            if (callback != null) {
                callback.onSuccess(appToken);
                Logger.debug("AppTokenMsg:", "result cache!");
            }
            return;
        }

        String sid = ReaderApplication.getInstace().getResources().getString(R.string.post_sid);
        // sid is encoded twice with EncodeUtils and sent as app, while the raw sid goes into
        // params, so the server receives both forms.
        String app = EncodeUtils.encode(sid);
        app = EncodeUtils.encode(app);
        // Formatted in UTC, so the literal Z suffix is correct whatever the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date());
        // A fresh random nonce per request, so two requests built in the same second still differ.
        String nonce = UUID.randomUUID().toString();
        String version = ReaderApplication.getInstace().getResources().getString(R.string.app_token_version);

        try {
            // Signs app, nonce, time, version and deviceID concatenated in that order,
            // keyed by deviceID. App, time, nonce and version are also passed to the
            // request, so none may change between signing and sending.
            String sign = HmacSigner.sign(deviceID, app + nonce + time + version + deviceID);
            // params carries the raw sid, the device ID and the signature; app, time, nonce and
            // version go to getAppToken as separate arguments.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("sid", sid);
            params.put("deviceID", deviceID);
            params.put("sign", sign);

            if (apiService == null) {
                apiService = RetrofitFactory.create(ApiService.class);
            }
            Call call = apiService.getAppToken("https://backend.example/api/getAppToken?", params, app, time, nonce, version, CommonParams.getParams());
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null && response.isSuccessful()) {
                        String result = response.body().toString();
                        if (StringUtils.isNullOrEmpty(result)) {
                            Logger.warn("AppTokenMsg:", "result is blank!");
                            if (callback != null) {
                                callback.onFailure("");
                            }
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only a true success field yields a token. A false or missing
                                // success, a blank body or malformed JSON all end in onFailure
                                // with an empty message, and the server's msg is only logged.
                                if (jsonObject.optBoolean("success")) {
                                    String appToken = jsonObject.optString("authtoken");
                                    int timeOutSeconds = jsonObject.optInt("expires_in");
                                    // Cached for 98% of expires_in so the token lapses before the
                                    // server's expiry. For expires_in 7200 the lifetime is (int)
                                    // 7056.0 = 7056. A missing expires_in gives optInt's 0, so the
                                    // lifetime is 0.
                                    cache.put("app_token", appToken, (int) (0.98 * timeOutSeconds));
                                    Logger.debug("AppTokenMsg:", "result is successful!");
                                    if (callback != null) {
                                        callback.onSuccess(appToken);
                                    }
                                } else {
                                    Logger.warn("AppTokenMsg:", jsonObject.optString("msg"));
                                    if (callback != null) {
                                        callback.onFailure("");
                                    }
                                }
                            } catch (Exception e) {
                                Logger.warn("AppTokenMsg:", e.getMessage());
                                if (callback != null) {
                                    callback.onFailure("");
                                }
                            }
                        }

                    } else {
                        Logger.warn("AppTokenMsg:", "result is failure!");
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    Logger.warn("AppTokenMsg:", "result is failure!");
                    if (callback != null) {
                        callback.onFailure("");
                    }
                }
            });

        } catch (GeneralSecurityException e) {
            // A signing failure ends the attempt before any request is built or sent.
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure("");
            }
        }

    }
}
