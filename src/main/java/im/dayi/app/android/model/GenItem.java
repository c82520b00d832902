/*
 * Serializable item pairing display text with a value, whose type picks plain, number-input or
 * text-input handling; extra is set only by direct assignment.
 */
package im.dayi.app.android.model;

import java.io.Serializable;

public class GenItem implements Serializable {
	public int type;
	public String content;
	public Serializable value;
	public Serializable extra;
	
	public static final int NORMAL = 0;
	public static final int NUMBER_DIALOG = 1; //数字输入
	public static final int TEXT_DIALOG = 2; //文字输入

	/**
	 * Defaults the type to NORMAL.
	 */
	public GenItem(String content, Serializable value) {
		this.type = NORMAL;
		this.content = content;
		this.value = value;
	}

	public GenItem(int type, String content, Serializable value) {
		this.type = type;
		this.content = content;
		this.value = value;
	}
}
