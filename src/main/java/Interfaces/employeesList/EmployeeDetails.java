/*
 * Holds one employee's details, each field written through its own setter with no checks; the
 * class has no getters, so nothing here reads the fields back.
 */
package Interfaces.employeesList;

import java.util.ArrayList;

/**
 * One employee of employeesDetails.json, built field by field by
 * MainManager.convertJSONObject2Employee (not by Gson).
 */
public class EmployeeDetails {

    private int idNumber;
    private short employeeCode;
    private String operator;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private int language;
    private String authorizedNumber;
    private ArrayList<RoleDetails> roles;

    public void setIdNumber(int idNumber) {
        this.idNumber = idNumber;
    }

    /**
     * Takes a short, so a caller holding an int code must cast it, and a cast of a value above
     * 32767 wraps to a negative number.
     */
    public void setEmployeeCode(short employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setAuthorizedNumber(String authorizedNumber) {
        this.authorizedNumber = authorizedNumber;
    }

    /**
     * Stores the caller's own list rather than a copy, so later changes to that list show up here.
     */
    public void setRoles(ArrayList<RoleDetails> roles) {
        this.roles = roles;
    }
}
