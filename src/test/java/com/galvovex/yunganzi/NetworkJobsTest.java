/*
 * Drives RequestManager, MemberService and RetrofitClient against a MockWebServer that each test
 * starts fresh, with RetrofitFactory's interceptor pointed at it. Responses are queued in order
 * with answer, and each job's first report is read through Recorder.result: a success value as it
 * is, a failure as fail: followed by its message. Requests are then taken from the server to check
 * their method, path, headers, body and signatures. The cached app token is made to lapse before
 * each test, so token fetching always starts from nothing.
 */
package com.galvovex.yunganzi;

import static com.galvovex.yunganzi.Recorder.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.galvovex.yunganzi.core.glide.ProgressListener;
import com.galvovex.yunganzi.core.network.api.ApiService;
import com.galvovex.yunganzi.core.network.api.RetrofitFactory;
import com.galvovex.yunganzi.core.network.request.RequestManager;
import com.galvovex.yunganzi.core.network.request.RetrofitClient;
import com.galvovex.yunganzi.home.model.BaoliaoPostBean;
import com.galvovex.yunganzi.home.security.HmacSigner;
import com.galvovex.yunganzi.memberCenter.net.MemberService;
import com.galvovex.yunganzi.util.EncodeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * A new server for each test, since JUnit creates a new instance of the class for every test
     * method.
     */
    private final MockWebServer server = new MockWebServer();
    private RequestManager manager;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points every request at this server, including the fixed token URL, whose path is kept.
        System.setProperty(RetrofitFactory.BACKEND_PROPERTY, server.url("/").toString());
        manager = RequestManager.getInstance();
        // Zero seconds makes the app token lapse at once, so no token carries over from an earlier
        // test.
        manager.cache.put("app_token", "", 0);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so the rewrite stops once this server is gone, and later classes use their own
        // URLs.
        System.clearProperty(RetrofitFactory.BACKEND_PROPERTY);
        server.shutdown();
    }

    private String url(String path) {
        // An absolute URL on this server, which the interceptor's rewrite leaves as it is.
        return server.url(path).toString();
    }

    private void answer(String... bodies) {
        for (String body : bodies) {
            // A null entry queues a 500 response with no body; any other string queues a 200 with
            // that body. They are served in the order queued.
            server.enqueue(body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body));
        }
    }

    /** The signed times are UTC in 24-hour form, so they must read as now. */
    private static void assertNow(String stamp) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stamp must lie within a minute of now: one made 30 seconds ago passes, while a
        // 12-hour stamp taken in the afternoon would be twelve hours off.
        assertTrue(stamp, Math.abs(format.parse(stamp).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void getAndPostHandOnTheBody() throws Exception {
        answer("news", "posted");
        // result returns only once the job has reported, so the two requests reach the server in
        // this order.
        assertEquals("news", result(r -> manager.get(url("/list?page=1"), r)));
        assertEquals("posted", result(r -> manager.post(url("/like"), r)));
        RecordedRequest get = server.takeRequest();
        assertEquals("GET /list?page=1 HTTP/1.1", get.getRequestLine());
        // platform comes from CommonParams, which is sent as headers on every call.
        assertEquals("android", get.getHeader("platform"));
        assertEquals("POST", server.takeRequest().getMethod());
    }

    @Test
    public void non2xxGivesAnEmptyFailureToGetAndPostOnlyAndNoReturnValueToTheRest() throws Exception {
        // Six 500 responses, one for each call below.
        answer(null, null, null, null, null, null);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "5");
        // get and post report an empty message on a non-2xx status, while the signed calls and
        // postBean report "no return value : ".
        assertEquals("fail:", result(r -> manager.get(url("/a"), r)));
        assertEquals("fail:", result(r -> manager.post(url("/a"), r)));
        assertEquals("fail:no return value : ", result(r -> manager.signedGet(url("/a"), params, r)));
        assertEquals("fail:no return value : ", result(r -> manager.signedPost(url("/a"), params, r)));
        assertEquals("fail:no return value : ", result(r -> manager.signedPut(url("/a"), params, r)));
        assertEquals("fail:no return value : ", result(r -> manager.postBean(url("/a"), new BaoliaoPostBean(), r)));
    }

    @Test
    public void signedCallsSendTheirParamsWithTheSignatureOfTheirText() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "5");
        // The signed text is the params map's toString; with the single entry id=5 it is always
        // {id=5}, whatever the HashMap order.
        byte[] text = "{id=5}".getBytes(StandardCharsets.UTF_8);
        // The expected header is avmpSign(3, ...) over those bytes from the application's one
        // AVMPSigner, read as UTF-8 text.
        String sign = new String(ReaderApplication.getInstace().getAVMP().avmpSign(3, text), StandardCharsets.UTF_8);
        answer("got", "posted", "put");
        assertEquals("got", result(r -> manager.signedGet(url("/item"), params, r)));
        assertEquals("posted", result(r -> manager.signedPost(url("/item"), params, r)));
        assertEquals("put", result(r -> manager.signedPut(url("/item"), params, r)));
        RecordedRequest get = server.takeRequest();
        // GET carries the params in the query, while POST and PUT carry them in a form body of the
        // same id=5.
        assertEquals("/item?id=5", get.getPath());
        assertEquals(sign, get.getHeader(ApiService.SIGN));
        for (String method : new String[]{"POST", "PUT"}) {
            RecordedRequest request = server.takeRequest();
            assertEquals(method, request.getMethod());
            assertEquals("id=5", request.getBody().readUtf8());
            assertEquals(sign, request.getHeader(ApiService.SIGN));
        }
    }

    @Test
    public void postBeanSendsTheTipAsUnsignedJson() throws Exception {
        BaoliaoPostBean tip = new BaoliaoPostBean();
        tip.title = "Flood";
        tip.content = "Water on Main St";
        tip.userId = "7";
        answer("thanks");
        assertEquals("thanks", result(r -> manager.postBean(url("/tip"), tip, r)));
        RecordedRequest request = server.takeRequest();
        // Gson writes the fields in declaration order, so the whole string matches exactly.
        assertEquals("{\"title\":\"Flood\",\"content\":\"Water on Main St\",\"userId\":\"7\"}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        // postBean sends no signature header at all.
        assertNull(request.getHeader(ApiService.SIGN));
    }

    @Test
    public void downloadFileSavesTheBodyAtThePath() throws Exception {
        // The d folder does not exist yet; saveStream creates it.
        String path = new File(ReaderApplication.applicationContext.getCacheDir(), "d/news.txt").getPath();
        answer("file body");
        // The success value is the path the file was written to.
        assertEquals(path, result(r -> manager.downloadFile(url("/f"), path, r)));
        assertEquals("file body", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFileCheckedSavesOnExternalStorage() throws Exception {
        // Mounted storage lets downloadFileChecked go ahead, and the name resolves under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answer("external body");
        String saved = (String) result(r -> manager.downloadFileChecked(url("/f"), "news.txt", r));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "news.txt").getPath(), saved);
        assertEquals("external body", new String(Files.readAllBytes(new File(saved).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadFileCheckedWithoutStorageOnlyShowsTheToast() {
        // With storage removed, the job must stop before any request: only the down_fail toast
        // appears, and the callback hears nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Recorder recorder = new Recorder();
        manager.downloadFileChecked(url("/f"), "news.txt", recorder);
        assertEquals(ReaderApplication.getInstace().getString(R.string.down_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
        assertTrue(recorder.results.isEmpty());
    }

    /**
     * NATIVE graphics mode makes Bitmap encoding and decoding real, so the PNG bytes decode back
     * to a 3 by 2 image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadImageDecodesAndCachesAnImageAndFailsOnOtherBytes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(png.toByteArray())));
        answer("no image here");
        Recorder recorder = new Recorder();
        // The first download reports through a Recorder that is read with next, and its Bitmap
        // must be 3 pixels wide.
        manager.downloadImage(url("/i.png"), "img", recorder);
        assertEquals(3, ((Bitmap) recorder.next()).getWidth());
        // A decoded image is cached under its key, while bytes that do not decode give an empty
        // failure and leave no cache entry.
        assertTrue(manager.cache.getAsString("img") != null);
        assertEquals("fail:", result(r -> manager.downloadImage(url("/x"), "bad", r)));
        assertNull(manager.cache.getAsString("bad"));
    }

    @Test
    public void fetchAppTokenSignsItsRequestAndServesTheCachedTokenAfterwards() throws Exception {
        answer("{\"success\":true,\"authtoken\":\"tok1\",\"expires_in\":7200}");
        Context context = ReaderApplication.applicationContext;
        // The token result is the authtoken field of the answer.
        assertEquals("tok1", result(manager::fetchAppToken));
        String deviceID = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null);
        // The device id stored in preferences must equal the push SDK's client id.
        assertEquals(com.igexin.sdk.PushManager.getInstance().getClientid(context), deviceID);

        RecordedRequest request = server.takeRequest();
        HttpUrl sent = request.getRequestUrl();
        // The token URL's path survives the interceptor's rewrite to this server.
        assertEquals("/api/getAppToken", sent.encodedPath());
        String sid = context.getString(R.string.post_sid);
        assertEquals(sid, sent.queryParameter("sid"));
        assertEquals(deviceID, sent.queryParameter("deviceID"));
        String app = request.getHeader("app");
        // app is sid Base64-encoded twice.
        assertEquals(EncodeUtils.encode(EncodeUtils.encode(sid)), app);
        // The signed text joins app, nonce, time, version and the device id in that order, and the
        // device id is also the HMAC key. For example, app A, nonce N, time T, version V and
        // device D sign ANTVD under key D.
        String data = app + request.getHeader("nonce") + request.getHeader("time") + request.getHeader("version") + deviceID;
        assertEquals(HmacSigner.sign(deviceID, data), sent.queryParameter("sign"));
        // time must be a UTC stamp of now.
        assertNow(request.getHeader("time"));

        Recorder cached = new Recorder();
        // The second call is served from the cache: it gets the same token, and the server still
        // counts one request.
        manager.fetchAppToken(cached);
        assertEquals("tok1", cached.results.poll());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void fetchAppTokenCachesFor98PercentOfItsLifetime() throws Exception {
        // 98% of one second truncates to none, so the next call asks again.
        answer("{\"success\":true,\"authtoken\":\"short\",\"expires_in\":1}",
                "{\"success\":true,\"authtoken\":\"next\",\"expires_in\":7200}");
        // By the same rule, a 7200-second token stays cached for 7056 seconds.
        assertEquals("short", result(manager::fetchAppToken));
        assertEquals("next", result(manager::fetchAppToken));
        // Both calls reached the server, which shows the first token was not reused.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void fetchAppTokenFailsOnARefusalABlankBodyAndMalformedJson() throws Exception {
        // A refusal, a blank body, malformed JSON and a 500, one for each pass of the loop; each
        // must end as a failure with an empty message.
        answer("{\"success\":false,\"msg\":\"bad sign\"}", "", "{not json", null);
        for (int i = 0; i < 4; i++) {
            assertEquals("fail:", result(manager::fetchAppToken));
        }
    }

    @Test
    public void memberTokenCallsStampTheTimeNowAndFailWhenNoAppTokenComes() throws Exception {
        MemberService service = MemberService.getInstance();
        List<Consumer<Recorder>> calls = Arrays.asList(
                r -> service.login(new HashMap<>(), r),
                r -> service.loginByOther(new HashMap<>(), r),
                r -> service.register(new HashMap<>(), r),
                r -> service.bindPhone(new HashMap<>(), r));
        // A token cached for 60 seconds means each member call makes just one request and fetches
        // no token.
        manager.cache.put("app_token", "tok", 60);
        for (Consumer<Recorder> call : calls) {
            answer("{\"success\":true}");
            assertEquals("{\"success\":true}", result(call));
            // Each member call stamps a timestamp header that must read as now in UTC.
            assertNow(server.takeRequest().getHeader("timestamp"));
        }
        // With the token lapsed, each call must fetch one first. The single queued 500 answers
        // that fetch, so the call fails with an empty message.
        manager.cache.put("app_token", "", 0);
        for (Consumer<Recorder> call : calls) {
            answer((String) null);
            assertEquals("fail:", result(call));
        }
    }

    @Test
    public void fetchUrlHandsOnTheBodyAndFailsOnAnEmptyOne() throws Exception {
        answer("page", "");
        assertEquals("page", result(r -> MemberService.getInstance().fetchUrl(url("/p"), r)));
        // A blank body counts as a failure, not as an empty success.
        assertEquals("fail:", result(r -> MemberService.getInstance().fetchUrl(url("/p"), r)));
    }

    @Test
    public void retrofitClientDownloadReportsProgress() throws Exception {
        final long[] heard = new long[2];
        // The listener records the last byte total and whether that report was the final one.
        RetrofitClient client = RetrofitClient.getInstance(new ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                heard[0] = bytesRead;
                heard[1] = done ? 1 : 0;
            }
        });
        String path = new File(ReaderApplication.applicationContext.getCacheDir(), "p/video.bin").getPath();
        answer("0123456789");
        assertEquals(path, result(r -> client.downloadFile(url("/v"), path, r)));
        assertEquals(10, new File(path).length());
        // Ten bytes were counted, and the last report had done set.
        assertEquals(10, heard[0]);
        assertEquals(1, heard[1]);

        // Before any client is built, a service without a listener gets a plain one.
        RetrofitClient.okHttpClient = null;
        // With okHttpClient reset and no listener, createService builds a plain client, and
        // execute runs the call on this thread.
        answer("plain");
        assertEquals("plain", RetrofitClient.createService(ApiService.class, null, null, null)
                .getData(url("/p"), new HashMap<>()).execute().body());
    }
}
