/*
 * Category record carrying the name_pl, name_en, group_pl and group_en strings;
 * QuizRecordDAO.createCategoryRecord writes the names together with the inherited global_id and
 * modified_on.
 */
package mk.itzone.util;

public class CategoryRecordForInsert extends CategoryRecord {

	String group_en;

	String group_pl;

	String name_pl;

	String name_en;

	public CategoryRecordForInsert() {
		super();
	}

	/**
	 * Prints only the four fields declared here, not the inherited ones.
	 */
	@Override
	public String toString() {
		return "CategoryRecordForInsert [" + "group_pl=" + group_pl
				+ ", group_en=" + group_en + ", name_pl=" + name_pl
				+ ", name_en=" + name_en + "]";
	}

	public String getGroup_pl() {
		return group_pl;
	}

	public void setGroup_pl(String group_pl) {
		this.group_pl = group_pl;
	}

	public String getGroup_en() {
		return group_en;
	}

	public void setGroup_en(String group_en) {
		this.group_en = group_en;
	}

	/**
	 * Fills the inherited id, global_id and modified_on plus both names; both group fields stay
	 * null until their setters are called.
	 */
	public CategoryRecordForInsert(int id, int global_id, String name_pl,
			String name_en, String modified_on) {
		super();
		this.id = id;
		this.global_id = global_id;
		this.name_pl = name_pl;
		this.name_en = name_en;

		this.modified_on = modified_on;
	}

	public String getName_pl() {
		return name_pl;
	}

	public void setName_pl(String name_pl) {
		this.name_pl = name_pl;
	}

	public String getName_en() {
		return name_en;
	}

	public void setName_en(String name_en) {
		this.name_en = name_en;
	}

}
