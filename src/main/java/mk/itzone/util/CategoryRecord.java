/*
 * Holds one category row's values. The five-argument constructor fills every field except
 * quiz_count, so quiz_count stays 0 until setQuiz_count is called. Every field can also be read
 * and changed through its getter and setter, and modified_on is kept as text.
 */
package mk.itzone.util;

/**
 * One category with one name column and the number of its quizzes. The no-arg constructor leaves
 * the numbers at 0 and the strings null.
 */
public class CategoryRecord {
	int id;

	int global_id;

	String name;

	String group;

	String modified_on;

	long quiz_count;

	public CategoryRecord() {
		super();
	}

	/**
	 * quiz_count is not a parameter here, so it keeps its default of 0.
	 */
	public CategoryRecord(int id, int global_id, String name, String group,
			String modified_on) {
		super();
		this.id = id;
		this.global_id = global_id;
		this.name = name;
		this.group = group;
		this.modified_on = modified_on;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGlobal_id() {
		return global_id;
	}

	public void setGlobal_id(int global_id) {
		this.global_id = global_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getModified_on() {
		return modified_on;
	}

	public void setModified_on(String modified_on) {
		this.modified_on = modified_on;
	}

	public long getQuiz_count() {
		return quiz_count;
	}

	public void setQuiz_count(long quiz_count) {
		this.quiz_count = quiz_count;
	}

}
