/*
 * Describes one change to a stored record: its kind (one of the six constants), its position, and
 * three strings for the dump, decrease and increase data. The class has no setters, so every value
 * is fixed once the constructor runs.
 */
package entities;

public class RecordUpdate {
    public static final int ENVIRONMENT = 1;
    public static final int EVENT = 2;
    public static final int CONTRACT = 3;
    public static final int SPECIAL_EVENT = 4;
    public static final int COUNTER = 5;
    public static final int INVALIDATE = 6;

    private final int recordType;
    private final int position;

    private String dump;
    private String decrease;
    private String increase;

    /**
     * Stores whatever is passed in. It does not check that recordType is one of the constants
     * above, and any of the three strings may be null.
     */
    public RecordUpdate(int recordType, int position, String dump, String decrease, String increase) {

        this.recordType = recordType;
        this.position = position;
        this.dump = dump;
        this.decrease = decrease;
        this.increase = increase;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getPosition() {
        return position;
    }

    public String getDump() {
        return dump;
    }

    public String getDecrease() {
        return decrease;
    }

    public String getIncrease() {
        return increase;
    }

}
