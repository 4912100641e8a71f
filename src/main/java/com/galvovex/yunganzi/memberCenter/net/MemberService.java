/*
 * Runs the member-center network actions (comment list, login, third-party login, register, SMS
 * code, forgotten password, voice call and plain GET) and reports each through a ResultCallback:
 * onStart, then onSuccess or onFail. Login, third-party login, register and bindPhone first fetch
 * an app token from RequestManager and then build a signed POST. For that POST, the doubly encoded
 * post_sid, a random UUID ticket, a UTC timestamp, the token version, selected form fields and the
 * stored device id are concatenated and signed with the token. The other actions use MemberApi's
 * prepared calls or RequestManager.get. Results are passed back as the body's toString(), and some
 * are also written to the shared CacheManager.
 */
package com.galvovex.yunganzi.memberCenter.net;

import android.content.Context;

import com.galvovex.yunganzi.R;
import com.galvovex.yunganzi.ReaderApplication;
import com.galvovex.yunganzi.common.CommonParams;
import com.galvovex.yunganzi.core.cache.CacheManager;
import com.galvovex.yunganzi.core.network.api.ApiService;
import com.galvovex.yunganzi.core.network.api.RetrofitFactory;
import com.galvovex.yunganzi.core.network.request.RequestManager;
import com.galvovex.yunganzi.digital.service.ResultCallback;
import com.galvovex.yunganzi.digital.service.SingletonLock;
import com.galvovex.yunganzi.home.security.HmacSigner;
import com.galvovex.yunganzi.util.EncodeUtils;
import com.galvovex.yunganzi.util.Logger;
import com.galvovex.yunganzi.util.StringUtils;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 会员访问服务
 */
public class MemberService {

	/**
	 * Lazily created singleton, volatile for the double-checked locking in getInstance, which
	 * locks on SingletonLock.class just as UserInfoService does.
	 */
	private static volatile MemberService instance;
	/**
	 * Shared static ApiService, replaced with a fresh RetrofitFactory instance at the start of
	 * each token-signed request.
	 */
	private static ApiService apiService;
	/**
	 * Holds the 'my_comment'+rowNumber and 'login' entries written by the response handlers below.
	 */
	public CacheManager cache = CacheManager.getInstance(ReaderApplication.applicationContext);

	private MemberService() {
		apiService = RetrofitFactory.create(ApiService.class);
	}

	public static MemberService getInstance() {
		if (instance == null) {
			synchronized (SingletonLock.class) {
				if (instance == null) {
					instance = new MemberService();

				}
			}
		}
		return instance;
	}

	//获取我的评论列表
	public Call getMyComment(final int rowNumber,String userId,
			final ResultCallback callback) {
		// 请求回调
		if (null != callback) {
			// onStart fires synchronously on the caller's thread, before the URL is built.
			callback.onStart();
		}
		String url = MemberApi.getInstance().getMyCommentUrl(userId,rowNumber);
		String cacheStr = cache.getAsString("my_comment"+rowNumber);
		if( cacheStr!=null && !"null".equalsIgnoreCase(cacheStr) && cacheStr.length()>0){
			// 缓存数据暂未使用
		}
		Call call = MemberApi.getInstance().getByUrl(url);
		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				if (response != null && response.isSuccessful()) {
					// The body is cached per row number: rowNumber 20 is stored under
					// my_comment20, replacing the earlier text for that key. A successful status
					// with a null or empty body calls neither onSuccess nor onFail.
					if (null != response.body()
							&& !response.body().toString().equals("")) {
						// 写入缓存
						cache.put("my_comment"+rowNumber, response.body().toString());
						if(callback!=null){
							callback.onSuccess(response.body().toString());
						}
					}
				}else{
					if(callback!=null){
						// HTTP error statuses and transport failures both report an empty string,
						// so the message does not tell them apart.
						callback.onFail("");
					}
				}
			}

