package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The network loop. Callers write a message (Session.coins, the request code, its payload) to
 * output and hand it over with queueMessage; the loop posts each queued message in order to the
 * address current when it was queued, and applies the records of the reply.
 */
public final class NetworkThread implements Runnable {

    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public static DataOutputStream output = new DataOutputStream(buffer);
    public static boolean running = false;
    public static boolean busy = false;
    public static byte hours = 0;
    public static byte minutes = 0;
    public static DialogData[] notices = new DialogData[0];
    public static short[] serverIds = new short[0];
    public static String[] serverNames = new String[0];
    public static boolean[] serverOnline = new boolean[0];
    public static byte selectedIndex = 0;

    private static GameScreen game = null;
    private static String host = null;
    private static String path = null;
    // Each entry is {address, message bytes}.
    private static Vector queue = new Vector();

    public static void setGameState(GameScreen gameScreen) {
        game = gameScreen;
    }

    public static void setHost(String newHost) {
        host = newHost;
    }

    public static void setPath(String newPath) {
        path = newPath;
    }

    public static void connect() {
        if (!running) {
            running = true;
            new Thread(new NetworkThread()).start();
        }
    }

    /**
     * Takes what was written to output since the last call. With wait set, the wait screen 8 shows
     * and busy holds until the reply has been read. Nothing written means nothing is sent.
     */
    public static void queueMessage(boolean wait, short code) {
        byte[] message = buffer.toByteArray();
        buffer.reset();
        if (message.length == 0) {
            return;
        }
        if (wait) {
            busy = true;
            AppState.setScreen((byte) 8);
        }
        synchronized (queue) {
            queue.addElement(new Object[]{"http://" + host + path, message});
            queue.notify();
        }
    }

    public final void run() {
        while (running) {
            Object[] entry = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                entry = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            post((String) entry[0], (byte[]) entry[1]);
        }
    }

    private static void post(String address, byte[] message) {
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(address);
            conn.setRequestMethod(HttpConnection.POST);
            OutputStream out = conn.openOutputStream();
            out.write(message);
            out.close();
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int length;
            game.progressWidth = 0;
            while ((length = in.read(chunk)) != -1) {
                reply.write(chunk, 0, length);
                // One pixel of the progress bar per byte read, at most 127.
                game.progressWidth = (byte) Math.min(reply.size(), 127);
            }
            in.close();
            readReply(new DataInputStream(new ByteArrayInputStream(reply.toByteArray())));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            busy = false;
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * A reply is a sequence of records, each a short code followed by its payload.
     */
    static void readReply(DataInputStream in) throws IOException {
        int i;
        int n;
        while (in.available() > 0) {
            switch (in.readShort()) {
                case 1:
                    AppState.setScreen(in.readByte());
                    break;
                case 2:
                    game.addMessage(in.readUTF());
                    break;
                case 3:
                    AppState.pendingAction = in.readByte();
                    hours = in.readByte();
                    minutes = in.readByte();
                    GameScreen.gameCode = in.readShort();
                    SplashScreen.finished = true;
                    break;
                case 4:
                    Session.coins = in.readInt();
                    RecordStorage.saveSettings(in.readUTF(), in.readUTF());
                    n = in.readByte();
                    serverIds = new short[n];
                    serverNames = new String[n];
                    serverOnline = new boolean[n];
                    for (i = 0; i < n; i++) {
                        serverIds[i] = in.readShort();
                        serverNames[i] = in.readUTF();
                        serverOnline[i] = in.readBoolean();
                    }
                    // Play goes to the game server.
                    setHost(AppState.serverHost);
                    setPath(AppState.serverPath);
                    break;
                case 5:
                    for (i = 0; i < 3; i++) {
                        Session.slotUsed[i] = in.readBoolean();
                        Session.slotIds[i] = in.readInt();
                        Session.slotValues[i] = in.readUTF();
                        Session.slotExtra[i] = in.readUTF();
                        Session.slotFlags[i] = in.readByte();
                        Session.slotTitles[i] = in.readUTF();
                        Session.slotNames[i] = in.readUTF();
                    }
                    break;
                default:
                    throw new IOException("unknown record");
            }
        }
    }
}
