/*
 * Uploads up to two picture files and three audio files to Qiniu in two stages. uploadPrestore
 * sends the file names to the app's API, which returns an upload token and a map from file name to
 * storage key. upload then puts the files one at a time through the shared CustomUploadManager
 * instance. Picture and audio keys are gathered into static JSON arrays while the prestore reply
 * is handled, and are handed to the callback when the last file succeeds. Failures go to the
 * callback's prestore-fail or upload-fail method, and a null callback receives nothing.
 */
package im.dayi.app.android.manager.qiniu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.minevia.android.common.web.CommonResponse;
import com.minevia.android.common.web.CommonResponseHandler;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.library.module.qiniu.CustomUploadCallback;
import im.dayi.app.library.util.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadUtil
{

	/**
	 * Any of the five files may be null and is then skipped everywhere. Names are listed in a
	 * fixed order: pPicBipFile, pPicSipFile, then the three audio files. For example, passing only
	 * pPicBipFile "a.jpg" and pAudioFirst "b.amr" sends ["a.jpg","b.amr"].
	 */
	public static void uploadPrestore(final File pPicBipFile, final File pPicSipFile, final File pAudioFirst, final File pAudioSecond, final File pAudioThird, final CustomUploadCallback callback)
	{
		JSONArray distList = new JSONArray();
		if (pPicBipFile != null)
		{
			distList.add(pPicBipFile.getName());
		}
		if (pPicSipFile != null)
		{
			distList.add(pPicSipFile.getName());
		}
		if (pAudioFirst != null)
		{
			distList.add(pAudioFirst.getName());
		}
		if (pAudioSecond != null)
		{
			distList.add(pAudioSecond.getName());
		}
		if (pAudioThird != null)
		{
			distList.add(pAudioThird.getName());
		}
		CommonResponseHandler handler = new CommonResponseHandler("UploadPrestore", true)
		{
			@Override
			public void onFailure()
			{
				onUploadPrestoreFail(callback);
			}

			@Override
			public void onSuccess(CommonResponse response)
			{
				// Every failure falls through to onUploadPrestoreFail: no response, not succeeded,
				// no "keys" object, or an exception.
				if (response != null)
				{
					Logger.d("DYJ", "UploadPrestore Result: " + response);
					if (response.isSucceed())
					{
						try
						{
							// The response data must hold "token" and "keys". "keys" is read as
							// text and parsed into an object that maps each file name to its
							// storage key, e.g. {"a.jpg":"k1","b.amr":"k2"}.
							JSONObject resData = JSONUtil.toJSONObject(response.getData());
							String token = resData.getString("token");
							JSONObject keysObject = JSONUtil.toJSONObject(resData.getString("keys"));
							if (keysObject != null)
							{
								List<File> files = new ArrayList<File>();
								List<String> keys = new ArrayList<String>();
								// The key arrays are static, so each successful prestore resets
								// them here. upload then keeps the arrays as they stand when it
								// starts and reports those when the last file finishes.
								clearKeyArray();
								if (pPicBipFile != null)
								{
									files.add(pPicBipFile);
									// A name that is absent from the keys object yields a null
									// key, which is still added to both lists.
									String key = keysObject.getString(pPicBipFile.getName());
									keys.add(key);
									addPicKeyToArray(key);
								}
								if (pPicSipFile != null)
								{
									files.add(pPicSipFile);
									String key = keysObject.getString(pPicSipFile.getName());
									keys.add(key);
									addPicKeyToArray(key);
								}
								if (pAudioFirst != null)
								{
									files.add(pAudioFirst);
									String key = keysObject.getString(pAudioFirst.getName());
									keys.add(key);
									addAudioKeyToArray(key);
								}
								if (pAudioSecond != null)
								{
									files.add(pAudioSecond);
									String key = keysObject.getString(pAudioSecond.getName());
									keys.add(key);
									addAudioKeyToArray(key);
								}
								if (pAudioThird != null)
								{
									files.add(pAudioThird);
									String key = keysObject.getString(pAudioThird.getName());
									keys.add(key);
									addAudioKeyToArray(key);
								}
								// files and keys are filled in the same order, so index i of one
								// pairs with index i of the other. The return skips the failure
								// call below.
								upload(files, keys, token, callback);
								return;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				// Reached on a null response, an unsuccessful response, a missing keys object, or
				// any exception while reading the data.
				onUploadPrestoreFail(callback);
			}
		};
		DayiWorkshopApplication.apiCenter.uploadPrestore(distList.toString(), handler);
	}

	/**
	 * Stays null until the first picture key is added, so a prestore without picture files passes
	 * null to onUploadComplete.
	 */
	static JSONArray mUploadPicKeyArray = null;

	static JSONArray mUploadAudioKeyArray = null;

	static void clearKeyArray()
	{
		mUploadPicKeyArray = null;
		mUploadAudioKeyArray = null;
	}

	static void addPicKeyToArray(String key)
	{
		if (mUploadPicKeyArray == null)
		{
			mUploadPicKeyArray = new JSONArray();
		}
		mUploadPicKeyArray.add(key);
	}

	static void addAudioKeyToArray(String key)
	{
		if (mUploadAudioKeyArray == null)
		{
			mUploadAudioKeyArray = new JSONArray();
		}
		mUploadAudioKeyArray.add(key);
	}

	/**
	 * Uploads strictly in sequence: each successful completion starts the next file. For a count
	 * of 3, index 0 goes first, its completion moves to 1, and so on; completion at index 2 (count
	 * - 1) reports success. Empty lists pass the size check, and files.get(0) then throws
	 * IndexOutOfBoundsException.
	 */
	public static void upload(final List<File> files, final List<String> keys, final String token, final CustomUploadCallback callback)
	{
		if (files == null)
		{
			Logger.e("DYJ", "Upload Exception: files not exist");
			onUploadFail(callback);
		}
		else if (keys == null)
		{
			Logger.e("DYJ", "Upload Exception: keys not exist");
			onUploadFail(callback);
		}
		else
		{
			if (files.size() != keys.size())
			{
				Logger.e("DYJ", "Upload Exception: files and keys count not equal");
				onUploadFail(callback);
			}
			else
			{
				final int count = files.size();
				Logger.d("DYJ", "Start Upload: Size=" + count);
				final UploadManager manager = CustomUploadManager.getInstance();
				// A one-element array lets the anonymous handler advance the index, because
				// captured locals must be final.
				final int[] currentIndex = new int[] {0};
				// References are taken now, so a later clearKeyArray only resets the static fields
				// and leaves the arrays this upload will report unchanged.
				final JSONArray picKeyArray = mUploadPicKeyArray;
				final JSONArray audioKeyArray = mUploadAudioKeyArray;
				// uploads the files one after another, each completion starts the next one
				UpCompletionHandler handler = new UpCompletionHandler()
				{
					@Override
					public void complete(String key, ResponseInfo info, org.json.JSONObject response)
					{
						if (info.isOK())
						{
							if (currentIndex[0] == count - 1)
							{
								onUploadComplete(callback, picKeyArray, audioKeyArray);
							}
							else
							{
								currentIndex[0] += 1;
								uploadFile(manager, files.get(currentIndex[0]), keys.get(currentIndex[0]), token, this);
							}
						}
						else
						{
							// The first failed file ends the chain, and the remaining files are
							// never uploaded.
							onUploadFail(callback);
						}
					}
				};
				File tempFile = files.get(currentIndex[0]);
				String tempKey = keys.get(currentIndex[0]);
				uploadFile(manager, tempFile, tempKey, token, handler);
			}
		}
	}

	static void uploadFile(UploadManager manager, File file, String key, String token, UpCompletionHandler handler)
	{
		// A null UploadOptions makes Qiniu use its defaults for this put.
		manager.put(file, key, token, handler, null);
	}

	static void onUploadFail(final CustomUploadCallback callback)
	{
		if (callback != null)
		{
			callback.onUploadFail();
		}
	}

	static void onUploadComplete(final CustomUploadCallback callback, final JSONArray pPicKeyArray, final JSONArray pAudioKeyArray)
	{
		if (callback != null)
		{
			callback.onUploadComplete(pPicKeyArray, pAudioKeyArray);
		}
	}

	static void onUploadPrestoreFail(final CustomUploadCallback callback)
	{
		if (callback != null)
		{
			callback.onUploadPrestoreFail();
		}
	}
}
