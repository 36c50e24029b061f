package entities;

//This class contains information about the clearing company and authentication data

public class CreditCardDetails {

	/*
	 * These variables represent the credentials used at the clearing terminal, such as:
		- clearing company ID
		- username
		- terminal id
		- password
		- operator id
	 */
	
	private String clearingcompanyID = null;
	/**
	 * All credentials are null until set. Getters return null for any field that was never filled.
	 */
	private String username= null;
	private String terminalNumber = null;
	private String password= null;
	/**
	 * The operator id is kept here as a String, while ControllerDetails and CurrentStatus hold it
	 * as an int. Moving the value between them needs an explicit conversion.
	 */
	private String operator_id= null;

	//getters and setters
	
	public String getClearingcompanyID() {
		return clearingcompanyID;
	}
	public void setClearingcompanyID(String clearingcompanyID) {
		this.clearingcompanyID = clearingcompanyID;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getTerminalNumber() {
		return terminalNumber;
	}
	public void setTerminalNumber(String terminalNumber) {
		this.terminalNumber = terminalNumber;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getOperator_id() {
		return operator_id;
	}
	public void setOperator_id(String operator_id) {
		this.operator_id = operator_id;
	}
}
