/*
 * Runs one background thread that posts queued client messages over HTTP and applies the server's
 * reply. Callers write to the shared output stream and then call queueMessage. queueMessage takes
 * the bytes, pairs them with the address built from host and path at that moment, and wakes the
 * loop. run takes entries in arrival order and calls post. post sends the bytes, reads the whole
 * body while moving the progress bar, and passes it to readReply. readReply decodes a run of
 * code-tagged records into AppState, Session, this class's statics and the GameScreen set by
 * setGameState. That screen must be set before the first reply, since post and readReply use it
 * without a null check.
 */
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
import javax.microedition.lcdui.Image;

/**
 * The network loop. Callers write a message (Session.sessionId, the request code, its payload) to
 * output and hand it over with queueMessage; the loop posts each queued message in order to the
 * address current when it was queued, and applies the records of the reply.
 */
public final class NetworkThread implements Runnable {

    /**
     * Collects everything written through output until queueMessage takes it. Bytes from different
     * callers written between two queueMessage calls end up in one message.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public static DataOutputStream output = new DataOutputStream(buffer);
    /**
     * Set by connect. The loop checks it once per turn, so after it is cleared the thread ends
     * within one wait of at most a second, or after the post in progress.
     */
    public static boolean running = false;
    /**
     * Set by queueMessage when asked to wait. It is cleared in post's finally after every post,
     * whether the post succeeded or failed.
     */
    public static boolean busy = false;
    public static byte hours = 0;
    public static byte minutes = 0;
    /**
     * Replaced as a whole by each record 15.
     */
    public static DialogData[] notices = new DialogData[0];
    /**
     * serverIds, serverNames and serverOnline are parallel arrays of equal length, rebuilt
     * together by record 4.
     */
    public static short[] serverIds = new short[0];
    public static String[] serverNames = new String[0];
    public static boolean[] serverOnline = new boolean[0];
    public static byte selectedIndex = 0;

    private static GameScreen game = null;
    /**
     * host and path are joined into the request address when a message is queued, not when it is
     * sent. Changing them affects only messages queued later.
     */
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

