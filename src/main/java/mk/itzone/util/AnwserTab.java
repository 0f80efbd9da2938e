/*
 * Holds the four answer choices of one question and the id of the correct one. With shuffle set,
 * the constructor puts the first given record into a random one of four slots and fills the other
 * slots in order through addAnwserTabRecord. Without shuffle, the given array is kept as passed.
 */
package mk.itzone.util;

public class AnwserTab {
	static public int TOP_LEFT = 0;

	static public int TOP_RIGHT = 1;

	static public int BOTTOM_LEFT = 2;

	static public int BOTTOM_RIGHT = 3;

	long id_correct_record;

	AnwserTabRecord[] anwserTabRecords = null;

	public AnwserTab(AnwserTabRecord[] anwserTabRecords,
			long id_correct_record, boolean shuffle) {
		this.id_correct_record = id_correct_record;
		// Shuffle needs at least four records; for example, if the random slot is 2, records 0 to
		// 3 end in slots 2, 0, 1 and 3.
		if (shuffle == true) {
			addAnwserTabRecord(anwserTabRecords[0]);
			addAnwserTabRecord(anwserTabRecords[1]);
			addAnwserTabRecord(anwserTabRecords[2]);
			addAnwserTabRecord(anwserTabRecords[3]);
		} else {
			this.anwserTabRecords = anwserTabRecords;
		}
	}

	public long getId_correct_record() {
		return id_correct_record;
	}

	public void setId_correct_record(long id_correct_record) {
		this.id_correct_record = id_correct_record;
	}

	public AnwserTabRecord[] getAnwserTabRecords() {
		return anwserTabRecords;
	}

	public AnwserTabRecord getAnwserTabRecord(int index) {
		return anwserTabRecords[index];
	}

	public void setAnwserTabRecords(AnwserTabRecord[] anwserTabRecords) {
		this.anwserTabRecords = anwserTabRecords;
	}

	public void addAnwserTabRecord(AnwserTabRecord anwserTabRecord) {
		if (anwserTabRecords != null) {
			for (int i = 0; i < 4; i++) {
				if (anwserTabRecords[i] == null) {
					anwserTabRecords[i] = anwserTabRecord;
					break;
				}
			}
		} else {
			anwserTabRecords = new AnwserTabRecord[4];
			int random_number = (int) (Math.random() * 4);
			anwserTabRecords[random_number] = anwserTabRecord;
		}
	}

}
