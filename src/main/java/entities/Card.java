/*
 * Holds one card's decoded files: an environment, six event slots, eight contract slots, four
 * special-event slots and a counter, plus a list of record updates. Each setter builds a fresh
 * object, hands it the dump through init, and stores it only when init returns true. A dump that
 * fails to parse therefore leaves the slot as it was, possibly null. card2cardDump copies each
 * slot's dump text into a CardDump, putting a zero-filled placeholder wherever a slot is empty.
 * logCardDump writes the same parts to the log.
 */
package entities;

import cardfiles.Contract;
import cardfiles.Counter;
import cardfiles.Environment;
import cardfiles.EventFile;

import java.util.ArrayList;
import java.util.Arrays;

import utils.Logger;

public class Card {

    private Environment environment;

    /**
     * Slot counts are fixed, so any index outside them makes the setters and getters throw
     * ArrayIndexOutOfBoundsException.
     */
    private final EventFile[] events = new EventFile[6];
    private final Contract[] contracts = new Contract[8];
    private final EventFile[] specialEvents = new EventFile[4];

    private Counter counter;

    /**
     * Only addRecordUpdate appends to this list, and only toString reads it.
     */
    private ArrayList<RecordUpdate> recordUpdates = new ArrayList<RecordUpdate>();

    /**
     * Returns the internal array itself, so writing into it changes this card directly.
     */
    public EventFile[] getEvents() {
        return events;
    }

    public Contract[] getContracts() {
        return contracts;
    }

    public EventFile[] getSpecialEvents() {
        return specialEvents;
    }

    public void setEnviroment(String dump) {
        Environment tempEnvironment = new Environment();
        if (tempEnvironment.init(dump)) {
            this.environment = tempEnvironment;
        }
    }

    public void setEvent(int index, String eventDump) {
        EventFile tempEvent = new EventFile();
        if (tempEvent.init(eventDump)) {
            this.events[index] = tempEvent;
        }
    }

    /**
     * The contract dump and its counter dump go to Contract.init together; the card-wide counter
     * set by setCounter is separate.
     */
    public void setContract(int index, String contractDump, String counterDump) {
        Contract tempContract = new Contract();
        if (tempContract.init(contractDump, counterDump)) {
            this.contracts[index] = tempContract;
        }
    }

    public void setSpecialEvent(int index, String specialEventDump) {
        EventFile tempSpecialEvent = new EventFile();
        tempSpecialEvent.init(specialEventDump);
        if (tempSpecialEvent.init(specialEventDump)) {
            this.specialEvents[index] = tempSpecialEvent;
        }
    }

    /**
     * The bit widths come from the caller and are passed to Counter.init as given.
     */
    public void setCounter(String counterDump, int[] counterBitsConfig) {
        Counter tempCounter = new Counter();
        if (tempCounter.init(counterDump, counterBitsConfig)) {
            this.counter = tempCounter;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public EventFile getEvent(int index) {
        return events[index];
    }

    public Contract getContract(int index) {
        return contracts[index];
    }

    public EventFile getSpecialEvent(int index) {
        return specialEvents[index];
    }

    public Counter getCounter() {
        return counter;
    }

    public void addRecordUpdate(int type, int recordId, String dump) {
        // The last two RecordUpdate arguments are always null here.
        recordUpdates.add(new RecordUpdate(type, recordId, dump, null, null));
    }

    public CardDump card2cardDump() {
        CardDump tempCardDump = new CardDump();

        // A null environment and an environment whose dump already equals the placeholder both end
        // as the placeholder, so this field of the output is never null.
        if (environment != null && !environment.getEnvironmentDump().equals("0000000000000000000000000000000000000000000000000000000000")) {
            tempCardDump.setEnvironment(environment.getEnvironmentDump());
        } else {
            tempCardDump.setEnvironment("0000000000000000000000000000000000000000000000000000000000");
        }
        // A new array is built here, so the CardDump shares no slot array with this card.
        String[] contractsDump = new String[8];
        // Each of the eight slots is checked on its own; a missing contract gets the placeholder
        // at the same index, which keeps positions aligned.
        for (int i = 0; i < 8; i++) {
            if (contracts[i] != null && !contracts[i].getContractDump().equals("0000000000000000000000000000000000000000000000000000000000")) {
                contractsDump[i] = contracts[i].getContractDump();
            } else {
                contractsDump[i] = "0000000000000000000000000000000000000000000000000000000000";
            }
        }
        tempCardDump.setContracts(contractsDump);
        String[] eventsDump = new String[6];
        for (int i = 0; i < 6; i++) {
            if (events[i] != null && !events[i].getEventDump().equals("0000000000000000000000000000000000000000000000000000000000")) {
                eventsDump[i] = events[i].getEventDump();
            } else {
                eventsDump[i] = "0000000000000000000000000000000000000000000000000000000000";
            }
        }
        tempCardDump.setEvents(eventsDump);
        String[] specialEventsDump = new String[4];
        for (int i = 0; i < 4; i++) {
            if (specialEvents[i] != null && !specialEvents[i].getEventDump().equals("0000000000000000000000000000000000000000000000000000000000")) {
                specialEventsDump[i] = specialEvents[i].getEventDump();
            } else {
                specialEventsDump[i] = "0000000000000000000000000000000000000000000000000000000000";
            }
        }
        tempCardDump.setSpecialEvents(specialEventsDump);
        // The counter follows the same rule: a null counter and a placeholder dump both yield the
        // placeholder.
        if (counter != null && !counter.getCounterDump().equals("0000000000000000000000000000000000000000000000000000000000")) {
            tempCardDump.setCounter(counter.getCounterDump());
        } else {
            tempCardDump.setCounter("0000000000000000000000000000000000000000000000000000000000");
        }

        return tempCardDump;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each slot through its own toString, and empty slots as null.
        return "Card{" +
                "environment=" + environment +
                ", events=" + (events != null ? Arrays.toString(events) : "null") +
                ", contracts=" + (contracts != null ? Arrays.toString(contracts) : "null") +
                ", specialEvents=" + (specialEvents != null ? Arrays.toString(specialEvents) : "null") +
                ", counter=" + (counter != null ? counter.toString() : "null") +
                ", recordUpdates=" + recordUpdates +
                '}';
    }

    /**
     * Logs in the order environment, events, contracts, special events, counter. For each empty
     * slot it writes an is-null line instead of skipping it.
     */
    public void logCardDump() {
        Logger.log("Card:");
        if (environment != null) {
            Logger.log("Environment: " + environment.getEnvironmentDump());
        } else {
            Logger.log("Environment is null");
        }

        for (EventFile event : events) {
            if (event != null) {
                Logger.log("Event: " + event.getEventDump());
            } else {
                Logger.log("Event is null");
            }
        }

        for (Contract contract : contracts) {
            if (contract != null) {
                Logger.log("Contract: " + contract.getContractDump());
            } else {
                Logger.log("Contract is null");
            }
        }

        for (EventFile event : specialEvents) {
            if (event != null) {
                Logger.log("SpecialEvent: " + event.getEventDump());
            } else {
                Logger.log("SpecialEvent is null");
            }
        }

        if (counter != null) {
            Logger.log("Counter: " + counter.getCounterDump());
        } else {
            Logger.log("Counter is null");
        }
    }
}
