/*
 * Constants giving the host, login name, password and remote directory for a file server.
 */
package utils;

public class ConfigServer {
	
	public static final String HOST 		= "ftp.files.example";
	public static final String USER_NAME 	= "ftpuser";
	public static final String PASSWORD 	= "PASSWORD_PLACEHOLDER";
	public static final String PATH 		= "/Ticketing/Files/";
}
