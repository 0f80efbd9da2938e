/*
 * Plain quiz item as read back from the quiz table: QuizRecordDAO builds it from the columns id,
 * global_id, name, category_id and modified_on, in that constructor order.
 */
package mk.itzone.util;

public class QuizRecord {
	int id;

	int global_id;

	String name;

	int category_id;

	/**
	 * Kept as the text stored in the modified_on column; no parsing is done here.
	 */
	String modified_on;

	public QuizRecord() {
		super();
	}

	/**
	 * Prints modified_on before category_id, unlike the constructor order.
	 */
	@Override
	public String toString() {
		return "QuizRecord [id=" + id + ", global_id=" + global_id + ", name="
				+ name + ", modified_on=" + modified_on + ", category_id="
				+ category_id + "]";
	}

	public QuizRecord(int id, int global_id, String name, int category_id,
			String modified_on) {
		super();
		this.id = id;
		this.global_id = global_id;
		this.name = name;
		this.category_id = category_id;
		this.modified_on = modified_on;
	}

	public int getGlobal_id() {
		return global_id;
	}

	public void setGlobal_id(int global_id) {
		this.global_id = global_id;
	}

	public String getModified_on() {
		return modified_on;
	}

	public void setModified_on(String modified_on) {
		this.modified_on = modified_on;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

}
