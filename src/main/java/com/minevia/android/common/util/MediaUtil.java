/*
 * Creates file locations for captured photos and recorded audio under the app's media folders,
 * launches the camera, and turns a picked item's content URI back into a file path. startCamera
 * asks setUpPhotoFile for a fresh file and passes it to the camera as the output target. It
 * returns that path so the caller can read the file once the activity result arrives. Problems are
 * logged rather than thrown, so callers get null instead.
 */
package com.minevia.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.anchorer.lib.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MediaUtil {

	/**
	 * Maps a file extension to a media category name: audio, video or photo.
	 */
	private static Map<String, String> extensionTypeMap = new HashMap<String, String>();

	static {
		extensionTypeMap.put("mp3", "audio");
		extensionTypeMap.put("mid", "audio");
		extensionTypeMap.put("midi", "audio");
		extensionTypeMap.put("asf", "audio");
		extensionTypeMap.put("wm", "audio");
		extensionTypeMap.put("wma", "audio");
		extensionTypeMap.put("wmd", "audio");
		extensionTypeMap.put("amr", "audio");
		extensionTypeMap.put("wav", "audio");
		extensionTypeMap.put("3gpp", "audio");
		extensionTypeMap.put("mod", "audio");
		extensionTypeMap.put("mpc", "audio");

		extensionTypeMap.put("fla", "video");
		extensionTypeMap.put("flv", "video");
		extensionTypeMap.put("wav", "video");
		extensionTypeMap.put("wmv", "video");
		extensionTypeMap.put("avi", "video");
		extensionTypeMap.put("rm", "video");
		extensionTypeMap.put("rmvb", "video");
		extensionTypeMap.put("3gp", "video");
		extensionTypeMap.put("mp4", "video");
		extensionTypeMap.put("mov", "video");
		extensionTypeMap.put("swf", "video");
		extensionTypeMap.put("null", "video");

		extensionTypeMap.put("jpg", "photo");
		extensionTypeMap.put("jpeg", "photo");
		extensionTypeMap.put("png", "photo");
		extensionTypeMap.put("bmp", "photo");
		extensionTypeMap.put("gif", "photo");
	}

	/**
	 * Type 2 ends the name with ".high.png", type 3 with ".normal.png", and any other value with
	 * ".png". The folder is created if missing, and null is returned when creating the file fails.
	 */
	public static File setUpPhotoFile(int type)
	{
		File f = new File(FileCache.getFullPath("/dayi.im/medias/image/"));

		if (!f.exists())
		{
			f.mkdirs();
		}

		File image = null;

		String suffix = ".png";

        if (type == 2) {
            suffix = ".high.png";
        } else if (type == 3) {
            suffix = ".normal.png";
        }

		try
		{
			image = ImageFileUtil.createImageFile("DAYI_IMG_", suffix, f);
		} catch (IOException e) {
			Logger.e(
					"DYJ",
					"MediaUtil setUpPhotoFile IOException",
					e);
		}

		return image;
	}

	/**
	 * The name uses a per-second timestamp, so two calls in the same second give the same path.
	 * Only the directory is created here, not the file, and null means the directory couldn't be
	 * made.
	 */
	public static File getOutputMediaFile() {
		File mediaStorageDir = new File(FileCache.getFullPath("/dayi.im/medias/image/"));

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Logger.d(
						"DYJ",
						"failed to create directory");
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile;

		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

	public static String getAudioSavePath() {
		String path = FileCache.getFullPath("/dayi.im/medias/audio/");
		File f = new File(path);

		if (!f.exists()) {
			f.mkdirs();
		}

		// The millisecond timestamp in the name keeps successive recordings apart; the file itself
		// isn't created here.
		path = path + "DAYI_AUDIO_" + StringUtils.getNowTime("yyyyMMdd_HHmmssSSS") + ".amr";

		return path;
	}

	public static String resolveFilePathOnActivityResult(Context context, Intent data) {

		String filePath = null;
		if (data != null) {
			try {
				Uri originalUri = data.getData();
				String[] pathStrs = {MediaStore.Files.FileColumns.DATA};
				// Asks the content provider for the DATA column, which holds a file path. An empty
				// cursor or a missing column throws inside the try, which is logged and gives
				// null.
				Cursor cursor = context.getContentResolver().query(originalUri, pathStrs, null, null, null);
				if (cursor != null) {
					try {
						cursor.moveToFirst();
						filePath = cursor.getString(cursor.getColumnIndex(pathStrs[0]));
					} finally {
						cursor.close();
					}
				}
			} catch (Exception e) {
				Logger.e(
						"DYJ",
						"MediaUtil resolve file path from album Exception",
						e);
			}
		}
		return filePath;
	}

	public static String startCamera(Activity activity, int requestCode) {

		String imgPath = null;
		if (activity != null) {
			try {
				// execute image capture intent.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				takePictureIntent.putExtra("camerasensortype", 2);

				// set auto focus enabled.
				takePictureIntent.putExtra("autofocus", true);

				// disable full screen mode.
				takePictureIntent.putExtra("fullScreen", false);

				// set hide monitor icon.
				takePictureIntent.putExtra("showActionIcons", false);

				// create photo file name.
				File file = MediaUtil.setUpPhotoFile(1);
				// setUpPhotoFile(1) uses the plain ".png" suffix. If it returns null, this call
				// throws and the catch returns null without launching the camera.
				imgPath = file.getAbsolutePath();
				// "output" is the extra the capture intent reads to learn where to save the
				// full-size picture.
				takePictureIntent.putExtra("output", Uri.fromFile(file));

				activity.startActivityForResult(takePictureIntent, requestCode);
			} catch (Exception e) {
				imgPath = null;
				Logger.e(
						"DYJ",
						"MediaUtil startCamera Exception",
						e);
			}
		}
		return imgPath;
	}
}
