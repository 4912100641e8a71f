/*
 * Holds one shared OkHttpClient and one Retrofit, both built when the class loads, and creates
 * service proxies from them. An interceptor reads BACKEND_PROPERTY on every request, so tests can
 * point all calls at a local server without rebuilding anything.
 */
package com.galvovex.yunganzi.core.network.api;

import com.galvovex.yunganzi.core.network.api.converter.JsonConverterFactory;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;

public class RetrofitFactory {

    /**
     * The setting, read at each request: a base such as http://127.0.0.1:8080 that takes the
     * place of each request's scheme, host and port. Unset, the code's own URLs stand.
     */
    public static final String BACKEND_PROPERTY = "yunganzi.backend";

    private static final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String backend = System.getProperty(BACKEND_PROPERTY);
            if (backend != null && !backend.isEmpty()) {
                // HttpUrl.get throws IllegalArgumentException when the property is not a valid
                // http or https URL.
                HttpUrl base = HttpUrl.get(backend);
                // Only the scheme, host and port change; the path and query stay, so
                // /api/getAppToken?sid=1 keeps that path and query on the base's host. Any path in
                // the base is ignored.
                HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    }).build();

    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://backend.example/api/")
            .addConverterFactory(new ResponseConverterFactory())
            .addConverterFactory(JsonConverterFactory.create())
            .client(client)
            .build();

    public static <T> T create(Class<T> clazz) {
        return retrofit.create(clazz);
    }
}