			@Override
			public void onFailure(Call call, Throwable t) {
				if(callback!=null){
					callback.onFail("");
				}
			}
		});
		// The Call is returned already enqueued, so callers may cancel it but must not enqueue or
		// execute it again.
		return call;
	}
	
	/**
	 * 登录操作
	 * @param defaultParam
	 *            输入参数
	 * @param callback
	 *            结果回调
	 */
	public void login(final HashMap<String,String> defaultParam,
							   final ResultCallback callback) {
		// The login request is sent only after the app token arrives. If fetching the token fails,
		// onTokenError hands the failure to the callback's onFail, with no onStart before it.
		RequestManager.getInstance().fetchAppToken(new ResultCallback(){
			@Override
			public void onFail(Object obj) {
				onTokenError((String)obj);
			}

			@Override
			public void onSuccess(Object obj) {
				// The token string from fetchAppToken becomes both the signing key and an argument
				// of postDataWithToken.
				requestLogin((String)obj);
			}

			@Override
			public void onStart() {
			}

			public void onTokenError(String error){
				if (null != callback) {
					callback.onFail(error);
				}
			}

			public void requestLogin(String token) {
				if (null != callback) {
					callback.onStart();
				}
				apiService = RetrofitFactory.create(ApiService.class);
				String url = MemberApi.getInstance().getLoginUrl();
				String sid = ReaderApplication.getInstace().getResources().getString(R.string.post_sid);

				// 对sid进行两次编码
				sid=EncodeUtils.encode(EncodeUtils.encode(sid));
				// app is post_sid after EncodeUtils.encode has run twice; the same value is signed
				// and sent with the request, so both uses must match.
				String app = sid;

				// A fresh random ticket per request; it enters the signed data and is also sent
				// alongside it.
				String ticket = UUID.randomUUID().toString();
				// The formatter is set to UTC, so the literal 'Z' suffix matches the zone; a time
				// of 14:05:09 UTC formats as ...T14:05:09Z.
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'");sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String timestamp=sdf.format(new Date());

				String version=ReaderApplication.getInstace().getResources().getString(R.string.app_token_version);
				Context context = ReaderApplication.getInstace().getApplicationContext();
				// With no stored device id this is null; string concatenation then adds the text
				// "null" to the signed data, and a null deviceID is put into the map.
				String deviceID = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)
						.getString("device_id", null);
				try {

					// 计算签名
					String  signString=defaultParam.get("mobile")+defaultParam.get("password")+deviceID;
					// The signed data is app + ticket + timestamp + version + mobile + password +
					// deviceID in exactly this order, and a missing map entry appears as "null".
					// The same app, ticket, timestamp and version are sent with the request, so
					// they are computed only once.
					String data=app+ticket+timestamp+version+signString;
					signString=HmacSigner.sign(token, data);
					// The caller's map is changed in place: deviceID and sign are added to it
					// before it is posted.
					defaultParam.put("deviceID", deviceID);
					defaultParam.put("sign", signString);
					Call call = apiService.postDataWithToken(url,defaultParam, app,token,timestamp,ticket,version, CommonParams.getParams());
					call.enqueue(new Callback() {
						@Override
						public void onResponse(Call call, Response response) {
							if (response != null && response.isSuccessful()) {
								Logger.i("loginService", "loginService-onResponse:"+response.toString());
								if (null != response.body()&& !response.body().toString().equals("")) {
									if(callback!=null){
										callback.onSuccess(response.body().toString());
									}
								}
							}else{
								if(callback!=null){
									if(response!=null) {
										Logger.i("loginService", "loginService-onFailure:"+response.toString());
									}
									// Failure detail goes only to the log; the callback gets an
									// empty string.
									callback.onFail("");
								}
							}
						}

						@Override
						public void onFailure(Call call, Throwable t) {
							// 数据异常, 通知界面
							if(callback!=null){
								Logger.i("loginService", "loginService-onFailure:"+t.getMessage());
								callback.onFail("");
							}
						}
					});
				}catch (GeneralSecurityException e){
					// A signing failure is only printed, so after onStart the callback receives
					// neither onSuccess nor onFail.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 第三方登录
	 * @param defaultParam
	 *            输入参数
	 * @param callback
	 *            结果回调
	 */
	public void loginByOther(final HashMap<String, String> defaultParam,
					  final ResultCallback callback) {
		// Same token-then-signed-POST flow as login, sent to the third-party login URL.
		RequestManager.getInstance().fetchAppToken(new ResultCallback() {
			@Override
			public void onFail(Object obj) {
				onTokenError((String) obj);
			}

			@Override
			public void onSuccess(Object obj) {
				requestLogin((String) obj);
			}

			@Override
			public void onStart() {
			}

			public void onTokenError(String error) {
				if (null != callback) {
					callback.onFail(error);
				}
			}

			public void requestLogin(String token) {
				if (null != callback) {
					callback.onStart();
				}
				apiService = RetrofitFactory.create(ApiService.class);
				String url = MemberApi.getInstance().getLoginByOtherUrl();
				String sid = ReaderApplication.getInstace().getResources().getString(R.string.post_sid);

				// 对sid进行两次编码
				sid = EncodeUtils.encode(EncodeUtils.encode(sid));
				String app = sid;

				String ticket = UUID.randomUUID().toString();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String timestamp = sdf.format(new Date());

				String version = ReaderApplication.getInstace().getResources().getString(R.string.app_token_version);
				Context context = ReaderApplication.getInstace().getApplicationContext();
				String deviceID = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)
						.getString("device_id", null);

				try {
					// 计算签名
					String signString = defaultParam.get("code") + defaultParam.get("uType") + defaultParam.get("nickName") + deviceID;
					String data = app + ticket + timestamp + version + signString;
					signString = HmacSigner.sign(token, data);
					defaultParam.put("deviceID", deviceID);
					defaultParam.put("sign", signString);
					Call call = apiService.postDataWithToken(url, defaultParam, app, token, timestamp, ticket, version, CommonParams.getParams());
					call.enqueue(new Callback() {
						@Override
						public void onResponse(Call call, Response response) {
							if (response != null && response.isSuccessful()) {
								Logger.i("loginOthersService", "loginOthersService-onResponse:"+response.toString());
								if (null != response.body() && !response.body().toString().equals("")) {
									if (callback != null) {
										callback.onSuccess(response.body().toString());
									}
								}
							} else {
								if (callback != null) {
									if(response!=null){
										Logger.i("loginOthersService", "loginOthersService-onFailure:"+response.toString());
									}
									callback.onFail("");
								}
							}
						}
						@Override
						public void onFailure(Call call, Throwable t) {
							// 数据异常, 通知界面
							if (callback != null) {
								Logger.i("loginOthersService", "loginOthersService-onFailure:"+t.getMessage());
								// Unlike login, a transport failure passes the throwable's message
								// to onFail, and that message may be null.
								callback.onFail(t.getMessage());
							}
						}
					});
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 注册操作
	 * @param defaultParam
	 *            输入参数
	 * @param callback
	 *            结果回调
	 */
	public void register(final HashMap<String,String> defaultParam,
							   final ResultCallback callback) {
		// Same token flow. Here requestRegister sends the registration, signing mobile, nickName,
		// password, verifyCode, then deviceID.
		RequestManager.getInstance().fetchAppToken(new ResultCallback(){
			@Override
			public void onFail(Object obj) {
				onTokenError((String)obj);
			}

			@Override
			public void onSuccess(Object obj) {
				requestRegister((String)obj);
			}

			@Override
			public void onStart() {
			}

			public void onTokenError(String error){
				if (null != callback) {
					callback.onFail(error);
				}
			}

			public void requestRegister(String token) {
				if (null != callback) {
					callback.onStart();
				}
				apiService = RetrofitFactory.create(ApiService.class);
				String url = MemberApi.getInstance().getRegisterUrl();

				String sid = ReaderApplication.getInstace().getResources().getString(R.string.post_sid);

				// 对sid进行两次编码
				sid=EncodeUtils.encode(EncodeUtils.encode(sid));
				String app = sid;

				String ticket = UUID.randomUUID().toString();
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'");sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String timestamp=sdf.format(new Date());

				String version=ReaderApplication.getInstace().getResources().getString(R.string.app_token_version);
				Context context = ReaderApplication.getInstace().getApplicationContext();
				String deviceID = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)
						.getString("device_id", null);
				try {
					// 计算签名
					String  signString=defaultParam.get("mobile")+defaultParam.get("nickName")+defaultParam.get("password")+defaultParam.get("verifyCode")+deviceID;
					String data=app+ticket+timestamp+version+signString;
					signString=HmacSigner.sign(token, data);

					defaultParam.put("deviceID", deviceID);
					defaultParam.put("sign", signString);
					Call call = apiService.postDataWithToken(url,defaultParam, app,token,timestamp,ticket,version, CommonParams.getParams());
					call.enqueue(new Callback() {
						@Override
						public void onResponse(Call call, Response response) {
							Logger.i("registService","registService,onResponse:"+response.toString());
							if (response != null && response.isSuccessful()) {
								if (null != response.body()&& !response.body().toString().equals("")) {
									// A non-empty registration body is cached under 'login', the
									// same key forgetPassword writes.
									cache.put("login",response.body().toString());
									if(callback!=null){
										callback.onSuccess(response.body().toString());
										Logger.i("MemberCenterMsg:","result is successful!");
									}
								}
							}else{
								if(callback!=null){
									callback.onFail("");
									Logger.i("MemberCenterMsg:","result is failure!");
								}
							}
						}
						@Override
						public void onFailure(Call call, Throwable t) {
							Logger.i("registService","registService,onResponse:"+t.getMessage());
							// 数据异常, 通知界面
							if(callback!=null){
								callback.onFail("");
								Logger.i("MemberCenterMsg:","result is failure!");
							}
						}
					});
				}catch (GeneralSecurityException e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * GET方式请求, 获取返回数据
	 */
	public void fetchUrl(final String url, final ResultCallback callback) {
		// 请求回调
		if (null != callback) {
			// onStart fires before RequestManager.get is called.
			callback.onStart();
		}
		// 发送请求
		RequestManager.getInstance().get(url, new ResultCallback() {
			// Left empty so the outer callback sees only the onStart already sent above.
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(Object obj) {
				// 处理结果
				handleResult((String) obj);
			}
			
			@Override
			public void onFail(Object obj) {
				// 处理异常情况
				handleError((String) obj);
			}
			
			/**
			 * 处理异常请求
			 */
			private void handleError(String object) {
				if (null != callback) {
					// Passes the RequestManager error text on unchanged.
					callback.onFail(object);
				}
			}
			
			public void handleResult(String result) {
				// Results that StringUtils.isEmpty treats as empty become onFail with an empty
				// string, so only non-empty text reaches onSuccess.
				if (!StringUtils.isEmpty(result)) {
					if (null != callback) {
						callback.onSuccess(result);
					}
				}else{
					if(null != callback){
						callback.onFail("");
					}
				}
			}
		});
	}
	
	/**
	 * 忘记密码
	 */
	public void forgetPassword(HashMap<String, String> defaultParam, final ResultCallback callback) {
		// 请求回调
		if (null != callback) {
			callback.onStart();
		}
		String url = MemberApi.getInstance().getForgetPasswordUrl();
		// Signed through MemberApi.postSignedTyped instead of the app-token flow, so no token is
		// fetched first.
		Call call = MemberApi.getInstance().postSignedTyped(url, defaultParam);
		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				if (response != null && response.isSuccessful()) {
					if (null != response.body()
							&& !response.body().toString().equals("")) {
						// 写入缓存
						cache.put("login", response.body().toString());
						if (callback != null) {
							callback.onSuccess(response.body().toString());
						}
					}
				}else{
					if(callback!=null){
						callback.onFail("");
					}
				}
			}

			@Override
			public void onFailure(Call call, Throwable t) {
				if(callback!=null){
					callback.onFail("");
				}
			}
		});
	}

	/**
	 * 获取短信验证码
	 */
	public void bindPhone(final HashMap<String, String> defaultParam,
							 final ResultCallback callback) {
		// Requests an SMS verification code through the same token-signed flow as login.
		RequestManager.getInstance().fetchAppToken(new ResultCallback() {
			@Override
			public void onFail(Object obj) {
				onTokenError((String) obj);
			}

			@Override
			public void onSuccess(Object obj) {
				requestSmsVerifyCode((String) obj);
			}

			@Override
			public void onStart() {
			}

			public void onTokenError(String error) {
				if (null != callback) {
					callback.onFail(error);
				}
			}

			public void requestSmsVerifyCode(String token) {
				if (null != callback) {
					callback.onStart();
				}
				apiService = RetrofitFactory.create(ApiService.class);
				String url = MemberApi.getInstance().getSmsVerifyCodeUrl();
				String sid = ReaderApplication.getInstace().getResources().getString(R.string.post_sid);

				// 对sid进行两次编码
				sid = EncodeUtils.encode(EncodeUtils.encode(sid));
				String app = sid;

				String ticket = UUID.randomUUID().toString();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String timestamp = sdf.format(new Date());

				String version = ReaderApplication.getInstace().getResources().getString(R.string.app_token_version);
				Context context = ReaderApplication.getInstace().getApplicationContext();
				String deviceID = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE)
						.getString("device_id", null);

				try {
					// 计算签名
					String signString = defaultParam.get("mobile") + defaultParam.get("appName") + defaultParam.get("mobile") + defaultParam.get("verifyCode") + deviceID;
					String data = app + ticket + timestamp + version + signString;
					signString = HmacSigner.sign(token, data);
					defaultParam.put("deviceID", deviceID);
					defaultParam.put("sign", signString);
					Call call = apiService.postDataWithToken(url, defaultParam, app, token, timestamp, ticket, version, CommonParams.getParams());
					call.enqueue(new Callback() {
						@Override
						public void onResponse(Call call, Response response) {
							if (response != null && response.isSuccessful()) {
								if (null != response.body() && !response.body().toString().equals("")) {
									if (callback != null) {
										callback.onSuccess(response.body().toString());
										Logger.i("MemberCenterMsg:", "result is successful!");
									}
								}
							} else {
								if (callback != null) {
									callback.onFail("");
									Logger.i("MemberCenterMsg:", "result is failure!");
								}
							}
						}

						@Override
						public void onFailure(Call call, Throwable t) {
							// 数据异常, 通知界面
							if (callback != null) {
								callback.onFail("");
								Logger.i("MemberCenterMsg:", "result is failure!");
							}
						}
					});
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void voiceCall(final HashMap<String, String> defaultParam,
							 final ResultCallback callback) {
		// 请求回调
		if (null != callback) {
			callback.onStart();
		}
		String  url=MemberApi.getInstance().getVoiceCallUrl();

		// Values are appended without URL-encoding, and a missing key yields the text "null";
		// phone 123 and code 9 give ...callbytts?phone=123&code=9&sid=...&sign=....
		url=url+"phone="+defaultParam.get("phone")+"&code="+defaultParam.get("code")+"&sid="+defaultParam.get("sid")+"&sign="+defaultParam.get("sign");

		Logger.e("===============url===", url);
		// A plain GET through MemberApi.getByUrlPlain; sign is whatever the caller put in the map
		// and is not computed in this class.
		Call call = MemberApi.getInstance().getByUrlPlain(url);
		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				if (response != null && response.isSuccessful()) {
					if (null != response.body()
							&& !response.body().toString().equals("")) {
						if (callback != null) {
							callback.onSuccess(response.body().toString());
						}
					}
				}else{
					if(callback!=null){
						callback.onFail("");
					}
				}
			}

			@Override
			public void onFailure(Call call, Throwable t) {
				if(callback!=null){
					callback.onFail("");
				}
			}
		});
	}

}
