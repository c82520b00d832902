/*
 * Lazily builds one shared Qiniu UploadManager. It prefers a configuration whose FileRecorder
 * keeps resumable-upload records in a folder on external storage, and falls back to the default
 * manager when creating that recorder throws IOException. getInstance runs init on first use, and
 * an explicit init call replaces the manager.
 */
package im.dayi.app.android.manager.qiniu;

import android.os.Environment;

import com.anchorer.lib.util.Logger;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.io.IOException;

public class CustomUploadManager
{
	/**
	 * Set only after mUploadManager has been assigned, so getInstance skips init once a manager
	 * exists.
	 */
	private static boolean hasInit = false;
	private static UploadManager mUploadManager;

	public static void init()
	{
		Configuration lConfig = null;
		try
		{
			FileRecorder lRecorder = new FileRecorder(Environment.getExternalStorageDirectory() + File.separator + "/recorder.example/");
			lConfig = new Configuration.Builder().recorder(lRecorder).build();
		}
		catch (IOException e)
		{
			Logger.e("DYJ", "Init Qiniu Configuration Exception", e);
		}
		// fall back to the default configuration when the recorder could not be created
		if (lConfig == null)
		{
			mUploadManager = new UploadManager();
		}
		else
		{
			mUploadManager = new UploadManager(lConfig);
		}
		hasInit = true;
	}

	public static UploadManager getInstance()
	{
		if (!hasInit)
		{
			init();
		}
		return mUploadManager;
	}
}
