/*
 * Fraud-check settings: a validation count defaulting to 3 and an enable flag defaulting to false;
 * both fields are package-private, so same-package code can bypass the accessors.
 */
package Interfaces.Parameters;

public class Fraud {

    int nbrOfValidations = 3;

    boolean enableCheckFraud = false;

    public int getNbrOfValidations() {
        return nbrOfValidations;
    }

    public void setNbrOfValidations(int nbrOfValidations) {
        this.nbrOfValidations = nbrOfValidations;
    }

    public boolean isEnableCheckFraud() {
        return enableCheckFraud;
    }

    public void setEnableCheckFraud(boolean enableCheckFraud) {
        this.enableCheckFraud = enableCheckFraud;
    }
}
