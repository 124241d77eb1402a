/*
 * Exercises AMIConnector against the AmiServer script, run as a child Java process, and by passing
 * hand-built events straight to onManagerEvent. Both tests judge the result only by the lines of
 * target/opened-urls, which is deleted before each test so lines from earlier runs are not read.
 */
package galsavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionState;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.VarSetEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the AMI login and reload, and the rules by which an answered, bridged call opens a URL.
 */
public class AMIConnectorTest {

    private static final Path OPENED = Path.of("target/opened-urls");

    @BeforeEach
    public void clearOpened() throws Exception {
        Files.deleteIfExists(OPENED);
    }

    @Test
    public void answeredCallBridgedFromSupervisorOpensOutgoingUrlAndReloadLogsInAgain() throws Exception {
        SystemProperties settings = new SystemProperties();
        // Runs the server from source with the running JVM's launcher, passing the configured
        // credentials so the login can succeed.
        Process server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/AmiServer.java",
                settings.getAMIUserName(), settings.getAMIPassword()).start();
        try {
            // The server prints its first line only once its socket is bound, so the connector
            // cannot connect too early.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            AMIConnector connector = new AMIConnector();
            connector.start();
            // Waits about 10 seconds at most; on timeout the assertions below report it.
            for (int i = 0; i < 100 && connector.managerConnection.getState() != ManagerConnectionState.CONNECTED; i++) {
                Thread.sleep(100);
            }
            PrintWriter events = new PrintWriter(server.getOutputStream(), true);
            // The trailing newline plus println's own ends the second block; the caller +1 555
            // must appear URL-encoded as %2B1+555.
            events.println("Event: VarSet\nVariable: DIALSTATUS\nValue: ANSWER\nUniqueid: 1.1\n\n"
                    + "Event: Bridge\nBridgestate: Link\nChannel1: SIP/100-0a1b\nChannel2: SIP/200-0c2d\n"
                    + "Uniqueid1: 1.1\nCallerID1: +1 555\nCallerID2: 200\n");
            assertEquals(List.of("http://localhost/crm/outgoing?caller=%2B1+555&answer=200"), waitForOpened());

            ManagerConnection old = connector.managerConnection;
            connector.reload();
            // Checked right after reload without polling, so reload must log in again before it
            // returns.
            assertEquals(ManagerConnectionState.CONNECTED, connector.managerConnection.getState());
            assertNotEquals(ManagerConnectionState.CONNECTED, old.getState());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void onlyAnsweredCallsLinkedToTheSupervisorOpenUrls() throws Exception {
        AMIConnector connector = new AMIConnector();
        // Each group tests one rule: a BUSY status, a hangup before the bridge, a channel SIP/1000
        // that merely starts with SIP/100, and an Unlink.
        connector.onManagerEvent(dialStatus("busy", "BUSY"));
        connector.onManagerEvent(bridge("Link", "SIP/100-1", "SIP/200-1", "busy"));
        connector.onManagerEvent(dialStatus("hungUp", "ANSWER"));
        HangupEvent hangup = new HangupEvent(this);
        hangup.setUniqueId("hungUp");
        connector.onManagerEvent(hangup);
        connector.onManagerEvent(bridge("Link", "SIP/100-2", "SIP/200-2", "hungUp"));
        connector.onManagerEvent(dialStatus("answered", "ANSWER"));
        connector.onManagerEvent(bridge("Link", "SIP/1000-3", "SIP/200-3", "answered"));
        connector.onManagerEvent(bridge("Unlink", "SIP/100-4", "SIP/200-4", "answered"));
        // Reuses the id answered, so its ANSWER mark must outlast the ignored bridges; SIP/100 as
        // Channel2 gives the incoming URL.
        connector.onManagerEvent(bridge("Link", "SIP/300-5", "SIP/100-5", "answered"));
        assertEquals(List.of("http://localhost/crm/incoming?caller=SIP%2F300-5&answer=100"), waitForOpened());
    }

    private VarSetEvent dialStatus(String uniqueId, String value) {
        VarSetEvent event = new VarSetEvent(this);
        event.setVariable("DIALSTATUS");
        event.setValue(value);
        event.setUniqueId(uniqueId);
        return event;
    }

    private BridgeEvent bridge(String state, String channel1, String channel2, String uniqueId1) {
        BridgeEvent event = new BridgeEvent(this);
        event.setBridgeState(state);
        event.setChannel1(channel1);
        event.setChannel2(channel2);
        event.setUniqueId1(uniqueId1);
        event.setCallerId1(channel1);
        event.setCallerId2("100");
        return event;
    }

    private static List<String> waitForOpened() throws Exception {
        // Waits up to about 10 seconds for the file, then 500 ms more so any extra URL is also
        // written; if the file never appears, readAllLines throws NoSuchFileException.
        for (int i = 0; i < 100 && !Files.exists(OPENED); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        return Files.readAllLines(OPENED);
    }
}
