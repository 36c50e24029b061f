/*
 * Carries the result of a write: a command name, a status string and an array of WriteError
 * entries.
 */
package dorrario.entities;

public class WriteResponse {

    /**
     * Has no default value, so it stays null until setCommand runs.
     */
    private String command;
    private String status;
    private WriteError[] errors;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public WriteError[] getErrors() {
        return errors;
    }

    public void setErrors(WriteError[] errors) {
        this.errors = errors;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
