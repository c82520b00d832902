package im.dayi.app.library.module.qiniu;

import com.alibaba.fastjson.JSONArray;

/**
 * <pre>
 * Description: 自定义的七牛上传回调
 * </pre>
 */

public interface CustomUploadCallback
{
	/**
	 * <pre>
	 * Description: 完成了一次同时上传，回调方法，包含全部上传成功图片的数组，和上传失败的图片的数组
	 * </pre>
	 * @param succeedImageArray 全部上传成功的图片数组
	 * @param failedImageArray 上传失败的图片数组
	 */
	public void onUploadComplete(final JSONArray succeedImageArray, final JSONArray failedImageArray);
	
	/**
	 * <pre>
	 * Description: 上传失败时的回调
	 * </pre>
	 */
	public void onUploadFail();
	
	/**
	 * <pre>
	 * Description: 在找服务器要token时候失败。
	 * </pre>
	 */
	public void onUploadPrestoreFail();
}
