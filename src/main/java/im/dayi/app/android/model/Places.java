/*
 * Serializable top level of a place list, holding its Cities.
 */
package im.dayi.app.android.model;

import java.io.Serializable;
import java.util.List;

public class Places implements Serializable{
	public int id;
	public String name;
	public List<Cities> cities;
}
