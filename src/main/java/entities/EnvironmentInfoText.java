package entities;

/*
 * Entity class which contains information about the environment (card holder) strings which are relevant for the printer text
 * */

public class EnvironmentInfoText implements Cloneable {

	/**
	 * Read from EnvironmentInfoText.json, one object per language ("HE", "EN"); the values are
	 * filled in from the card environment on a copy of that template.
	 */
	private String language;

	private String id;
	private String endDate;
	private String birth;
	private String issuingOperator;
	private String issuingDate;

	public String getLanguage() {
		return language;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public void setIssuingOperator(String issuingOperator) {
		this.issuingOperator = issuingOperator;
	}

	public void setIssuingDate(String issuingDate) {
		this.issuingDate = issuingDate;
	}

	/**
	 * This shallow copy is independent of the original because every field is an immutable String.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
