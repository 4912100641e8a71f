/*
 * Stand-in for the app's backend (backend.example, h5.cloudhost.example and
 * h5cms.cloudhost.example): a small server on 127.0.0.1 that answers the routes the app names,
 * checks the signatures the app makes and keeps users, tokens and codes in memory. The setting
 * RetrofitFactory.BACKEND_PROPERTY points the app at it. Comments come from comments.txt beside
 * this file. Any other route gets 404.
 */
package com.galvovex.yunganzi.stub;

import com.galvovex.yunganzi.core.network.api.ApiService;
import com.galvovex.yunganzi.home.security.HmacSigner;
import com.galvovex.yunganzi.util.StringUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    private static final int PAGE = 5;
    /**
     * The form fields that each token-signed route signs, in order, between the headers and
     * deviceID.
     */
    private static final Map<String, String[]> SIGNED_FIELDS = new HashMap<>();

    static {
        SIGNED_FIELDS.put("/api/getSMSVerifyCode", new String[]{"mobile", "appName", "mobile", "verifyCode"});
        SIGNED_FIELDS.put("/api/registerDy", new String[]{"mobile", "nickName", "password", "verifyCode"});
        SIGNED_FIELDS.put("/api/loginDy", new String[]{"mobile", "password"});
        SIGNED_FIELDS.put("/api/loginByOtherDy", new String[]{"code", "uType", "nickName"});
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = new HashSet<>();
    /** mobile to its SMS code */
    private final Map<String, String> codes = new HashMap<>();
    /** a user's userID is its place in this list, from 1 */
    private final List<Map<String, String>> users = new ArrayList<>();
    /** userID and text */
    private final List<String[]> comments = new ArrayList<>();

    /**
     * Starts at once; port 0 takes a free one.
     */
    public Backend(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Backend.class.getResourceAsStream("comments.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                comments.add(line.split("\t", 2));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Backend.this.handle(exchange);
            }
        });
        server.start();
    }

    /**
     * The value for the setting.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Map<String, Object> answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form, exchange.getRequestHeaders());
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = fail("bad request: " + e);
        }
        byte[] body = (answer == null ? "not found" : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Map<String, Object> answer(String path, Map<String, String> form, Headers headers)
            throws GeneralSecurityException {
        switch (path) {
            case "/api/getAppToken": {
                String deviceID = form.get("deviceID");
                String data = headers.getFirst("app") + headers.getFirst("nonce") + headers.getFirst("time")
                        + headers.getFirst("version") + deviceID;
                if (!HmacSigner.sign(deviceID, data).equals(form.get("sign"))) {
                    return fail("bad sign");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                Map<String, Object> answer = ok("token issued");
                answer.put("authtoken", token);
                answer.put("expires_in", 7200);
                return answer;
            }
            case "/api/forgetPassword":
            case "/api/modifyUserInfo":
                return avmpSigned(path, form, headers.getFirst(ApiService.SIGN));
            case "/api/getMyComment": {
                int from = Integer.parseInt(form.get("rowNumber"));
                List<String> mine = new ArrayList<>();
                for (String[] comment : comments) {
                    if (comment[0].equals(form.get("userID"))) {
                        mine.add(comment[1]);
                    }
                }
                Map<String, Object> answer = ok("comments");
                answer.put("rowNumber", from);
                answer.put("comments", mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE, mine.size())));
                return answer;
            }
            case "/voiceservice/callbytts": {
                String phone = form.get("phone");
                if (StringUtils.isNullOrEmpty(phone) || StringUtils.isNullOrEmpty(form.get("code"))) {
                    return fail("phone and code are needed");
                }
                Map<String, Object> answer = ok("call placed");
                answer.put("phone", phone);
                return answer;
            }
            default:
                return SIGNED_FIELDS.containsKey(path) ? tokenSigned(path, form, headers) : null;
        }
    }

    private Map<String, Object> tokenSigned(String path, Map<String, String> form, Headers headers)
            throws GeneralSecurityException {
        String token = headers.getFirst("token");
        if (!tokens.contains(token)) {
            return fail("unknown token");
        }
        StringBuilder data = new StringBuilder(headers.getFirst("app") + headers.getFirst("ticket")
                + headers.getFirst("timestamp") + headers.getFirst("version"));
        for (String field : SIGNED_FIELDS.get(path)) {
            data.append(form.get(field));
        }
        data.append(form.get("deviceID"));
        if (!HmacSigner.sign(token, data.toString()).equals(form.get("sign"))) {
            return fail("bad sign");
        }
        String mobile = form.get("mobile");
        switch (path) {
            case "/api/getSMSVerifyCode": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                // The server stands in for the phone too, so the code comes back here.
                Map<String, Object> answer = ok("code sent");
                answer.put("code", code);
                return answer;
            }
            case "/api/registerDy": {
                String code = codes.get(mobile);
                if (code == null || !code.equals(form.get("verifyCode"))) {
                    return fail("wrong verification code");
                }
                if (find("mobile", mobile) != null) {
                    return fail("mobile already registered");
                }
                return withUser("registered", addUser(form, "mobile", "nickName", "password"));
            }
            case "/api/loginDy": {
                Map<String, String> user = find("mobile", mobile);
                if (user == null || !user.get("password").equals(form.get("password"))) {
                    return fail("wrong mobile or password");
                }
                return withUser("logged in", user);
            }
            default: {
                form.put("other", form.get("uType") + ":" + form.get("code"));
                Map<String, String> user = find("other", form.get("other"));
                return withUser("logged in", user != null ? user : addUser(form, "other", "nickName"));
            }
        }
    }

    /**
     * The sign is the AVMP signature of the form's map text, as the app's HashMap writes it.
     */
    private Map<String, Object> avmpSigned(String path, Map<String, String> form, String sign)
            throws GeneralSecurityException {
        // Put one by one, as the app fills its map, so that the order of the text is the same.
        Map<String, String> signed = new HashMap<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            signed.put(entry.getKey(), entry.getValue());
        }
        byte[] expected = new AVMPSigner().avmpSign(3, signed.toString().getBytes(StandardCharsets.UTF_8));
        if (!new String(expected, StandardCharsets.UTF_8).equals(sign)) {
            return fail("bad sign");
        }
        if (path.equals("/api/forgetPassword")) {
            String mobile = form.get("mobile");
            Map<String, String> user = find("mobile", mobile);
            String code = codes.get(mobile);
            if (user == null || code == null || !code.equals(form.get("verifyCode"))) {
                return fail("wrong mobile or verification code");
            }
            user.put("password", form.get("password"));
            return withUser("password changed", user);
        }
        Map<String, String> user = find("userID", form.get("userID"));
        if (user == null) {
            return fail("unknown user");
        }
        user.putAll(form);
        return withUser("user changed", user);
    }

    private Map<String, String> find(String field, String value) {
        for (Map<String, String> user : users) {
            if (value != null && value.equals(user.get(field))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, String> addUser(Map<String, String> form, String... fields) {
        Map<String, String> user = new HashMap<>();
        user.put("userID", String.valueOf(users.size() + 1));
        for (String field : fields) {
            user.put(field, form.get(field));
        }
        users.add(user);
        return user;
    }

    private static Map<String, Object> withUser(String msg, Map<String, String> user) {
        Map<String, String> shown = new HashMap<>(user);
        shown.remove("password");
        shown.remove("other");
        Map<String, Object> answer = ok(msg);
        answer.put("user", shown);
        return answer;
    }

    private static Map<String, Object> ok(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = ok(msg);
        answer.put("success", false);
        return answer;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