    /**
     * Starts at most one loop thread. Calling it again while running is true does nothing.
     */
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
        // Takes the bytes and resets the buffer before any check, so the next caller starts from
        // an empty message.
        byte[] message = buffer.toByteArray();
        buffer.reset();
        // An empty message returns before busy or the wait screen are touched.
        if (message.length == 0) {
            return;
        }
        if (wait) {
            busy = true;
            AppState.setScreen((byte) 8);
        }
        // Queued and notified under the queue's lock, which is the monitor run waits on, so a
        // sleeping loop wakes at once.
        synchronized (queue) {
            queue.addElement(new Object[]{"http://" + host + path, message});
            queue.notify();
        }
    }

    public final void run() {
        while (running) {
            Object[] entry = null;
            synchronized (queue) {
                // The timed wait makes the loop recheck running at least once a second even when
                // nothing arrives. continue repeats the empty check after each wake-up.
                if (queue.isEmpty()) {
                    try {
                        queue.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // The entry is taken and removed under the lock, but posted outside it, so
                // queueMessage can add entries while a slow post is in progress.
                entry = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            post((String) entry[0], (byte[]) entry[1]);
        }
    }

    /**
     * Opens the address, POSTs the message, and reads the reply fully into memory before parsing
     * it. Any exception, from the connection or from readReply, is printed and ends the post.
     * Records applied before the failure stay applied, and the rest of the reply is dropped.
     */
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
            // Reset before reading so each reply's progress starts from zero.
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
        // The stream sits on an in-memory array, so available() is the count of bytes left and the
        // loop runs to the end of the reply. Each record's fields must be read in exactly this
        // order and number, or every later record is misread. An unknown code throws, which post
        // catches, so the records after it in the same reply are lost.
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
                    // Record 3 carries an action byte, hours, minutes and a game code, and marks
                    // the splash as finished.
                    AppState.pendingAction = in.readByte();
                    hours = in.readByte();
                    minutes = in.readByte();
                    GameScreen.gameCode = in.readShort();
                    SplashScreen.finished = true;
                    break;
                case 4:
                    Session.sessionId = in.readInt();
                    RecordStorage.saveSettings(in.readUTF(), in.readUTF());
                    // Record 4 gives the session id, two settings strings and a server list. The
                    // count is a signed byte, and each server carries an id short, a name and an
                    // online flag.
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
                    // Record 5 always carries exactly three slots, each with seven fields in this
                    // order.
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
                case 6:
                    readWorld(in);
                    break;
                case 7:
                    readEntity(in);
                    break;
                case 8: {
                    int id = in.readInt();
                    // Entities are keyed by boxed id. If the hero was targeting the removed
                    // entity, the hero's state is reset.
                    game.entities.remove(new Integer(id));
                    if (game.hero.targetId == id) {
                        game.resetHeroState();
                    }
                    break;
                }
                case 9: {
                    int id = in.readInt();
                    // The hero is matched by its entityId first; any other id is looked up in the
                    // entity table.
                    Sprite sprite = id == game.hero.entityId ? game.hero : (Sprite) game.entities.get(new Integer(id));
                    // All fields are read before the null check, so a record for an unknown id
                    // still leaves the stream aligned.
                    int hpCurrent = in.readInt();
                    int mpCurrent = in.readInt();
                    String text = in.readUTF();
                    if (sprite != null) {
                        sprite.hpCurrent = hpCurrent;
                        sprite.mpCurrent = mpCurrent;
                        // Floating text goes into the first free of five slots, at the sprite's
                        // screen position. For example, with slots 0 and 1 in use, it lands in
                        // slot 2. Empty text, or all five slots in use, shows nothing.
                        for (i = 0; i < 5 && !text.equals(""); i++) {
                            if (game.floatTexts[i] == null) {
                                game.floatTexts[i] = text;
                                game.floatXs[i] = sprite.screenX;
                                game.floatYs[i] = sprite.screenY;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 10: {
                    game.actionTimer = in.readShort();
                    int hostileId = in.readInt();
                    // A hostile id of 0 keeps the previous hostile and only updates the action
                    // timer.
                    if (hostileId != 0) {
                        game.hostileId = hostileId;
                    }
                    break;
                }
                case 11:
                    game.bannerText = in.readUTF();
                    // The banner is anchored at the hero's current screen position, and its timer
                    // starts again from 0.
                    game.bannerX = game.hero.screenX;
                    game.bannerY = game.hero.screenY;
                    game.bannerTimer = 0;
                    break;
                case 12:
                    n = in.readByte();
                    // The item and skill tables always have ten entries. Entries past the sent
                    // count are cleared to 0 and empty text. For example, with n = 3, entries 0 to
                    // 2 are read (id, name, kind for each in turn) and entries 3 to 9 are cleared.
                    for (i = 0; i < 10; i++) {
                        game.itemIds[i] = i < n ? in.readInt() : 0;
                        game.itemNames[i] = i < n ? in.readUTF() : "";
                        game.itemKinds[i] = i < n ? in.readByte() : 0;
                    }
                    n = in.readByte();
                    for (i = 0; i < 10; i++) {
                        game.skillIds[i] = i < n ? in.readInt() : 0;
                        game.skillNames[i] = i < n ? in.readUTF() : "";
                    }
                    break;
                case 13:
                    game.dialogId = in.readInt();
                    game.dialogTitle = in.readUTF();
                    game.rowCount = in.readByte();
                    // The three row arrays are reallocated to rowCount. The choice names follow
                    // the rows, and the flag bytes come last.
                    game.nearbyNames = new String[game.rowCount];
                    game.choiceIds = new int[game.rowCount];
                    game.rowDetails = new String[game.rowCount];
                    for (i = 0; i < game.rowCount; i++) {
                        game.nearbyNames[i] = in.readUTF();
                        game.choiceIds[i] = in.readInt();
                        game.rowDetails[i] = in.readUTF();
                    }
                    game.choiceCount = in.readByte();
                    game.choiceNames = new String[game.choiceCount];
                    for (i = 0; i < game.choiceCount; i++) {
                        game.choiceNames[i] = in.readUTF();
                    }
                    game.triggerText = in.readUTF();
                    game.dialogMode = in.readByte();
                    game.listCategory = in.readByte();
                    game.page = in.readByte();
                    game.dialogPending = in.readBoolean();
                    game.menuRequested = in.readBoolean();
                    game.optionPending = in.readBoolean();
                    game.optionMode = in.readByte();
                    break;
                case 14:
                    // Record 14 reuses page and rowCount, which record 13 also sets, and replaces
                    // only the auxiliary lines.
                    game.page = in.readByte();
                    game.rowCount = in.readByte();
                    game.auxLines = new String[game.rowCount];
                    for (i = 0; i < game.rowCount; i++) {
                        game.auxLines[i] = in.readUTF();
                    }
                    break;
                case 15:
                    game.triggerText = in.readUTF();
                    notices = new DialogData[in.readByte()];
                    for (i = 0; i < notices.length; i++) {
                        notices[i] = new DialogData();
                        notices[i].title = in.readUTF();
                        notices[i].body = in.readUTF();
                        notices[i].level = in.readByte();
                        // Only the first two entries of each notice's choices are filled from the
                        // stream.
                        notices[i].choices[0] = in.readUTF();
                        notices[i].choices[1] = in.readUTF();
                    }
                    break;
                case 16:
                    game.addNotice(in.readUTF());
                    break;
                case 17:
                    game.selectedPlayerId = in.readInt();
                    game.goldCount = in.readInt();
                    game.silverCount = in.readInt();
                    // Four top slots and then four bottom slots, each a name followed by a count
                    // byte.
                    for (i = 0; i < 4; i++) {
                        game.topSlotNames[i] = in.readUTF();
                        game.topSlotCounts[i] = in.readByte();
                    }
                    for (i = 0; i < 4; i++) {
                        game.bottomSlotNames[i] = in.readUTF();
                        game.bottomSlotCounts[i] = in.readByte();
                    }
                    break;
                case 18:
                    n = in.readByte();
                    // The feed is cleared first, so the record replaces the feed rather than
                    // adding to it. Color i is stored before line i is added.
                    game.clearFeed();
                    for (i = 0; i < n; i++) {
                        game.feedColors[i] = in.readByte();
                        game.addFeedLine(in.readUTF());
                    }
                    break;
                case 19:
                    game.bubbleLines = new String[in.readByte()];
                    for (i = 0; i < game.bubbleLines.length; i++) {
                        game.bubbleLines[i] = in.readUTF();
                    }
                    // Each speech bubble restarts its timer at 10.
                    game.bubbleTimer = 10;
                    break;
                default:
                    throw new IOException("unknown record");
            }
        }
    }

    /**
     * Rebuilds the whole map state: the hero, the tile map, the tile and sprite images, and the
     * portals. roleGroup and roleType are set as statics just before ActorSprite.create, in the
     * same order readEntity uses for actors.
     */
    private static void readWorld(DataInputStream in) throws IOException {
        int id = in.readInt();
        String name = in.readUTF();
        ActorSprite.roleGroup = in.readUTF();
        ActorSprite.roleType = in.readUTF();
        // Java evaluates arguments left to right, so the stream is read in parameter order: two
        // bytes, then four ints. readEntity names these col, row, hpCurrent, hpMax, mpCurrent and
        // mpMax.
        game.hero = ActorSprite.create(id, in.readByte(), in.readByte(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        game.hero.name = name;
        // The hero's own label and description are not sent; the name labels show them blank.
        game.hero.label = "";
        game.hero.description = "";
        game.hintText = in.readUTF();
        game.mapWidth = in.readByte();
        game.mapHeight = in.readByte();
        game.collisionLimit = in.readByte();
        game.attackRange = in.readByte();
        game.restrictionLevel = in.readByte();
        // One byte per tile, row by row. For example, a 20 by 16 map is followed by 320 tile
        // bytes.
        byte[] tiles = new byte[game.mapWidth * game.mapHeight];
        in.readFully(tiles);
        game.loadTileMap(tiles);
        game.tileImages = new Image[in.readByte()];
        for (int i = 0; i < game.tileImages.length; i++) {
            game.tileImages[i] = readImage(in);
        }
        game.spriteImages = new Image[in.readByte()];
        // spriteIds is parallel to spriteImages: each image is preceded by its id short.
        game.spriteIds = new short[game.spriteImages.length];
        for (int i = 0; i < game.spriteImages.length; i++) {
            game.spriteIds[i] = in.readShort();
            game.spriteImages[i] = readImage(in);
        }
        game.portalCount = in.readByte();
        // Each portal has a column and row short, a spawn short and a level name. The three arrays
        // share portalCount as their length.
        game.portalPositions = new short[game.portalCount][2];
        game.spawnPoints = new short[game.portalCount];
        game.levelNames = new String[game.portalCount];
        for (int i = 0; i < game.portalCount; i++) {
            game.portalPositions[i][0] = in.readShort();
            game.portalPositions[i][1] = in.readShort();
            game.spawnPoints[i] = in.readShort();
            game.levelNames[i] = in.readUTF();
        }
        // Entities from the previous map are dropped only after the new map has been read. Later
        // record 7 entries fill the table again.
        game.entities.clear();
        game.needRecenter = true;
    }

    /**
     * Each image is a signed short length followed by that many bytes of encoded image data, which
     * Image.createImage decodes.
     */
    private static Image readImage(DataInputStream in) throws IOException {
        byte[] png = new byte[in.readShort()];
        in.readFully(png);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Every entity starts with the same fields. Then kind 0 reads two role strings and builds an
     * actor, kind 1 reads an index short and an extra short for a SpecialItem, and any other kind
     * builds a Cursor from one short. The action short comes last for every kind.
     */
    private static void readEntity(DataInputStream in) throws IOException {
        byte kind = in.readByte();
        int id = in.readInt();
        String name = in.readUTF();
        String label = in.readUTF();
        String description = in.readUTF();
        short count = in.readShort();
        byte col = in.readByte();
        byte row = in.readByte();
        int hpCurrent = in.readInt();
        int hpMax = in.readInt();
        int mpCurrent = in.readInt();
        int mpMax = in.readInt();
        Sprite sprite;
        if (kind == 0) {
            ActorSprite.roleGroup = in.readUTF();
            ActorSprite.roleType = in.readUTF();
            sprite = ActorSprite.create(id, col, row, hpCurrent, hpMax, mpCurrent, mpMax);
        } else if (kind == 1) {
            short index = in.readShort();
            sprite = new SpecialItem(id, index, col, row, hpCurrent, hpMax, mpCurrent, mpMax, in.readShort());
        } else {
            sprite = new Cursor(id, in.readShort(), col, row, hpCurrent, hpMax, mpCurrent, mpMax);
        }
        sprite.setAction(in.readShort());
        sprite.name = name;
        sprite.label = label;
        sprite.description = description;
        sprite.count = count;
        // update runs against the game screen before the sprite is stored. put replaces any sprite
        // already held under the same id.
        sprite.update(game);
        game.entities.put(new Integer(id), sprite);
    }
}
