/*
 * Holds one list of quiz records and one of category records in the insert forms read by
 * QuizRecordDAO; both stay null until set, and the getters hand back the stored list objects
 * themselves.
 */
package mk.itzone.util;

import java.util.ArrayList;

public class QuizDatabaseForInsert {

	ArrayList<QuizRecordForInsert> quizRecordsForInsert;

	ArrayList<CategoryRecordForInsert> categoryRecordsForInsert;

	public ArrayList<QuizRecordForInsert> getQuizRecordsForInsert() {
		return quizRecordsForInsert;
	}

	public void setQuizRecordsForInsert(
			ArrayList<QuizRecordForInsert> quizRecordsForInsert) {
		this.quizRecordsForInsert = quizRecordsForInsert;
	}

	public ArrayList<CategoryRecordForInsert> getCategoryRecordsForInsert() {
		return categoryRecordsForInsert;
	}

	public void setCategoryRecordsForInsert(
			ArrayList<CategoryRecordForInsert> categoryRecordsForInsert) {
		this.categoryRecordsForInsert = categoryRecordsForInsert;
	}

}
