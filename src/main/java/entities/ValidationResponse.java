/*
 * Gathers the result of one validation into a mutable bean that callers fill through setters and
 * read back through getters, with no logic beyond default values. Scalar fields hold the status,
 * card serial number, action code and contract name. Hash maps and lists hold keyed messages and
 * per-contract or per-event records. Two nested static classes group interchange positions and
 * price codes, and the details of a single ticket. Getters hand out the stored objects themselves,
 * so a caller that adds to a returned map or list changes this response directly.
 */
package entities;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.LocalDate;

public class ValidationResponse {
    private int status;
    private long cardSerialNumber;
    /**
     * Starts at -1 rather than 0, so an action code that was never set reads as -1; status and the
     * serial number start at 0.
     */
    private int actionCode = -1;
    /**
     * Null until set; the getter does not substitute an empty string.
     */
    private String contractNameUsed = null;
    /**
     * Null until set; unlike the collections below, neither nested object is created up front, so
     * callers must check for null before reading through them.
     */
    private InterchangeData interchangeData;
    private TicketData ticketData;

    public TicketData getTicketData() {
        return ticketData;
    }

    public void setTicketData(TicketData ticketData) {
        this.ticketData = ticketData;
    }

    public long getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(long cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public InterchangeData getInterchangeData() {
        return interchangeData;
    }

    public void setInterchangeData(InterchangeData interchangeData) {
        this.interchangeData = interchangeData;
    }

    /**
     * Writes the same field as setEnvironmentInfoTexts further down, so the two setters are
     * interchangeable and the last call wins.
     */
    public void setEnvironmentInfoText(EnvironmentInfoText environmentInfoText) {
        this.environmentInfoText = environmentInfoText;
    }

    /**
     * Each map and list is created empty at construction, so its getter returns a non-null
     * collection unless a setter has stored null in its place.
     */
    private HashMap<Integer, Integer> warningsToCustomer = new HashMap<>();
    private HashMap<Integer, String> validationInfosToCustomer = new HashMap<>();
    private ArrayList<ContractInfo> contractsInfo = new ArrayList<>();
    private ArrayList<ContractInfoText> contractsInfoTexts = new ArrayList<>();
    private ArrayList<EventInfoText> eventsInfoTexts = new ArrayList<>();
    private EnvironmentInfoText environmentInfoText;

    public EnvironmentInfoText getEnvironmentInfoText() {
        return environmentInfoText;
    }

    public void setEnvironmentInfoTexts(EnvironmentInfoText environmentInfoText) {
        this.environmentInfoText = environmentInfoText;
    }

    public ArrayList<ContractInfo> getContractsInfo() {
        return contractsInfo;
    }

    /**
     * Stores the caller's list itself without copying, so later changes the caller makes to that
     * list show up in this response.
     */
    public void setContractsInfo(ArrayList<ContractInfo> contractsInfo) {
        this.contractsInfo = contractsInfo;
    }

    public ArrayList<EventInfoText> getEventsInfoTexts() {
        return eventsInfoTexts;
    }

    public void setEventsInfoTexts(ArrayList<EventInfoText> eventsInfoTexts) {
        this.eventsInfoTexts = eventsInfoTexts;
    }

    public ArrayList<ContractInfoText> getContractsInfoTexts() {
        return contractsInfoTexts;
    }

    public void setContractsInfoTexts(ArrayList<ContractInfoText> contractsInfoTexts) {
        this.contractsInfoTexts = contractsInfoTexts;
    }

    public HashMap<Integer, Integer> getWarningsToCustomer() {
        return warningsToCustomer;
    }

    public void setWarningsToCustomer(HashMap<Integer, Integer> warningsToCustomer) {
        this.warningsToCustomer = warningsToCustomer;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getActionCode() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public String getContractNameUsed() {
        return contractNameUsed;
    }

    public void setContractNameUsed(String contractNameUsed) {
        this.contractNameUsed = contractNameUsed;
    }

    public HashMap<Integer, String> getValidationInfosToCustomer() {
        return validationInfosToCustomer;
    }

    public void setValidationInfosToCustomer(HashMap<Integer, String> validationInfosToCustomer) {
        this.validationInfosToCustomer = validationInfosToCustomer;
    }

    @Override
    public String toString() {
        // Includes only status, serial number, warnings and contracts; the action code, contract
        // name, interchange and ticket data, info texts and validation infos are left out.
        return "ValidationResponse{" +
                "status=" + status +
                ", cardSerialNumber=" + cardSerialNumber +
                ", warningsToCustomer=" + warningsToCustomer +
                ", contractsInfo=" + contractsInfo +
                '}';
    }

    /**
     * Both positions start at -1 until set, which keeps an unset position apart from position 0.
     */
    public static class InterchangeData {
        private int positionSpecialEvent = -1;
        private int positionContract = -1;
        /**
         * Unlike the maps of the enclosing class, this map is not created up front and stays null
         * until setInterchangePriceCodes is called.
         */
        private HashMap<Integer, Integer> interchangePriceCodes;

        public int getPositionSpecialEvent() {
            return positionSpecialEvent;
        }

        public void setPositionSpecialEvent(int positionSpecialEvent) {
            this.positionSpecialEvent = positionSpecialEvent;
        }

        public int getPositionContract() {
            return positionContract;
        }

        public void setPositionContract(int positionContract) {
            this.positionContract = positionContract;
        }

        public HashMap<Integer, Integer> getInterchangePriceCodes() {
            return interchangePriceCodes;
        }

        public void setInterchangePriceCodes(HashMap<Integer, Integer> interchangePriceCodes) {
            this.interchangePriceCodes = interchangePriceCodes;
        }
    }

    /**
     * Only price has a non-zero default; the other numbers start at 0, and the strings and the
     * date start at null.
     */
    public static class TicketData {
        private String validityProfileWarning;

        private String contractName;
        /**
         * Starts at -1, which keeps a price that was never set apart from a price set to 0.
         */
        private int price = -1;
        private int profileCode;
        private String date;
        private int zoneInterchange;
        private int balance;
        /**
         * A calendar date without time or zone, using the ThreeTen backport type; the separate
         * date field is a plain String and nothing here derives one from the other.
         */
        private LocalDate contractValidityData;

        private long time;
        /**
         * Kept as a String, while the enclosing response stores its serial number as a long;
         * nothing in these classes keeps the two in step.
         */
        private String cardSerialNumber;

        private int predefinedCode;


        public String getValidityProfileWarning() {
            return validityProfileWarning;
        }

        public void setValidityProfileWarning(String validityProfileWarning) {
            this.validityProfileWarning = validityProfileWarning;
        }

        public String getContractName() {
            return contractName;
        }

        public void setContractName(String contractName) {
            this.contractName = contractName;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public int getProfileCode() {
            return profileCode;
        }

        public void setProfileCode(int profileCode) {
            this.profileCode = profileCode;
        }

        public String getDate() {
            return date;
        }

        public LocalDate getContractValidityData() {
            return contractValidityData;
        }

        public void setContractValidityData(LocalDate contractValidityData) {
            this.contractValidityData = contractValidityData;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getZoneInterchange() {
            return zoneInterchange;
        }

        public void setZoneInterchange(int zoneInterchange) {
            this.zoneInterchange = zoneInterchange;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public int getBalance() {
            return balance;
        }

        public void setBalance(int balance) {
            this.balance = balance;
        }

        public String getCardSerialNumber() {
            return cardSerialNumber;
        }

        public void setCardSerialNumber(String cardSerialNumber) {
            this.cardSerialNumber = cardSerialNumber;
        }

        public int getPredefinedCode() {
            return predefinedCode;
        }

        public void setPredefinedCode(int predefinedCode) {
            this.predefinedCode = predefinedCode;
        }

        /**
         * Declared after the accessors but an ordinary field like the others, null until
         * setValidityCardWarning is called.
         */
        private String validityCardWarning;

        public String getValidityCardWarning() {
            return validityCardWarning;
        }

        public void setValidityCardWarning(String validityCardWarning) {
            this.validityCardWarning = validityCardWarning;
        }
    }
}
