package pritalia;

import cardfiles.Counter;

import core.TicketingEventInterface;

import entities.Card;
import entities.ReaderPluginInfo;

import java.util.ArrayList;

import pritalia.interfaces.ReaderPlugin;

import utils.BitUtils;
import utils.CoreConstants;
import utils.Logger;
import utils.Utils;

/**
 * Builds card and SAM commands, parses replies into a Card and runs the secure-session exchanges.
 * A subclass must set readerConnector before any card I/O.
 */
public class ReaderManager {

    /**
     * Bit widths passed to Card.setCounter, one per entry: eight entries of 24 bits each.
     */
    public static int[] counterBitsConfigNumbers = new int[]{24, 24, 24, 24, 24, 24, 24, 24};
    public TicketingEventInterface ticketingEventInterface;
    public ReaderConnector readerConnector;
    private Card card;
    public int cardType;
    
    private String samKey = "SAM_KEY_PLACEHOLDER";

    /**
     * Initializes the reader manager with the ticketing event interface and
     * card type
     *
     * @param ticketingEventInterface reference to the interface for ticketing
     * events
     * @param cardType the type of card required for the application
     */
    public void init(TicketingEventInterface ticketingEventInterface, int cardType) {
        this.ticketingEventInterface = ticketingEventInterface;
        this.cardType = cardType;
    }

    /**
     * Gets the current card
     *
     * @return the current card
     */
    public Card getCard() {
        return this.card;
    }

    /**
     * Sets the current card
     *
     * @param card the card to be set
     */
    public void setCard(Card card) {
        this.card = card;
    }

    /**
     * Selects an application on the card
     *
     * @param isEmployee whether the card is an employee card or not
     * @return the card serial number, or null if the selection fails
     */
    public String selectApplication(boolean isEmployee) {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }

