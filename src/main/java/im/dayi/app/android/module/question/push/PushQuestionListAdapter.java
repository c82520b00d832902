/*
 * Renders pushed-question cards and drives one shared audio player and the claim request from
 * them. Playing a clip works as a small state machine. A tap records the clip URL and sets
 * PREPARING, and PlayAudioThread resets and prepares the player off the UI thread. onPrepared
 * starts playback only if the state is still PREPARING, and completion, error or a failed prepare
 * go back to NONE through clearMediaPlayer. Every state change calls notifyDataSetChanged, so
 * displayItem picks each card's play or pause icon from mState and mPlayingAudioUrl. A claim tap
 * stores mSelectedQuestion and opens the time panel; onSelectTime sends the request, and its
 * outcome comes back as a message to mHandler.
 */
package im.dayi.app.android.module.question.push;

import android.app.Activity;
import android.content.Context;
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

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.manager.data.SubjectProvider;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.android.module.question.QuestionUtil;
import im.dayi.app.android.module.question.detail.QuestionDetailActivity;
import im.dayi.app.library.util.ToastUtil;
import im.dayi.app.library.view.CustomProgressDialog;

import java.util.List;

/**
 * Cards of the pushed questions (the hard-question card layout). Plays one clip at a time through
 * the fragment's player and claims through the QuestionUtil time panel. The list is the
 * fragment's own, so removals here show on the page.
 */
public class PushQuestionListAdapter extends BaseListAdapter<QuestionModel> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, QuestionUtil.SelectTimeCallback {
    /**
     * Margin in dp taken off the screen width to get mPicWidth, the width that card image heights
     * are scaled for.
     */
    private final int PIC_WIDTH_MARRGIN = 54;
    /**
     * NONE means no card is active, PREPARING covers the time from a tap until the player reports
     * it is prepared, and PLAYING follows start().
     */
    private final int STATE_NONE = 0;
    private final int STATE_PREPARING = 1;
    private final int STATE_PLAYING = 2;

    /**
     * Supplied by the caller and used for every clip; the constructor makes this adapter its
     * completion, error and prepared listener.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Together with mPlayingAudioUrl this picks the one active clip; both are written on the UI
     * thread by taps, clearMediaPlayer and the failure runnable.
     */
    private int mState = STATE_NONE;
    private String mPlayingAudioUrl;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    private int mPicWidth;

    private boolean mDisplayClaimBtn;
    private View mParentLayout;
    private QuestionUtil mQuestionUtil;
    /**
     * Holds the question of the most recent claim tap; onSelectTime and the success branch both
     * read it.
     */
    QuestionModel mSelectedQuestion;

    /**
     * Codes handed to claimQuestion so that its outcome arrives here as msg.what.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;
    private final int MSG_NEED_UPDATE = 3;
    /**
     * The handler binds to the looper of the thread that constructs the adapter; the toasts, the
     * dialog and the activity start below run there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Hidden before any branch runs, so the dialog from onSelectTime closes on every
            // outcome, unknown codes included.
            CustomProgressDialog.hideProgressDialog();
            switch (msg.what) {
                case MSG_SUCCESS:
                    ToastUtil.show("认领成功！");
                    // The page fetches the list again when it resumes, so the claimed question
                    // leaves the list then.
                    QuestionDetailActivity.gotoActivity((Activity) mContext, mSelectedQuestion.getId(), mSelectedQuestion.getToken(), QuestionDetailActivity.ENTRY_DETAIL);
                    break;

                case MSG_FAIL:
                    // msg.obj carries the reason text; with none, only the bare failure text
                    // shows.
                    String content = (String) msg.obj;
                    ToastUtil.show(TextUtils.isEmpty(content) ? "认领失败" : "认领失败：" + content);
                    break;

                case MSG_NEED_UPDATE:
                    // 资料未完善
                    QuestionUtil.popNoticeWindow(mContext, mParentLayout, mHandler, MSG_FAIL, msg.obj);
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * context must be an Activity, since the constructor and several click paths cast it.
     */
    public PushQuestionListAdapter(Context context, List<QuestionModel> list, boolean displayClaimBtn, View parentLayout, MediaPlayer mp) {
        super(context, list);
        mDisplayClaimBtn = displayClaimBtn;
        mParentLayout = parentLayout;

        mImageLoader = ImageLoader.getInstance();
        mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.question_pic_loading);
        // Example: a 1080 px wide screen at density 3 turns 54 dp into 162 px, leaving mPicWidth
        // at 918.
        mPicWidth = ViewUtils.getScreenWidthPixels((Activity) context) - ViewUtils.dp2px(context, PIC_WIDTH_MARRGIN);

