/*
 * Carries the values of one quiz before it is inserted. global_id and category_id come from
 * QuizRecord, and this class adds both language names, the image url and the image bytes, each set
 * separately through setters. toString lists the ids, names and url, but not image_data, so a
 * printed record never includes the byte array.
 */
package mk.itzone.util;

/**
 * Adds both language names, the image url and the downloaded image bytes to a QuizRecord.
 */
public class QuizRecordForInsert extends QuizRecord {

	String name_pl;

	String name_en;

	String image_url;

	/**
	 * Holds whatever array the setter was given; the setter stores the reference and makes no
	 * copy.
	 */
	byte[] image_data;

	public QuizRecordForInsert() {
		super();
	}

	@Override
	public String toString() {
		return "QuizRecordForInsert [global_id=" + global_id + ", name_pl="
				+ name_pl + ", name_en=" + name_en + ", image_url=" + image_url
				+ ", category_id=" + category_id + "]";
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

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public byte[] getImage_data() {
		return image_data;
	}

	public void setImage_data(byte[] image_data) {
		this.image_data = image_data;
	}

}
