/*
 * Binds QuestionModel rows, plays a question's voice clip on a shared MediaPlayer, and starts the
 * claim flow. mState and mPlayingAudioId together pick each row's play or pause icon. A tap sets
 * PREPARING and prepares the clip on a worker thread; onPrepared starts playback only if the state
 * is still PREPARING. Completion, error and load failure all go through clearMediaPlayer. A claim
 * tap records mSelectedQuestion and opens the time panel; onSelectTime sends the claim, and
 * mHandler acts on the reply codes.
 */
package im.dayi.app.android.module.question;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.minevia.android.common.util.ImageUtils;
import com.minevia.android.common.util.ViewUtils;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.android.module.question.QuestionUtil.SelectTimeCallback;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.ToastUtil;

import java.util.List;

public class QuestionListAdapter extends BaseAdapter implements OnCompletionListener, OnErrorListener, OnPreparedListener, SelectTimeCallback{

	Context mContext;
	private List<QuestionModel> mQuestionList;
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions mImageOptions;
	/**
	 * Margin in dp, subtracted from the screen width to get the width used to scale question
	 * images.
	 */
	private final int PIC_WIDTH_MARRGIN = 54;
	private int mPicWidth;
	
	private boolean mDisplayGetBtn = true;
	
	private MediaPlayer mMediaPlayer;
	private final int STATE_NONE = 0;
	private final int STATE_PREPARING = 1;
	private final int STATE_PLAYING = 2;
	/**
	 * Read together with mPlayingAudioId; -1 there means no row owns the player.
	 */
	private int mState = STATE_NONE;
	private int mPlayingAudioId = -1;
	
