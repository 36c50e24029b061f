package dorrario.entities;

import dorrario.cardfiles.ISRDriverEnvironment;
import dorrario.cardfiles.ISRDriverHeader;
import dorrario.cardfiles.ISRDriverShift;

import java.util.Arrays;

/**
 * Driver card made of one environment file, one header file and up to 12 shift files.
 */
public class ISRDriverCard {

    private String cardSerialNumber;
    private ISRDriverEnvironment driverEnviroment;
    private ISRDriverHeader driverHeader;
    /**
     * Fixed 12 slots, indexes 0 to 11. Unfilled slots stay null.
     */
    private final ISRDriverShift[] driverShifts = new ISRDriverShift[12];

    /**
     * Sets new values for ISRDriverEnviroment Object
     *
     * @param dump hex dump of the environment file
     * @return boolean true on success
     */
    public boolean setISRDriverEnviroment(String dump) {
        // The field is replaced before init runs, so after a failed parse it holds the partly
        // filled new object.
        this.driverEnviroment = new ISRDriverEnvironment();
        return this.driverEnviroment.init(dump);
    }

    /**
     * Sets new values for ISRDriverHeader Object
     *
     * @param dump hex dump of the header file
     * @return boolean true on success
     */
    public boolean setISRDriverHeader(String dump) {
        this.driverHeader = new ISRDriverHeader();
        return this.driverHeader.init(dump);
    }

    /**
     * Sets new values for ISRDriverShift Object
     *
     * @param shiftNum 0-11
     * @param dump hex dump of the shift file
     * @return boolean true on success
     */
    public boolean setISRDriverShift(int shiftNum, String dump) {
        // The slot changes only when parsing succeeds; a failed dump leaves the earlier shift in
        // place. An index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        ISRDriverShift tempShift = new ISRDriverShift();
        if(!tempShift.init(dump)) return false;
        this.driverShifts[shiftNum] = tempShift;
        return true;
    }

    public ISRDriverEnvironment getDriverEnviroment() {
        return this.driverEnviroment;
    }

    public ISRDriverHeader getDriverHeader() {
        return this.driverHeader;
    }

    /**
     * @param shiftNum 0-11
     * @return ISRDriverShift
     */
    public ISRDriverShift getISRDriverShift(int shiftNum) {
        // A negative index still throws ArrayIndexOutOfBoundsException.
        if(shiftNum>11) return null;
        return this.driverShifts[shiftNum];
    }

    public void setISRDriverEnviroment(ISRDriverEnvironment driverEnviroment) {
        this.driverEnviroment = driverEnviroment;
    }

    public void setISRDriverHeader(ISRDriverHeader driverHeader) {
        this.driverHeader = driverHeader;
    }

    /**
     * @param shiftNum 0-11
     * @param shift ISRDriverShift object
     */
    public void addISRDriverShift(int shiftNum, ISRDriverShift shift) {
        driverShifts[shiftNum] = shift;
    }

    /**
     * Returns the internal array itself, so writes to it change this card.
     */
    public ISRDriverShift[] getDriverShifts() {
        return this.driverShifts;
    }

    public String getISRDriverDump() {

        StringBuilder builder = new StringBuilder();

        // Environment and header must both be set, or this throws NullPointerException.
        builder.append(this.driverEnviroment.getDriverEnvironmentDump());
        builder.append(System.lineSeparator());
        builder.append(this.driverHeader.getDriverHeaderDump());
        builder.append(System.lineSeparator());

        // Null slots are skipped, so an output line does not show its slot index. Each
        // getShiftFileDump call also recomputes and stores that shift's CRC.
        for (ISRDriverShift driverShift : driverShifts) {
            if (driverShift != null) {
                builder.append(driverShift.getShiftFileDump());
                builder.append(System.lineSeparator());
            }
        }

        return builder.toString();
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    @Override
    public String toString() {
        return "ISRDriverCard{" +
                "cardSerialNumber=" + cardSerialNumber +
                ", driverEnviroment=" + driverEnviroment +
                ", driverHeader=" + driverHeader +
                ", driverShifts=" + Arrays.toString(driverShifts) +
                '}';
    }
}
