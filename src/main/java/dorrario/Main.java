/*
 * Runs a local WebSocket server that passes client traffic to a ticketing bridge for card and SAM
 * readers, with an optional UI. It also ends the process after ten minutes without client
 * activity. The constructor finds the root directory, prunes old logs, loads settings, checks the
 * port and reads up to three boolean arguments. It then starts the singleton bridge, runs the
 * server on its own thread and blocks reading standard input. Events from the bridge, server and
 * UI arrive through the three listener interfaces and are relayed between them. Reader status is
 * cached so that only real changes are forwarded.
 */
package dorrario;

import core.MainManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import logger.FileUtils;
import logger.Log;

import pritalia.interfaces.ReaderPlugin;

import dorrario.entities.ReaderStatus;

import wsutils.Settings;
import wsutils.Utils;

public class Main implements  TicketingBridge.TicketingEventListener,WebSocketServerExt.WebsocketEventsListener,  UImanager.UIListener
{
    String STORETYPE = "JKS";
    String KEYSTORE = "C:\\ISR\\DorraRio\\keystore.jks";
    String STOREPASSWORD = "storepassword";
    String KEYPASSWORD ="keypassword";

    TicketingBridge ticketingBridge;
    WebSocketServerExt server;

    UImanager uImanager;

    private String rootPath = "C:\\ISR\\DorraRio";
    private final Log logger;
    private final Settings settings;
    private final String SETTINGS_PORT="port";


    boolean debug=false;
    public static final String VERSION = "V1.5";

    Timer shutDownTimer;
    ShutDownTask shutDownTask;
    private static final int SHUT_DOWN_TIMEOUT=600000; // 10 minutes
    boolean autoShutDown=true;
    private boolean showUI;
    private boolean autoSelectReaders=true;

    private ReaderStatus readerStatus;

