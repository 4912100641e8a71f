/*
 * Sends user-profile changes as a signed POST to the modify-user-info endpoint and reports the
 * outcome through a ResultCallback. The service is a lazily created singleton guarded by
 * SingletonLock.class, the same lock MemberService uses. modifyUserInfo calls onStart, gets a
 * prepared call from MemberApi.postSigned and enqueues it. It then passes a non-empty body to
 * onSuccess, or an empty string to onFail.
 */
package com.galvovex.yunganzi.memberCenter.net;

import com.galvovex.yunganzi.ReaderApplication;
import com.galvovex.yunganzi.core.cache.CacheManager;
import com.galvovex.yunganzi.digital.service.ResultCallback;
import com.galvovex.yunganzi.digital.service.SingletonLock;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用户信息操作封装
 */

public class UserInfoService {

	private static volatile UserInfoService instance;

	public CacheManager cache = CacheManager.getInstance(ReaderApplication.applicationContext);

	private UserInfoService() {
	}

	/**
	 * 双重校验单例
	 * */
	public static UserInfoService getInstance() {
		if (instance == null) {
			synchronized (SingletonLock.class) {
				if (instance == null) {
					instance = new UserInfoService();

				}
			}
		}
		return instance;
	}

	public void modifyUserInfo(HashMap userInfo, final ResultCallback callback) {
		if (null != callback) {
			callback.onStart();
		}
		String url = MemberApi.getInstance().getModifyUserInfoUrl();
		// The raw map is signed from its toString(), so an empty map is sent with a null sign
		// token.
		Call call = MemberApi.getInstance().postSigned(url, userInfo);
		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {

				if (response != null && response.isSuccessful()) {
					// A successful status with an empty body produces no callback after onStart.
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
