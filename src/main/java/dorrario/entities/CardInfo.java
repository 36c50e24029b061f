/*
 * Describes a read card: its serial number, the contract and event text entries and the
 * environment text, under a command that defaults to "cardInfo".
 */
package dorrario.entities;

import entities.ContractInfoText;
import entities.EnvironmentInfoText;
import entities.EventInfoText;

import java.util.ArrayList;

public class CardInfo {
    /**
     * Preset for each instance; setCommand may replace it.
     */
    private String command = "cardInfo";
    private String cardSerialNumber;
    /**
     * Both lists start empty, so their getters return a list rather than null unless a setter
     * passes null.
     */
    private ArrayList<ContractInfoText> contractsInfoTexts = new ArrayList<>();
    //cardEvents
    private ArrayList<EventInfoText> eventsInfoTexts = new ArrayList<>();
    private EnvironmentInfoText environmentInfoText;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCardSerialNumber() {
        return cardSerialNumber;
    }

    public void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public ArrayList<ContractInfoText> getContractsInfoTexts() {
        return contractsInfoTexts;
    }

    /**
     * Stores the given list reference itself in place of the current list.
     */
    public void setContractsInfoTexts(ArrayList<ContractInfoText> contractsInfoTexts) {
        this.contractsInfoTexts = contractsInfoTexts;
    }

    public ArrayList<EventInfoText> getEventsInfoTexts() {
        return eventsInfoTexts;
    }

    public void setEventsInfoTexts(ArrayList<EventInfoText> eventsInfoTexts) {
        this.eventsInfoTexts = eventsInfoTexts;
    }

    public EnvironmentInfoText getEnvironmentInfoText() {
        return environmentInfoText;
    }

    public void setEnvironmentInfoText(EnvironmentInfoText environmentInfoText) {
        this.environmentInfoText = environmentInfoText;
    }
}
