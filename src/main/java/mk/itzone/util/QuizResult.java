/*
 * Plain holder of one result: points and seconds as ints, and modified_on as text. The
 * seven-argument constructor fills every field at once, while the no-arg constructor leaves all of
 * them at their defaults for the setters to fill. toString prints every field, including id, which
 * has no getter or setter here.
 */
package mk.itzone.util;

/**
 * One stored result. key is the device's unique key; the results table keeps one row per key.
 */
public class QuizResult {
	long id;

	long global_id;

	String key;

	String username;

	int points;

	/**
	 * Whole seconds; the class does no unit conversion.
	 */
	int seconds;

	String modified_on;

	public QuizResult() {
		super();
	}

	public QuizResult(long id, long global_id, String key, String username,
			int points, int seconds, String modified_on) {
		super();
		this.id = id;
		this.global_id = global_id;
		this.key = key;
		this.username = username;
		this.points = points;
		this.seconds = seconds;
		this.modified_on = modified_on;
	}

	@Override
	public String toString() {
		// All seven fields are printed in declaration order, so this output can be compared field
		// by field with the constructor call.
		return "QuizResult [id=" + id + ", global_id=" + global_id + ", key="
				+ key + ", username=" + username + ", points=" + points
				+ ", seconds=" + seconds + ", modified_on=" + modified_on + "]";
	}

	public long getGlobal_id() {
		return global_id;
	}

	public void setGlobal_id(long global_id) {
		this.global_id = global_id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getModified_on() {
		return modified_on;
	}

	public void setModified_on(String modified_on) {
		this.modified_on = modified_on;
	}

}