	private QuestionUtil mQuestionUtil;
	private final int MSG_SUCCESS = 1;
	private final int MSG_FAIL = 2;
	private final int MSG_NEED_UPDATE = 3;
	/**
	 * Set on each claim tap and read later by onSelectTime and mHandler, so only the most recently
	 * tapped question is claimed.
	 */
	QuestionModel mSelectedQuestion;
	View mParentLayout;
	// Handles the result of claiming the selected question
	Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				// Template questions get a longer success message.
				ToastUtil.show(mSelectedQuestion.isTemplate()?"认领成功！请主动了解学生状况，针对具体情况回答":"认领成功！", 1);
				QuestionDetailActivity.gotoActivity((Activity)mContext, mSelectedQuestion.getId(), mSelectedQuestion.getToken(), QuestionDetailActivity.ENTRY_DETAIL);
				break;
			case MSG_FAIL:
				String message = (String)msg.obj;
				ToastUtil.show(TextUtils.isEmpty(message)?"认领失败":"认领失败："+message);
				break;
			case MSG_NEED_UPDATE:
				// The message payload is passed on to the notice window, along with this handler.
				QuestionUtil.popNoticeWindow(mContext, mParentLayout, mHandler, 2, msg.obj);
			default:
				break;
			}
			return false;
		}
	});

	public QuestionListAdapter(Context context, List<QuestionModel> questionList, MediaPlayer mediaPlayer, boolean displayGetBtn, View parentLayout){
		super();
		mContext = context;
		mQuestionList = questionList;
		mImageLoader = ImageLoader.getInstance();
		mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.question_pic_loading);
		// The context must be an Activity, since it is cast here and again for navigation.
		mPicWidth = ViewUtils.getScreenWidthPixels((Activity)mContext) - ViewUtils.dp2px(context, PIC_WIDTH_MARRGIN);
		mMediaPlayer = mediaPlayer;
		mQuestionUtil = new QuestionUtil();
		mDisplayGetBtn = displayGetBtn;
		mParentLayout = parentLayout;
		
		// Setting these listeners replaces whatever listeners the shared player had before, so the
		// newest adapter gets every callback.
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnPreparedListener(this);
	}
	
	@Override
	public int getCount() {
		return mQuestionList == null?0:mQuestionList.size();
	}

	@Override
	public QuestionModel getItem(int position) {
		// An out-of-range position returns a blank model rather than throwing.
		return position < 0 || position >= getCount()?(new QuestionModel()):mQuestionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		final QuestionModel item = getItem(position);
		ItemHolder holder;
		
		// View-holder pattern: lookups happen only when a row is first inflated; recycled rows
		// reuse the holder from the tag.
		if(convertView == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.question_item, null);
			holder = new ItemHolder();
			holder.topLayout = (LinearLayout) view.findViewById(R.id.question_item_top_layout);
			holder.typeView = (TextView) view.findViewById(R.id.question_item_type);
			holder.timeView = (TextView) view.findViewById(R.id.question_item_time);
			holder.appointView = (ImageView) view.findViewById(R.id.question_item_flag_appoint);
			holder.challengeView = (ImageView) view.findViewById(R.id.question_item_flag_challenge);
			holder.urgentView = (ImageView) view.findViewById(R.id.question_item_flag_quick);
			holder.imageView = (ImageView) view.findViewById(R.id.question_item_image);
			holder.contentView = (TextView) view.findViewById(R.id.question_item_text);
			holder.audioLayout = (RelativeLayout) view.findViewById(R.id.question_item_audio_layout);
			holder.audioImageView = (ImageView) view.findViewById(R.id.question_item_audio_image);
			holder.audioTimeView = (TextView) view.findViewById(R.id.question_item_audio_time);
			holder.priceView = (TextView) view.findViewById(R.id.question_item_price);
			holder.pointView = (TextView) view.findViewById(R.id.question_item_point);
			holder.getView = (TextView) view.findViewById(R.id.question_item_get);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ItemHolder) view.getTag();
		}
		final View rowView = view;
		
		// Listeners are set again on every bind because a recycled row would otherwise keep the
		// previous item's closure.
		holder.topLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				QuestionDetailActivity.gotoActivity((Activity)mContext, item.getId(), item.getToken(), QuestionDetailActivity.ENTRY_DETAIL);
			}
		});
		
		// Type 1 shows the idea label; any other value shows the full-answer label.
		if(item.getType() == 1){
			holder.typeView.setText("只给思路");
			holder.typeView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.question_idea), null, null, null);
		}else{
			holder.typeView.setText("要给详解");
			holder.typeView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.question_answer), null, null, null);
		}
		
		holder.timeView.setText(item.getTime());
		
		holder.appointView.setVisibility(item.isAppoint()?View.VISIBLE:View.GONE);
		holder.challengeView.setVisibility(item.isChallenge()?View.VISIBLE:View.GONE);
		holder.urgentView.setVisibility(item.isUrgent()?View.VISIBLE:View.GONE);
		
		String picUrl = item.getImageThumbUrl();
		if(TextUtils.isEmpty(picUrl)){
			holder.imageView.setVisibility(View.GONE);
		}else{
			holder.imageView.setVisibility(View.VISIBLE);
			LayoutParams params = (LayoutParams) holder.imageView.getLayoutParams();
			// Keeps the thumbnail's aspect ratio: width 1000 px and a 400x300 thumb give a height
			// of 750. A width of 0 falls back to a fixed 110 dp, which avoids dividing by zero.
			if(item.getImageWidth() > 0)
				params.height = (int) (mPicWidth * (float) item.getImageHeight() / (float) item.getImageWidth());
			else
				params.height = ViewUtils.dp2px(mContext, 110f);
			holder.imageView.setLayoutParams(params);
			mImageLoader.displayImage(picUrl, new ImageViewAware(holder.imageView, false), mImageOptions);
			
			holder.imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					PicViewActivity.gotoPicViewActivity((Activity)mContext, item.getId(), item.getToken(), item.getImageUrl(), true, false, item.isGet(), item.isAppoint(), item.isVoice());
				}
			});
		}
		
		if(TextUtils.isEmpty(item.getText())){
			holder.contentView.setVisibility(View.GONE);
		}else{
			holder.contentView.setVisibility(View.VISIBLE);
			holder.contentView.setText(item.getText());
		}
		
		final String audioUrl = item.getAudioUrl();
		if(!TextUtils.isEmpty(audioUrl)){
			holder.audioLayout.setVisibility(View.VISIBLE);
			// Audio length followed by two quotes, for example 12''.
			holder.audioTimeView.setText(item.getAudioLength() + "''");
			// The pause icon shows only on the row whose id matches the player's, while it is
			// preparing or playing.
			if(mState == STATE_NONE || mPlayingAudioId != item.getId()){
				holder.audioImageView.setImageResource(R.drawable.question_audio_play);
			}else{
				holder.audioImageView.setImageResource(R.drawable.question_audio_pause);
			}
			holder.audioLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Logger.d("DYJ", "Play Audio: " + audioUrl);
					// A tap on an idle or different row starts a new clip. A tap on the active row
					// stops it: the player is paused if playing, and if still preparing, setting
					// NONE makes onPrepared skip the start.
					if(mState == STATE_NONE || mPlayingAudioId != item.getId()){
						mState = STATE_PREPARING;
						mPlayingAudioId = item.getId();
						new PlayAudioThread(audioUrl).start();
					}else{
						if(mState == STATE_PLAYING){
							mMediaPlayer.pause();
						}
						mState = STATE_NONE;
						mPlayingAudioId = -1;
					}
					// Redraws every row so that each icon follows the new state.
					notifyDataSetChanged();
				}
			});
		}else{
			holder.audioLayout.setVisibility(View.GONE);
		}
		
		holder.priceView.setText(item.getPriceStr() + "元");
		holder.pointView.setText(item.getPoint() + "积分");
		
		if(mDisplayGetBtn){
			holder.getView.setVisibility(View.VISIBLE);
			if(item.isCanGet()){
				holder.getView.setText("认领");
				holder.getView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_get, 0, 0, 0);
				holder.getView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mSelectedQuestion = item;
						mQuestionUtil.displayQuestionTimePanel(mContext, rowView, item.isVoice(), QuestionListAdapter.this);
					}
				});
			}else{
				holder.getView.setText(item.getStatusStr());
				holder.getView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				// Cleared so that a recycled row does not keep another item's claim action.
				holder.getView.setOnClickListener(null);
			}
			holder.getView.setCompoundDrawablePadding(8);
		}else{
			holder.getView.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		clearMediaPlayer();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		clearMediaPlayer();
		// Returning false makes MediaPlayer call onCompletion too, which just resets the state
		// again.
		return false;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Prevents starting a clip that was cancelled or replaced while it was preparing.
		if(mState == STATE_PREPARING){
			mState = STATE_PLAYING;
			mMediaPlayer.start();
		}
	}
	
	class PlayAudioThread extends Thread{
		
		private String audioUrl;
		
		public PlayAudioThread(String url){
			audioUrl = url;
		}
		
		@Override
		public void run() {
			// Locking on the player means a second tap's thread waits until reset, setDataSource
			// and the blocking prepare of the first have finished. This is why the prepare runs
			// off the UI thread.
			synchronized (mMediaPlayer) {
				mMediaPlayer.reset();
				try {
					mMediaPlayer.setDataSource(audioUrl);
					mMediaPlayer.prepare();
				} catch (Exception e) {
					Logger.e("DYJ", "Play Audio Exception", e);
					((Activity)mContext).runOnUiThread(new Runnable() {
						public void run() {
							clearMediaPlayer();
						}
					});
				}
			}
		}
	}
	
	public void clearMediaPlayer(){
		mPlayingAudioId = -1;
		mState = STATE_NONE;
		notifyDataSetChanged();
	}
	
	class ItemHolder{
		LinearLayout topLayout;
		TextView typeView;
		TextView timeView;
		ImageView appointView;
		ImageView challengeView;
		ImageView urgentView;
		ImageView imageView;
		TextView contentView;
		RelativeLayout audioLayout;
		ImageView audioImageView;
		TextView audioTimeView;
		TextView priceView;
		TextView pointView;
		TextView getView;
	}

	@Override
	public void onSelectTime(int time) {
		// The time comes from the panel. The reply comes back to mHandler as one of the three
		// message codes.
		DayiWorkshopApplication.apiCenter.claimQuestion(mSelectedQuestion.getId(), 
				mSelectedQuestion.getToken(), 0, 0, time, mHandler, MSG_SUCCESS, MSG_FAIL, MSG_NEED_UPDATE);
	}
	
}
