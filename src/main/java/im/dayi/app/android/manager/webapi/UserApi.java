/*
 * Wraps the teacher account web endpoints. Each request method fills a RequestParams, sends it
 * through AsyncWebClient and returns at once; the outcome arrives later as a message posted to the
 * caller's Handler, using the what codes the caller passes in. Most replies go through
 * CommonResponseHandler and are either checked by resolveNormalReturnResult or branched by hand on
 * isSucceed. The verify image uses a plain AsyncHttpResponseHandler because its body is raw bytes.
 * Login fills the shared UserSession singleton and a per-user Preferences flag, and getUserInfo
 * caches the raw teacher JSON under a key built from the current account.
 */
package im.dayi.app.android.manager.webapi;

import android.content.Context;
import android.os.Handler;

import com.anchorer.lib.util.Logger;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.web.AsyncWebClient;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.manager.data.PojoParser;
import im.dayi.app.android.model.IdName;
import im.dayi.app.android.model.TeacherInfo;
import im.dayi.app.library.util.JSONUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;

public class UserApi extends BaseApi {
	
	/**
	 * The Context is handed to BaseApi and later passed as mContext to every AsyncWebClient call.
	 */
	public UserApi(Context context) {
		super(context);
	}
	
	/**
	 * The image comes back as raw bytes, not JSON, so it skips CommonResponse parsing and the byte
	 * array itself becomes the success payload.
	 */
	public void getLoginVerifyImage(final Handler handler, final int msgResultOk,
			final int msgResultFail) {

		RequestParams params = new RequestParams();
		AsyncWebClient.post(mContext, "http://t.tutor.example/api/app/teacher/generate_auth_code/", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A callback with a status other than 200, or with a null body, falls
						// through to the fail message below.
						if (statusCode == 200) {
							Logger.d("DYJ", "GetVerifyImage Result: " + Arrays.toString(responseBody));
							if (responseBody != null) {
								sendMsgToHandler(handler, msgResultOk, responseBody);
								return;
							}
						}

						sendMsgToHandler(handler, msgResultFail);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						sendMsgToHandler(handler, msgResultFail);
					}
				});
	}
	
	/**
	 * Takes three outcome codes: msgResultUpdate replaces msgResultOk when the server flags
	 * need_update, and msgResultFail covers every error path.
	 */
	public void login(String account, String password, String verifyCode,
			final Handler handler, final int msgResultOk,final int msgResultUpdate, final int msgResultFail) {

		RequestParams params = new RequestParams();
		params.put("username", account);
		params.put("password", password);
		params.put("auth_code", verifyCode);
		AsyncWebClient.post(mContext, "https://t.tutor.example/api/app/teacher/login/",
				params, new CommonResponseHandler("Login", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						// A null result skips both branches and falls through to the bare fail
						// message at the end.
						if (result != null) {
							Logger.d("DYJ", "Login Result: " + result);
							if (result.isSucceed()) {
								// Any exception thrown while converting or reading the data is
								// swallowed here, and the code then sends a fail message with no
								// server text.
								try {
									JSONObject data = JSONUtil.toJSONObject(result.getData());
									if (data != null) {

										UserSession user = UserSession.getInstance();
										user.setUserId(data.getIntValue("userid"));
										user.setUserAccount(data.getString("fullname"));
										// The fullname field is stored as both the account and the
										// nick.
										user.setUserNick(data.getString("fullname"));
										user.setUserAvatar(data.getString("thumbnail"));
										user.setUserDescription(data.getString("description"));
										user.setUserSubject(data.getString("subjects"));
										user.setUserToken(data.getString("token"));
										user.setUserImToken(data.getString("im_token"));
										user.setUserIsDean(data.getBooleanValue("is_dean"));

										// This must run after setUserId because the key embeds the
										// id: for userid 42 and answer_mode 1 the flag stored
										// under "pref_push_question_switch42" is true, and any
										// other mode stores false.
										Preferences.getInstance().set("pref_push_question_switch"+user.getUserId(), data.getIntValue("answer_mode") == 1);

										// For example, need_update 1 sends msgResultUpdate, while
										// 0 or a missing field (read as 0) sends msgResultOk.
										sendMsgToHandler(handler, data.getIntValue("need_update") == 1?msgResultUpdate:msgResultOk);
										return;
									}

								}
								catch (Exception e) {
								}
								
								sendMsgToHandler(handler, msgResultFail);
								return;
							}
							else {
								// The server answered but reported failure, so its message is
								// attached as the payload for display.
								sendMsgToHandler(handler, msgResultFail, result.getMsg());
								return;
							}
						}

						sendMsgToHandler(handler, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});
	}

    /**
     * Takes only a success code: the success and failure callbacks both post msgResultOk, so the
     * caller can't tell them apart.
     */
    public void logout(final Handler handler,
                    final int msgResultOk) {
        RequestParams params = new RequestParams();
        AsyncWebClient.post(mContext, "http://t.tutor.example/api/app/teacher/logout/",
                params, new CommonResponseHandler("Logout", true) {

                    @Override
                    public void onSuccess(CommonResponse result) {
                        sendMsgToHandler(handler, msgResultOk);
                    }

                    @Override
                    public void onFailure() {
                        sendMsgToHandler(handler, msgResultOk);
                    }
                });
    }

	/**
	 * Sends the text as the "text" field; resolveNormalReturnResult turns the reply into either
	 * the ok or the fail message.
	 */
	public void feedback(String feedback, final Handler handler,
			final int msgResultOk, final int msgResultFail) {

		RequestParams params = new RequestParams();
		params.put("text", feedback);
		AsyncWebClient.post(mContext, "http://t.tutor.example/api/app/teacher/commit_feedback/",
				params, new CommonResponseHandler("Feedback", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						resolveNormalReturnResult(result, handler, msgResultOk, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});
	}
	
	/**
	 * Fetches the teacher detail with GET and hands back a parsed TeacherInfo.
	 */
	public void getUserInfo(final Handler handler, final int msgResultOk, final int msgResultFail) {

		RequestParams params = new RequestParams();
		AsyncWebClient.get(mContext, "http://t.tutor.example/api/app/teacher/detail_info/",
				params, new CommonResponseHandler("GetUserInfo", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						if (result != null) {
							Logger.d("DYJ", "GetUserInfo Result: " + result);
							if (result.isSucceed()) {
								String pojoData = result.getData();
								TeacherInfo teacher = PojoParser.parseTeacherInfo(pojoData);
								// The raw JSON is cached only when parsing produced a teacher, so
								// an unparsable reply never overwrites an earlier cache entry.
								if (teacher != null) {
									// The key joins a fixed prefix with the account from
									// mUserUtils, so each account keeps its own cached profile.
									Preferences.getInstance().set("teacher_user" + mUserUtils.getUserAccount(), pojoData);
								}
								// Success is reported even when parsing returned null, so
								// receivers of msgResultOk must handle a null teacher.
								sendMsgToHandler(handler, msgResultOk, teacher);
								return;
							}
							else {
								sendMsgToHandler(handler, msgResultFail, result.getMsg());
								return;
							}
						}

						sendMsgToHandler(handler, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});
	}
	
	/**
	 * Asks the server for a verification code for the given phone, as a GET with a "phone"
	 * parameter.
	 */
	public void getVerifyCode(String phoneNum, final Handler handler,
			final int msgResultOk, final int msgResultFail) {

		RequestParams params = new RequestParams();
		params.put("phone", phoneNum);
		AsyncWebClient.get(mContext, "http://t.tutor.example/api/app/teacher/obtain_verify_code/", params,
				new CommonResponseHandler("GetVerifyCode", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						resolveNormalReturnResult(result, handler, msgResultOk, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});

	}
	
	/**
	 * Posts the new phone together with its verify_code; whether the change took effect is decided
	 * by resolveNormalReturnResult.
	 */
	public void modifyPhone(String phoneNum, String verifyCode,
			final Handler handler, final int msgResultOk, final int msgResultFail) {

		RequestParams params = new RequestParams();
		params.put("phone", phoneNum);
		params.put("verify_code", verifyCode);
		AsyncWebClient.post(mContext, "http://t.tutor.example/api/app/teacher/change_phone/",
				params, new CommonResponseHandler("ModifyPhone", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						resolveNormalReturnResult(result, handler, msgResultOk, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});
	}
	
	/**
	 * Adds "category" to the caller's own params object rather than a copy, so reusing that object
	 * later carries the category along.
	 */
	public void modifyInfo(int category, RequestParams params, 
			final Handler handler, final int msgResultOk, final int msgResultFail) {
		
		params.put("category", category);
		AsyncWebClient.post(mContext, "http://t.tutor.example/api/app/teacher/change_normal_info/",
				params, new CommonResponseHandler("ModifyInfo", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						resolveNormalReturnResult(result, handler, msgResultOk, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});		
	}
	
	/**
	 * A convenience overload that changes one field: the caller names the parameter key and gives
	 * its value.
	 */
	public void modifyInfo(int category, String key, String value, 
			final Handler handler, final int msgResultOk, final int msgResultFail) {
		
		RequestParams params = new RequestParams();
		params.put("category", category);
		params.put(key, value);
		AsyncWebClient.post(mContext, "http://t.tutor.example/api/app/teacher/change_normal_info/",
				params, new CommonResponseHandler("ModifyInfo", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						resolveNormalReturnResult(result, handler, msgResultOk, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});		
	}

	/**
	 * The cityId argument is sent to the server under the name "district_id".
	 */
	public void getSeniorSchoolList(int cityId,
			final Handler handler, final int msgResultOk, final int msgResultFail) {

		RequestParams params = new RequestParams();
		params.put("district_id", cityId);
		AsyncWebClient.get(mContext, "http://t.tutor.example/api/app/teacher/get_senior_schools/", params,
				new CommonResponseHandler("GetSeniorSchoolList", true) {

					@Override
					public void onSuccess(CommonResponse result) {
						if (result != null) {
							if (result.isSucceed()) {
								// The parsed list is passed on as it is, with no null check, so an
								// unparsable payload still reaches the handler as success.
								List<IdName> schools = PojoParser.parseSchoolList(result.getData());
								sendMsgToHandler(handler, msgResultOk, schools);
								return;
							}
							else {
								sendMsgToHandler(handler, msgResultFail, result.getMsg());
								return;
							}
						}

						sendMsgToHandler(handler, msgResultFail);
					}

					@Override
					public void onFailure() {
						sendMsgToHandler(handler, msgResultFail);
					}
				});
	}
}
