/*
 * Shows one order's details, loaded by the shopping id from the launching intent, and lets the
 * teacher chat with the student, arrange, reschedule, cancel or finish lessons, start a call and
 * reply to the student's comment. getOrderDetail shows a progress dialog and asks the API center
 * to post a success or failure message to mHandler. The handler stores the ShoppingDetail in the
 * detail field and rebuilds the screen through initDetail. Lesson actions either patch one lesson
 * row in place or reload the whole order, and a broadcast carrying the same shopping id also
 * triggers a reload.
 */
package im.dayi.app.android.module.orders;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minevia.android.common.component.widget.dialog.CustomAlertDialog;
import com.minevia.android.common.util.IMUtils;
import com.minevia.android.common.util.PopupHelper;
import com.minevia.android.common.web.ApiRequest;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.data.Parser;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.module.orders.model.Comment;
import im.dayi.app.android.module.orders.model.Lesson;
import im.dayi.app.android.module.orders.model.ShoppingDetail;
import im.dayi.app.android.module.orders.view.OrderCourseView;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    /**
     * Read once in onCreate, defaulting to 0 when the extra is absent; used for every detail
     * request and to filter refresh broadcasts.
     */
    private int shoppingId;
    public static final String FIELD_SHOPPING_ID = "shopping_id";
    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to a RESULT_OK under
     * one of these two.
     */
    final private static int EVALUATE_SUCCESS = 17;
    final private static int ARRANGE_COURSE_SUCCESS = 18;
    /**
     * Last loaded order, replaced on each MSG_DETAIL_SUCCESS and changed in place by the cancel
     * and finish callbacks. Click listeners are attached only inside initDetail, so it is set
     * whenever they run.
     */
    ShoppingDetail detail;
    private LinearLayout mCourseContainer;
    private UpdateOrderDetailReceiver mReceiver;

    class UpdateOrderDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1 while a missing launch extra yields 0, so
            // two missing ids never match and trigger a reload.
            if (shoppingId == intent.getIntExtra(
                    "shopping_id", -1)) {
                getOrderDetail();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        setAbTitle("订单详情");

        shoppingId = getIntent().getIntExtra(FIELD_SHOPPING_ID, 0);

        mCourseContainer = (LinearLayout) bindView(R.id.course_container);

        getOrderDetail();

        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {
        mReceiver = new UpdateOrderDetailReceiver();
        // The action string must equal the one senders broadcast; the receiver is unregistered in
        // onDestroy.
        registerReceiver(mReceiver,
                new IntentFilter("action_refersh_order_detail"));
    }


    /**
     * The what codes handed to the API center so each request's outcome comes back to mHandler on
     * the main thread.
     */
    private final int MSG_DETAIL_SUCCESS = 1;
    private final int MSG_DETAIL_FAIL = 2;
    private final int MSG_CALL_SUCCESS = 3;
    private final int MSG_CALL_FAIL = 4;
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Every message ends a request, so the dialog is hidden for all four codes, including
            // call results.
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_DETAIL_SUCCESS:
                    detail = (ShoppingDetail) msg.obj;
                    initDetail(detail);
                    break;
                case MSG_DETAIL_FAIL:
                    showFailText(msg, "获取订单数据失败");
                    break;
                case MSG_CALL_SUCCESS:
                    ToastUtil.show("拨打成功！");
                    break;
                case MSG_CALL_FAIL:
                    showFailText(msg, "拨打失败");
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which this Handler
            // does not override.
            return false;
        }
    });

    private void getOrderDetail() {
        CustomProgressDialog.showProgressDialog(this, false, "数据加载中");
        DayiWorkshopApplication.apiCenter.getOrderDetail(shoppingId, mHandler, MSG_DETAIL_SUCCESS, MSG_DETAIL_FAIL);
    }

    final void initDetail(ShoppingDetail detail) {
        // The detail view becomes visible only once data has arrived.
        findViewById(R.id.order_detail_view).setVisibility(View.VISIBLE);
        bindText(R.id.order_user_name, detail.student_name);
        bindText(R.id.order_time, detail.create_time);
        bindImage(R.id.order_user_avatar, detail.student_headimg);
        bindView(R.id.order_my_layout, this);
        bindText(R.id.order_title, Parser.parseOrderCategory(detail.category));
        bindText(R.id.order_content, detail.label);
        bindText(R.id.order_status_str, Parser.parseOrderStatus(detail.status));
        bindText(R.id.order_dan_jia, detail.price);
        bindText(R.id.order_count, "x" + detail.buy_count);

        // An empty or null message hides the row instead of showing the label with nothing after
        // it.
        if (TextUtils.isEmpty(detail.message)) {
            findViewById(R.id.order_left_message).setVisibility(View.GONE);
        } else {
            bindText(R.id.order_left_message, "留言：" + detail.message);
            findViewById(R.id.order_left_message).setVisibility(View.VISIBLE);
        }
        bindText(R.id.order_all_time, "共" + Parser.parseTime(detail.total_time_length) + "，");
        bindText(R.id.order_left_time, "剩余" + Parser.parseTime(detail.left_time_length));
        bindText(R.id.order_total_price, "总计：" + detail.fee);
        ((ImageView) findViewById(R.id.order_icon)).setImageResource(Parser
                .parseOrderIcon(detail.category));
        bindView(R.id.order_talk_now, this);

        bindView(R.id.order_arrange_course, this);

        // Arranging is enabled only when can_add_course is 1 and the parsed status text equals the
        // in-progress label; the row and its inner button are toggled together so they never
        // disagree.
        if (detail.can_add_course == 1 && "进行中".equals(Parser
                .parseOrderStatus(detail.status))) {
            findViewById(R.id.order_arrange_course).setEnabled(true);
            findViewById(R.id.course_arrange_button).setEnabled(true);

        } else {
            findViewById(R.id.order_arrange_course).setEnabled(false);
            findViewById(R.id.course_arrange_button).setEnabled(false);
        }

        // initDetail runs again on every reload, so the old lesson rows must be removed first or
        // they would be duplicated.
        mCourseContainer.removeAllViews();
        if (detail.lessons != null
                && detail.lessons.size() > 0) {
            for (Lesson lesson : detail.lessons) {
                addCourse(lesson);
            }
        } else {
            // A null or empty lesson list shows a single placeholder row.
            mCourseContainer.addView(LayoutInflater.from(this).inflate(R.layout.course_item_no_course, null));
        }

        initEvaluateView(detail);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.order_talk_now:
            case R.id.order_my_layout:
                // Both the chat button and the student header open a chat with the same student.
                IMUtils.requestChat(OrderDetailActivity.this,
                        detail.student_id, detail.student_name,
                        detail.student_headimg);
                break;
            case R.id.order_arrange_course:
                // The threshold is 15 in the units of left_time_length: with 10 left only the
                // toast appears, with 15 the arranger opens.
                if (detail.left_time_length >= 15) {
                    intent = new Intent(OrderDetailActivity.this, CourseArrangeActivity.class);
                    intent.putExtra("shopping_id", detail.shopping_id);
                    intent.putExtra("leftTime", detail.left_time_length);
                    startActivityForResult(intent, ARRANGE_COURSE_SUCCESS);
                } else {
                    ToastUtil.show("剩余时长不足，无法排课！");
                }
                break;
        }
    }

    private void addCourse(final Lesson lesson) {
        final OrderCourseView view = new OrderCourseView(OrderDetailActivity.this);
        updateOrderCourseView(view, lesson);
        mCourseContainer.addView(view);
    }

    /**
     * Sets one lesson row's texts and buttons from lesson.status and detail.category; it is called
     * again after a cancel or finish changes the status, so the buttons follow the new state.
     * Button 1 is cancel or confirm-finish, button 2 reschedule, button 3 the call button.
     */
    final void updateOrderCourseView(final OrderCourseView view, final Lesson lesson) {

        view.setCourseName("第" + lesson.lesson_num + "节课：" + lesson.label);
        view.setCourseStatus(Parser.parseCourseStatus(lesson.status));
        view.setCourseTime("上课时间：" + lesson.date + "  " + lesson.time);

        // The remaining-time line is shown only for category 4 orders.
        if (detail.category == 4) {
            view.setLeftTimeVisible(true);
            view.setLeftTime("剩余时间：" + lesson.left_exact_minutes + "分钟");
        } else {
            view.setLeftTimeVisible(false);
        }

        if (lesson.status == 1) {
            view.setCourseButtonVisible(true);
            view.setCourseButton("取消", v -> {
                CustomAlertDialog closeLessonPopupWindow = new CustomAlertDialog(OrderDetailActivity.this);
                closeLessonPopupWindow.setMessage("是否和学生达成一致取消？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", v2 -> {
                            setCourseCancel(view, lesson);
                            closeLessonPopupWindow.dismiss();
                        }).show();
            });

            // Rescheduling is not offered for category 1 orders.
            if (detail.category != 1) {
                view.setCourseButton2Visible(true);
                view.setCourseButton2("重新排课", v -> {
                    Intent intent = new Intent(OrderDetailActivity.this, CourseArrangeActivity.class);
                    // Differs from the new-lesson launch in onClick by the type 1 flag and the
                    // lesson's id, length and original start string; a RESULT_OK under
                    // ARRANGE_COURSE_SUCCESS reloads the order.
                    intent.putExtra("type", 1);
                    intent.putExtra("lesson_id", lesson.lesson_id);
                    intent.putExtra("leftTime", detail.left_time_length);
                    intent.putExtra("lessonTime", lesson.time_length);
                    intent.putExtra("originTime", lesson.start_time_str);
                    startActivityForResult(intent, ARRANGE_COURSE_SUCCESS);
                });
            } else {
                view.setCourseButton2Visible(false);
            }
        } else if (lesson.status == 2 && lesson.can_finish == 1) {
            view.setCourseButtonVisible(true);
            view.setCourseButton2Visible(false);
            view.setCourseButton("确认完成", v -> PopupHelper.popGeneralAlertWindow(OrderDetailActivity.this, findViewById(R.id.order_detail_view), null, "是否确认完成？", "否", null,
                    "是", () -> DayiWorkshopApplication.apiCenter.setCourseFinished(
                            2, lesson.lesson_id, new CommonResponseHandler("SetCourseFinish", true) {
                                @Override
                                public void onSuccess(CommonResponse resp) {
                                    CustomProgressDialog.hideProgressDialog();
                                    if (resp != null) {
                                        if (resp.isSucceed()) {
                                            // With status set to 3 the redraw falls into the last
                                            // branch and hides all buttons, and the call check
                                            // below also fails, so the row ends with no actions;
                                            // postRefresh then tells the order list to update.
                                            lesson.status = 3;
                                            updateOrderCourseView(view, lesson);
                                            postRefresh();
                                        } else {
                                            // Adds the server message after the failure text when
                                            // one is present.
                                            ToastUtil.show(TextUtils.isEmpty(resp.getMsg()) ? "请求失败" : "请求失败：" + resp.getMsg());
                                        }
                                    } else {
                                        ToastUtil.show("请求失败");
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    CustomProgressDialog.hideProgressDialog();
                                    ToastUtil.show("请求失败");
                                }
                            }), null, true));
        } else {
            // Any other status, or status 2 without can_finish, leaves the row with no buttons.
            view.setCourseButtonVisible(false);
            view.setCourseButton2Visible(false);
            view.setCourseButton3Visible(false);
        }

        // Runs after the branch above and decides button 3 on its own: for category 4 and status 1
        // or 2 the call button shows only while left_exact_minutes is at least 2, so with 1 left
        // it is hidden.
        if (detail.category == 4 && (lesson.status == 2 || lesson.status == 1) && lesson.left_exact_minutes >= 2) {
            view.setCourseButton3Visible(true);
            view.setCourseButton3("去通话", v -> PopupHelper.popGeneralAlertWindow(OrderDetailActivity.this, findViewById(R.id.order_detail_view), null, "是否确认去通话？", "否", null,
                    "是", () -> {
                        // The result returns through mHandler as MSG_CALL_SUCCESS or
                        // MSG_CALL_FAIL, which only shows a toast and does not reload the order.
                        DayiWorkshopApplication.apiCenter.courseCall(lesson.lesson_id, mHandler, MSG_CALL_SUCCESS, MSG_CALL_FAIL);
                    }, null, true));
        } else {
            view.setCourseButton3Visible(false);
        }

    }

    /**
     * Sends the lesson id with the common request params; when retcode is 1 it marks the lesson
     * -1, adds its length back to the order's remaining time and redraws the row. For example, 30
     * remaining plus a lesson of 45 gives 75, shown again through Parser.parseTime.
     */
    private void setCourseCancel(final OrderCourseView view, final Lesson lesson) {
        CustomProgressDialog.showProgressDialog(OrderDetailActivity.this, false, "正在提交");
        RequestParams params = BaseApi.generateRequestParams();
        params.put("lesson_id", "" + lesson.lesson_id);
        ApiRequest.get("https://t.tutoring.example/api/app/teacher/cancel_lesson/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomProgressDialog.hideProgressDialog();
                // A null or empty body counts as failure just like an HTTP error.
                if (responseBody != null && responseBody.length > 0) {
                    try {
                        JSONObject obj = new JSONObject(new String(responseBody));
                        // A missing retcode reads as 0 through optInt and takes the failure
                        // branch.
                        if (obj.optInt("retcode") == 1) {
                            lesson.status = -1;
                            detail.left_time_length += lesson.time_length;
                            bindText(R.id.order_left_time, "剩余" + Parser.parseTime(detail.left_time_length));
                            updateOrderCourseView(view, lesson);
                        } else {
                            String msg = obj.optString("msg");
                            // Shows the server's message alone, or the generic failure text when
                            // the message is empty.
                            ToastUtil.show(TextUtils.isEmpty(msg) ? "请求失败" : msg);
                        }
                    } catch (JSONException e) {
                        ToastUtil.show("请求失败");
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.show("请求失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                CustomProgressDialog.hideProgressDialog();
                ToastUtil.show("请求失败");
            }
        });
    }

    /**
     * Shows the comment block only when the order has a comment. can_response 1 offers a reply
     * button; otherwise the existing reply is shown.
     */
    private void initEvaluateView(final ShoppingDetail detail) {
        final Comment comment = detail.comment;
        if (comment == null) {
            bindView(R.id.course_evaluate_layout).setVisibility(View.GONE);
        } else {
            bindView(R.id.course_evaluate_layout).setVisibility(View.VISIBLE);
            bindText(R.id.course_evaluate_content, comment.content);
            bindText(R.id.course_evaluate_content_time, comment.create_time);

            if (comment.can_response == 1) {
                bindView(R.id.order_reply_button).setVisibility(View.VISIBLE);
                bindView(R.id.course_reply_content_layout).setVisibility(
                        View.GONE);
                // The reply editor's result comes back under EVALUATE_SUCCESS, which refreshes the
                // list and reloads this order.
                bindView(R.id.order_reply_button)
                        .setOnClickListener(
                                v -> {
                                    Intent intent = new Intent(OrderDetailActivity.this,
                                            EvaluateEditActivity.class);
                                    // The limit of 50 matches the hint text shown to the teacher.
                                    intent.putExtra("maxLength", 50);
                                    intent.putExtra("title", "评价回复");
                                    intent.putExtra("hint", "输入你想对学生说的话吧。（不得多于50字）");
                                    intent.putExtra("comment_id", comment.shopping_comment_id);
                                    startActivityForResult(intent, EVALUATE_SUCCESS);
                                });
            } else {
                bindView(R.id.order_reply_button).setVisibility(View.GONE);
                bindView(R.id.course_reply_content_layout).setVisibility(
                        View.VISIBLE);
                // With no reply text the reply time is hidden and no reply label is set.
                if (TextUtils.isEmpty(comment.response_content)) {
                    bindView(R.id.course_evaluate_layout).setVisibility(View.GONE);
                    bindView(R.id.course_reply_content_time).setVisibility(View.GONE);
                } else {
                    bindText(R.id.course_reply_content_time, comment.response_time);
                    bindView(R.id.course_reply_content_time).setVisibility(View.VISIBLE);
                    bindText(R.id.course_reply_content, "回复：" + comment.response_content);
                }
            }
        }
    }

    final void postRefresh() {
        // Sent after a lesson is finished or a comment is answered, so the order list can reload.
        sendBroadcast(new Intent("ACTION_REFRESH_ORDER_LIST"));/// 该列表需要刷新一下
    }

    /**
     * Starts this screen for a shopping id; a null context is ignored.
     */
    public static void gotoActivity(Activity context, int shopping_id) {
        if (context != null) {
            Intent intent = new Intent(context, OrderDetailActivity.class);
            intent.putExtra(OrderDetailActivity.FIELD_SHOPPING_ID, shopping_id);
            context.startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An answered comment refreshes both the order list and this screen, while a new or moved
        // lesson reloads only this screen; any result other than RESULT_OK changes nothing.
        if (resultCode == Activity.RESULT_OK
                && requestCode == EVALUATE_SUCCESS) {
            postRefresh();
            getOrderDetail();
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == ARRANGE_COURSE_SUCCESS) {
            getOrderDetail();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onCreate having stopped before the receiver was created.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }
}
