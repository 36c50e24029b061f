/*
 * Pairs a predefined contract number with a contract bitmap held as a String. The constructor sets
 * both, and the setters can replace either later without any check.
 */
package Interfaces.SharedContracts;

public class SharedContracts {

    int predefinedContract;
    /**
     * Kept exactly as given; nothing here parses or checks its format.
     */
    String contractBitmap;

    public SharedContracts(int predefinedContract, String contractBitmap) {
        this.predefinedContract = predefinedContract;
        this.contractBitmap = contractBitmap;
    }

    public int getPredefinedContract() {
        return predefinedContract;
    }

    public void setPredefinedContract(int predefinedContract) {
        this.predefinedContract = predefinedContract;
    }

    public String getContractBitmap() {
        return contractBitmap;
    }

    public void setContractBitmap(String contractBitmap) {
        this.contractBitmap = contractBitmap;
    }
}
