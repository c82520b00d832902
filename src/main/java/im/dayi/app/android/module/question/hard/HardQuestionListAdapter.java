/*
 * Binds hard-question items to list rows and handles two row actions: playing a question's voice
 * clip and claiming the question. A play tap sets mState and mPlayingAudioUrl on the UI thread.
 * PlayAudioThread then resets and prepares the shared MediaPlayer in the background, and
 * onPrepared starts the clip only if it is still the wanted one. Completion, errors and failed
 * preparation go through clearMediaPlayer. A claim tap opens a time panel through QuestionUtil;
 * onSelectTime sends the claim, and mHandler acts on the MSG_SUCCESS, MSG_FAIL or MSG_NEED_UPDATE
 * reply. Each playback state change calls notifyDataSetChanged so every row redraws its play or
 * pause icon from mState.
 */
package im.dayi.app.android.module.question.hard;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import de.greenrobot.event.EventBus;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.manager.data.SubjectProvider;
import im.dayi.app.android.manager.event.HardQuestionEvent;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.android.module.question.QuestionUtil;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.List;

public class HardQuestionListAdapter extends BaseListAdapter<QuestionModel> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, QuestionUtil.SelectTimeCallback {
    /**
     * Width in dp taken off the screen width to get the picture width.
     */
    private final int PIC_WIDTH_MARRGIN = 54;
    private final int STATE_NONE = 0;
    private final int STATE_PREPARING = 1;
    /**
     * STATE_NONE means no clip is wanted; PREPARING means the player is being set up; PLAYING
     * means the clip has been started.
     */
    private final int STATE_PLAYING = 2;

    private MediaPlayer mMediaPlayer;
    /**
     * Volatile because PlayAudioThread and the player callbacks read it off the UI thread.
     */
    private volatile int mState = STATE_NONE;
    /**
     * The clip the user currently wants, or null when none is wanted; rows and background threads
     * compare their URL against it.
     */
    private volatile String mPlayingAudioUrl;
    /**
     * The clip that the player was last reset and prepared with. It is set by PlayAudioThread.
     */
    private volatile String mPreparedAudioUrl;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    /**
     * Picture width in pixels, used for every row's image.
     */
    private int mPicWidth;

