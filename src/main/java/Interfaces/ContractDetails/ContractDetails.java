package Interfaces.ContractDetails;

/**
 * One entry of Contracts.json, filled by Gson: a predefined sharing code and its description.
 */
public class ContractDetails {

    private int predefinedCode;
    private String description;

    /**
     * Returns the description when this entry is for the given predefined code, otherwise null,
     * so a caller can walk the list until an entry answers.
     */
    public String getDescription(int predefinedCode) {
        if (this.predefinedCode != predefinedCode) {
            return null;
        }
        return description;
    }
}
