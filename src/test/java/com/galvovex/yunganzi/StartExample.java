package com.galvovex.yunganzi;

import static com.galvovex.yunganzi.MemberJobsTest.params;
import static com.galvovex.yunganzi.Recorder.result;

import com.galvovex.yunganzi.core.network.api.RetrofitFactory;
import com.galvovex.yunganzi.memberCenter.net.MemberService;
import com.galvovex.yunganzi.memberCenter.net.UserInfoService;
import com.galvovex.yunganzi.stub.Backend;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test: the member centre against the backend stand-in, in the
 * ReaderApplication that Robolectric starts. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * String.valueOf turns a missing result into the text "null", which is printed rather than
     * thrown.
     */
    private static String show(String step, Consumer<Recorder> job) throws InterruptedException {
        String answer = String.valueOf(result(job));
        System.out.println(step + ": " + answer);
        return answer;
    }

    @Test
    public void run() throws Exception {
        Backend backend = new Backend(0);
        System.setProperty(RetrofitFactory.BACKEND_PROPERTY, backend.url());
        MemberService service = MemberService.getInstance();
        String mobile = "13900000000";
        // The first answer is parsed as JSON, and its "code" field is sent back as verifyCode at
        // registration.
        String code = new JSONObject(show("SMS code", r -> service.bindPhone(
                params("mobile", mobile, "appName", "reader", "verifyCode", ""), r))).getString("code");
        String registered = show("register", r -> service.register(
                params("mobile", mobile, "nickName", "Reader", "password", "secret", "verifyCode", code), r));
        show("login", r -> service.login(params("mobile", mobile, "password", "secret"), r));
        // The userID is read from the "user" object in the register answer, not from the login
        // answer.
        String userID = new JSONObject(registered).getJSONObject("user").getString("userID");
        show("nickname", r -> UserInfoService.getInstance().modifyUserInfo(
                params("userID", userID, "nickName", "Night reader"), r));
        show("comments", r -> service.getMyComment(0, userID, r));
        backend.stop();
    }
}
