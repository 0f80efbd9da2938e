/*
 * Category record with a checked flag that callers set and read.
 */
package mk.itzone.util;

public class Child extends CategoryRecord {

	boolean checked;

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
