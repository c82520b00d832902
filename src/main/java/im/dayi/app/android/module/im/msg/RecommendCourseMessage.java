/*
 * Carries a recommended course (title, digest, extra text, image URL, target URL and optional user
 * info) as Rong message content. It is encoded as UTF-8 JSON for sending and rebuilt from those
 * bytes on receipt. It can also be written to and read from a Parcel, so it can travel inside an
 * Intent.
 */
package im.dayi.app.android.module.im.msg;

import android.os.Parcel;

import com.anchorer.lib.util.Logger;
import com.sea_monster.common.e;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

@MessageTag(flag = 3, value = "dayi:recommendCourse")
public class RecommendCourseMessage extends MessageContent {
	/**
	 * Android uses this to rebuild instances from a Parcel, for example the "message" extra that
	 * the input provider reads.
	 */
	public static final Creator<RecommendCourseMessage> CREATOR = new Creator<RecommendCourseMessage>() {
		@Override
		public RecommendCourseMessage createFromParcel(Parcel source) {
			return new RecommendCourseMessage(source);
		}

		@Override
		public RecommendCourseMessage[] newArray(int size) {
			return new RecommendCourseMessage[size];
		}
	};
	private final String FIELD_TITLE = "title";
	/**
	 * The digest is stored under the JSON key "content", the image URL under "imageUri" and the
	 * target URL under "url".
	 */
	private final String FIELD_DIGEST = "content";
	private final String FIELD_EXTRA = "extra";
	private final String FIELD_IMAGE_URL = "imageUri";
	private final String FIELD_TARGET_URL = "url";
	private String title;
	private String digest;
	private String extra;
	private String imageURL;
	private String url;

	public RecommendCourseMessage() {
	}

	/**
	 * Reads the five strings and then the user info in the same order that writeToParcel writes
	 * them; changing one order without the other shifts every field.
	 */
	public RecommendCourseMessage(Parcel in) {
		this.setTitle(e.readFromParcel(in));
		this.setDigest(e.readFromParcel(in));
		this.setExtra(e.readFromParcel(in));
		this.setImageUrl(e.readFromParcel(in));
		this.setTargetUrl(e.readFromParcel(in));

		this.setUserInfo(e.readFromParcel(in, UserInfo.class));
	}

	public RecommendCourseMessage(byte[] data) {
		super(data);
		String jsonStr = null;

		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.e("DYJ", "RecommendCourseMessage constructor Exception", e);
		}
		// If the bytes could not be decoded, jsonStr is still null here, this block throws, and
		// the exception is caught, leaving every field null.
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// optString yields an empty string for a missing key, so a field that encode left out
			// comes back as "" rather than null.
			this.title = jsonObj.optString(FIELD_TITLE);
			this.digest = jsonObj.optString(FIELD_DIGEST);
			this.extra = jsonObj.optString(FIELD_EXTRA);
			this.imageURL = jsonObj.optString(FIELD_IMAGE_URL);
			this.url = jsonObj.optString(FIELD_TARGET_URL);

			// User info is set only when a "user" key is present.
			if (jsonObj.has("user")) {
				setUserInfo(parseJsonToUserInfo(jsonObj.optJSONObject("user")));
			}
		} catch (Exception e) {
			Logger.e("DYJ", "RecommendCourseMessage constructor Exception", e);
		}

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		e.writeToParcel(dest, this.title);
		e.writeToParcel(dest, this.digest);
		e.writeToParcel(dest, this.extra);
		e.writeToParcel(dest, this.imageURL);
		e.writeToParcel(dest, this.url);

		e.writeToParcel(dest, getUserInfo());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public byte[] encode() {
		// Returns null if building or encoding the JSON fails; the error is logged.
		byte[] data = null;

		try {
			JSONObject jsonObj = new JSONObject();
			// JSONObject.put with a null value removes the key, so null fields are left out of the
			// encoded JSON.
			jsonObj.put(FIELD_TITLE, title);
			jsonObj.put(FIELD_DIGEST, digest);
			jsonObj.put(FIELD_EXTRA, extra);
			jsonObj.put(FIELD_IMAGE_URL, this.imageURL);
			jsonObj.put(FIELD_TARGET_URL, this.url);

			JSONObject jsonUserObj = getJSONUserInfo();
			if (jsonUserObj != null) {
				jsonObj.putOpt("user", jsonUserObj);
			}

			data = jsonObj.toString().getBytes("UTF-8");

		} catch (Exception e) {
			Logger.e("DYJ", "RecommendCourseMessage encode Exception", e);
		}


		return data;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getImageUrl() {
		return imageURL;
	}

	public void setImageUrl(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getTargetUrl() {
		return url;
	}

	public void setTargetUrl(String url) {
		this.url = url;
	}
}
