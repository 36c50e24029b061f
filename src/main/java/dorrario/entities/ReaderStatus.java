/*
 * Reports the state of the card and SAM readers: a status string, both reader names, the SAM type
 * and whether a card is present, under a command that defaults to "reader".
 */
package dorrario.entities;

public class ReaderStatus {

    /**
     * Preset for each instance; setCommand may replace it.
     */
    private String command = "reader";
    private String status;
    private String cardReaderName;
    private String samReaderName;
    private String samType;
    /**
     * False until setCardExists is called.
     */
    private boolean cardExists;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCardReaderName() {
        return cardReaderName;
    }

    public void setCardReaderName(String cardReaderName) {
        this.cardReaderName = cardReaderName;
    }

    public String getSamReaderName() {
        return samReaderName;
    }

    public void setSamReaderName(String samReaderName) {
        this.samReaderName = samReaderName;
    }

    public String getSamType() {
        return samType;
    }

    public void setSamType(String samType) {
        this.samType = samType;
    }

    public boolean isCardExists() {
        return cardExists;
    }

    public void setCardExists(boolean cardExists) {
        this.cardExists = cardExists;
    }

    /**
     * Prints the command and all five other fields; null strings appear as "null".
     */
    @Override
    public String toString() {
        return "ReaderStatus{" +
                "command=" + command +
                ", status=" + status +
                ", cardReaderName=" + cardReaderName +
                ", samReaderName=" + samReaderName +
                ", samType=" + samType +
                ", cardExists=" + cardExists +
                '}';
    }
}
