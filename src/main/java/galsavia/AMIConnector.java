/*
 * Connects to an Asterisk manager interface with the server and credentials from SystemProperties,
 * then opens a browser on a configured URL when a supervisor channel is bridged into an answered
 * call. run calls reload, which builds the connection, registers this object as listener and logs
 * in. onManagerEvent records answered unique ids from DIALSTATUS variables, checks bridges against
 * that record and the supervisor pattern, and forgets ids on hangup. getURL fills the URL template
 * and upURL hands the result to the operating system's browser launcher.
 */
package galsavia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.DefaultManagerConnection;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.VarSetEvent;

public class AMIConnector extends Thread implements ManagerEventListener {

    public ManagerConnection managerConnection = new DefaultManagerConnection();
    public SystemProperties systemProperties = new SystemProperties();
    /**
     * Unique ids whose DIALSTATUS became ANSWER; each id is stored once and removed by its hangup.
     */
    private Vector answerUniqueidList = new Vector();

    /**
     * Registering the listener before login means events sent right after login reach
     * onManagerEvent. Any of the four failures shows an error dialog and leaves the new connection
     * not logged in.
     */
    public void reload() {
        if (managerConnection.getState() == ManagerConnectionState.CONNECTED) {
            managerConnection.removeEventListener(this);
            managerConnection.logoff();
        }
        try {
            createManagerConnection();
            managerConnection.addEventListener(this);
            managerConnection.login();
        } catch (IllegalStateException ex) {
            JOptionPane.showMessageDialog(null, "<html><b>System fatal error</b><br>" + ex + "</br></html>", "System error", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "<html><b>System fatal error</b><br>" + ex + "</br></html>", "System error", JOptionPane.ERROR_MESSAGE);
        } catch (AuthenticationFailedException ex) {
            JOptionPane.showMessageDialog(null, "<html><b>System fatal error</b><br>" + ex + "</br></html>", "System error", JOptionPane.ERROR_MESSAGE);
        } catch (TimeoutException ex) {
            JOptionPane.showMessageDialog(null, "<html><b>System fatal error</b><br>" + ex + "</br></html>", "System error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Each call builds a fresh connection from the current properties and replaces the field, so
     * property changes take effect on the next reload.
     */
    private void createManagerConnection() {
        ManagerConnectionFactory factory = new ManagerConnectionFactory(
                systemProperties.getAMIServer(), systemProperties.getAMIUserName(), systemProperties.getAMIPassword());
        managerConnection = factory.createManagerConnection();
    }

    /**
     * The thread ends once reload returns; later events arrive through the listener registration.
     */
    @Override
    public void run() {
        reload();
    }

    public void onManagerEvent(ManagerEvent me) {
        if (me instanceof VarSetEvent) {
            VarSetEvent varSetEvent = (VarSetEvent) me;
            if (varSetEvent.getVariable().equals("DIALSTATUS") && varSetEvent.getValue() != null) {
                if (varSetEvent.getValue().equals("ANSWER") && !answerUniqueidList.contains(varSetEvent.getUniqueId())) {
                    answerUniqueidList.add(varSetEvent.getUniqueId());
                }
            }
        }
        if (me instanceof BridgeEvent) {
            BridgeEvent bridgeEvent = (BridgeEvent) me;
            // Only "Link" states act. If both channels match the supervisor pattern and both flags
            // are on, one event opens two URLs.
            if (bridgeEvent.getBridgeState().equals("Link")) {
                if (ckSupervisor(bridgeEvent.getChannel1()) && systemProperties.getEnableOutgoing() && answerUniqueidList.contains(bridgeEvent.getUniqueId1())) {
                    upURL(getURL(systemProperties.getUrlOutgoing(), bridgeEvent.getCallerId1(), bridgeEvent.getCallerId2()));
                }
                if (ckSupervisor(bridgeEvent.getChannel2()) && systemProperties.getEnableIncoming() && answerUniqueidList.contains(bridgeEvent.getUniqueId1())) {
                    upURL(getURL(systemProperties.getUrlIncoming(), bridgeEvent.getCallerId1(), bridgeEvent.getCallerId2()));
                }
            }
        }
        if (me instanceof HangupEvent) {
            HangupEvent hangupEvent = (HangupEvent) me;
            // A hangup for an id never answered is harmless, as Vector.remove just returns false.
            answerUniqueidList.remove(hangupEvent.getUniqueId());
        }
    }

    private String getURL(String urlTemplate, String callerid, String answerid) {
        String result = urlTemplate.replaceAll("callerId", Matcher.quoteReplacement(encodeParam(callerid)));
        return result.replaceAll("answerId", Matcher.quoteReplacement(encodeParam(answerid)));
    }

    private static String encodeParam(String value) {
        try {
            // An absent value becomes empty; for example "+1 555" becomes "%2B1+555".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    // True when the channel name is "<supervisor channel>-<suffix>"
    private boolean ckSupervisor(String channelName) {
        // matches() needs the whole name to fit. With supervisor channel "SIP/100",
        // "SIP/100-0001a" matches, while "SIP/1000-0001a" and "SIP/100-0001a;1" do not.
        Pattern pattern = Pattern.compile("("+systemProperties.getSupervisorChannel()+"-)([a-zA-Z0-9][\\w]*)");
        Matcher matcher = pattern.matcher(channelName);
        return matcher.matches();
    }

    /**
     * The launcher is chosen from os.name. On systems that are neither Windows, macOS nor
     * Unix-like, nothing is opened.
     */
    private void upURL(String urlAddress) {
        String os = System.getProperty("os.name").toLowerCase();
        Runtime rt = Runtime.getRuntime();
        try {
            if (os.indexOf("win") >= 0) {
                rt.exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", urlAddress});
            } else if (os.indexOf("mac") >= 0) {
                rt.exec(new String[]{"open", urlAddress});
            } else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
                String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror",
                    "netscape", "opera", "links", "lynx"};
                // Builds "epiphany "$1"  || firefox "$1" ..." so the shell tries each browser in
                // turn until one exits successfully.
                StringBuffer cmd = new StringBuffer();
                for (int i = 0; i < browsers.length; i++) {
                    cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"$1\" ");
                }
                // the URL is passed as a positional argument so the shell never parses it
                rt.exec(new String[]{"sh", "-c", cmd.toString(), "sh", urlAddress});
            }
        } catch (Exception e) {
            // failing to open a browser is ignored
        }
    }
}
