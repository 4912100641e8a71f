/*
 * Runs MemberService and UserInfoService jobs against one Backend shared by every test in the
 * class, with RetrofitFactory pointed at it before each test. Each job is driven through
 * Recorder.result, and its text is parsed as JSON that must report success. Because the Backend
 * lives for the whole class, each test uses its own mobile number, so earlier registrations cannot
 * clash.
 */
package com.galvovex.yunganzi;

import static com.galvovex.yunganzi.Recorder.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovex.yunganzi.core.network.api.RetrofitFactory;
import com.galvovex.yunganzi.core.network.request.RequestManager;
import com.galvovex.yunganzi.memberCenter.net.MemberService;
import com.galvovex.yunganzi.memberCenter.net.UserInfoService;
import com.galvovex.yunganzi.stub.Backend;

import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The member jobs against the backend stand-in, which checks each signature they make.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    private static Backend backend;
    private MemberService service;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Created once for the class and stopped after its last test.
        backend = new Backend(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // Set before every test because NetworkJobsTest clears the property after each of its own
        // tests.
        System.setProperty(RetrofitFactory.BACKEND_PROPERTY, backend.url());
        // Zero seconds makes the cached app token lapse at once, so the next member call fetches a
        // fresh one from this Backend.
        RequestManager.getInstance().cache.put("app_token", "", 0);
        service = MemberService.getInstance();
    }

    /**
     * Takes alternating keys and values: params("a", "1", "b", "2") gives {a=1, b=2}. A repeated
     * key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static HashMap<String, String> params(String... pairs) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * A failure comes back as text starting with fail:, which is not JSON, so the JSONObject
     * constructor throws and the test stops there. The body serves as the assertion message.
     */
    static JSONObject answer(Consumer<Recorder> job) throws Exception {
        JSONObject answer = new JSONObject((String) result(job));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer;
    }

    private String code(String mobile) throws Exception {
        // A blank verifyCode asks for a code. The Backend's answer carries it in code, which
        // register and forgetPassword then send back.
        return answer(r -> service.bindPhone(params("mobile", mobile, "appName", "reader", "verifyCode", ""), r))
                .getString("code");
    }

    private JSONObject register(String mobile, String password) throws Exception {
        String code = code(mobile);
        // Registers with a fresh code for this number. The nickname is always Ann, which the login
        // test checks later.
        return answer(r -> service.register(
                params("mobile", mobile, "nickName", "Ann", "password", password, "verifyCode", code), r));
    }

    @Test
    public void bindPhoneAsksForAnSmsCode() throws Exception {
        code("13800000001");
    }

    @Test
    public void registerStoresTheUserAndCachesTheAnswer() throws Exception {
        JSONObject answer = register("13800000002", "pw");
        assertEquals("13800000002", answer.getJSONObject("user").getString("mobile"));
        // Both sides are parsed and printed again, so spacing differences do not matter; register
        // must have stored its answer under login.
        assertEquals(answer.toString(), new JSONObject(service.cache.getAsString("login")).toString());
    }

    @Test
    public void loginWithMobileAndPassword() throws Exception {
        register("13800000003", "secret");
        JSONObject answer = answer(r -> service.login(params("mobile", "13800000003", "password", "secret"), r));
        assertEquals("Ann", answer.getJSONObject("user").getString("nickName"));
    }

    @Test
    public void loginByOtherWithAThirdPartyCode() throws Exception {
        // No registration is needed here: the third-party code alone yields a user with the given
        // nickName.
        JSONObject answer = answer(r -> service.loginByOther(params("code", "wx-42", "uType", "wechat", "nickName", "Bo"), r));
        assertEquals("Bo", answer.getJSONObject("user").getString("nickName"));
    }

    @Test
    public void forgetPasswordSetsANewOneAndCachesTheAnswer() throws Exception {
        register("13800000005", "old");
        // A second code is fetched for the reset, after the one used at registration.
        String code = code("13800000005");
        JSONObject answer = answer(r -> service.forgetPassword(
                params("mobile", "13800000005", "verifyCode", code, "password", "new"), r));
        assertEquals(answer.toString(), new JSONObject(service.cache.getAsString("login")).toString());
    }

    @Test
    public void modifyUserInfoChangesTheNickname() throws Exception {
        // The userID comes from the register answer, which ties the edit to that user.
        String userID = register("13800000006", "pw").getJSONObject("user").getString("userID");
        JSONObject answer = answer(r -> UserInfoService.getInstance().modifyUserInfo(
                params("userID", userID, "nickName", "Cat"), r));
        assertEquals("Cat", answer.getJSONObject("user").getString("nickName"));
    }

    @Test
    public void getMyCommentGivesOnePageAndCachesIt() throws Exception {
        JSONObject answer = answer(r -> service.getMyComment(5, "1", r));
        assertEquals(2, answer.getJSONArray("comments").length());
        // The cache key is my_comment followed by the first argument, here 5.
        assertEquals(answer.toString(), new JSONObject(service.cache.getAsString("my_comment5")).toString());
    }

    @Test
    public void voiceCallAsksForACallToThePhone() throws Exception {
        JSONObject answer = answer(r -> service.voiceCall(
                params("phone", "13800000008", "code", "1234", "sid", "reader", "sign", "s"), r));
        // The answer echoes back the phone number that was asked for.
        assertEquals("13800000008", answer.getString("phone"));
    }
}
