/*
 * Backs a list of conversation entries under a question: each row shows the poster's portrait,
 * name and time, plus an optional picture, text and audio clip, and the first row also shows the
 * question's tags. Rows are recycled through ItemHolder, so displayItem sets the visibility and
 * content of each part on every bind. A single MediaPlayer, passed in by the caller, plays at most
 * one clip at a time. mState and mPlayingAudioUrl record which clip is preparing or playing, every
 * row derives its play or pause icon from them, and each change calls notifyDataSetChanged so the
 * icons are redrawn.
 */
package im.dayi.app.android.module.question.detail;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.minevia.android.common.util.ViewUtils;
import com.minevia.android.common.util.ImageUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.model.ConversationModel;
import im.dayi.app.android.model.QuestionModel;
import im.dayi.app.android.module.image.PicViewActivity;
import im.dayi.app.android.module.student.StudentInfoActivity;
import im.dayi.app.library.util.ToastUtil;

import java.util.List;

public class ConversationListAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Horizontal space in dp taken from the screen width to get the width that conversation
     * pictures are scaled to.
     */
    private final int PIC_WIDTH_MARRGIN = 44;   // 单位：dp

    private Context mContext;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    private DisplayImageOptions mBannerImageOptions;

    private List<ConversationModel> mConversationList;
    private QuestionModel mQuestionModel;

    private int mPicWidth;

    private MediaPlayer mMediaPlayer;
    /**
     * Playback states: NONE means no clip is selected, PREPARING means the player is loading
     * mPlayingAudioUrl, and PLAYING means it has started; PREPARING advances to PLAYING only in
     * onPrepared.
     */
    private final int STATE_NONE = 0;
    private final int STATE_PREPARING = 1;
    private final int STATE_PLAYING = 2;
    private int mState = STATE_NONE;
    /**
     * URL of the clip that is preparing or playing, null in STATE_NONE; each row compares its own
     * URL to it to choose the pause icon.
     */
    private String mPlayingAudioUrl;

    /**
     * The context must be an Activity, because it is cast for the screen width, the student info
     * and picture screens, and the UI-thread error callback. Registering this adapter as the
     * player's completion, error and prepared listener replaces any listeners set on that player
     * before.
     */
    public ConversationListAdapter(Context context, final List<ConversationModel> list, final QuestionModel model, final MediaPlayer player) {
        this.mContext = context;

        this.mImageLoader = ImageLoader.getInstance();
        this.mImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.student_headimg_default, 150);
        this.mBannerImageOptions = ImageUtils.getDisplayImageOptions(R.drawable.question_pic_loading);

        this.mConversationList = list;
        this.mQuestionModel = model;

        // For example, on a 1080 px wide screen where 44 dp converts to 132 px, pictures are laid
        // out 948 px wide.
        this.mPicWidth = ViewUtils.getScreenWidthPixels((Activity) mContext) - ViewUtils.dp2px(mContext, PIC_WIDTH_MARRGIN);

        this.mMediaPlayer = player;
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public int getCount() {
        return mConversationList == null ? 0 : mConversationList.size();
    }

    @Override
    public ConversationModel getItem(int index) {
        // An index outside the list yields a fresh empty model instead of throwing, so getView can
        // bind it without a bounds check.
        return (index >= 0 && index < getCount()) ? mConversationList.get(index) : new ConversationModel();
    }

    @Override
    public long getItemId(int index) {
        // Positions double as ids, so an id does not follow an entry when the list changes.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final ConversationModel model = getItem(index);

        final ItemHolder itemHolder;
        if (convertView == null) {
            // The holder is stored in the view's tag so that recycled rows skip the findViewById
            // lookups below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.conversation_list, null);

            itemHolder = new ItemHolder();
            itemHolder.portraitView = (ImageView) convertView.findViewById(R.id.conversation_list_portrait);
            itemHolder.nameView = (TextView) convertView.findViewById(R.id.conversation_list_name);
            itemHolder.timeView = (TextView) convertView.findViewById(R.id.conversation_list_time);
            itemHolder.imageView = (ImageView) convertView.findViewById(R.id.conversation_list_image);
            itemHolder.audioLayout = (RelativeLayout) convertView.findViewById(R.id.conversation_list_audio_layout);
            itemHolder.audioView = (ImageView) convertView.findViewById(R.id.conversation_list_audio);
            itemHolder.audioLengthView = (TextView) convertView.findViewById(R.id.conversation_list_audio_length);
            itemHolder.textView = (TextView) convertView.findViewById(R.id.conversation_list_text);
            itemHolder.tagsLayout = (LinearLayout) convertView.findViewById(R.id.conversation_list_tags);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        displayItem(index, itemHolder, model);

        return convertView;
    }

    private void displayItem(final int index, final ItemHolder holder, final ConversationModel model) {
        // 头像
        mImageLoader.displayImage(model.getUserPortrait(), new ImageViewAware(holder.portraitView, false), mImageOptions);
        // Only entries whose getSrc() is 1 open the student info screen on a portrait tap; the
        // else branch clears any listener left on a recycled row.
        if (model.getSrc() == 1) {
            // 查看学生信息
            holder.portraitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StudentInfoActivity.gotoStudentInfoActivity((Activity) mContext, model.getUserId());
                }
            });
        } else {
            holder.portraitView.setOnClickListener(null);
        }

        // 昵称
        holder.nameView.setText(model.getUserName());
        // 时间
        holder.timeView.setText(model.getTime());

        // 图片
        final String imageUrl = model.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);

            // 图片高度
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            // Height keeps the picture's aspect ratio at width mPicWidth: an 800x600 picture with
            // mPicWidth 948 gets 600*948/800 = 711. A width of zero or less would divide by zero,
            // so such rows fall back to 110 dp.
            if (model.getImageWidth() > 0) {
                params.height = (int) ((float) model.getImageHeight() * mPicWidth / model.getImageWidth());
            } else {
                params.height = ViewUtils.dp2px(mContext, 110);
            }
            holder.imageView.setLayoutParams(params);
            // 图片
            mImageLoader.displayImage(imageUrl, new ImageViewAware(holder.imageView, false), mBannerImageOptions);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PicViewActivity.gotoPicViewActivity((Activity) mContext, imageUrl);
                }
            });
        }

        // 文字
        String text = model.getText();
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(text);
        }

        // 录音
        final String audioUrl = model.getAudioUrl();
        if (TextUtils.isEmpty(audioUrl)) {
            holder.audioLayout.setVisibility(View.GONE);
        } else {
            holder.audioLayout.setVisibility(View.VISIBLE);
            // 播放图标
            if (mState == STATE_NONE || !audioUrl.equals(mPlayingAudioUrl)) {
                holder.audioView.setImageResource(R.drawable.question_audio_play);
            } else {
                holder.audioView.setImageResource(R.drawable.question_audio_pause);
            }

            // 时长
            int audioLength = model.getAudioLength();
            if (audioLength > 0) {
                holder.audioLengthView.setVisibility(View.VISIBLE);
                // For example, a length of 15 is shown as 15''.
                holder.audioLengthView.setText(audioLength + "''");
            } else {
                holder.audioLengthView.setVisibility(View.GONE);
            }
            // 播放录音
            holder.audioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d("DYJ", "Play Audio: " + audioUrl);
                    // Tapping a clip that is not the selected one starts it, even while another
                    // clip plays, because PlayAudioThread resets the player first; tapping the
                    // selected clip stops it.
                    if (mState == STATE_NONE || !audioUrl.equals(mPlayingAudioUrl)) {
                        // Start
                        mState = STATE_PREPARING;
                        mPlayingAudioUrl = audioUrl;
                        // The clip is prepared asynchronously on the UI thread, so loading the URL
                        // does not block it and only one thread operates the player.
                        new PlayAudioThread(audioUrl).run();
                    } else {
                        // Pause
                        if (mState == STATE_PLAYING) {
                            // Only a started player is paused; if the clip is still preparing,
                            // setting the state to none is enough, because onPrepared then skips
                            // start().
                            mMediaPlayer.pause();
                        }
                        mState = STATE_NONE;
                        mPlayingAudioUrl = null;
                    }
                    // Redraws every row so each play or pause icon matches the new state.
                    notifyDataSetChanged();
                }
            });
        }

        // 标签
        if (index == 0) {
            holder.tagsLayout.setVisibility(View.VISIBLE);
            List<String> list = mQuestionModel.getTagList();
            holder.tagsLayout.removeAllViews();
            for (String tag : list) {
                if (!TextUtils.isEmpty(tag)) {
                    View tagView = LayoutInflater.from(mContext).inflate(R.layout.question_tag, null);
                    TextView tagTextView = (TextView) tagView.findViewById(R.id.question_tag);
                    // The two tags named here get the public_ab color; every other tag gets the
                    // hint color.
                    tagTextView.setTextColor(mContext.getResources().getColor((tag.equals("首单") || tag.equals("悬赏")) ? R.color.public_ab : R.color.question_push_item_hint));
                    tagTextView.setText(tag);
                    holder.tagsLayout.addView(tagView);
                }
            }
        } else {
            holder.tagsLayout.setVisibility(View.GONE);
        }
    }

    // 播放音频
    class PlayAudioThread extends Thread {
        private String audioUrl;

        public PlayAudioThread(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        @Override
        public void run() {
            // reset() returns the player to its idle state, which setDataSource requires no matter
            // what state the previous clip left it in.
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(audioUrl);
                // prepareAsync returns at once; playback begins in onPrepared when loading
                // finishes, or onError clears the state.
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                Logger.e("DYJ", "Play Audio Exception", e);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearMediaPlayer();
                        ToastUtil.show("语音播放失败，请检查网络");
                    }
                });
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a clip finishes, its row's icon returns to play.
        clearMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        clearMediaPlayer();
        // Returning false makes MediaPlayer also call onCompletion, which clears the same state
        // again and only triggers another redraw.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This check skips start() when the clip was deselected by a tap or cleared while it was
        // still loading.
        if (mState == STATE_PREPARING) {
            mState = STATE_PLAYING;
            mMediaPlayer.start();
        }
    }

    /**
     * Deselects any clip and redraws the rows; it does not stop or reset the player itself.
     */
    public void clearMediaPlayer() {
        mPlayingAudioUrl = null;
        mState = STATE_NONE;
        notifyDataSetChanged();
    }


    /**
     * Views of one row, cached in the row's tag by getView.
     */
    class ItemHolder {
        ImageView portraitView;
        TextView nameView;
        TextView timeView;
        ImageView imageView;
        RelativeLayout audioLayout;
        ImageView audioView;
        TextView audioLengthView;
        TextView textView;
        LinearLayout tagsLayout;
    }

}
