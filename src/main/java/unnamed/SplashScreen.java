/*
 * Shows the startup logo while a thread started by the constructor ticks every 200 ms. At tick 5
 * it loads a second logo, at tick 10 it connects the network thread and queues the first message,
 * and after each tick it repaints. The loop runs until the static finished flag is true. It then
 * checks a marker record store and switches AppState to screen 4 when the marker already existed,
 * or to 38 on first launch. paint shows a text from /itnal_logoshow.properties once five ticks
 * have passed.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SplashScreen extends BaseCanvas implements Runnable {

    public SplashScreen() {
        try {
            logoImage = Image.createImage("/res/l1.png");
            // The thread starts only if the first logo loads; if createImage throws, the error is
            // logged and the splash never advances.
            new Thread(this).start();
        } catch (Exception e) {
            Logger.log("error at logo construst");
        }
    }

    public final void paint(Graphics g) {
        try {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The logo is centred as a 128 px square with anchor 20 (TOP|LEFT). For example, a 176
            // x 208 canvas draws it at 24, 40.
            drawImage(g, logoImage, (getWidth() - 128) / 2, (getHeight() - 128) / 2, 20);

            String content1 = "";
            String content2 = "";
            g.setColor(0xff0000);
            g.drawString(content1, GameScreen.centerX - GameScreen.measureText(content1) / 2, GameScreen.screenHeight / 4, 20);
            g.drawString(content2, GameScreen.centerX - GameScreen.measureText(content2) / 2, GameScreen.screenHeight / 4 + 20, 20);

            if (frameCounter >= 5) {
                g.setColor(0xffff00);
                // logoTexts needs at least three values for this index.
                String loadingText = logoTexts[2];
                g.drawString(loadingText, (GameScreen.screenWidth - GameScreen.measureText(loadingText)) / 2, GameScreen.centerX, 20);
            }
        } catch (Exception e) {
            Logger.log("error at logo construst");
        }
    }

    public final void keyPressed(int keyCode) {
    }

    public final void run() {
        try {
            while (!finished) {
                // The counter rises after each sleep, so the second logo loads about 1 s in and
                // initGame runs about 2 s in.
                if (frameCounter == 5) {
                    logoImage = Image.createImage("/res/l2.png");
                } else if (frameCounter == 10) {
                    initGame();
                }
                Thread.sleep(200L);
                repaint();
                frameCounter++;
            }

            // Setting screen 4 also clears the Session slots.
            if (hasSavedRecord()) {
                // The logo reference is dropped before the switch so the image can be collected.
                logoImage = null;
                System.gc();
                AppState.setScreen((byte) 4);
            } else {
                logoImage = null;
                System.gc();
                AppState.setScreen((byte) 38);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("error at logo run");
        }
    }

    // Returns false on the first launch, after marking the store as used.
    private static boolean hasSavedRecord() {
        try {
            // Created if absent; an empty store is what marks a first launch.
            RecordStore db = RecordStore.openRecordStore("DemoDigiDB1", true);
            if (db.getNumRecords() == 0) {
                byte[] data = new byte[1];
                data[0] = 1;
                db.addRecord(data, 0, data.length);
                db.closeRecordStore();
                db.closeRecordStore();
                return false;
            }
            db.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // Any failure to open or read the store is treated as a first launch.
            return false;
        }
    }

    /**
     * Points the network thread at the configured server and connects only if it is not running.
     * It then queues the session id followed by code 50.
     */
    private static void initGame() {
        try {
            NetworkThread.setHost(AppState.serverHost);
            NetworkThread.setPath(AppState.serverPath);
            if (!NetworkThread.running) {
                NetworkThread.connect();
            }

            // initialized is set before the writes, so it stays true even when a write throws.
            AppState.initialized = true;
            // The session id is reset to 100 on every start.
            Session.sessionId = 100;
            // The session id and the short 50 go onto the shared output stream before queueMessage
            // is called.
            DataOutputStream dos = NetworkThread.output;
            dos.writeInt(Session.sessionId);
            dos.writeShort(50);
            NetworkThread.queueMessage(true, (short) 50);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String logoResourcePath = "/itnal_logoshow.properties";
    /**
     * Read when the class initialises, before the constructor runs.
     */
    private static String[] logoTexts = PropertiesReader.getPropertyValues(logoResourcePath);

    private Image logoImage = null;
    private short frameCounter = 0;
    public static boolean finished;
}
