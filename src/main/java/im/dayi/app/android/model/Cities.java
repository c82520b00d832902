/*
 * Plain data holder for a city and its list of districts.
 */
package im.dayi.app.android.model;

import java.util.List;

public class Cities{
	public int id;
	public String name;
	public List<IdName> districts;
}
