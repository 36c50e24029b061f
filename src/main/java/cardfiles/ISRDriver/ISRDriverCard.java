/*
 * Holds one driver card as an environment block, a header block and up to twelve shift blocks,
 * each filled from a dump string or from a ready object. The String setters create a fresh block
 * and return its init result. getISRDriverDump and convert2String read every part back through its
 * own dump method, so the environment and header must be set before either is called.
 */
package cardfiles.ISRDriver;

import java.util.Arrays;

public class ISRDriverCard {
    private ISRDriverEnvironment driverEnviroment;
    private ISRDriverHeader driverHeader;
    /**
     * Twelve slots indexed by shift number 0 to 11; an index outside that range makes the array
     * access throw.
     */
    private final ISRDriverShift[] driverShifts = new ISRDriverShift[12];

    public boolean setISRDriverEnviroment(String dump) {
        driverEnviroment = new ISRDriverEnvironment();
        return driverEnviroment.init(dump);
    }

    public boolean setISRDriverHeader(String dump) {
        driverHeader = new ISRDriverHeader();
        return driverHeader.init(dump);
    }

    /**
     * The dump is parsed into a temporary object first, so a failed parse returns false and keeps
     * whatever shift was already in that slot.
     */
    public boolean setISRDriverShift(int shiftNum, String dump) {
        ISRDriverShift tempShift = new ISRDriverShift();
        if (!tempShift.init(dump)) {
            return false;
        }
        this.driverShifts[shiftNum] = tempShift;
        return true;
    }

    public void setISRDriverShift(int shiftNum, ISRDriverShift shift) {
        this.driverShifts[shiftNum] = shift;
    }

    public ISRDriverEnvironment getDriverEnviroment() {
        return driverEnviroment;
    }

    public ISRDriverHeader getDriverHeader() {
        return driverHeader;
    }

    /**
     * Returns null for numbers above 11 and for an unfilled slot.
     */
    public ISRDriverShift getISRDriverShift(int shiftNum) {
        if (shiftNum > 11) {
            return null;
        }

        return driverShifts[shiftNum];
    }

    public void setISRDriverEnviroment(ISRDriverEnvironment driverEnviroment) {
        this.driverEnviroment = driverEnviroment;
    }

    public void setISRDriverHeader(ISRDriverHeader driverHeader) {
        this.driverHeader = driverHeader;
    }

    public void addISRDriverShift(int shiftNum, ISRDriverShift shift) {
        this.driverShifts[shiftNum] = shift;
    }

    /**
     * This is the card's own array, so writing into it changes the card.
     */
    public ISRDriverShift[] getDriverShifts() {
        return driverShifts;
    }

    public String getISRDriverDump() {
        StringBuilder builder = new StringBuilder();
        builder.append(driverEnviroment.getDriverEnvironmentDump());
        builder.append(System.lineSeparator());
        builder.append(driverHeader.getDriverHeaderDump());
        builder.append(System.lineSeparator());
        // Empty slots are skipped, so one line is written per filled shift.
        for (ISRDriverShift driverShift : driverShifts) {
            if (driverShift != null) {
                builder.append(driverShift.getShiftFileDump());
                builder.append(System.lineSeparator());
            }
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return "ISRDriverCard{" +
                "driverEnviroment=" + driverEnviroment +
                ", driverHeader=" + driverHeader +
                ", driverShifts=" + Arrays.toString(driverShifts) +
                '}';
    }

    public String convert2String() {
        StringBuilder data = new StringBuilder();
        data.append("{");
        data.append("'driverEnvironment':'" + driverEnviroment.getDriverEnvironmentDump());
        data.append("', 'driverHeader':'" + driverHeader.getDriverHeaderDump());
        data.append("', 'driverShifts':[");

        // All twelve slots are read, so all must be filled; the i == 11 test drops the comma after
        // the last element.
        for (int i = 0; i < driverShifts.length; i++) {
            data.append("'" + driverShifts[i].getShiftFileDump() + (i == 11 ? "'" : "',"));
        }

        data.append("]}");

        return data.toString();
    }
}
