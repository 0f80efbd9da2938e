/*
 * Pairs one quiz record with a flag telling whether it is the correct answer, as held in the four
 * slots of AnwserTab.
 */
package mk.itzone.util;

public class AnwserTabRecord {
	QuizRecord quizRecord;

	boolean correct;

	public QuizRecord getQuizRecord() {
		return quizRecord;
	}

	public void setQuizRecord(QuizRecord quizRecord) {
		this.quizRecord = quizRecord;
	}

	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	public AnwserTabRecord(QuizRecord quizRecord, boolean correct) {
		this.quizRecord = quizRecord;
		this.correct = correct;
	}

}
