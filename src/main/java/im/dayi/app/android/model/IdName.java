package im.dayi.app.android.model;

/**
 * An id and a name, filled by Gson (schools, districts).
 */
public class IdName {
	public int id;
	public String name;
}
