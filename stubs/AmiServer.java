/*
 * Listens on loopback port 5038, answers the MD5 challenge login, CoreSettings, Ping and Logoff,
 * and forwards each block typed on standard input to the logged-in connections.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for an Asterisk PBX's manager interface (AMI), not a PBX: it answers the MD5 login,
 * CoreSettings, Ping and Logoff on localhost:5038, and sends each event block typed on its standard
 * input to every logged-in connection. Start it as: java stubs/AmiServer.java USER PASSWORD
 */
public class AmiServer extends Thread {

    private static List<AmiServer> loggedIn = new CopyOnWriteArrayList<AmiServer>();
    private static String user;
    private static String password;
    private Socket socket;
    private PrintWriter out;

    public AmiServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        user = args[0];
        password = args[1];
        ServerSocket server = new ServerSocket(5038, 50, InetAddress.getLoopbackAddress());
        System.out.println("Listening on localhost:5038");
        new Thread() {
            @Override
            public void run() {
                Scanner events = new Scanner(System.in);
                StringBuilder block = new StringBuilder();
                while (readBlock(events, block, new HashMap<String, String>())) {
                    // Blocks go out unfiltered, whereas Asterisk sends a session only the events
                    // its read permissions and event mask allow.
                    for (AmiServer connection : loggedIn) {
                        connection.send(block.toString());
                    }
                    block.setLength(0);
                }
            }
        }.start();
        while (true) {
            new AmiServer(server.accept()).start();
        }
    }

    private static boolean readBlock(Scanner in, StringBuilder block, Map<String, String> fields) {
        while (in.hasNextLine()) {
            String line = in.nextLine();
            if (!line.isEmpty()) {
                block.append(line).append("\r\n");
                String[] field = line.split(":", 2);
                fields.put(field[0].trim().toLowerCase(), field.length > 1 ? field[1].trim() : "");
            } else if (block.length() > 0) {
                return true;
            }
        }
        return false;
    }

    private synchronized void send(String block) {
        out.print(block + "\r\n");
        out.flush();
    }

    @Override
    public void run() {
        try (Scanner in = new Scanner(socket.getInputStream())) {
            out = new PrintWriter(socket.getOutputStream());
            send("Asterisk Call Manager/5.0.1");
            String challenge = "";
            StringBuilder block = new StringBuilder();
            Map<String, String> action = new HashMap<String, String>();
            while (readBlock(in, block, action)) {
                String name = String.valueOf(action.get("action")).toLowerCase();
                String actionId = "\r\nActionID: " + action.getOrDefault("actionid", "") + "\r\n";
                System.out.println("Action: " + name);
                String reply = "Error\r\nMessage: Unknown action";
                // Ping and CoreSettings are answered before login too; Asterisk refuses actions
                // other than Challenge, Login and Logoff until a session authenticates.
                if (name.equals("challenge")) {
                    challenge = Long.toHexString(new SecureRandom().nextLong());
                    reply = "Success\r\nChallenge: " + challenge;
                } else if (name.equals("login")) {
                    byte[] key = MessageDigest.getInstance("MD5").digest((challenge + password).getBytes());
                    boolean accepted = user.equals(action.get("username")) && HexFormat.of().formatHex(key).equals(action.get("key"));
                    System.out.println("Login of " + action.get("username") + (accepted ? " accepted" : " refused"));
                    if (!accepted) {
                        send("Response: Error\r\nMessage: Authentication failed" + actionId);
                        return;
                    }
                    loggedIn.add(this);
                    reply = "Success";
                } else if (name.equals("coresettings")) {
                    reply = "Success\r\nAsteriskVersion: 18.0.0";
                } else if (name.equals("ping")) {
                    reply = "Success";
                } else if (name.equals("logoff")) {
                    send("Response: Goodbye" + actionId);
                    return;
                }
                send("Response: " + reply + actionId);
                block.setLength(0);
                action.clear();
            }
        } catch (Exception ex) {
            System.out.println("Connection closed: " + ex);
        } finally {
            loggedIn.remove(this);
        }
    }
}
