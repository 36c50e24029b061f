package dorrario.entities;

/**
 * One error of a write response; the code is one of WebSocketServerExt.WriteErrorsCodes.
 */
public class WriteError {

    private int code;

    public WriteError(int code) {
        this.code = code;
    }
}