        mQuestionUtil = new QuestionUtil();

        mMediaPlayer = mp;
        // These setters replace any listeners set earlier on the shared player, so this adapter
        // hears its events.
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    /**
     * A question is in the list when one with the same id is.
     */
    public boolean hasItem(QuestionModel question) {
        return indexOf(question) >= 0;
    }

    /**
     * Puts the pushed state of a listed question in place of the old one. A question that can no
     * longer be claimed (claimed by someone, refused) is left for the caller to remove: its
     * position is returned. Otherwise -1.
     */
    public int updateItem(QuestionModel question) {
        int pos = indexOf(question);
        if (pos < 0) {
            return -1;
        }
        if (!question.isCanClaim()) {
            return pos;
        }
        // Replacing in place keeps the card at the same position; only updates that can still be
        // claimed reach this line.
        mListData.set(pos, question);
        notifyDataSetChanged();
        return -1;
    }

    public void removeItem(int position) {
        // Positions out of range are ignored, including the -1 that updateItem returns, so
        // updateItem's result can be passed straight in.
        if (position >= 0 && position < getCount()) {
            mListData.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan comparing getId() with ==; the first match wins and -1 means absent, which
     * hasItem and updateItem rely on.
     */
    private int indexOf(QuestionModel question) {
        for (int i = 0; i < getCount(); i++) {
            if (mListData.get(i).getId() == question.getId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        clearMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets the player also call onCompletion, which clears the state a second
        // time to the same effect.
        clearMediaPlayer();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stop tap sets NONE before preparation ends, so in that case the prepared clip is not
        // started.
        if (mState == STATE_PREPARING) {
            mState = STATE_PLAYING;
            mMediaPlayer.start();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        final QuestionModel model = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.question_hard_item, null);

            holder = new ItemHolder();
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

        // Every field is rebound on each call, since a recycled row still shows the previous
        // question.
        displayItem(convertView, model, holder);

        return convertView;
    }

    private void displayItem(final View view, final QuestionModel model, ItemHolder holder) {
        // 图片
        String imageUrl = model.getImageThumbUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            // Visibility is set in both branches because a recycled row may carry the other state.
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            if (model.getImageWidth() > 0) {
                // Keeps the image's aspect ratio at mPicWidth: an 800x600 image with mPicWidth 918
                // gets 600 * 918 / 800 = 688 px, and the float cast keeps the division from
                // truncating early.
                params.height = (int) ((float) model.getImageHeight() * mPicWidth / model.getImageWidth());
            } else {
                params.height = ViewUtils.dp2px(mContext, 110);
            }
            holder.imageView.setLayoutParams(params);
            mImageLoader.displayImage(imageUrl, new ImageViewAware(holder.imageView, false), mImageOptions);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PicViewActivity.gotoPicViewActivity((Activity) mContext, model.getId(), model.getToken(), model.getImageUrl(), true, true, !model.isCanClaim(), model.isAppoint(), model.isVoice());
                }
            });
        }

        holder.subjectView.setImageResource(SubjectProvider.generateSubjectResId(model.getSubjectId()));
        holder.titleView.setText(model.getSubjectName() + "-" + model.getGradeStr());

        // 文字
        String text = model.getText();
        if (TextUtils.isEmpty(text)) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(text);
        }

