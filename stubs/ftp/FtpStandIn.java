/*
 * FTP stand-in for the interface-file server (a host this machine lacks). It runs Apache FtpServer
 * (org.apache.ftpserver:ftpserver-core) on 127.0.0.1 over a folder laid out as the code fetches
 * it: /Ticketing/Test/ holds the shared files (Agencies.json, BlackList.zip,
 * SupportedOperators.json) and /Ticketing/Test/<operator>/Interfaces/1.1.2/ the operator's files.
 * It accepts the user names and passwords MainManager.initManagers and FTPManager.main log in with.
 *
 * Usage (from the project root; see README): java -cp <ftpserver classpath> stubs/ftp/FtpStandIn.java [port] [root]
 * port defaults to 2121, root to stubs/ftp. The core finds it with -Dftp.host=127.0.0.1 -Dftp.port=<port>.
 */

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;

public class FtpStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
        String root = new File(args.length > 1 ? args[1] : "stubs/ftp").getAbsolutePath();

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());

        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userManagerFactory.createUserManager();
        // MainManager.initManagers, then FTPManager.USER_NAME / PASSWORD (its harness main)
        String[][] logins = {{"FTP_USER", "FTP_PASSWORD"}, {"<FTP_USER>", "<FTP_PASSWORD>"}};
        for (String[] login : logins) {
            BaseUser user = new BaseUser();
            user.setName(login[0]);
            user.setPassword(login[1]);
            user.setHomeDirectory(root);
            userManager.save(user);
        }
        serverFactory.setUserManager(userManager);

        FtpServer server = serverFactory.createServer();
        server.start();
        System.out.println("FTP stand-in on 127.0.0.1:" + port + " serving " + root);
    }
}
