package dorrario.entities;

import java.util.ArrayList;

/**
 * What a writeRavKav message carries: contract and special event dumps by position, and new
 * counter values by contract position. Lists left out of the message stay null.
 */
public class RavKav {

    private ArrayList<Contract> contracts;
    private ArrayList<SpecialEvent> specialEvents;
    private ArrayList<Counter> counters;

    public ArrayList<Contract> getContracts() {
        return contracts;
    }

    public ArrayList<SpecialEvent> getSpecialEvents() {
        return specialEvents;
    }

    public ArrayList<Counter> getCounters() {
        return counters;
    }

    /**
     * The new value of the counter of the contract at contractPosition.
     */
    public static class Counter {

        private int contractPosition;
        private int value;

        public int getContractPosition() {
            return contractPosition;
        }

        public int getValue() {
            return value;
        }
    }
}
