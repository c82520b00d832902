/*
 * Loads a picture from a path or URI extra, downsampled for memory, into a crop view that can be
 * rotated. When the user confirms, a background thread crops the image, saves it as a JPEG and
 * delivers it. The "des" extra decides how: DES_NONE returns the file path as the activity result,
 * while the two ask slots store the bitmap and file in AnswerActivity's static fields. The
 * handler, created with the activity, brings results from the thread back as messages.
 */
package im.dayi.app.android.module.question.answer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.minevia.android.common.component.imagecropper.CropImageView;
import com.minevia.android.common.util.MediaUtil;
import com.minevia.android.common.util.UserSession;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicCropActivity extends BaseActivity
	implements View.OnClickListener {
	
	public static final int DES_NONE = 0;
	public static final int DES_ASK_PIC1 = 1;
	public static final int DES_ASK_PIC2 = 2;
	
	private int mDes;
	
	/**
	 * These are the target decode size passed to calculateInSampleSize, not a hard lower limit on
	 * the image.
	 */
	final int MIN_WIDTH = 600;
	final int MIN_HEIGHT = 480;
	
	/**
	 * JPEG quality, from 0 to 100, used when the cropped bitmap is written to disk.
	 */
	final int QUALITY = 90;
	
	private ImageView mSureView;
	private ImageView mCancelView;
	private ImageView mRotateView;
	private CropImageView mPicView;
	
	/**
	 * Holds the decoded picture. Each rotation replaces it, and onDestroy recycles whichever one
	 * is current.
	 */
	private Bitmap mHighBitmap;
	
	private final int MSG_CROP_FAIL_MEMORY = 1;
	private final int MSG_CROP_FAIL = 2;
	private final int MSG_CROP_SUCCESS = 3;

	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Every message first hides the progress dialog that cropPic showed. Only
			// MSG_CROP_FAIL closes the screen. An out-of-memory result keeps the user here to
			// retry.
			CustomProgressDialog.hideProgressDialog();
			switch (msg.what) {
			case MSG_CROP_FAIL_MEMORY:
				ToastUtil.show(R.string.hint_crop_outofmemory);
				break;
			case MSG_CROP_FAIL:
				Toast.makeText(PicCropActivity.this, "裁剪失败", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_CROP_SUCCESS:
				Toast.makeText(PicCropActivity.this, "裁剪成功！", Toast.LENGTH_SHORT).show();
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
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pic_crop);
		
		mUserUtils = UserSession.getInstance();
		
		// initView must run first because initData configures mPicView.
		initView();
		initData();
	}
	
	protected void initView() {
        mSureView = (ImageView) findViewById(R.id.pic_crop_sure);
        mCancelView = (ImageView) findViewById(R.id.pic_crop_cancel);
        mRotateView = (ImageView)findViewById(R.id.pic_crop_rotate);
        mPicView = (CropImageView) findViewById(R.id.pic_crop_pic);
        
        mSureView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
        mRotateView.setOnClickListener(this);
    }
	
	protected void initData() {
		Intent intent = getIntent();
		mDes = intent.getIntExtra("des", DES_NONE);
        Uri uri = intent.getParcelableExtra("pic");
        String path = intent.getStringExtra("path");
        // A "pic" URI, when present, overrides the "path" string.
        if (uri != null) {
            path = uri.getPath();
        }
        // "square" locks the crop frame to the given ratio. The ratio defaults to 1:1 when the
        // extras are absent.
        boolean clip = intent.getBooleanExtra("square", false);
        mPicView.setFixedAspectRatio(clip);
        int x = intent.getIntExtra("mAspectRatioX", 1);
        int y = intent.getIntExtra("mAspectRatioY", 1);
        mPicView.setAspectRatio(x, y);
        
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the image dimensions, so the sample size is chosen
            // before any pixels are allocated.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt); 
            int sampleSize = calculateInSampleSize(opt.outWidth, opt.outHeight, MIN_WIDTH, MIN_HEIGHT);
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            opt2.inSampleSize = sampleSize;
            opt2.inJustDecodeBounds = false;
            mHighBitmap =  BitmapFactory.decodeFile(path, opt2); 
            
            if (mHighBitmap == null) {
            	Toast.makeText(this, "图片无效，请重新选择", Toast.LENGTH_SHORT).show();
            	finish();
            } else {
            	Log.d("DYJ", "PicCropActivity Compressed: " + mHighBitmap.getWidth() + ", " + mHighBitmap.getHeight());
                mPicView.setImageBitmap(mHighBitmap);
            }
        } catch (Exception | Error e) {
        	Log.e("DYJ", "Create Pic Error", e);
        	finish();
        }
	}
	
    /**
     * Returns a power of two, or 1 when the image already fits. For a 4000x3000 image, the halves
     * are 2000x1500. The loop raises the size to 2, since 750>480 and 1000>600, then to 4, since
     * 1500/2=750>480 and 2000/2=1000>600. It stops because 1500/4=375 is not above 480, so the
     * decode is 1000x750.
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("DYJ", "PicCropActivity Sample: " + width + ", " + height + "; " +
        		reqWidth + ", " + reqHeight + ";;  " + inSampleSize);
        return inSampleSize;
    }

	@Override
	public void onClick(View v) {
		if (v == mCancelView) {
			finish();
		} else if (v == mRotateView) {
			rotateImage();
		} else if (v == mSureView) {
			cropPic();
		}
	}
	
	private void rotateImage() {
		// A positive angle turns the picture 90 degrees clockwise, so width and height swap on
		// each tap.
		Matrix m = new Matrix();  
        
		m.postRotate(90);   
        
		mHighBitmap = Bitmap.createBitmap(mHighBitmap, 0, 0, mHighBitmap.getWidth(),  
        		mHighBitmap.getHeight(), m, true);  
        
        // 将旋转后的图片显示出来  
		mPicView.setImageBitmap(mHighBitmap);
	}
	
	private void cropPic() {
		CustomProgressDialog.showProgressDialog(this, false, "正在裁剪");
		// Cropping and JPEG compression run off the main thread, and the result comes back through
		// mHandler or runOnUiThread.
		new CropThread().start();
	}
	
	class CropThread extends Thread {
		@Override
		public void run() {
			Bitmap result;
			try {
				result = mPicView.getCroppedImage();
			} catch (Exception | OutOfMemoryError e) {
				mHandler.sendEmptyMessage(MSG_CROP_FAIL_MEMORY);
				return;
			}
			
			if (result == null) {
				mHandler.sendEmptyMessage(MSG_CROP_FAIL_MEMORY);
			} else {
				File mediaFile = MediaUtil.getOutputMediaFile();
				if (mediaFile != null) {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(mediaFile);
						if (!result.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
							// A compress call that returns false counts as a save failure, and
							// that message closes the screen.
							mHandler.sendEmptyMessage(MSG_CROP_FAIL);
							return;
						}
					} catch (FileNotFoundException e) {
						Log.e("DYJ", "PicCropActivity cropPic FileNotFoundException", e);
						mHandler.sendEmptyMessage(MSG_CROP_FAIL);
						return;
					} finally {
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								Log.e("DYJ", "PicCropActivity cropPic IOException", e);
							}
						}
					}
					
					// The success message is queued while this thread goes on to set the result or
					// return to the AnswerActivity below it, which shows the slot on restart.
					mHandler.sendEmptyMessage(MSG_CROP_SUCCESS);
					Intent intent = null;
					switch (mDes) {
					case DES_NONE:
						intent = new Intent();
						intent.putExtra("path", mediaFile.getPath());
		                setResult(RESULT_OK, intent);
		                finish();
						break;
					case DES_ASK_PIC1:
					case DES_ASK_PIC2:
						if (mDes == DES_ASK_PIC1) {
							AnswerActivity.mFirstPicBitmap = result;
							AnswerActivity.mFirstPicFile = mediaFile;
						} else if (mDes == DES_ASK_PIC2) {
							AnswerActivity.mSecondPicBitmap = result;
							AnswerActivity.mSecondPicFile = mediaFile;
						}
						finish();
						break;
					// Any other des value saves the file, but the screen neither returns it nor
					// closes.
					default:
						break;
					}
				} else {
					// Toast and dialog belong to the main thread; the dialog can't be closed by the user.
					runOnUiThread(() -> {
						CustomProgressDialog.hideProgressDialog();
						ToastUtil.show("设备存储异常");
					});
				}
			}
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHighBitmap != null && !mHighBitmap.isRecycled()) {
        	mHighBitmap.recycle();
        	mHighBitmap = null;
        }
    }
	
}
