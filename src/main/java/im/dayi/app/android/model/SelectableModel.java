/*
 * Base holder of a selection flag that subclasses can read directly.
 */
package im.dayi.app.android.model;

public class SelectableModel {
	protected boolean isSelected;

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
