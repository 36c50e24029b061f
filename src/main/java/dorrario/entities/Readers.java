/*
 * Groups two lists of Reader objects, one for card readers and one for SAM readers.
 */
package dorrario.entities;

import java.util.ArrayList;

public class Readers {

    /**
     * Package-private and not initialised, so both lists are null until their setters run.
     */
    ArrayList<Reader> cardReaders;
    ArrayList<Reader> samReaders;

    public ArrayList<Reader> getCardReaders() {
        return cardReaders;
    }

    public void setCardReaders(ArrayList<Reader> cardReaders) {
        this.cardReaders = cardReaders;
    }

    public ArrayList<Reader> getSamReaders() {
        return samReaders;
    }

    public void setSamReaders(ArrayList<Reader> samReaders) {
        this.samReaders = samReaders;
    }
}
