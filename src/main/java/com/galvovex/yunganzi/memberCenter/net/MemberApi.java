/*
 * Builds member-center endpoint URLs from one shared base address and creates Retrofit calls for
 * them without running them. GET calls pass the URL and CommonParams.getParams() to
 * ApiService.getData. Signed POSTs first turn the parameter map into a token with signParams and
 * hand it to postDataWithSign. Each call method creates a fresh ApiService through RetrofitFactory
 * and stores it in the static field, so the one made in getInstance is replaced on first use.
 * Callers enqueue the returned Call themselves.
 */
package com.galvovex.yunganzi.memberCenter.net;

import com.galvovex.yunganzi.R;
import com.galvovex.yunganzi.ReaderApplication;
import com.galvovex.yunganzi.common.CommonParams;
import com.galvovex.yunganzi.core.network.api.ApiService;
import com.galvovex.yunganzi.core.network.api.RetrofitFactory;
import com.galvovex.yunganzi.util.Logger;

import java.util.HashMap;

import retrofit2.Call;

/**
 * 会员访问相关接口
 * 
 */
public class MemberApi {

	private static String baseUrl = "https://h5.cloudhost.example/api/";
	/**
	 * Declared volatile so the double-checked null test in getInstance sees a fully built instance
	 * from other threads.
	 */
	private static volatile MemberApi instance;
	private static ApiService apiService;
	private static final String TAG = "a";
	
	private MemberApi() {
	}

	public static MemberApi getInstance() {
			if (instance == null) {
				synchronized (MemberApi.class) {
					if (instance == null) {
						instance = new MemberApi();
						apiService = RetrofitFactory.create(ApiService.class);
					}
				}
			}
			return instance;
		}

	public Call getByUrl(String url) {
		apiService = RetrofitFactory.create(ApiService.class);
		return apiService.getData(url, CommonParams.getParams());
	}
	
	/**
	 * 我的评论列表
	 */
	public String getMyCommentUrl(String userId,int rowNumber) {
		// The sid resource string goes straight after '?', then userID and rowNumber, none of them
		// URL-encoded; userId 42 and rowNumber 20 give
		// ...getMyComment?<sid>&userID=42&rowNumber=20.
		String url = baseUrl + "getMyComment?"+ ReaderApplication.getInstace().getResources().getString(R.string.sid)+"&userID="+userId+"&rowNumber="+rowNumber;
		Logger.i(TAG, TAG+"-loadingData-"+url);
		return url;
	}
	
	public Call postSigned(String url, HashMap defaultParam) {
		apiService = RetrofitFactory.create(ApiService.class);

		// May be null when the map is empty, no AVMP object exists or signing throws; that null is
		// still passed to postDataWithSign as is.
		String avmpSignToken = signParams(defaultParam);

		return apiService.postDataWithSign(avmpSignToken, url,defaultParam, CommonParams.getParams());
	}
	
	public Call postSignedTyped(String url, HashMap<String,String> defaultParam) {
		apiService = RetrofitFactory.create(ApiService.class);

		String avmpSignToken = signParams(defaultParam);

		return apiService.postDataWithSign(avmpSignToken, url,defaultParam, CommonParams.getParams());
	}
	
	public Call getByUrlPlain(String url) {
		apiService = RetrofitFactory.create(ApiService.class);
		return apiService.getData(url, CommonParams.getParams());
	}
	
	@SuppressWarnings("rawtypes")
	private String signParams(HashMap defaultParam){
		
        try {
        	// An empty map is not signed and the method falls through to return null.
        	if (defaultParam.size() > 0) {
        		Logger.d("avmpSignToken",defaultParam.keySet().toString());
        		if(ReaderApplication.getInstace().getAVMP() != null){
            		// Signs the UTF-8 bytes of the map's toString(), so the token follows the
            		// HashMap's entry order; the returned bytes are read back as a UTF-8 string.
            		byte[] signTokenBytes = ReaderApplication.getInstace().getAVMP().avmpSign(3, defaultParam.toString().getBytes("UTF-8"));
                	return new String(signTokenBytes,"UTF-8");
            	}
        	}
			
		} catch (Exception e) {
		}
        
        return null;
	}

	 public String getRegisterUrl() {
	  return baseUrl +
               "registerDy?";
	    }

	public String getActivateInviteUrl() {
        return baseUrl + "activateInviteEx?";
	}

	 public String getLoginUrl() {
	  return baseUrl +
                 "loginDy?";
	    }

	// 第三方登录地址
	public String getLoginByOtherUrl() {
		return  baseUrl + "loginByOtherDy?" ;
	}

	public String getModifyUserInfoUrl() {
		return baseUrl + "modifyUserInfo?" ;
	}

	/**
	 * 忘记密码
	 */
	public String getForgetPasswordUrl() {
		return baseUrl + "forgetPassword?";
	}

	public String getSmsVerifyCodeUrl() {
		return  baseUrl + "getSMSVerifyCode?";
	}

	public String getVoiceCallUrl(){
		// This endpoint does not use baseUrl; voiceCall appends its query parameters after the
		// trailing '?'.
		return "https://h5cms.cloudhost.example/voiceservice/callbytts?";
	}

}
