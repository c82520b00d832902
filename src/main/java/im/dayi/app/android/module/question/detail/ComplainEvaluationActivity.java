package im.dayi.app.android.module.question.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.ArrayList;

/**
 * Screen for appealing the evaluation of a question. A tap on one of the offered reasons puts it
 * in the text box, which the teacher may change before sending.
 */
public class ComplainEvaluationActivity extends BaseSherlockActionbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String FIELD_QTOKEN = "qtoken";
    private static final String FIELD_REASONS = "reasons";

    private String mQuestionToken;
    private ArrayList<String> mReasons;
    private EditText mEditText;

    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            CustomProgressDialog.hideProgressDialog();

            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("申诉已提交！");
                    // The detail page fetches the question again in onRestart and shows the appeal.
                    finish();
                    break;

                case MSG_FAIL:
                    showFailText(msg, "提交失败");
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_complain_evaluate);
        this.init();
    }

    private void init() {
        setAbTitle("评价申诉");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("提交");
        setAbMenuOnClickListener(this);

        mQuestionToken = getIntent().getStringExtra(FIELD_QTOKEN);
        mReasons = getIntent().getStringArrayListExtra(FIELD_REASONS);
        if (mReasons == null) {
            mReasons = new ArrayList<String>();
        }

        mEditText = (EditText) findViewById(R.id.question_complain_edittext);
        ListView reasonListView = (ListView) findViewById(R.id.question_complain_reason_list);
        reasonListView.setAdapter(new ArrayAdapter<String>(this, R.layout.question_complain_reason_item, R.id.question_complain_reason, mReasons));
        reasonListView.setOnItemClickListener(this);
        findViewById(R.id.question_complain_reason_title).setVisibility(mReasons.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mEditText.setText(mReasons.get(position));
        mEditText.setSelection(mEditText.getText().length());
    }

    @Override
    public void onClick(View v) {
        if (v == abMenuView) {
            this.submitComplain();
        }
    }

    private void submitComplain() {
        String content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入申诉原因", Toast.LENGTH_SHORT).show();
        } else {
            CustomProgressDialog.showProgressDialog(this, false, "正在提交");
            DayiWorkshopApplication.apiCenter.complainEvaluate(mQuestionToken, content, mHandler, MSG_SUCCESS, MSG_FAIL);
        }
    }

    public static void gotoActivity(Activity activity, String qtoken, ArrayList<String> reasons) {
        if (activity != null) {
            Intent intent = new Intent(activity, ComplainEvaluationActivity.class);
            intent.putExtra(FIELD_QTOKEN, qtoken);
            intent.putStringArrayListExtra(FIELD_REASONS, reasons);
            activity.startActivity(intent);
        }
    }
}
