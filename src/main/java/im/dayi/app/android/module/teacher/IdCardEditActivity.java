/*
 * Lets the user edit an ID card number and attach a cropped card photo, then saves both through
 * the shared API center and hands the saved values back to the caller. The number and the current
 * photo arrive as intent extras. A photo picked from the gallery or camera goes to
 * PicCropActivity, and the cropped path is shown and kept in mImagePath. On save, the number is
 * validated and any new photo is uploaded first; its returned token joins the modify request.
 * Upload and modify results all arrive on mHandler, which closes the activity with RESULT_OK on
 * success.
 */
package im.dayi.app.android.module.teacher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minevia.android.common.util.BitmapUtils;
import com.minevia.android.common.util.MediaUtil;
import com.minevia.android.common.util.StringUtils;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.manager.qiniu.UploadUtil;
import im.dayi.app.android.module.question.answer.PicCropActivity;
import im.dayi.app.android.module.teacher.view.MessageEditView;
import im.dayi.app.library.module.qiniu.CustomUploadCallback;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 身份信息页面
 */
public class IdCardEditActivity extends BaseSherlockActionbarActivity implements View.OnClickListener, CustomUploadCallback {

    MessageEditView idCardNumber;
    ImageView photoImageView;
    PopupWindow mPhotoPopupWindow;
    PopupWindow mBackgroundPopupWindow;
    /**
     * Path of the cropped image returned by the crop screen; stays null until a crop succeeds, and
     * then decides whether saving uploads a photo.
     */
    String mImagePath;
    /**
     * Raw path of the picked or captured photo, set before the crop screen is launched and read
     * when its result arrives.
     */
    String mPickedPath;
    /**
     * Number actually sent to the server and returned to the caller, which may be the original
     * mIdCard when the masked text was left unchanged.
     */
    String mTempIdCard;
    String mIdCard;
    /**
     * Starts as the image address passed in and is replaced by a file URI of the cropped image
     * when a new photo is saved.
     */
    String mIdCardImagePath;

    /**
     * Request codes that tell onActivityResult which screen is returning.
     */
    final int PICK_FROM_GALLERY = 17;
    final int PICK_FROM_CAMERA = 18;
    final int SURE_EDIT_PIC = 19;

