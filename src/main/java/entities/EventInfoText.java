/*
 * Stores the text printed for one charged event: a language tag, caption strings, and the event's
 * own values. Each value is held as a String, including price and eventTimeStamp, so numbers and
 * times must already be formatted before they are set. Each member is a getter or setter except
 * clone, which copies every field so one instance can be reused for another event.
 */
package entities;

/*
 * Entity class which contains information about the event strings which are relevant for the printer text 
 * */

public class EventInfoText implements Cloneable {

	
	/**
	 * The fields have no initializers, so each one is null until its setter runs.
	 */
	private String language;
	
	/**
	 * The ...Title strings are captions, kept separate from the event values declared below;
	 * setting a caption never changes a value.
	 */
	private String haveBeenChargedTitle;

	private String onTitle;

	private String contractNumberTitle;

	private String descriptionTitle;

	private String dateTimeTitle;

	private String fromAgencyTitle;

	/**
	 * unit and price are separate Strings and are never combined here, so putting them together on
	 * the printout is up to the caller.
	 */
	private String unit;
	private String circumstance;
	private String transportCode;
	private String price ;
	private String contractNumber;
	private String operator;
	private String description;
	private String eventTimeStamp;
	

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getHaveBeenChargedTitle() {
		return haveBeenChargedTitle;
	}

	public void setHaveBeenChargedTitle(String haveBeenChargedTitle) {
		this.haveBeenChargedTitle = haveBeenChargedTitle;
	}
	
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	
	public String getOnTitle() {
		return onTitle;
	}

	public void setOnTitle(String onTitle) 
	{
		this.onTitle = onTitle;
	}

	public String getContractNumberTitle() {
		return contractNumberTitle;
	}

	public void setContractNumberTitle(String contractNumberTitle) {
		this.contractNumberTitle = contractNumberTitle;
	}

	public String getDescriptionTitle() {
		return descriptionTitle;
	}

	public void setDescriptionTitle(String descriptionTitle) {
		this.descriptionTitle = descriptionTitle;
	}
	
	public String getDateTimeTitle() {
		return dateTimeTitle;
	}

	public void setDateTimeTitle(String dateTimeTitle) {
		this.dateTimeTitle = dateTimeTitle;
	}

	public String getFromAgencyTitle() {
		return fromAgencyTitle;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setFromAgencyTitle(String fromAgencyTitle)
	{
		this.fromAgencyTitle = fromAgencyTitle;
	}

	public String getCircumstance() {
		return circumstance;
	}

	public void setCircumstance(String circumstance) {
		this.circumstance = circumstance;
	}

	public String getTransportCode() {
		return transportCode;
	}

	public void setTransportCode(String transportCode) {
		this.transportCode = transportCode;
	}

	

	public String getContractNumber() {
		return contractNumber;
	}

	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEventTimeStamp() {
		return eventTimeStamp;
	}

	public void setEventTimeStamp(String eventTimeStamp) {
		this.eventTimeStamp = eventTimeStamp;
	}

	/**
	 * The class implements Cloneable, so Object.clone does not throw. It copies each field, and
	 * because all of them are Strings, a copy can be changed through its setters without affecting
	 * the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone(); 
	}
	
}
