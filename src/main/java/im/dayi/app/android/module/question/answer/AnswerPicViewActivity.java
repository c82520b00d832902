/*
 * Previews one of two answer pictures and lets the user delete it. The "entry" extra selects the
 * slot, and the bitmaps live in static fields of AnswerActivity. onCreate runs initView before
 * initPic, because initPic draws into the image view that initView looks up. The mEntry value set
 * in initPic is read again by the delete confirmation, so it clears the same slot it showed.
 */
package im.dayi.app.android.module.question.answer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockIconActionbarActivity;

public class AnswerPicViewActivity extends BaseSherlockIconActionbarActivity
	implements View.OnClickListener {
	
	public static final int ENTRY_NONE = 0;
	public static final int ENTRY_ASK_1 = 1;
	public static final int ENTRY_ASK_2 = 2;
	
	int mEntry;
    private ImageView mImageView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_pic_view);
		initView();
		initPic();
	}
	
	private void initView() {
		setAbTitle("图片预览");
		setAbMenuVisibility(View.VISIBLE);
		setAbMenuImageResource(R.drawable.selector_answer_pic_delete);
		setAbMenuOnClickListener(this);
		mImageView = (ImageView) findViewById(R.id.answer_pic_view);
	}
	
	private void initPic() {
		Bitmap pic = null;
		// A missing extra gives ENTRY_NONE, which falls to the default branch: a toast is shown
		// and the image stays blank.
		mEntry = getIntent().getIntExtra("entry", ENTRY_NONE);
		switch (mEntry) {
			case ENTRY_ASK_1:
				if (AnswerActivity.mFirstPicBitmap != null) {
					pic = AnswerActivity.mFirstPicBitmap;
				} else {
					pic = null;
				}
				break;
			case ENTRY_ASK_2:
				if (AnswerActivity.mSecondPicBitmap != null) {
					pic = AnswerActivity.mSecondPicBitmap;
				} else {
					pic = null;
				}
				break;
			default:
				pic = null;
				Toast.makeText(this, "没有要显示的图片", Toast.LENGTH_SHORT).show();
				break;
		}
		
		// A chosen slot whose bitmap is null leaves the view empty without any toast.
		if (pic != null) {
			mImageView.setImageBitmap(pic);
		}
	}

	@Override
	public void onClick(View v) {
		// initView registers this listener only on the action bar menu button, so that button is
		// the one source of clicks.
		if (v == abMenuView) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("确认删除");
        	builder.setMessage("要删除这张照片吗？");
        	builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With ENTRY_NONE nothing is cleared, but the screen still closes.
					switch (mEntry) {
					case ENTRY_ASK_1:
						AnswerActivity.clearFirstPic();
						break;
					case ENTRY_ASK_2:
						AnswerActivity.clearSecondPic();
						break;
					default:
						break;
					}
					
					finish();
				}
			});
        	// A null listener makes the negative button only dismiss the dialog.
        	builder.setNegativeButton("取消", null);
        	AlertDialog ad = builder.create();
        	ad.show();
        }
	}

}
