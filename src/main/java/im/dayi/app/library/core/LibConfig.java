package im.dayi.app.library.core;

/**
 * <pre>
 * Description: library的常量配置
 * </pre>
 */

public class LibConfig
{
	/** DYJ log的tag */
	public static final String LOG = "DYJ";
}
