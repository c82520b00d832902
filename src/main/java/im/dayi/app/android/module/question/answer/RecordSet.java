/*
 * Binds one recorded audio clip, its path and length, to a row made of a container, a play button,
 * a duration label and a delete button. displayAudio shows the row only when a path is set, and
 * copying another RecordSet's clip lets a caller shift clips between rows. Play goes to a shared
 * AudioPlayer. Delete stops that player if it is playing this clip, then hands the row index to
 * the callback, which decides what to remove.
 */
package im.dayi.app.android.module.question.answer;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevia.android.common.audio.AudioPlayer;

import im.dayi.app.library.util.MathUtil;

import java.io.File;

public class RecordSet implements View.OnClickListener {

	/**
	 * Identifies this row to DeleteRecordCallback. It is fixed at construction.
	 */
	private int index;
	public RelativeLayout parentLayout;
	public ImageView playView;
	public TextView timeView;
	public ImageView delView;
	public String recordPath;
	public float recordLength;
	private AudioPlayer mAudioPlayer;
	private DeleteRecordCallback mCallback;

	
	public RecordSet(int index, RelativeLayout parentLayout,
			ImageView playView, TextView timeView, ImageView delView, AudioPlayer player,
			DeleteRecordCallback callback) {
		this.index = index;
		this.parentLayout = parentLayout;
		this.playView = playView;
		this.timeView = timeView;
		this.delView = delView;
		mAudioPlayer = player;
		mCallback = callback;
	}
	
	public void displayAudio(String path, float length) {
		recordPath = path;
		recordLength = length;
		// A null or empty path hides the whole row.
		if (hasRecord()) {
			parentLayout.setVisibility(View.VISIBLE);
			timeView.setText("时长：" + MathUtil.formatFloat(length, 1) + "\"");
			
			//给提问的录音文件加播放事件
			playView.setOnClickListener(this);
			delView.setOnClickListener(this);
		} else {
			parentLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null set clears this row.
	 */
	public void displayAudio(RecordSet set) {
		if (set != null) {
			displayAudio(set.recordPath, set.recordLength);
		} else {
			clear();
		}
	}
	
	public void clear() {
		// Resets the length to 0 and hides the row, since an empty path fails hasRecord.
		displayAudio(null, 0);
	}
	
	public boolean hasRecord() {
		return !TextUtils.isEmpty(recordPath);
	}

	@Override
	public void onClick(View v) {
		if (v == playView) {
			if (!TextUtils.isEmpty(recordPath)) {
				mAudioPlayer.play(recordPath);
			}
		} else if (v == delView) {
			// Playback is stopped only when the player is on this row's own file, so another clip
			// that is playing keeps going.
			if (mAudioPlayer != null && mAudioPlayer.isPlayingSpecificAudio(recordPath)) {
				// 停止其正在播放的音频
				mAudioPlayer.stop();
			}
			if (mCallback != null) {
				// The row does not clear itself; the callback must call clear or displayAudio.
				mCallback.onDeleteRecord(index);
			}
		}
	}
	
	public interface DeleteRecordCallback {
		public void onDeleteRecord(int index);
	}
	
	/**
	 * Returns null when the path is empty or no file exists there.
	 */
	public File getRecordFile() {
		if (!TextUtils.isEmpty(recordPath)) {
			File recordFile = new File(recordPath);
			if (recordFile != null && recordFile.exists()) {
				return recordFile;
			}
		}
		return null;
	}
	
	public String getRecordPath() {
		return recordPath;
	}
	
	public int getRecordLength() {
		// The cast drops the fraction, so 3.9 seconds becomes 3.
		return (int)recordLength;
	}
}