    private QuestionUtil mQuestionUtil;
    /**
     * The question whose claim button was tapped last; onSelectTime, the handler and removeItem
     * all act on it.
     */
    QuestionModel mSelectedQuestion;
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    /**
     * These codes are handed to claimQuestion, which replies with one of them through mHandler.
     */
    private final int MSG_NEED_UPDATE = 3;
    /**
     * Built without a Looper, so replies are handled on the thread that built the adapter, which
     * is the UI thread in setListViewAdapter.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The progress dialog opened in onSelectTime is closed for every reply, including
            // unknown codes.
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("认领成功！");
                    QuestionDetailActivity.gotoActivity((Activity) mContext, mSelectedQuestion.getId(), mSelectedQuestion.getToken(), QuestionDetailActivity.ENTRY_DETAIL);

                    // The claimed question is taken off the list after the detail screen is
                    // launched.
                    removeItem();

                    break;

                case MSG_FAIL:
                    showFailText("认领失败", msg);

                    break;

                case MSG_NEED_UPDATE:
                    // 资料未完善
                    QuestionUtil.popNoticeWindow(mContext, ((Activity) mContext).getWindow().getDecorView(), mHandler, MSG_FAIL, msg.obj);
                    break;

                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage run too; here that is the
            // default, which does nothing.
            return false;
        }
    });

    public HardQuestionListAdapter(Context context, List<QuestionModel> list, MediaPlayer mp) {
        super(context, list);

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.question_pic_loading);
        // For example, a 1080px-wide screen at density 3 loses 162px for the 54dp margin, leaving
        // 918px.
        mPicWidth = ViewUtils.getScreenWidthPixels((Activity) context) - ViewUtils.dp2px(context, PIC_WIDTH_MARRGIN);

        mQuestionUtil = new QuestionUtil();

        mMediaPlayer = mp;
        // The audio stream type has to be set before the player is prepared. The listeners set
        // here replace any earlier listeners on the shared player, so only the newest adapter gets
        // its callbacks.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resets the state so that the finished clip's row shows the play icon again.
        clearMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        clearMediaPlayer();
        // Returning false makes MediaPlayer also call onCompletion, so clearMediaPlayer can run
        // twice for one error; it only sets fields, so the second run changes nothing.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // If the user tapped again while the clip was preparing, the state is already NONE or
        // another clip is wanted, and the prepared clip is not started.
        if(mState == STATE_PREPARING && mPreparedAudioUrl != null && mPreparedAudioUrl.equals(mPlayingAudioUrl)) {
            mState = STATE_PLAYING;
            mMediaPlayer.start();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row caches its views in an ItemHolder stored as the tag, and a
        // reused row takes them back from the tag.
        ItemHolder holder = null;
        final QuestionModel model = getItem(position);

        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.question_hard_item, null);

            holder = new ItemHolder();
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.question_item_parent_layout);
            holder.subjectView = (ImageView) convertView.findViewById(R.id.question_item_subject);
            holder.titleView = (TextView) convertView.findViewById(R.id.question_item_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.question_item_time);
            holder.tagsLayout = (LinearLayout) convertView.findViewById(R.id.question_item_tags);
            holder.imageView = (ImageView) convertView.findViewById(R.id.question_item_image);
            holder.contentView = (TextView) convertView.findViewById(R.id.question_item_content);
            holder.audioLayout = (RelativeLayout) convertView.findViewById(R.id.question_item_audio_layout);
            holder.audioIconView = (ImageView) convertView.findViewById(R.id.question_item_audio);
            holder.audioLengthView = (TextView) convertView.findViewById(R.id.question_item_audio_length);
            holder.priceView = (TextView) convertView.findViewById(R.id.question_item_price);
            holder.pointView = (TextView) convertView.findViewById(R.id.question_item_mark);
            holder.typeView = (TextView) convertView.findViewById(R.id.question_item_type);
            holder.claimBtn = (TextView) convertView.findViewById(R.id.question_item_btn_claim);
            holder.claimBtnLayout = (LinearLayout) convertView.findViewById(R.id.question_item_btn_claim_layout);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        displayItem(convertView, model, holder);

        return convertView;
    }

    private void displayItem(View view, final QuestionModel model, ItemHolder holder) {
        // 图片
        String imageUrl = model.getImageThumbUrl();
        // The image is reloaded only when the row has no remembered URL, the URL changed, or the
        // view lost its drawable. This matters because every audio tap rebinds all visible rows.
        if(TextUtils.isEmpty(holder.imageUrl) || !holder.imageUrl.equals(imageUrl) || holder.imageView.getDrawable() == null) {
            if(TextUtils.isEmpty(imageUrl)) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                if(model.getImageWidth() > 0) {
                    // Keeps the aspect ratio at the fixed width; for example, a 600x400 picture at
                    // 918px wide gets a height of 400*918/600 = 612.
                    params.height = (int) ((float) model.getImageHeight() * mPicWidth / model.getImageWidth());
                } else {
                    // A width of 0 or less means the size is unknown, so a fixed 110dp height is
                    // used, which also avoids dividing by zero.
                    params.height = ViewUtils.dp2px(mContext, 110);
                }
                holder.imageView.setLayoutParams(params);

                mImageLoader.displayImage(imageUrl, new ImageViewAware(holder.imageView, false), mImageOptions);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full-size image URL, not the thumbnail shown in the row.
                        PicViewActivity.gotoPicViewActivity((Activity) mContext, model.getId(), model.getToken(), model.getImageUrl(), true, true, !model.isCanClaim(), model.isAppoint(), model.isVoice());
                    }
                });
            }

            // Remembering the URL lets the next bind of this row skip the reload.
            holder.imageUrl = imageUrl;
        }

        holder.subjectView.setImageResource(SubjectProvider.generateSubjectResId(model.getSubjectId()));
        holder.titleView.setText(model.getSubjectName() + "-" + model.getGradeStr());

        // 文字
        String text = model.getText();
        if(TextUtils.isEmpty(text)) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(text);
        }

        // 解答要求
        holder.typeView.setText(model.getType() == 1 ? "只给思路" : "要给详解");

        //发布时间
        holder.timeView.setText(model.getTime());

        holder.priceView.setText(model.getPriceStr() + "元");
        // The reward icon appears on the right only when the platform price is above zero. Passing
        // 0 clears it on recycled rows.
        holder.priceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_icon_price, 0, model.getPlatformPrice() > 0 ? R.drawable.question_icon_reward : 0, 0);
        holder.pointView.setText(model.getPoint() + "积分");

        //语音
        final String audioUrl = model.getAudioUrl();
        if(TextUtils.isEmpty(audioUrl)) {
            holder.audioLayout.setVisibility(View.GONE);
        } else {
            holder.audioLayout.setVisibility(View.VISIBLE);

            // Shows pause while this row's clip is being prepared or played, and play in every
            // other case.
            if(mState != STATE_NONE && audioUrl.equals(mPlayingAudioUrl)) {
                holder.audioIconView.setImageResource(R.drawable.question_audio_pause);
            } else {
                holder.audioIconView.setImageResource(R.drawable.question_audio_play);
            }

            int audioLength = model.getAudioLength();
            if(audioLength > 0) {
                holder.audioLengthView.setVisibility(View.VISIBLE);
                // For example, a length of 15 is shown as 15''.
                holder.audioLengthView.setText(audioLength + "''");
            } else {
                holder.audioLengthView.setVisibility(View.GONE);
            }

            holder.audioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("DYJ", "Play Audio: " + audioUrl);
                    // Tapping the active clip drops it: with mPlayingAudioUrl cleared, a pending
                    // onPrepared will not start it.
                    if(mState != STATE_NONE && audioUrl.equals(mPlayingAudioUrl)) {
                        mState = STATE_NONE;
                        mPlayingAudioUrl = null;
                        mMediaPlayer.pause();
                    } else {
                        // Any other tap switches to this clip and starts a new thread. Older
                        // threads still waiting for the lock then see a different wanted URL and
                        // return.
                        mState = STATE_PREPARING;
                        mPlayingAudioUrl = audioUrl;

                        new PlayAudioThread(audioUrl).start();
                    }
                    // Redraws every row so the old clip's row goes back to play and the new one
                    // shows pause.
                    notifyDataSetChanged();
                }
            });
        }

        // 标签
        List<String> tags = model.getTagList();
        // Tags are rebuilt on each bind because a recycled row still holds the previous question's
        // tags.
        holder.tagsLayout.removeAllViews();
        for(String tag : tags) {
            if(!TextUtils.isEmpty(tag)) {
                View tagLayout = LayoutInflater.from(mContext).inflate(R.layout.question_tag, null);
                TextView tagView = (TextView) tagLayout.findViewById(R.id.question_tag);
                // The two named tags get the public_ab color; every other tag gets the hint color.
                tagView.setTextColor(mContext.getResources().getColor(tag.equals("首单") || tag.equals("悬赏") ? R.color.public_ab : R.color.question_push_item_hint));
                tagView.setText(tag);
                holder.tagsLayout.addView(tagLayout);
            }
        }

        // 认领
        if(model.isCanClaim()) {
            holder.claimBtnLayout.setVisibility(View.VISIBLE);
            // The listener keeps this row's model and view; onSelectTime later claims
            // mSelectedQuestion for the time the user picks.
            holder.claimBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedQuestion = model;
                    mQuestionUtil.displayQuestionTimePanel(mContext, view, model.isVoice(), HardQuestionListAdapter.this);
                }
            });
        } else {
            // Rows whose question cannot be claimed hide the button; otherwise a recycled row
            // would keep it.
            holder.claimBtnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Caches a row's views; imageUrl is the thumbnail last loaded into imageView.
     */
    class ItemHolder {
        LinearLayout parentLayout;
        ImageView subjectView;
        TextView titleView;
        TextView timeView;
        LinearLayout tagsLayout;
        ImageView imageView;
        TextView contentView;
        RelativeLayout audioLayout;
        ImageView audioIconView;
        TextView audioLengthView;
        TextView priceView;
        TextView pointView;
        TextView typeView;
        TextView claimBtn;
        LinearLayout claimBtnLayout;

