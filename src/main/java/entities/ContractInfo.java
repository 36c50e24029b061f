/*
 * Holds one contract's data: index and type numbers, two price-code maps, operator and description
 * text, several dates, and profile and predefined codes. Each field has a plain getter and setter
 * with no checks and no derived values. toString lists most of the fields.
 */
package entities;

import java.util.HashMap;

import org.threeten.bp.LocalDate;

public class ContractInfo {

    private int index;
    private int type;
    /**
     * Written as 0 explicitly, which is also the default for every other int field here, so all
     * ints start at 0.
     */
    private int seasonPass = 0;
    /**
     * Null until setPriceCodes is called. The setter keeps the caller's map itself, so changes
     * made to that map afterwards are seen here.
     */
    private HashMap<Integer, Integer> priceCodes;
    /**
     * Each key maps to an array of strings. The map is null until set, and toString does not print
     * it.
     */
    private HashMap<Integer, String[]> priceCodesDescription;
    private int defaultPriceCode = 0;
    private int remainingAmount;
    private int priority;

    private int operator;
    private String operatorName;
    private String description;

    /**
     * These are threetenbp LocalDate values, which are immutable, so a stored date cannot be
     * altered through another reference; each starts null.
     */
    private LocalDate validityStartDate;
    private LocalDate saleDate;
    /**
     * Unlike the other dates, this one is a String and is stored exactly as given.
     */
    private String validate;
    private LocalDate endDate;

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    /**
     * Where these fields sit in the class body makes no difference, since none of them has an
     * initialiser.
     */
    private int profile;
    private int predefinedCode;
    private String predefinedCodeName;

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public LocalDate getValidityStartDate() {
        return validityStartDate;
    }

    public void setValidityStartDate(LocalDate validityStartDate) {
        this.validityStartDate = validityStartDate;
    }

    public LocalDate getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(LocalDate saleDate) {
        this.saleDate = saleDate;
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getPredefinedCode() {
        return predefinedCode;
    }

    public String getPredefinedCodeName() {
        return predefinedCodeName;
    }

    public void setPredefinedCodeName(String predefinedCodeName) {
        this.predefinedCodeName = predefinedCodeName;
    }

    public void setPredefinedCode(int predefinedCode) {
        this.predefinedCode = predefinedCode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRemainingAmount() {
        return remainingAmount;
    }

    public void setRemainingAmount(int remainingAmount) {
        this.remainingAmount = remainingAmount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the stored map rather than a copy, so edits by the caller change this object.
     */
    public HashMap<Integer, Integer> getPriceCodes() {
        return priceCodes;
    }

    public void setPriceCodes(HashMap<Integer, Integer> priceCodes) {
        this.priceCodes = priceCodes;
    }

    public int getSeasonPass() {
        return seasonPass;
    }

    public void setSeasonPass(int seasonPass) {
        this.seasonPass = seasonPass;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    /**
     * Shares like getPriceCodes: the map and its arrays are returned as stored.
     */
    public HashMap<Integer, String[]> getPriceCodesDescription() {
        return priceCodesDescription;
    }

    public void setPriceCodesDescription(HashMap<Integer, String[]> priceCodesDescription) {
        this.priceCodesDescription = priceCodesDescription;
    }

    public int getDefaultPriceCode() {
        return defaultPriceCode;
    }

    public void setDefaultPriceCode(int defaultPriceCode) {
        this.defaultPriceCode = defaultPriceCode;
    }

    /**
     * Leaves out priceCodesDescription and defaultPriceCode. String fields are wrapped in single
     * quotes, so a null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "ContractInfo{" +
                "index=" + index +
                ", type=" + type +
                ", seasonPass=" + seasonPass +
                ", priceCodes=" + priceCodes +
                ", remainingAmount=" + remainingAmount +
                ", priority=" + priority +
                ", operator=" + operator +
                ", operatorName='" + operatorName + '\'' +
                ", description='" + description + '\'' +
                ", validityStartDate=" + validityStartDate +
                ", saleDate=" + saleDate +
                ", validate='" + validate + '\'' +
                ", endDate=" + endDate +
                ", profile=" + profile +
                ", predefinedCode=" + predefinedCode +
                ", predefinedCodeName='" + predefinedCodeName + '\'' +
                '}';
    }
}