    public Main(String[] args) {
        // With debug false, the root becomes the jar's directory; otherwise the hard-coded default
        // path stays.
        if(!debug) {
            setRootPath();
        }

        logger = new Log(rootPath + File.separatorChar+"Logs");


        File logsDir=new File(rootPath + File.separatorChar+"Logs");
        if( !logsDir.exists() || !logsDir.isDirectory()) {
            logsDir.mkdirs();
        }
        File[] dirFiles = logsDir.listFiles();
        if (dirFiles != null) {
            // Deletes entries older than 30 days, which is 30*24*60*60*1000 = 2,592,000,000 ms;
            // the long suffixes matter because that exceeds the int maximum of 2,147,483,647.
            if(dirFiles.length > 0)
                FileUtils.deleteOldFilesAndDirectories(logsDir, 30L*24L*60L*60L*1000L);
        }
        settings = new Settings("settings.dat");
        settings.init(rootPath+File.separatorChar);
        settings.printAllProperties(); // for logs

        // Falls back to 80 when the setting is missing or empty; a non-numeric value is logged and
        // 80 is kept.
        int port = 80;
        String settingsPort = settings.getProperty(SETTINGS_PORT);
        if(settingsPort!=null && !settingsPort.isEmpty()) {
            try {
                port = Integer.valueOf(settingsPort);
            } catch (Exception e) {
                logger.logException(e);
            }
        }
        // Exits with status 0 before the bridge is touched when the port is already taken.
        if(!Utils.isPortAvailable(port)){
            logger.logEvent("Port: "+port+ " is not available.");
            System.exit(0);
        }
        showUI=true;
        // Positional flags: args[0] is showUI, args[1] is autoShutDown, args[2] is
        // autoSelectReaders. Boolean.parseBoolean gives true only for "true", ignoring case, so a
        // value like "yes" turns the flag off rather than failing.
        if(args.length>0){
            try{
                showUI= Boolean.parseBoolean(args[0]);
            }catch (Exception ex){
                logger.logException(ex);
            }
            if(args.length>1){
                try{
                    autoShutDown= Boolean.parseBoolean(args[1]);
                }catch (Exception ex){
                    logger.logException(ex);
                }
                if(args.length>2){
                    try{
                        autoSelectReaders= Boolean.parseBoolean(args[2]);
                    }catch (Exception ex){
                        logger.logException(ex);
                    }
                }
            }
        }
        // The listener is registered before init, so any events the bridge raises during init
        // already reach this object.
        ticketingBridge = TicketingBridge.getInstance();   // singleton
        ticketingBridge.setTicketingEventListener( this);
        if(ticketingBridge.init(rootPath, settings, logger) )
            logger.logNow("Ticketing init success");
        else
            logger.logNow("Ticketing init failed");

        // The server is built with the bridge, so it must come after the bridge is obtained and
        // initialised.
        initWebSocket();

        if(showUI) {
            uImanager = new UImanager();
            uImanager.setUIListener(this);

            // After a one-second pause on a separate thread, asks the bridge to send available
            // readers and pushes the current status, client count and connection state to the UI.
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    ticketingBridge.sendAvailableReaders();
                    uImanager.setReaderStatus(getReaderStatus());
                    uImanager.setConnections(server.getClientsConnections().size());
                    uImanager.setWsConnection(server.isConnected());
                } catch (InterruptedException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }

            }).start();
        }

        // Starts the first inactivity countdown; clientActive replaces it each time a client is
        // active.
        shutDownTimer = new Timer();
        shutDownTask = new ShutDownTask();
        shutDownTimer.schedule(shutDownTask, SHUT_DOWN_TIMEOUT);
        System.out.println("Main finished");
        // The constructor never returns normally from here. It reads whitespace-separated tokens,
        // and "exit" in any case calls close, which ends the JVM.
        Scanner in = new Scanner(System.in);
        String line;
        while((line = in.next()) != null){
            if("exit".equalsIgnoreCase(line)){
                this.close();
            }
        }
    }


    public static void main(String[] args) {
         new Main(args);
    }

    // Uses the directory containing the jar as the root path
    private void setRootPath(){
        // Locates the jar holding MainManager; on a URI error the default rootPath is left
        // unchanged.
        CodeSource codeSource = MainManager.class.getProtectionDomain().getCodeSource();
        File jarFile;

        try{
            jarFile = new File(codeSource.getLocation().toURI().getPath());
        }catch(URISyntaxException ex){
            return;
        }
        File jarDir = jarFile.getParentFile();
        // The parent is adopted only if it exists as a directory.
        if( jarDir.exists() && jarDir.isDirectory()){
            rootPath = jarDir.getAbsolutePath();
        }
    }

    /**
     * Returns null until the bridge has been assigned in the constructor.
     */
    public ReaderStatus getReaderStatus() {
        if(ticketingBridge!=null)
            return ticketingBridge.getReaderStatus();
        return null;

    }

    @Override
    public void onReaderStatusChanged(ReaderStatus readerStatus) {
        // A change is any of these: a different status (compared ignoring case, null differing from
        // any value), or a card or SAM reader name going between null and non-null or differing
        // ignoring case. For example, a cached "Connected" and a new "connected" with the same
        // reader names returns early. The first call always counts as a change.
        boolean changed=false;
        if(this.readerStatus!=null) {

            if (this.readerStatus.getStatus() == null ? readerStatus.getStatus() != null : !this.readerStatus.getStatus().equalsIgnoreCase(readerStatus.getStatus()))
                changed = true;
            if (this.readerStatus.getCardReaderName() == null && readerStatus.getCardReaderName()!=null)
                changed = true;
            else if (this.readerStatus.getCardReaderName() != null && readerStatus.getCardReaderName()==null)
                changed = true;
            else if (this.readerStatus.getCardReaderName() != null && !this.readerStatus.getCardReaderName().equalsIgnoreCase(readerStatus.getCardReaderName()))
                changed = true;
            if (this.readerStatus.getSamReaderName()==null && readerStatus.getSamReaderName()!=null)
                changed=true;
            else if (this.readerStatus.getSamReaderName()!=null && readerStatus.getSamReaderName()==null)
                changed=true;
            else if (this.readerStatus.getSamReaderName() != null && !this.readerStatus.getSamReaderName().equalsIgnoreCase(readerStatus.getSamReaderName()))
                changed = true;
        }
        else changed=true;
        if(!changed)
            return;

        // The cache is updated only on a change, so later calls are compared with the last status
        // that was forwarded.
        this.readerStatus= readerStatus;
        System.out.println("onReaderStatusChanged: "+readerStatus.getStatus());
        logger.logNow("onReaderStatusChanged: "+readerStatus.getStatus());
        if(server!=null)
            server.readerStatusChanged(readerStatus);
        if(uImanager!=null)
            uImanager.setReaderStatus(readerStatus);
    }

    private void initWebSocket() {
        // Binding to localhost limits clients to this machine; the port is resolved the same way
        // as in the constructor.
        String host = "localhost";
        int port = 80;

        String settingsPort = settings.getProperty(SETTINGS_PORT);
        if(settingsPort!=null && !settingsPort.isEmpty()) {
            try {
                port = Integer.valueOf(settingsPort);
            } catch (Exception e) {
                logger.logException(e);
            }
        }
        // Set before the server is created so the simple logger picks up the error level when it
        // initialises.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
        server = new WebSocketServerExt(new InetSocketAddress(host, port), ticketingBridge);
        server.setWebsocketEventsListener(this);
        server.setConnectionLostTimeout(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run blocks for the server's lifetime, hence the dedicated thread.
                server.run();
            }
        }).start();
    }

    @Override
    public void connected(boolean state) {
        if(uImanager!=null)
            uImanager.setWsConnection(state);
    }

    @Override
    public void connectionsNum(int num) {
        if(uImanager!=null)
            uImanager.setConnections(num);
    }

    @Override
    public void clientActive() {
        // Cancelling the old timer discards its pending task, and the new one restarts the full
        // ten minutes from now, so regular activity keeps the process alive.
        if(shutDownTimer!=null){
            shutDownTimer.cancel();
            shutDownTimer=null;
        }
        shutDownTimer = new Timer();
        shutDownTask = new ShutDownTask();
        shutDownTimer.schedule(shutDownTask, SHUT_DOWN_TIMEOUT);

    }

    @Override
    public void close() {
        if(ticketingBridge!=null)
           ticketingBridge.close();
        if(server!=null){
            try {
                server.stop();
            } catch (IOException | InterruptedException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.exit(0);
    }

    @Override
    public void selectedReaders(ReaderPlugin samReader, ReaderPlugin cardReader) {
        ticketingBridge.connectToReaders(samReader,cardReader);
    }

    /**
     * The last auto-selected pair, kept so setSamExists can retry with the same readers.
     */
    ReaderPlugin samReader=null;
    ReaderPlugin cardReader=null;

    @Override
    public void availableReaders(ArrayList<ReaderPlugin> samReaders, ArrayList<ReaderPlugin> cardReaders) {
        try {
            Thread.sleep(500);
            if(showUI)
                uImanager.setReaderList(samReaders, cardReaders);
            else if(autoSelectReaders){
                samReader = null;
                cardReader = null;
                // Leaves the last card reader in the list selected; an empty list leaves it null.
                for (ReaderPlugin reader : cardReaders) {
                    cardReader = reader;
                }
                // samConnect is tried on every SAM reader, and the last one that succeeds wins.
                // For example, with [A fails, B succeeds, C fails], B is chosen; if none succeed,
                // null is passed.
                for (ReaderPlugin reader : samReaders) {
                    if(reader.samConnect() )
                        samReader = reader;
                }
                System.out.println("call connectToReaders "+(uImanager==null));
                ticketingBridge.connectToReaders(samReader, cardReader);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void setSamExists(boolean exists) {
        // With the UI shown, only the warning is updated. In headless auto mode, when a SAM was
        // chosen and is reported missing, this waits 5 s on the calling thread and reconnects the
        // same pair.
        if(showUI)
            uImanager.setSamNotExistsWarning(exists);
        else if(autoSelectReaders && samReader != null && !exists) {
            try {
                Thread.sleep(5000);
                ticketingBridge.connectToReaders(samReader, cardReader);
            } catch (InterruptedException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void setCardExists(boolean exists) {
        if(uImanager!=null)
            uImanager.setCardExists(exists);

    }

    @Override
    public void refreshReaders() {
        ticketingBridge.sendAvailableReaders();
    }

    public class ShutDownTask extends TimerTask
    {
        @Override
        public void run() {
            // When autoShutDown is false, expiry does nothing and no new countdown starts until
            // the next clientActive.
            if(autoShutDown)
                Main.this.close();
        }
    }

}