        // The command is SELECT_APPLICATION, then one length byte, then the AID. For example, a
        // 7-byte AID puts byte 07 before it.
        byte[] AID = isEmployee
                ? CoreConstants.Data.EmployeeAID
                : CoreConstants.Data.PassengerAID;
        byte[] cmd = Utils.concatByteArrays(CoreConstants.COMMANDS.SELECT_APPLICATION, new byte[]{(byte) AID.length});
        byte[] command = Utils.concatByteArrays(cmd, AID);
        ReaderResponse response = new ReaderResponse(this.readerConnector.transmit(0, command));
        // The serial number follows the first "C7" in the hex data. The next two characters give
        // its byte count, read as decimal digits, and twice that many hex characters follow. For
        // example, "C708" is followed by 16 characters.
        if (response.getStatus().equalsIgnoreCase("9000")) {
            String data = response.getData();
            int cardSerialNumberLength = Integer.valueOf(data.substring(data.indexOf("C7") + 2, data.indexOf("C7") + 4));
            return data.substring(data.indexOf("C7") + 4, (data.indexOf("C7") + 4) + (cardSerialNumberLength * 2));
        }
        return null;
    }

    /**
     * Loads card data.
     *
     * @return true if the card data was loaded successfully, false otherwise.
     */
    public boolean loadCardData() {
        // Aborts before creating a Card if the connector's connectToCard returns false. Only the
        // Calypso connector can return true.
        if (!this.readerConnector.connectToCard()) {
            return false;
        }
        // The Card must exist before readEvents, readContracts and readSpecialEvents run, because
        // they size their arrays from it.
        this.card = new Card();
        String dump = readEnvironment();
        if (dump == null) {
            return false;
        }

        setCardEnvironment(dump);
        String events[] = readEvents();
        // Entries whose status is not 9000 are skipped. Only environment and counter failures
        // abort the load.
        for (int i = 0; i < events.length; i++) {
            ReaderResponse response = new ReaderResponse(events[i]);
            if (response.getStatus().equalsIgnoreCase("9000")) {
                setCardEvent(i, response.getData());
            }
        }
        dump = readCounter();
        if (dump == null) {
            return false;
        }
        // The counter is parsed before the contracts because each contract takes its counter value
        // from it.
        setCardCounter(dump, counterBitsConfigNumbers);
        Counter counter = this.card.getCounter();
        String contracts[] = readContracts();
        for (int i = 0; i < contracts.length; i++) {
            ReaderResponse response = new ReaderResponse(contracts[i]);
            if (response.getStatus().equalsIgnoreCase("9000")) {
                setCardContract(response.getData(), i,
                        counter.getContractCounter(i));
            }
        }
        events = readSpecialEvents();
        for (int i = 0; i < events.length; i++) {
            ReaderResponse response = new ReaderResponse(events[i]);
            if (response.getStatus().equalsIgnoreCase("9000")) {
                setCardSpecialEvent(i, response.getData());
            }
        }
        return true;
    }

    /**
     * Sets the buzzer.
     *
     * @param turnOn true to turn on the buzzer, false to turn it off.
     *
     * @return Return a byte array containing the result of setting the buzzer.
     */
    public byte[] setBuzzer(boolean turnOn) {
        return this.readerConnector.setBuzzer(turnOn);
    }

    /**Initializes a card object.*/
    void initCard() {
        this.card = new Card();
    }

    /**
     * Setter for card environment
     *
     * @param dump hex code to parse
     */
    void setCardEnvironment(String dump) {
        if (this.card == null) {
            return;
        }
        this.card.setEnviroment(dump);
    }

    /**
     * Setter for card events
     *
     * @param position tick
     * @param dump hex code to parse
     */
    void setCardEvent(int position, String dump) {
        if (this.card == null) {
            return;
        }
        this.card.setEvent(position, dump);
    }

    /**
     * Setter for card special events
     *
     * @param position tick
     * @param dump hex code to parse
     */
    void setCardSpecialEvent(int position, String dump) {
        if (this.card == null) {
            return;
        }
        this.card.setSpecialEvent(position, dump);
    }

    /**
     * Setter for card contract
     *
     * @param position tick
     * @param dump hex code to parse
     * @param contractCounter the counter of the contract
     */
    void setCardContract(String dump, int position, String contractCounter) {
        if (this.card == null || this.card.getCounter() == null) {
            return;
        }
        this.card.setContract(position, dump, contractCounter);
    }

    /**
     * Setter for card counter
     *
     * @param dump hex code to parse
     */
    void setCardCounter(String dump, int[] counterConfig) {
        if (this.card == null) {
            return;
        }
        this.card.setCounter(dump, counterConfig);
    }

    /**
     * Reads the environment data from the card
     *
     */
    public String readEnvironment() {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        // Returns only the data part, and only when the status is 9000. Any other status, or no
        // reply, gives null.
        ReaderResponse response = new ReaderResponse(this.readerConnector.transmit(0, CoreConstants.COMMANDS.READ_ENVIRONMENT));
        switch (response.getStatus()) {
            case "9000":
                return response.getData();
            default:
                return null;
        }
    }

    /**
     * Reads all events from the card
     *
     */
    String[] readEvents() {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        // One read per event slot of the current Card, so card must not be null.
        String[] events = new String[this.card.getEvents().length];
        for (int i = 0; i < events.length; i++) {
            events[i] = readEvent(i);
        }
        return events;
    }

    /**
     * Reads all contracts from the card
     *
     */
    String[] readContracts() {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        String[] contracts = new String[this.card.getContracts().length];
        for (int i = 0; i < contracts.length; i++) {
            contracts[i] = readContract(i);
        }
        return contracts;
    }

    /**
     * Reads all special events from the card
     *
     */
    String[] readSpecialEvents() {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        String[] events = new String[this.card.getSpecialEvents().length];
        for (int i = 0; i < events.length; i++) {
            events[i] = readSpecialEvent(i);
        }
        return events;
    }

    /**
     * Reads a single event from the card
     *
     * @param position the tick to read
     */
    public String readEvent(int position) {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        // position must lie within READ_EVENT. The reply is unsplit hex with the status at its
        // end.
        return this.readerConnector.transmit(0, CoreConstants.COMMANDS.READ_EVENT[position]);
    }

    /**
     * Reads a single contract from the card
     *
     * @param position the contract to read
     */
    String readContract(int position) {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        return this.readerConnector.transmit(0, CoreConstants.COMMANDS.READ_CONTRACT[position]);
    }

    /**
     * Reads a single special event from the card
     *
     * @param position the tick to read
     */
    String readSpecialEvent(int position) {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        return this.readerConnector.transmit(0, CoreConstants.COMMANDS.READ_SPECIAL_EVENTS[position]);
    }

    /**
     * Reads the card counter data
     *
     */
    String readCounter() {
        if (this.readerConnector == null) {
            if (this.ticketingEventInterface != null) {
                this.ticketingEventInterface.cardTypeNotSupported();
            }
            return null;
        }
        // Like readEnvironment: only the data part, and only when the status is 9000.
        ReaderResponse response = new ReaderResponse(this.readerConnector.transmit(0, CoreConstants.COMMANDS.READ_COUNTER));
        switch (response.getStatus()) {
            case "9000":
                return response.getData();
            default:
                return null;
        }
    }

    public ReaderResponse transmit(int slotNum, String hexData) {
        // When no reply arrives, the status is empty and the data is null.
        return new ReaderResponse(this.readerConnector.transmit(slotNum, BitUtils.hexToByteArray(hexData)));
    }

    /**
     * @param data command to send in byte[]
     */
    public ReaderResponse transmit(int slotNum, byte[] data) {
        return new ReaderResponse(this.readerConnector.transmit(slotNum, data));
    }

    /**
     * @param hexData command to send in hex String mode
     */
    public String rawTransmit(int slotNum, String hexData) {
        // Returns the unsplit hex reply. It is null for an unknown slot or a missing SAM.
        return this.readerConnector.transmit(slotNum, BitUtils.hexToByteArray(hexData));
    }

    /**
     * @param data command to send in byte[]
     */
    public String rawTransmit(int slotNum, byte[] data) {
        return this.readerConnector.transmit(slotNum, data);
    }

    /**
     * Sends a command to the SAM, for unlocking it by sending the samKey
     *
     */
    public ReaderResponse unlockSam() {
        // Fixed header followed by the samKey hex. The key must be valid hex for hexToByteArray.
        return new ReaderResponse(this.readerConnector.transmit(1, BitUtils.hexToByteArray("94200000" + samKey)));
    }

    /**
     * Sends the Serial Number to the sam to select diversifier
     *
     */
    public ReaderResponse selectDiversifier(String cardSerialNumber) {
        // The length byte is half the hex length, written as two lowercase hex digits. For
        // example, a 16-character serial gives "08".
        String length = String.format("%02x", cardSerialNumber.length() / 2);
        return new ReaderResponse(this.readerConnector.transmit(1, BitUtils.hexToByteArray("94140000" + length + cardSerialNumber)));
    }

    /**
     * Requests the SAM Challenge
     *
     */
    public ReaderResponse getSamChallenge() {
        return new ReaderResponse(this.readerConnector.transmit(1, BitUtils.hexToByteArray("9484000004")));
    }

    /**
     * Sends open session to the picc
     *
     */
    public ReaderResponse openSecureSession(String samSessionChallenge) {
        // The argument is sent to the card unchanged as the complete command.
        return new ReaderResponse(this.readerConnector.transmit(0, BitUtils.hexToByteArray(samSessionChallenge)));
    }

    /**
     * Sends the digest init command to the sam
     *
     */
    public ReaderResponse digestInit(String data) {
        return new ReaderResponse(this.readerConnector.transmit(1, BitUtils.hexToByteArray(data)));
    }

    /**
     * Closes the secure session: gets the sam half session certificate, sends
     * it to the card and authenticates the card half session with the sam
     *
     */
    public boolean closeSecureSession() {
        // Three steps, each run only after a 9000 from the one before. First the SAM digest is
        // closed, then its certificate goes to the card, then the SAM authenticates the card's
        // reply. Any other status is logged and the method returns false.
        ReaderResponse response = new ReaderResponse(this.readerConnector.transmit(1, CoreConstants.COMMANDS.DIGEST_CLOSE));
        switch (response.getStatus()) {
            case "9000":
                Logger.log("digestClose COMMAND_SUCCESS " + response.getData());

                String samHalfSessionCertificate = response.getData();
                // The length byte is derived as in selectDiversifier: a 4-byte certificate (8 hex
                // characters) gives "04".
                response = new ReaderResponse(this.readerConnector.transmit(0,
                        BitUtils
                                .hexToByteArray("948E0000"
                                        + String.format("%02x", (samHalfSessionCertificate.length() / 2))
                                        + samHalfSessionCertificate)));
                switch (response.getStatus()) {
                    case "9000":
                        Logger.log("close secure session COMMAND_SUCCESS " + response.getData());
                        String cardHalfSession = response.getData();
                        response = new ReaderResponse(this.readerConnector.transmit(1,
                                BitUtils
                                        .hexToByteArray("94820000"
                                                + String.format("%02x", (cardHalfSession.length() / 2))
                                                + cardHalfSession)));
                        switch (response.getStatus()) {
                            case "9000":
                                Logger.log("digest authenticate COMMAND_SUCCESS " + response.getData());
                                return true;
                            default:
                                Logger.log("DIGEST AUTHENTICATE COMMAND RESPONSE: " + response.getStatus());
                                break;
                        }

                        break;
                    default:
                        Logger.log("CLOSE SECURE SESSION COMMAND RESPONSE: " + response.getStatus());
                        break;
                }
                break;
            default:
                Logger.log("DIGEST CLOSE COMMAND RESPONSE: " + response.getStatus());
                break;
        }
        return false;
    }

    public boolean connectToCard() {
        return this.readerConnector.connectToCard();
    }

    /**
     * Closes the reader connector
     *
     */
    public void close() {
        if (this.readerConnector != null) {
            // Passing null closes both the card and SAM readers.
            this.readerConnector.unitialize(null);
        }
    }

    /**
     * Sets the SAM key.
     *
     * @param samKey the key used to unlock the SAM, in hex
     */
    public void setSamKey(String samKey) {
        this.samKey = samKey;
    }

    /**
     * Sets the SAM reader.
     *
     * @param readerPlugin
     * @return
     */
    public boolean setSamReader(ReaderPlugin readerPlugin) {
        // Returns false when no connector has been set up yet.
        if (readerConnector == null) {
            return false;
        }
        return this.readerConnector.setSamReader(readerPlugin);
    }

    /**
     * Gets the available card readers
     *
     * @return list of available readers
     */
    public ArrayList<ReaderPluginInfo> getAvailableReaders() {
        // The base class has no discovery and returns null. JavaReaderManager returns a list
        // instead.
        return null;
    }
    
    
}