        holder.typeView.setText(model.getType() == 1 ? "只给思路" : "要给详解");
        holder.timeView.setText(model.getTime());
        holder.priceView.setText(model.getPriceStr() + "元");
        // The reward icon appears on the right only when getPlatformPrice() is positive; passing 0
        // clears an icon left over from a recycled row.
        holder.priceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_icon_price, 0, model.getPlatformPrice() > 0 ? R.drawable.question_icon_reward : 0, 0);
        holder.pointView.setText(model.getPoint() + "积分");

        // 语音
        final String audioUrl = model.getAudioUrl();
        if (TextUtils.isEmpty(audioUrl)) {
            holder.audioLayout.setVisibility(View.GONE);
        } else {
            holder.audioLayout.setVisibility(View.VISIBLE);
            // A card shows pause when its URL equals the active one and the state is PREPARING or
            // PLAYING, so cards that share a URL change together.
            boolean isActive = mState != STATE_NONE && audioUrl.equals(mPlayingAudioUrl);
            holder.audioIconView.setImageResource(isActive ? R.drawable.question_audio_pause : R.drawable.question_audio_play);

            int audioLength = model.getAudioLength();
            if (audioLength > 0) {
                holder.audioLengthView.setVisibility(View.VISIBLE);
                // For example, 15 shows as 15''; a length of zero or less hides the label.
                holder.audioLengthView.setText(audioLength + "''");
            } else {
                holder.audioLengthView.setVisibility(View.GONE);
            }

            holder.audioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("DYJ", "Play Audio: " + audioUrl);
                    // A tap on the active clip pauses it and clears the state. Any other tap loads
                    // the new URL, including a tap on the same clip after it ended, and the
                    // thread's reset() stops whatever was playing.
                    if (mState != STATE_NONE && audioUrl.equals(mPlayingAudioUrl)) {
                        mState = STATE_NONE;
                        mPlayingAudioUrl = null;
                        mMediaPlayer.pause();
                    } else {
                        mState = STATE_PREPARING;
                        mPlayingAudioUrl = audioUrl;
                        new PlayAudioThread(audioUrl).start();
                    }
                    // Redraws so the old card returns to the play icon and the tapped card shows
                    // pause.
                    notifyDataSetChanged();
                }
            });
        }

        // 标签
        holder.tagsLayout.removeAllViews();
        // The row was emptied just above because a recycled view still holds the previous
        // question's tags; empty tag strings add nothing.
        for (String tag : model.getTagList()) {
            if (!TextUtils.isEmpty(tag)) {
                View tagLayout = LayoutInflater.from(mContext).inflate(R.layout.question_tag, null);
                TextView tagView = (TextView) tagLayout.findViewById(R.id.question_tag);
                tagView.setTextColor(mContext.getResources().getColor(tag.equals("首单") || tag.equals("悬赏") ? R.color.public_ab : R.color.question_push_item_hint));
                tagView.setText(tag);
                holder.tagsLayout.addView(tagLayout);
            }
        }

        // 认领
        if (mDisplayClaimBtn && model.isCanClaim()) {
            // Shown only when the adapter allows claiming and the question can still be claimed;
            // the listener is set on each bind so it captures this card's model.
            holder.claimBtnLayout.setVisibility(View.VISIBLE);
            holder.claimBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedQuestion = model;
                    // The card root and the voice flag go to the time panel, which answers through
                    // onSelectTime.
                    mQuestionUtil.displayQuestionTimePanel(mContext, view, model.isVoice(), PushQuestionListAdapter.this);
                }
            });
        } else {
            holder.claimBtnLayout.setVisibility(View.GONE);
        }
    }

    class ItemHolder {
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
    }

    /**
     * Touches only the adapter state and redraws; it makes no call on the player.
     */
    public void clearMediaPlayer() {
        mPlayingAudioUrl = null;
        mState = STATE_NONE;
        notifyDataSetChanged();
    }

    /**
     * prepare() blocks while the clip loads, so it runs on its own thread. Locking on the player
     * makes quick successive taps prepare one after another rather than at the same time.
     */
    class PlayAudioThread extends Thread {
        private String audioUrl;

        public PlayAudioThread(String url) {
            audioUrl = url;
        }

        @Override
        public void run() {
            synchronized (mMediaPlayer) {
                // reset() returns the player to idle, so setDataSource is accepted from any
                // earlier state, playing or paused included.
                mMediaPlayer.reset();
                try {
                    mMediaPlayer.setDataSource(audioUrl);
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    Logger.e("DYJ", "Play Audio Exception", e);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure is ignored once the user has moved to another clip or
                            // stopped, so the newer state is not cleared.
                            if (!audioUrl.equals(mPlayingAudioUrl)) {
                                return;
                            }
                            clearMediaPlayer();
                            ToastUtil.show("语音播放失败，请检查网络");
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSelectTime(int wantTime) {
        CustomProgressDialog.showProgressDialog(mContext, false, "正在请求");
        // wantTime is the choice made in the panel; the three message codes route the outcome to
        // mHandler.
        DayiWorkshopApplication.apiCenter.claimQuestion(mSelectedQuestion.getId(), mSelectedQuestion.getToken(), 0, 0, wantTime, mHandler, MSG_SUCCESS, MSG_FAIL, MSG_NEED_UPDATE);
    }
}