        String imageUrl;
    }

    /**
     * Called from the player callbacks and after a failed preparation. It clears the wanted clip
     * and refreshes all rows so none shows pause.
     */
    public void clearMediaPlayer() {
        mPlayingAudioUrl = null;
        mState = STATE_NONE;
        notifyDataSetChanged();
    }

    /**
     * Runs reset, setDataSource and the blocking prepare() off the UI thread, one thread per tap.
     */
    class PlayAudioThread extends Thread {
        private String audioUrl;

        public PlayAudioThread(String url) {
            audioUrl = url;
        }

        @Override
        public void run() {
            // One thread at a time uses the player. A clip that is no longer wanted is skipped.
            synchronized (mMediaPlayer) {
                if(!audioUrl.equals(mPlayingAudioUrl)) {
                    return;
                }
                mMediaPlayer.reset();
                // Recorded before setDataSource so onPrepared can check that the prepared clip is
                // still the one in mPlayingAudioUrl.
                mPreparedAudioUrl = audioUrl;
                try {
                    mMediaPlayer.setDataSource(audioUrl);
                    // Blocks until the clip is ready or fails, while the player's lock is held, so
                    // a later thread waits until this one is done.
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    Logger.e("DYJ", "Play Audio Exception", e);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // State is cleared only if the failed clip is still wanted, so a newer
                            // clip chosen meanwhile is not reset.
                            if(audioUrl.equals(mPlayingAudioUrl)) {
                                clearMediaPlayer();
                                ToastUtil.show("语音播放失败，请检查网络");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSelectTime(int wantTime) {
        // The dialog cannot be cancelled; mHandler closes it when any reply arrives.
        CustomProgressDialog.showProgressDialog(mContext, false, "正在请求");
        // The wanted time from the panel is passed through; the request replies by posting one of
        // the three message codes to mHandler.
        DayiWorkshopApplication.apiCenter.claimQuestion(mSelectedQuestion.getId(), mSelectedQuestion.getToken(), 0, 0, wantTime, mHandler, MSG_SUCCESS, MSG_FAIL, MSG_NEED_UPDATE);
    }

    final void showFailText(String defaltMsg, Message msg) {
        // Expects msg.obj to be a String or null; a non-empty reason is appended, so a reason "X"
        // gives 认领失败：X.
        String content = (String) msg.obj;
        if(!TextUtils.isEmpty(content)) {
            defaltMsg += "：" + content;
        }
        ToastUtil.show(defaltMsg);
    }

    final void removeItem() {
        if(mSelectedQuestion != null) {
            // Removes the claimed question from the adapter's own list. When that leaves the list
            // empty, posting HardQuestionEvent makes the fragment reload from the server.
            mListData.remove(mSelectedQuestion);
            if(mListData.size() == 0) {
                EventBus.getDefault().post(new HardQuestionEvent());
            }
            notifyDataSetChanged();
        }
    }
}
