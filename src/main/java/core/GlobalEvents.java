/*
 * Declares one no-argument callback, loginEmployee, for implementers to supply.
 */
package core;

public interface GlobalEvents {
    void loginEmployee();
}
