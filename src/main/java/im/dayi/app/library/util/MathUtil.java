package im.dayi.app.library.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * <pre>
 * Description: 数值工具类
 * </pre>
 */
public class MathUtil
{
	/**
	 * 保留 scale 位小数（四舍五入），如 formatFloat(3.26f, 1) 得 "3.3"
	 */
	public static String formatFloat(float value, int scale)
	{
		return new BigDecimal(Float.toString(value)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
