/*
 * Previews a chosen image as the new avatar in both a rectangular and a circular view, then
 * confirms the choice back to the caller. The image path arrives in the "path" extra. Confirming
 * returns the same intent with RESULT_OK, so the caller gets back the path it sent.
 */
package im.dayi.app.android.module.teacher;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.minevia.android.common.util.BitmapUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.library.util.ToastUtil;

public class AvatarPreviewActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_avatar_preview);
        if (getIntent() == null) {
            finish();
        } else {
            setAbTitle("修改头像");
            setAbMenuVisibility(View.VISIBLE);
            setAbMenuTitle("确认");
            setAbMenuOnClickListener(this);
            ImageView recImage = (ImageView) bindView(R.id.rec_image);
            ImageView circleImage = (ImageView) bindView(R.id.circle_image);
            Bitmap bitmap = BitmapUtils.getSmallBitmap(getIntent().getStringExtra("path"));
            // If no bitmap comes back, a toast is shown, but the screen stays open and confirming
            // still returns RESULT_OK.
            if (bitmap != null) {
                recImage.setImageBitmap(bitmap);
                circleImage.setImageBitmap(bitmap);
            } else {
                ToastUtil.show("图片获取失败");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_ab_general_menu:
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }
}
