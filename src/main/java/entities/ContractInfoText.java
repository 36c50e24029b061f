/*
 * Stores the text printed for one contract: a language tag, caption strings for the printed rows,
 * names for contract kinds and a currency word, and the values of one contract that go under those
 * captions. Every member is a getter or setter over a String or int field. Callers fill an
 * instance field by field and read it back, and nothing checks that the fields agree with each
 * other. Cloning copies each field, so a copy can be given another contract's values without
 * changing the original.
 */
package entities;

/*
 * Entity class which contains information about the contract strings which are relevant for the printer text
 * */

public class ContractInfoText implements Cloneable{


	/**
	 * Every String field starts null, and its getter returns null until the matching setter runs;
	 * no getter falls back to a default text.
	 */
	private String language = null;

	/**
	 * The ...Title strings are captions and are kept apart from the value fields declared after
	 * the accessors, so setting a caption never changes a value and setting a value never changes
	 * a caption.
	 */
	private String contractTitle = null;

	private String remainTitle = null;

	private String descriptionTitle = null;

	private String acquiredbyTitle = null;

	private String validityStartDateTitle = null;

	private String profileTitle = null;

	private String acquiredOnTitle = null;

	/**
	 * Nothing in this class maps contractType or integerProfile onto one of these kind names, so
	 * picking the right one is up to the caller.
	 */
	private String oneDayPass = null;

	private String weeklyPass = null;

	private String monthlyPass = null;

	private String seasonPass = null;

	private String token = null;

	private String storedValue = null;

	private String contractUnknown = null;

	/**
	 * Held with the captions and stays null unless setShekel is called.
	 */
	private String shekel = null;

	public String getContractType() {
		return contractType;
	}

	public void setContractType(String contractType) {
		this.contractType = contractType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAcquiredBy() {
		return acquiredBy;
	}

	public void setAcquiredBy(String acquiredBy) {
		this.acquiredBy = acquiredBy;
	}

	public String getAcquiredOn() {
		return acquiredOn;
	}

	public void setAcquiredOn(String acquiredOn) {
		this.acquiredOn = acquiredOn;
	}

	public String getValidityStartDate() {
		return validityStartDate;
	}

	public void setValidityStartDate(String validityStartDate) {
		this.validityStartDate = validityStartDate;
	}

	public String getRemain() {
		return remain;
	}

	public void setRemain(String remain) {
		this.remain = remain;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	/**
	 * The per-contract values are declared after their accessors; Java does not care about field
	 * order, and each of these starts null.
	 */
	private String contractType = null;

	private String description = null;

	private String acquiredBy = null;

	private String acquiredOn = null;

	private String validityStartDate = null;

	private String remain = null;

	private String profile = null;

	//profile as int value
	private int integerProfile = 0;

	/**
	 * Returns 0 until set. setProfile and setIntegerProfile write separate fields and neither
	 * updates the other, so keeping the String and int forms in step is up to the caller.
	 */
	public int getIntegerProfile() {
		return integerProfile;
	}

	public void setIntegerProfile(int integerProfile) {
		this.integerProfile = integerProfile;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getContractTitle() {
		return contractTitle;
	}

	public void setContractTitle(String contractTitle) {
		this.contractTitle = contractTitle;
	}

	public String getRemainTitle() {
		return remainTitle;
	}

	public void setRemainTitle(String remainTitle) {
		this.remainTitle = remainTitle;
	}

	public String getDescriptionTitle() {
		return descriptionTitle;
	}

	public void setDescriptionTitle(String descriptionTitle) {
		this.descriptionTitle = descriptionTitle;
	}

	public String getAcquiredbyTitle() {
		return acquiredbyTitle;
	}

	public void setAcquiredbyTitle(String acquiredbyTitle) {
		this.acquiredbyTitle = acquiredbyTitle;
	}

	public String getValidityStartDateTitle() {
		return validityStartDateTitle;
	}

	public void setValidityStartDateTitle(String validityStartDateTitle) {
		this.validityStartDateTitle = validityStartDateTitle;
	}

	public String getProfileTitle() {
		return profileTitle;
	}

	public void setProfileTitle(String profileTitle) {
		this.profileTitle = profileTitle;
	}

	public String getAcquiredOnTitle() {
		return acquiredOnTitle;
	}

	public void setAcquiredOnTitle(String acquiredOnTitle) {
		this.acquiredOnTitle = acquiredOnTitle;
	}

	public String getOneDayPass() {
		return oneDayPass;
	}

	public void setOneDayPass(String oneDayPass) {
		this.oneDayPass = oneDayPass;
	}

	public String getWeeklyPass() {
		return weeklyPass;
	}

	public void setWeeklyPass(String weeklyPass) {
		this.weeklyPass = weeklyPass;
	}

	public String getMonthlyPass() {
		return monthlyPass;
	}

	public void setMonthlyPass(String monthlyPass) {
		this.monthlyPass = monthlyPass;
	}

	public String getSeasonPass() {
		return seasonPass;
	}

	public void setSeasonPass(String seasonPass) {
		this.seasonPass = seasonPass;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getStoredValue() {
		return storedValue;
	}

	public void setStoredValue(String storedValue) {
		this.storedValue = storedValue;
	}

	public String getContractUnknown() {
		return contractUnknown;
	}

	public void setContractUnknown(String contractUnknown) {
		this.contractUnknown = contractUnknown;
	}

	public String getShekel() {
		return shekel;
	}

	public void setShekel(String shekel) {
		this.shekel = shekel;
	}
	
	/**
	 * Starts at -1 rather than Java's default 0, so an instance whose setPredefinedCode was never
	 * called reports -1.
	 */
	private int predefinedCode = -1;

	public int getPredefinedCode() {
		return predefinedCode;
	}

	public void setPredefinedCode(int predefinedCode) {
		this.predefinedCode = predefinedCode;
	}

	/**
	 * Object.clone does not throw here because the class implements Cloneable. It makes a
	 * field-by-field copy, and because every field is a String or an int, changing a field through
	 * the copy's setters leaves the original untouched.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
}
