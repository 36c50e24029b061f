/*
 * Holds a device id, operator id and line number, each starting at -1, so a getter returns -1
 * until the matching setter runs.
 */
package entities;

public class ControllerDetails {

	private short deviceId = -1;
	private int operatorId = -1; 
	private int line = -1;
	public short getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}

	public int getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

}