    private final int MSG_UPLOAD_FAIL = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_id_card);
        setAbTitle("身份信息");
        setAbMenuVisibility(View.VISIBLE);
        setAbMenuTitle("保存");
        setAbMenuOnClickListener(this);
        // Both extras may be absent, which leaves the field and the photo empty.
        mIdCardImagePath = getIntent().getStringExtra("id_card_image");
        mIdCard = getIntent().getStringExtra("id_card");
        idCardNumber = (MessageEditView) bindView(R.id.id_card_number, this);
        idCardNumber.setKey("身份证").setMustWriteVisible(true).setUnderLineVisible(false);
        idCardNumber.setHint("请输入");
        // An existing number is shown through StringUtils.idCardWord. The first tap on the value
        // clears it, and the listener then removes itself so later taps keep what was typed.
        if(!TextUtils.isEmpty(mIdCard)){
            idCardNumber.setText(StringUtils.idCardWord(mIdCard));
            idCardNumber.getValueText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    idCardNumber.setText("");
                    idCardNumber.getValueText().setOnClickListener(null);
                }
            });
        }
        photoImageView = (ImageView) bindView(R.id.id_card_photo);
        if(!TextUtils.isEmpty(mIdCardImagePath)){
            ImageLoader.getInstance().displayImage(mIdCardImagePath, photoImageView);
        }
        // Gives both photo frames the inner width scaled by 54/85.6 plus 20dp. For example, at
        // 1080px wide with 20dp = 60px: (1020 * 54 / 85.6 + 0.5) truncates to 643, plus 60 gives
        // 703px.
        int height = (int) ((getResources().getDisplayMetrics().widthPixels - ViewUtils.dp2px(this, 20.0F)) * 54
                / 85.6 + 0.5) + ViewUtils.dp2px(this, 20.0F);
        View myPhotoLayout = findViewById(R.id.my_photo_layout);
        myPhotoLayout.getLayoutParams().height = height;
        myPhotoLayout.requestLayout();
        View examplePhotoLayout = findViewById(R.id.example_photo_layout);
        examplePhotoLayout.getLayoutParams().height = height;
        examplePhotoLayout.requestLayout();

        myPhotoLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each picker choice launches its picker and then closes the sheet; the dismiss
            // listener also removes the dim background.
            case R.id.pop_user_modify_avatar_from_album:
                pickFromGallery();
                if (mPhotoPopupWindow != null) {
                    mPhotoPopupWindow.dismiss();
                }
                break;
            case R.id.pop_user_modify_avatar_from_camera:
                pickFromCamera();
                if (mPhotoPopupWindow != null) {
                    mPhotoPopupWindow.dismiss();
                }
                break;
            // The save menu hides the keyboard before validating; only a passing check starts the
            // upload-then-modify sequence.
            case R.id.public_ab_general_menu:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(idCardNumber.getValueText().getWindowToken(), 0);
                if(check()){
                  requestUploadImage();
                }
                break;
            case R.id.id_card_number:
                if(!idCardNumber.isEmpty()){
                    String number = idCardNumber.getValueText().getText().toString();
                    // Text containing "*" is the masked original, so it is cleared to let the user
                    // type a full number.
                    if (number.contains("*")){
                        idCardNumber.setText("");
                    }
                }
                requestEdit(idCardNumber);
                break;
            case R.id.my_photo_layout:
                popupPhotoWindow();
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(idCardNumber.getValueText().getWindowToken(), 0);
                break;
        }
    }

    private void requestEdit(MessageEditView view) {
        view.getValueText().requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view.getValueText(), 0);
    }

    /**
     * Both popups are built once, on the first call, and reused afterwards. The dim background is
     * shown before the sheet so the sheet sits above it, and the isShowing check prevents stacking
     * a second pair.
     */
    public void popupPhotoWindow() {
        if (mPhotoPopupWindow == null) {
            LinearLayout layout = new LinearLayout(getApplication());
            layout.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
            // background
            mBackgroundPopupWindow = new PopupWindow(layout,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mBackgroundPopupWindow.setAnimationStyle(R.style.popwin_anim_style_bg);

            View view = LayoutInflater.from(this).inflate(R.layout.public_photo_pick_view, null);
            mPhotoPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
            mPhotoPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPhotoPopupWindow.setAnimationStyle(R.style.down_popwin_anim_style);
            mPhotoPopupWindow.setOutsideTouchable(true);
            mPhotoPopupWindow.setFocusable(true);
            // Every way the sheet closes (cancel, outside touch, a choice, onPause) goes through
            // this listener, which keeps the background from staying behind.
            mPhotoPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mBackgroundPopupWindow.dismiss();
                }
            });

            view.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoPopupWindow.dismiss();
                }
            });
            view.findViewById(R.id.pop_user_modify_avatar_from_album).setOnClickListener(this);
            view.findViewById(R.id.pop_user_modify_avatar_from_camera).setOnClickListener(this);
        }

        if (!mPhotoPopupWindow.isShowing()) {
            mBackgroundPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mPhotoPopupWindow.showAtLocation(findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Without an app able to handle ACTION_PICK, a toast is shown instead of starting an
        // activity.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, PICK_FROM_GALLERY);
        } else {
            ToastUtil.show("无法启动");
        }
    }

    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("fullScreen", false);
        intent.putExtra("showActionIcons", false);
        // The path is stored before launching because the camera writes to EXTRA_OUTPUT and its
        // result intent is not read; if no file could be set up, nothing is launched.
        File f = MediaUtil.setUpPhotoFile(1);
        if (f != null) {
            mPickedPath = f.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } else {
            ToastUtil.show("调用失败");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPhotoPopupWindow != null && mPhotoPopupWindow.isShowing()) {
            mPhotoPopupWindow.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and crops leave mImagePath as it was.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case PICK_FROM_GALLERY:
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri == null) {
                        return;
                    }
                    // A file URI already carries the path; any other URI is looked up in the
                    // MediaStore DATA column.
                    if ("file".equals(selectedImageUri.getScheme())) {
                        mPickedPath = selectedImageUri.getPath();
                    } else {
                        String[] projection = { MediaStore.Images.Media.DATA };
                        // Cleared first so that a failed lookup (no cursor, missing column or
                        // empty result) cannot reuse the path from an earlier pick.
                        mPickedPath = null;
                        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndex(projection[0]);
                                if (column_index >= 0 && cursor.moveToFirst()) {
                                    mPickedPath = cursor.getString(column_index);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }
            // The gallery case has no break and falls into this one, so both sources reach the
            // cropper with mPickedPath. An empty path skips cropping silently.
            case PICK_FROM_CAMERA:
                if (!TextUtils.isEmpty(mPickedPath)) {
                    Intent intent = new Intent(this, PicCropActivity.class);
                    intent.putExtra("path", mPickedPath);
                    intent.putExtra("square", true);
                    intent.putExtra("mAspectRatioX", 214);
                    intent.putExtra("mAspectRatioY", 135);
                    startActivityForResult(intent, SURE_EDIT_PIC);
                }
                break;
            case SURE_EDIT_PIC:
                // The cropped image is shown as a reduced bitmap from BitmapUtils.getSmallBitmap,
                // and the empty-photo hint is hidden.
                mImagePath = data.getStringExtra("path");
                findViewById(R.id.empty_photo_str).setVisibility(View.GONE);
                photoImageView.setVisibility(View.VISIBLE);
                photoImageView.setImageBitmap(BitmapUtils.getSmallBitmap(mImagePath));
                break;
        }
    }

    /**
     * Returns true only for non-empty text that is either masked or matches the pattern; each
     * failing case shows its own toast.
     */
    private boolean check() {
        boolean result = false;
        if(!idCardNumber.isEmpty()){
            // Accepts 14 digits plus one letter or digit (15 characters), or 17 digits plus one
            // (18 characters). find() searches for such a run anywhere in the text rather than
            // requiring the whole text to match.
            String regex = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
            Pattern p3 = Pattern.compile(regex);
            Matcher m3 = p3.matcher(idCardNumber.getValueText().getText().toString());
            if(idCardNumber.getValueText().getText().toString().contains("*") || m3.find()){
                result = true;
            }else {
                ToastUtil.show("身份证号不存在，请检查！");
            }
        }else {
            ToastUtil.show("身份证号不能为空！");
        }
        return result;
    }

    private void requestUploadImage() {
        JSONArray imageArray = new JSONArray();
        // With a new cropped image, the progress dialog is shown and the upload reports back
        // through the CustomUploadCallback methods below. Without one, the modify request is sent
        // at once with no token.
        if (!TextUtils.isEmpty(mImagePath)) {
            imageArray.add(mImagePath);
            CustomProgressDialog.showProgressDialog(this, false, "信息更新中");

            UploadUtil.uploadPrestore(new File(mImagePath), null, null, null, null, this);
        }else {
            requestIdCardModify(null);
        }
    }

    @Override
    public void onUploadPrestoreFail() {
        mHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
    }

    @Override
    public void onUploadComplete(JSONArray imageArray, JSONArray voiceArray) {
        // The first element of the returned image array is used as the picture token for the
        // modify request.
        String token = imageArray.getString(0);
        requestIdCardModify(token);
    }

    @Override
    public void onUploadFail() {
        mHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
    }

    private void requestIdCardModify(String token){
        // Masked text means the number was not edited, so the original unmasked mIdCard is sent
        // instead.
        mTempIdCard = idCardNumber.getValueText().getText().toString();
        if(!TextUtils.isEmpty(mTempIdCard) && mTempIdCard.contains("*")){
            mTempIdCard = mIdCard;
        }
        // The returned image becomes a file URI of the local cropped image when one was chosen;
        // otherwise the incoming address is passed back unchanged.
        if(!TextUtils.isEmpty(mImagePath)){
            mIdCardImagePath = "file:///"+mImagePath;
        }
        RequestParams httpParams = new RequestParams();
        httpParams.put("idcard", mTempIdCard);
        if(token!=null){
            httpParams.put("idcard_pic_token", token);
        }
        httpParams.put("category", 11);
        CustomProgressDialog.showProgressDialog(this, false, "正在修改");
        // Success and failure are posted to mHandler with the two codes below.
        DayiWorkshopApplication.apiCenter.modifyInfo(11, httpParams, mHandler, MSG_MODIFY_SUCCESS, MSG_MODIFY_FAIL);
    }

    private final int MSG_MODIFY_SUCCESS = 11;
    private final int MSG_MODIFY_FAIL = 12;

    /**
     * Every message first hides whichever progress dialog is open, whether from the upload or the
     * modify step. The callback returns false, so the Handler's own handleMessage also runs after
     * it.
     */
    private Handler mHandler = new Handler(message -> {
        CustomProgressDialog.hideProgressDialog();
        switch (message.what) {
            case MSG_MODIFY_SUCCESS:
                ToastUtil.show("修改成功！");
                Intent intent = new Intent();
                // The caller receives the number that was sent and the image address, and this
                // screen closes only after a successful modify.
                intent.putExtra("id_card", mTempIdCard);
                intent.putExtra("id_card_image", mIdCardImagePath);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case MSG_MODIFY_FAIL:
                showFailText(message, "修改失败");
                break;
            case MSG_UPLOAD_FAIL:
                ToastUtil.show("图片上传失败！");
                break;
            default:
                break;
        }
        return false;
    });
}
