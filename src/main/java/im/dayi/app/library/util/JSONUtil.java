/*
 * Static helpers convert between strings and fastjson JSONArray or JSONObject values. Every
 * conversion catches any exception and rethrows a plain checked Exception with the same message,
 * so callers handle one failure type.
 */
package im.dayi.app.library.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * <pre>
 * Description: JSON工具类
 * </pre>
 */

public class JSONUtil
{
	/**
	 * <pre>
	 * Description: JSONArray转字符串
	 * </pre>
	 */
	public static String toJSONString(JSONArray jsonArray) throws Exception
	{
		try
		{
			// A null array throws inside the try, so it surfaces as the generic exception rather
			// than a NullPointerException.
			return jsonArray.toString();
		}
		catch (Exception exception)
		{
			throw new Exception("JSON Exception.");
		}
	}

	/**
	 * <pre>
	 * Description: JSONObject转字符串
	 * </pre>
	 */
	public static String toJSONString(JSONObject jsonObject) throws Exception
	{
		try
		{
			return jsonObject.toString();
		}
		catch (Exception exception)
		{
			throw new Exception("JSON Exception.");
		}
	}

	/**
	 * <pre>
	 * Description: 字符串转JSONArray
	 * </pre>
	 */
	public static JSONArray toJSONArray(String string) throws Exception
	{
		try
		{
			return JSONArray.parseArray(string);
		}
		catch (Exception exception)
		{
			throw new Exception("JSON Exception.");
		}
	}

	/**
	 * <pre>
	 * Description: 字符串转JSONObject
	 * </pre>
	 */
	public static JSONObject toJSONObject(String string) throws Exception
	{
		try
		{
			JSONObject jsonObject = JSONObject.parseObject(string);
			// When parsing yields null, an empty object is returned instead, so callers never
			// receive null here.
			return jsonObject == null ? new JSONObject() : jsonObject;
		}
		catch (Exception exception)
		{
			throw new Exception("JSON Exception.");
		}
	}

	/**
	 * <pre>
	 * Description: 判断JSONArray是否为空
	 * </pre>
	 */
	public static boolean isEmpty(JSONArray jsonArray)
	{
		// Null and zero-size arrays both count as empty.
		return jsonArray == null || jsonArray.size() == 0;
	}
}
