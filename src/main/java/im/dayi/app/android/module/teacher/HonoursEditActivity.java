/*
 * Lets the user edit a list of honour strings passed in through the launching Intent, submits the
 * list to the server, and returns it to the caller. onCreate seeds both the row views in container
 * and the parallel honours list, and the plus button and row delete dialogs keep the two in step.
 * The save menu and the back-press dialog both check isSame first and then call save. save folds
 * any pending text from the input field into the array, stores it in mResultHonors and sends it as
 * JSON; mHandler reads mResultHonors back on success and returns it to the caller.
 */
package im.dayi.app.android.module.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.minevia.android.common.component.widget.RightClearEditText;
import com.minevia.android.common.component.widget.dialog.CustomAlertDialog;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HonoursEditActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
    LinearLayout container;
    EditText mEditText;

    /**
     * Parallel to the rows in container, in insertion order; isSame compares it index by index
     * with mOriginalHonors.
     */
    List<String> honours = new ArrayList<String>();
    String[] mOriginalHonors;

    /**
     * Set by save just before the request so that mHandler returns exactly the array that was
     * submitted.
     */
    String[] mResultHonors;
    int mHonorsCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_honurs_add);
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("保存");
        setAbMenuOnClickListener(this);
        setAbTitle(getIntent().getStringExtra("title"));
        findViewById(R.id.plus_btn).setOnClickListener(this);
        container = (LinearLayout) bindView(R.id.container);
        mEditText = (EditText) bindView(R.id.edit_text);
        mEditText.setHint(getIntent().getStringExtra("hint"));
        String[] rs = getIntent().getStringArrayExtra("honours");
        mHonorsCategory = getIntent().getIntExtra("honours_category", 0);

        // Kept as the baseline for isSame; it is null when the Intent carried no "honours" extra.
        mOriginalHonors = rs;
        if (rs != null) {
            for (final String s : rs) {
                addHonours(s);
            }
        }
    }

    /**
     * Each call appends to honours and adds one row at the end, so the list and container stay in
     * the same order.
     */
    private void addHonours(final String s) {
        honours.add(s);
        final View view = LayoutInflater.from(this).inflate(R.layout.item_honours_item_view, container, false);
        final RightClearEditText et = (RightClearEditText) view.findViewById(R.id.right_clear_edittext);
        et.setClearOnClickLisener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                final CustomAlertDialog dialog = new CustomAlertDialog(HonoursEditActivity.this);
                dialog.setMessage("确认删除？").setNegativeButton("取消", null)
                        .setPositiveButton("确认", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                container.removeView(view);
                                // Removes by value, dropping the first entry equal to the text s
                                // captured when this row was created.
                                honours.remove(s);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        ((RightClearEditText) view.findViewById(R.id.right_clear_edittext)).setText(s);
        container.addView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plus_btn:
                String honor = mEditText.getText().toString();
                // Empty input is rejected with a toast, so no blank row is ever added.
                if (TextUtils.isEmpty(honor)) {
                    ToastUtil.show("信息不能为空！");
                    return;
                }
                addHonours(honor);
                mEditText.setText("");
                break;
            case R.id.public_ab_general_menu:
                // Unchanged edits just close the screen; an empty list is passed as null, which
                // getHonoursJsonString turns into an empty array.
                if (!isSame()) {
                    if (honours.size() > 0) {
                        save(honours.toArray(new String[honours.size()]));
                    } else {
                        save(null);
                    }
                } else {
                    finish();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Discarding calls the superclass back handling directly, because calling this override
        // again would reopen the dialog.
        if (!isSame()) {
            final CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setMessage("是否保存修改？")
                    .setNegativeButton("不保存", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            HonoursEditActivity.super.onBackPressed();
                        }
                    })
                    .setPositiveButton("保存", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (honours.size() > 0) {
                                save(honours.toArray(new String[honours.size()]));
                            } else {
                                save(null);
                            }
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Returns true only when saving would send nothing new. Example: original ["A","B"] with list
     * ["A","B"] and an empty field gives true; any text in the field gives false. An original that
     * is null or empty, paired with an empty list, also gives true through the final clause.
     */
    private boolean isSame() {
        boolean isSame = true;
        if (mOriginalHonors != null && mOriginalHonors.length > 0 && mOriginalHonors.length == this.honours.size()) {
            // 按序比较
            for (int i = 0; i < mOriginalHonors.length; i++) {
                if (!mOriginalHonors[i].equals(this.honours.get(i))) {
                    isSame = false;
                    break;
                }
            }
        } else {
            isSame = false;
        }

        // 检查edit text
        if (!TextUtils.isEmpty(mEditText.getText().toString())) {
            return false;
        }

        return isSame || ((mOriginalHonors == null || mOriginalHonors.length == 0) &&
                this.honours.size() == 0);
    }

    private void save(String[] honours) {
        // Text that was typed but not added with the plus button is appended as the last honour.
        // For example, list ["A"] plus field text "B" submits ["A","B"].
        if (!TextUtils.isEmpty(mEditText.getText().toString())) {
            List<String> temp = (honours == null || honours.length == 0) ? new ArrayList<String>()
                    : new ArrayList<String>(Arrays.asList(honours));
            temp.add(mEditText.getText().toString());
            honours = temp.toArray(new String[temp.size()]);
        }

        mResultHonors = honours;

        CustomProgressDialog.showProgressDialog(
                HonoursEditActivity.this,
                true,
                "正在提交"
        );

        // The reply arrives on mHandler as MSG_SUCCESS or MSG_FAIL.
        DayiWorkshopApplication.apiCenter.modifyInfo(
                10,
                "info",
                getHonoursJsonString(mHonorsCategory, mResultHonors),
                mHandler,
                MSG_SUCCESS,
                MSG_FAIL
        );
    }

    /**
     * Builds the JSON by string concatenation, with JSONObject.quote escaping each entry. Example:
     * category 2 and ["a","b"] give {"category":2, "honours":["a","b"]}. A null or empty array
     * gives an empty "honours" array.
     */
    private String getHonoursJsonString(int category, String[] honoursArray) {
        String honourText = "{\"category\":" + category + ", \"honours\":[";
        if (honoursArray != null && honoursArray.length > 0) {
            honourText += JSONObject.quote(honoursArray[0]);

            for (int i = 1; i < honoursArray.length; i++) {
                honourText += ("," + JSONObject.quote(honoursArray[i]));
            }

        }
        honourText += "]}";
        return honourText;
    }

    private final int MSG_SUCCESS = 0x01;
    private final int MSG_FAIL = 0x02;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Hidden for both outcomes, closing the dialog that save opened.
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("修改成功！");

                    Intent intent = new Intent();
                    // "results" is only added when the array is non-empty, so after the list is
                    // cleared the caller receives RESULT_OK with no extra.
                    if (mResultHonors != null && mResultHonors.length > 0) {
                        intent.putExtra("results", mResultHonors);
                    }
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                    break;
                case MSG_FAIL:
                    showFailText(msg, "修改失败");
                    break;
                default:
                    break;
            }
            return false;
        }
    });
}
