/*
 * Handles push-service broadcasts. Action 10001 carries a JSON payload with "type" and "data". The
 * receiver builds an Intent to MainFrameActivity with those values, then runs type-specific work:
 * refresh broadcasts, audio/video call handling through AVChatHelper and EventBus, or socket
 * status updates. Types that are not handled by an early return end in a notification. Action
 * 10002 stores the client id. The instance field mContext is set at the start of each onReceive
 * and used by the helper methods. Notification ids come from a static counter that skips ids taken
 * from payloads.
 */
package im.dayi.app.android.manager.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.Preferences;
import com.minevia.android.common.util.UserSession;
import com.minevia.android.common.avchat.AVChatHelper;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.manager.event.AVChatEvent;
import im.dayi.app.android.module.main.MainFrameActivity;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.android.utils.socket.SocketUtil;
import im.dayi.app.library.util.AppManager;
import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class GetuiPushReceiver extends BroadcastReceiver
{

	/**
	 * Values of the payload "type" field. Types 58, 63 and 64 carry "data" as an array, and the
	 * others carry it as an object.
	 */
	public static final int TYPE_QUESTION_DETAIL = 51;
	public static final int TYPE_STUDENT_INFO = 53;
	public static final int TYPE_COURSE_DETAIL = 54;
	public static final int TYPE_ORDER_DETAIL = 55;
	public static final int TYPE_AV_CALL_RECEIVED = 60;
	public static final int TYPE_AV_CALL_CANCELED = 61;
	public static final int TYPE_AV_CALL_HANGUP = 62;
	public static final int TYPE_QUESTION_PUSH = 58;
	public static final int TYPE_QUESTION_PUSH_UPDATE = 63;
	public static final int TYPE_CHANGE_PUSH_STATUS = 64;
	/**
	 * Compared with the payload "is_login": 1 shows the notification only when logged in, 2 only
	 * when logged out, and any other value always shows it.
	 */
	final int LOGIN_TYPE_ONLINE = 1;
	final int LOGIN_TYPE_OFFLINE = 2;
	/**
	 * The last id handed out; it starts at 0, so the first generated id is 1 unless 1 has been
	 * recorded.
	 */
	private static int mNotificationId = 0;

	/**
	 * Ids taken from payload data are recorded here so that generateNotificationId skips them.
	 * mNotificationId is static and continues across instances, and so does this list.
	 */
	private static List<Integer> mUnableIds = new ArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		Preferences prefs = Preferences.getInstance();
		mContext = context;
		// getInt returns 0 when "action" is missing, so no case matches and nothing happens.
		switch (bundle.getInt("action"))
		{
			case 10001:
				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");
				if (payload != null)
				{
					String data = new String(payload);
					Logger.d("DYJ", "Push Data: " + data);
					try
					{
						JSONObject rootJson = JSONUtil.toJSONObject(data);
						int type = rootJson.getIntValue("type");
						// "extra" is the data re-serialized as a JSON string. The inner try means
						// data of the wrong shape only leaves "extra" unset and processing
						// continues.
						Intent targetIntent = new Intent(mContext, MainFrameActivity.class);
						targetIntent.putExtra("entry", 2);
						targetIntent.putExtra("type", type);
						try
						{
							if (type == TYPE_QUESTION_PUSH || type == TYPE_QUESTION_PUSH_UPDATE || type == TYPE_CHANGE_PUSH_STATUS)
							{
								DayiWorkshopApplication.apiCenter.getMutableData();
								targetIntent.putExtra("extra", JSONUtil.toJSONString(rootJson.getJSONArray("data")));
							}
							else
							{
								targetIntent.putExtra("extra", JSONUtil.toJSONString(rootJson.getJSONObject("data")));
							}
						}
						catch (Exception ex)
						{
							Logger.e("DYJ", "GetuiPushReceiver Exception", ex);
						}

						// The generated id is the default, and payload-based cases overwrite it,
						// so the counter advances anyway. Example: with the counter at 4, a type
						// 51 push with qid 7 generates 5, uses 7 and records it; the next plain
						// push gets 6, and when the counter reaches 7 it skips to 8.
						int notificationId = generateNotificationId();
						switch (type)
						{
							case TYPE_QUESTION_DETAIL:
								DayiWorkshopApplication.apiCenter.getMutableData();
								// Pushes for the same question share an id, so a newer
								// notification replaces the older one.
								int qid = rootJson.getJSONObject("data").getIntValue("qid");
								notificationId = qid;
								mUnableIds.add(qid);

								Intent questionDetailRefreshIntent = new Intent("action_refresh_question_detail");
								questionDetailRefreshIntent.putExtra("qid", qid);
								mContext.sendBroadcast(questionDetailRefreshIntent);
								break;
							case TYPE_STUDENT_INFO:
								notificationId = rootJson.getJSONObject("data").getIntValue("sid");
								mUnableIds.add(notificationId);
								break;
							case TYPE_COURSE_DETAIL:
								JSONObject courseData = rootJson.getJSONObject("data");
								int courseType = courseData.getIntValue("course_type");
								int courseId = courseData.getIntValue("course_id");
								notificationId = courseId;
								mUnableIds.add(courseId);
								Intent courseDetailRefreshIntent = new Intent("action_refresh_course_detail");
								courseDetailRefreshIntent.putExtra("course_type", courseType);
								courseDetailRefreshIntent.putExtra("course_id", courseId);
								mContext.sendBroadcast(courseDetailRefreshIntent);
								break;
							case TYPE_ORDER_DETAIL:
								JSONObject orderJson = rootJson.getJSONObject("data");
								int oid = orderJson.getIntValue("shopping_id");
								// When one_rmb is 1, the course id is used and a course refresh
								// with course_type 2 is broadcast; otherwise the shopping id is
								// used with the order refresh action.
								boolean is_oneRMB = orderJson.getIntValue("one_rmb") == 1;
								if (is_oneRMB)
								{
									int cid = orderJson.getIntValue("course_id");
									notificationId = cid;
									mUnableIds.add(cid);
									Intent oneYuanCourseRefreshIntent = new Intent("action_refresh_course_detail");
									oneYuanCourseRefreshIntent.putExtra("course_type", 2);
									oneYuanCourseRefreshIntent.putExtra("course_id", cid);
									mContext.sendBroadcast(oneYuanCourseRefreshIntent);
								}
								else
								{
									notificationId = oid;
									mUnableIds.add(oid);
									Intent orderDetailRefreshIntent = new Intent("action_refersh_order_detail");
									orderDetailRefreshIntent.putExtra("shopping_id", oid);
									mContext.sendBroadcast(orderDetailRefreshIntent);
								}
								break;
							case TYPE_AV_CALL_RECEIVED:
								// Below API 14, call pushes are dropped entirely and show no
								// notification.
								if (Build.VERSION.SDK_INT >= 14)
								{
									AVChatHelper helper = AVChatHelper.getInstance();
									// Acts only when the helper state is neither 1 nor 2. Setting
									// it to 1 makes a repeated invite ignored until the state
									// changes.
									if (helper.getState() != 2 && helper.getState() != 1)
									{
										JSONObject inner = rootJson.getJSONObject("data");
										int questionId = inner.getIntValue("qid");
										String questionToken = inner.getString("question_token");
										String studentName = inner.getString("student_name");
										String studentPortrait = inner.getString("student_headimg");
										String ruleVersion = inner.getString("rule_version");
										String ruleContent = inner.getString("rule_detail");
										prefs.set("pref_current_av_question_id", questionId);
										prefs.set("pref_current_av_question_token", questionToken);
										prefs.set("pref_current_av_student_name", studentName);
										prefs.set("pref_current_av_student_portrait", studentPortrait);
										prefs.set("pref_current_av_rule_version", ruleVersion);
										prefs.set("pref_current_av_rule_content", ruleContent);
										helper.setState(1);
										ActivityManager.RunningAppProcessInfo info = DayiWorkshopApplication.getCurProcessInfo(context);
										// Outside the foreground, break leaves the switch and
										// reaches createNotification with id 10000 + qid; in the
										// foreground the call is shown directly, and the return
										// below skips the notification.
										if (info == null || !"im.dayi.app.android".equals(info.processName) || info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
										{
											// app is not in the foreground: notify about the call
											notificationId = generateAvNotificationId(questionId);
											mUnableIds.add(notificationId);
											break;
										}
										else
										{
											// 监听前台Activity类型，如果是QuestionDetailActivity就直接响应EventBus，否则就启动QuestionDetailActivity。
											Activity topActivity = getCurrentTopActivity();
											if (topActivity != null && topActivity instanceof QuestionDetailActivity)
											{
												AVChatEvent event = new AVChatEvent(AVChatEvent.TYPE_INVITED);
												event.addIntData("qid", questionId);
												EventBus.getDefault().post(event);
											}
											else
											{
												Intent questionDetailIntent = new Intent(mContext, QuestionDetailActivity.class);
												questionDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												questionDetailIntent.putExtra("qid", questionId);
												questionDetailIntent.putExtra("entry", 2);
												mContext.startActivity(questionDetailIntent);
											}
										}
									}
								}
								// handled without a notification
								return;
							case TYPE_AV_CALL_CANCELED:
								if (Build.VERSION.SDK_INT >= 14)
								{
									JSONObject inner = rootJson.getJSONObject("data");
									AVChatHelper chatHelper = AVChatHelper.getInstance();
									chatHelper.cancelAVConnection("学生取消了拨号", 0);
									int questionId = inner.getIntValue("qid");
									NotificationManager avNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
									// Cancels the notification posted on invite, which uses the
									// same 10000 + qid id.
									avNotificationManager.cancel(generateAvNotificationId(questionId));
									EventBus.getDefault().post(new AVChatEvent(AVChatEvent.TYPE_INVITE_CANCELED));
								}
								return;
							case TYPE_AV_CALL_HANGUP:
								if (Build.VERSION.SDK_INT >= 14)
								{
									int questionId = rootJson.getJSONObject("data").getIntValue("qid");
									NotificationManager avNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
									avNotificationManager.cancel(generateAvNotificationId(questionId));
									AVChatHelper chatHelper = AVChatHelper.getInstance();
									chatHelper.cancelAVConnection("学生主动挂断了电话！", 0);
								}
								return;
							case TYPE_QUESTION_PUSH:
								break;
							case TYPE_QUESTION_PUSH_UPDATE:
								try
								{
									JSONArray pushData = rootJson.getJSONArray("data");
									// The question token is read from the third element (index 2)
									// of the data array. A shorter array throws, the exception is
									// caught here, and no notification follows.
									JSONObject mutaData = pushData.getJSONObject(2);
									String questionToken = mutaData.getString("qtoken");
									DayiWorkshopApplication.apiCenter.getPushQuestionDetail(questionToken);
									Intent pushUpdateIntent = new Intent("action_refresh_question_detail");
									pushUpdateIntent.putExtra("qtoken", questionToken);
									mContext.sendBroadcast(pushUpdateIntent);
								}
								catch (Exception e)
								{
									Logger.e("DYJ", "GetuiPush Exception", e);
								}
								return;
							case TYPE_CHANGE_PUSH_STATUS:
								try
								{
									JSONArray pushData = rootJson.getJSONArray("data");
									SocketUtil.getInstance().resolveStatus(pushData);
								}
								catch (Exception ex)
								{
									Logger.e("DYJ", "GetuiPushReceiver Exception", ex);
								}
								return;
						}
						// Reached for types 51, 53, 54 and 55, for 58, for a background call
						// invite, and for any type not listed in the switch.
						createNotification(rootJson, targetIntent, notificationId);
					}
					catch (Exception e)
					{
						Logger.e("DYJ", "GetuiPushReceiver Exception", e);
					}
				}

				break;
			// 获取clientid
			case 10002:
				// The client id is stored in every case, but push info is uploaded only when a
				// user token is present.
				String cid = bundle.getString("clientid");
				prefs.set("getui_client_id", cid);
				if (!TextUtils.isEmpty(UserSession.getInstance().getUserToken()))
				{
					DayiWorkshopApplication.apiCenter.uploadPushInfo();
				}
				break;
		}
	}

	private Context mContext = null;

	/**
	 * Applies the is_login filter first. It then builds a PendingIntent with a back stack and
	 * posts the notification under notificationId.
	 */
	private void createNotification(JSONObject data, Intent intent, int notificationId)
	{
		int loginType = data.getIntValue("is_login");
		int enforce_tag = data.getIntValue("enforce");
		String title = data.getString("title");
		String content = data.getString("content");
		boolean isLogin = UserSession.getInstance().isLogin();
		if ((loginType == LOGIN_TYPE_ONLINE && !isLogin) || (loginType == LOGIN_TYPE_OFFLINE && isLogin))
		{
			return;
		}
		try
		{
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(mContext);
			// The target intent is built with a class, so it has a component, and the manifest
			// parents of that activity are added beneath it.
			ComponentName parentActivity = intent.getComponent();
			if (parentActivity != null)
			{
				taskStackBuilder.addParentStack(parentActivity);
			}
			taskStackBuilder.addNextIntent(intent);
			// Each notification uses its notification id as request code, so the new
			// PendingIntent replaces only the one of the same notification and carries this push's extras.
			PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentText(content).setSmallIcon(GetuiPushReceiver.getNotificationIcon()).setDefaults(generateDefaultNotificationConfig())
					.setAutoCancel(true);
			builder.setContentIntent(pendingIntent);
			builder.setTicker(content);
			builder.setWhen(System.currentTimeMillis());
			builder.setPriority(Notification.PRIORITY_MAX);
			Notification notification = builder.build();
			// enforce == 1 keeps the notification from being cleared by the user. setAutoCancel
			// still removes it when it is tapped.
			if (enforce_tag == 1)
			{
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, notification);
		}
		catch (RuntimeException ex)
		{
			Logger.e("DYJ", "GetuiPushReceiver createNotification Exception", ex);
		}
	}

	public static int getNotificationIcon()
	{
		// API 21 and later use the lollipop drawable.
		boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return whiteIcon ? R.drawable.ic_launcher_lollipop : R.drawable.ic_launcher;
	}

	private int generateDefaultNotificationConfig()
	{
		Preferences prefs = Preferences.getInstance();
		// Lights are always on; sound and vibration are added from the user's preference flags.
		int defaults = Notification.DEFAULT_LIGHTS;
		boolean voice = prefs.getBoolean("pref_notification_voice");
		boolean vibrate = prefs.getBoolean("pref_notification_vibrate");
		if (voice)
		{
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate)
		{
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		return defaults;
	}

	/**
	 * Pre-increments the counter until it hits an id that has not been recorded. Example: counter
	 * 4 with 5 and 6 recorded returns 7.
	 */
	private int generateNotificationId()
	{
		while (true)
		{
			if (!mUnableIds.contains(++mNotificationId))
			{
				break;
			}
		}
		return mNotificationId;
	}

	private int generateAvNotificationId(int questionId)
	{
		// Example: qid 42 gives 10042. The invite, cancel and hang-up paths all use this id, so
		// they address the same notification.
		return 10000 + questionId;
	}

	/**
	 * Returns null when AppManager throws, which the caller treats like a top activity that is not
	 * QuestionDetailActivity.
	 */
	private Activity getCurrentTopActivity()
	{
		Activity topActivity = null;
		try
		{
			topActivity = AppManager.getAppManager().currentActivity();
		}
		catch (Throwable throwable)
		{
			// no current activity available
		}
		return topActivity;
	}
}
