/*
 * Plain data holder for one operator: an id, a name in two forms, a URL, a phone number and a list
 * of SubContractor entries, each read and written through a getter and setter with no checks.
 */
package Interfaces.Operator;

import java.util.List;

public class Operator {

    int operatorId;
    String operatorName;
    String operatorNameEn;
    String operatorUrl;
    String operatorPhone;
    /**
     * Null until setSubContractors is called; the setter keeps the caller's list reference and the
     * getter returns that same list, so changes made on either side show in both.
     */
    List<SubContractor> subContractors;

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorNameEn() {
        return operatorNameEn;
    }

    /**
     * Writes the same field as setOperatorNameEn, so either setter feeds getOperatorNameEn and the
     * later call wins.
     */
    public void setOperatorNameEnglish(String operatorNameEnglish) {
        this.operatorNameEn = operatorNameEnglish;
    }

    public String getOperatorUrl() {
        return operatorUrl;
    }

    public void setOperatorUrl(String operatorUrl) {
        this.operatorUrl = operatorUrl;
    }

    public String getOperatorPhone() {
        return operatorPhone;
    }

    public void setOperatorPhone(String operatorPhone) {
        this.operatorPhone = operatorPhone;
    }

    public void setOperatorNameEn(String operatorNameEn) {
        this.operatorNameEn = operatorNameEn;
    }

    public List<SubContractor> getSubContractors() {
        return subContractors;
    }

    public void setSubContractors(List<SubContractor> subContractors) {
        this.subContractors = subContractors;
    }
}
