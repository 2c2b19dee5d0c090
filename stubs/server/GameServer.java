package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.PropertiesReader;

/**
 * Stand-in for the game server, which cannot be had here. It is not a rebuilt server: one HTTP
 * endpoint on 127.0.0.1 (port given as argument, default 3333) answers both /ls/login and /df/game,
 * keeps its accounts and characters in memory, and answers each request code the client sends
 * with the reply records the client reads (see NetworkThread). Request: int session, short code,
 * payload. Reply: records of short code and payload.
 */
public class GameServer {

    static final String[] ROLES = PropertiesReader.getPropertyValues("/itnal_role.properties");

    /** A player's account: its password and three character slots. */
    static class Account {
        String password;
        Hero[] slots = new Hero[3];
        // The character in play, where it stands and who stands around it.
        Hero hero;
        int col;
        int row;
        int hpCurrent;
        int mpCurrent;
        int talks;
        Map<Integer, Mob> mobs = new LinkedHashMap<Integer, Mob>();
        List<String> friends = new ArrayList<String>();
        String[] trade;
        int gold;
    }

    /** A neighbour on the map: kind 0 player, 1 NPC (604) or monster (605), 2 pet. */
    static class Mob {
        int id;
        int kind;
        String name;
        int col;
        int row;
        int hpCurrent;
        String role;
        int type;
    }

    /** A character. */
    static class Hero {
        int id;
        String name;
        String gender;
        String role;
        byte level = 1;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<Integer, Account> sessions = new HashMap<Integer, Account>();
    private int nextSession = 1000;
    private int nextHero = 1;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 3333);
        System.out.println("game server stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "3333"));
    }

    public static HttpServer start(int port) throws IOException {
        final GameServer game = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> game.handle(exchange));
        http.start();
        return http;
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        for (int n; (n = body.read(chunk)) != -1; ) {
            request.write(chunk, 0, n);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            // A little latency, as over a network: the client queues a request, then changes screen.
            Thread.sleep(20);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.toByteArray()));
            int session = in.readInt();
            short code = in.readShort();
            synchronized (this) {
                answer(session, code, in, new DataOutputStream(reply));
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("bad request: " + e);
        }
        byte[] bytes = reply.toByteArray();
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    void answer(int session, short code, DataInputStream in, DataOutputStream out) throws IOException {
        Account account = sessions.get(session);
        switch (code) {
            case 50: {
                Calendar now = Calendar.getInstance();
                out.writeShort(3);
                out.writeByte(1);
                out.writeByte(now.get(Calendar.HOUR_OF_DAY));
                out.writeByte(now.get(Calendar.MINUTE));
                out.writeShort(0);
                break;
            }
            case 100:
            case 101:
            case 98: {
                String name;
                String password;
                if (code == 98) {
                    name = in.readUTF();
                    password = in.readUTF();
                } else {
                    for (int i = 0; i < 5; i++) {
                        in.readUTF();
                    }
                    name = in.readUTF();
                    password = in.readUTF();
                }
                account = accounts.get(name);
                if (code == 100) {
                    if (account != null) {
                        message(out, "The account " + name + " is taken.");
                        screen(out, 9);
                        break;
                    }
                    account = new Account();
                    account.password = password;
                    accounts.put(name, account);
                } else if (account == null || !account.password.equals(password)) {
                    message(out, "Wrong account or password.");
                    screen(out, 9);
                    break;
                }
                int id = nextSession++;
                sessions.put(id, account);
                out.writeShort(4);
                out.writeInt(id);
                out.writeUTF(name);
                out.writeUTF(password);
                out.writeByte(2);
                out.writeShort(1);
                out.writeUTF("Server 1 (online)");
                out.writeBoolean(true);
                out.writeShort(2);
                out.writeUTF("Server 2 (offline)");
                out.writeBoolean(false);
                screen(out, -1);
                break;
            }
            case 102:
                slots(out, account);
                break;
            case 103: {
                String name = in.readUTF();
                int role = in.readByte();
                in.readByte();
                int gender = in.readByte();
                int free = 0;
                while (free < 3 && account.slots[free] != null) {
                    free++;
                }
                if (free == 3) {
                    message(out, "All three slots are used.");
                    screen(out, 9);
                    break;
                }
                Hero hero = new Hero();
                hero.id = nextHero++;
                hero.name = name;
                hero.role = ROLES[1 + role];
                hero.gender = gender == 0 ? ROLES[3] : ROLES[0];
                account.slots[free] = hero;
                slots(out, account);
                break;
            }
            case 104: {
                int id = in.readInt();
                for (int i = 0; i < 3; i++) {
                    if (account.slots[i] != null && account.slots[i].id == id) {
                        account.slots[i] = null;
                    }
                }
                slots(out, account);
                break;
            }
            case 106: {
                int id = in.readInt();
                for (Hero hero : account.slots) {
                    if (hero != null && hero.id == id) {
                        account.hero = hero;
                    }
                }
                account.hpCurrent = 100;
                account.mpCurrent = 50;
                enter(out, account, 1, 4, 4);
                break;
            }
            case 120:
                if (in.readShort() == 2) {
                    enter(out, account, 2, 3, 4);
                } else {
                    enter(out, account, 1, 15, 12);
                }
                break;
            case 121:
                talk(in.readByte(), in, out, account);
                break;
            case 123:
            case 127: {
                if (in.available() == 9) {
                    in.readByte();
                }
                Mob mob = account.mobs.get(in.readInt());
                int item = in.readShort();
                account.col = in.readByte();
                account.row = in.readByte();
                if (mob == null) {
                    if (item == 0) {
                        break;
                    }
                    account.hpCurrent = Math.min(100, account.hpCurrent + 20);
                    stats(out, account.hero.id, account.hpCurrent, account.mpCurrent, "+20");
                    message(out, "You feel better.");
                    break;
                }
                int damage = 6 + 2 * account.hero.level + (item != 0 ? 10 : 0);
                mob.hpCurrent = Math.max(0, mob.hpCurrent - damage);
                stats(out, mob.id, mob.hpCurrent, 10, "-" + damage);
                if (mob.hpCurrent == 0) {
                    account.mobs.remove(mob.id);
                    out.writeShort(8);
                    out.writeInt(mob.id);
                    out.writeShort(11);
                    out.writeUTF(mob.name + " is beaten!");
                    message(out, "You beat " + mob.name + ".");
                    break;
                }
                account.hpCurrent = Math.max(1, account.hpCurrent - 4);
                stats(out, account.hero.id, account.hpCurrent, account.mpCurrent, "-4");
                out.writeShort(18);
                out.writeByte(2);
                out.writeByte(2);
                out.writeUTF("You hit " + mob.name + ": -" + damage);
                out.writeByte(0);
                out.writeUTF(mob.name + " hits you: -4");
                fight(out, 1500, 0);
                break;
            }
            case 125: {
                Mob mob = account.mobs.get(in.readInt());
                message(out, mob.name + " takes up your challenge.");
                fight(out, 0, mob.id);
                break;
            }
            case 145:
                account.mpCurrent = Math.max(0, account.mpCurrent - 5);
                stats(out, account.hero.id, account.hpCurrent, account.mpCurrent, "");
                message(out, "You use skill " + in.readInt() + ".");
                break;
            case 124:
                message(out, "Settings saved: " + in.readByte());
                break;
            case 142:
                message(out, "You use entry " + in.readByte() + "/" + in.readByte() + "/" + in.readByte() + "/" + in.readByte());
                break;
            case 143:
                message(out, "Key " + in.readByte() + "/" + in.readByte() + " set for entry " + in.readByte());
                break;
            case 155:
                message(out, "You invite " + in.readUTF() + ".");
                break;
            case 165:
                message(out, "You ask " + account.mobs.get(in.readInt()).name + " to join your team.");
                break;
            case 130: {
                int mode = in.readByte();
                message(out, "Option " + mode + ": " + (mode == 2 ? "row " + in.readByte() : in.available() > 2 ? in.readUTF() : ""));
                break;
            }
            case 128:
            case 129:
            case 140:
                dialog(out, 0, code == 140 ? "Status" : code == 128 ? "Team" : "My rank", new String[0], new String[0],
                        account.hero.name + ": level " + account.hero.level + ", life " + account.hpCurrent + "/100, spirit " + account.mpCurrent + "/50",
                        0, 1, false, false);
                screen(out, 30);
                break;
            case 141: {
                int category = in.readByte();
                int page = Math.max(1, Math.min(3, in.readByte()));
                String[] rows = new String[3];
                for (int i = 0; i < 3; i++) {
                    rows[i] = "Entry " + ((page - 1) * 3 + i + 1) + " of list " + category;
                }
                String[] commands = {"Previous page", "Next page", "Details", "Use", "Assign key"};
                if (category != 10) {
                    commands = new String[]{"Details", "Use", "Assign key"};
                }
                dialog(out, 0, "List " + category + ", page " + page, rows, commands, "", category, page, false, true);
                screen(out, 33);
                break;
            }
            case 144: {
                int player = in.readInt();
                int sub = in.readByte();
                if (sub == 0) {
                    account.trade = new String[]{"Herb", "Fire", "", "", "Fur", "", "", ""};
                    account.gold = 100;
                } else if (sub == 1) {
                    account.gold += 10;
                } else if (sub == 2) {
                    int slot = 4;
                    while (slot < 7 && account.trade[slot].length() > 0) {
                        slot++;
                    }
                    account.trade[slot] = "Gem";
                } else {
                    if (sub == 3) {
                        message(out, "Trade with " + account.mobs.get(player).name + " done.");
                        screen(out, 12);
                    }
                    break;
                }
                out.writeShort(17);
                out.writeInt(player);
                out.writeInt(account.gold);
                out.writeInt(50);
                for (String slot : account.trade) {
                    out.writeUTF(slot);
                    out.writeByte(slot.length() > 0 ? 1 : 0);
                }
                screen(out, 27);
                break;
            }
            case 168: {
                int sub = in.readByte();
                if (sub == 1) {
                    notice(out, "Friends online: " + account.friends.size());
                } else if (sub == 2 || sub == 3) {
                    String name = in.readUTF();
                    if (sub == 3) {
                        account.friends.add(name);
                    } else {
                        account.friends.remove(name);
                    }
                    notice(out, name + (sub == 3 ? " added." : " removed."));
                } else if (sub == 5) {
                    int pages = Math.max(1, (account.friends.size() + 2) / 3);
                    int page = Math.max(1, Math.min(pages, in.readByte()));
                    List<String> names = account.friends.subList(Math.min(account.friends.size(), (page - 1) * 3),
                            Math.min(account.friends.size(), page * 3));
                    out.writeShort(14);
                    out.writeByte(page);
                    out.writeByte(names.size());
                    for (String name : names) {
                        out.writeUTF(name);
                    }
                    screen(out, 42);
                    break;
                } else {
                    break;
                }
                screen(out, 41);
                break;
            }
            case 180:
                if (in.readByte() == 0) {
                    out.writeShort(15);
                    out.writeUTF("Our services");
                    out.writeByte(3);
                    notice(out, "Daily tip", "A tip a day by SMS.", 1, "TIP", "10661");
                    notice(out, "Weather", "The weather by SMS.", 2, "10662", "WEATHER");
                    notice(out, "Hotline", "Call us.", 3, "10663", "");
                    screen(out, 15);
                } else {
                    dialog(out, 0, "Service", new String[0], new String[0], "Nothing to see here yet.", 0, 1, false, false);
                    screen(out, 30);
                }
                break;
            default:
                break;
        }
    }

    /** Chat (subs 0, 1, 4, 5, 6), talking to an NPC or service (2) and answering it (3). */
    private void talk(int sub, DataInputStream in, DataOutputStream out, Account account) throws IOException {
        if (sub == 0) {
            out.writeShort(19);
            out.writeByte(1);
            out.writeUTF(in.readUTF());
        } else if (sub == 4) {
            String to = in.readUTF();
            message(out, "To " + to + ": " + in.readUTF());
        } else if (sub == 1 || sub == 5 || sub == 6) {
            message(out, "[" + (sub == 1 ? "World" : sub == 5 ? "Team" : "Guild") + "] " + in.readUTF());
        } else if (sub == 3) {
            // No SCREEN record: the client returns to the map itself, or goes on to form 35.
            in.readInt();
            message(out, "You answer: " + in.readUTF());
        } else if (sub == 2) {
            int id = in.readInt();
            String[] rows = {"Tell me about this place", "Anything to do?", "Goodbye"};
            if (id == 101) {
                dialog(out, id, "Assistant", rows, new String[0], "", 0, 1, false, false, true);
                screen(out, 32);
                return;
            }
            int kind = account.mobs.get(id).name.equals("Post office") ? 0 : account.talks++ % 5;
            String name = account.mobs.get(id).name;
            if (kind == 0) {
                dialog(out, id, name, rows, new String[0], "", 0, 1, true, false);
            } else if (kind == 1) {
                dialog(out, id, name, rows, new String[]{"Ask", "Thank"}, "", 0, 1, true, false);
            } else if (kind == 2) {
                dialog(out, id, "Message", new String[0], new String[0], "", 0, 1, true, false);
            } else {
                dialog(out, id, name, kind == 4 ? new String[]{"Yes"} : new String[0], new String[0],
                        name + " says: welcome, traveller.", 0, 1, true, false);
            }
            screen(out, new int[]{32, 33, 34, 30, 31}[kind]);
        }
    }

    /** A DIALOG record; an option dialog is answered with request 130 in option mode 2. */
    private static void dialog(DataOutputStream out, int id, String title, String[] rows, String[] commands, String text,
                               int listCategory, int page, boolean dialogPending, boolean menuRequested) throws IOException {
        dialog(out, id, title, rows, commands, text, listCategory, page, dialogPending, menuRequested, false);
    }

    private static void dialog(DataOutputStream out, int id, String title, String[] rows, String[] commands, String text,
                               int listCategory, int page, boolean dialogPending, boolean menuRequested, boolean option) throws IOException {
        out.writeShort(13);
        out.writeInt(id);
        out.writeUTF(title);
        out.writeByte(rows.length);
        for (String row : rows) {
            out.writeUTF(row);
            out.writeInt(row.length());
            out.writeUTF("About " + row.toLowerCase() + ".");
        }
        out.writeByte(commands.length);
        for (String command : commands) {
            out.writeUTF(command);
        }
        out.writeUTF(text);
        out.writeByte(0);
        out.writeByte(listCategory);
        out.writeByte(page);
        out.writeBoolean(dialogPending);
        out.writeBoolean(menuRequested);
        out.writeBoolean(option);
        out.writeByte(option ? 2 : 0);
    }

    private static void notice(DataOutputStream out, String title, String body, int level, String choice0, String choice1) throws IOException {
        out.writeUTF(title);
        out.writeUTF(body);
        out.writeByte(level);
        out.writeUTF(choice0);
        out.writeUTF(choice1);
    }

    private static void notice(DataOutputStream out, String text) throws IOException {
        out.writeShort(16);
        out.writeUTF(text);
    }

    /** Puts the hero on a map and sends the world, who stands on it, the items and the map screen. */
    private void enter(DataOutputStream out, Account account, int map, int col, int row) throws IOException {
        account.col = col;
        account.row = row;
        account.mobs.clear();
        String other = account.hero.role.equals(ROLES[1]) ? ROLES[2] : ROLES[1];
        if (map == 1) {
            mob(account, 201, 1, "Sage", 7, 4, null, 604);
            mob(account, 202, 1, "Wolf", 4, 7, null, 605);
            mob(account, 203, 0, "Rex", 10, 7, other, 0);
            mob(account, 204, 0, "Mia", 13, 4, account.hero.role, 0);
            mob(account, 205, 2, "Pup", 14, 6, null, 0);
            mob(account, 206, 1, "Post office", 16, 7, null, 604);
        } else {
            mob(account, 211, 1, "Bat", 6, 7, null, 605);
            mob(account, 212, 0, "Zed", 9, 4, other, 0);
            mob(account, 213, 0, "Ivy", 12, 4, account.hero.role, 0);
        }
        int width = map == 1 ? 20 : 22;
        int portal = map == 1 ? 17 : 3;
        out.writeShort(6);
        out.writeInt(account.hero.id);
        out.writeUTF(account.hero.name);
        out.writeUTF(account.hero.gender);
        out.writeUTF(account.hero.role);
        out.writeByte(col);
        out.writeByte(row);
        out.writeInt(account.hpCurrent);
        out.writeInt(100);
        out.writeInt(account.mpCurrent);
        out.writeInt(50);
        out.writeUTF(map == 1 ? "Meadow: no fights between players" : "Moor: fights allowed");
        out.writeByte(width);
        out.writeByte(16);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(map == 1 ? 2 : 0);
        // 0 floor, 1 portal, 2 wall: a wall ring, a block of inner walls and one portal.
        for (int r = 0; r < 16; r++) {
            for (int c = 0; c < width; c++) {
                boolean wall = r == 0 || r == 15 || c == 0 || c == width - 1 || (r >= 10 && r <= 11 && c >= 8 && c <= 10);
                out.writeByte(c == portal && r == 12 ? 1 : wall ? 2 : 0);
            }
        }
        out.writeByte(3);
        image(out, 16, 16, 0x3c8c3c);
        image(out, 16, 16, 0x3050d0);
        image(out, 16, 16, 0x808080);
        out.writeByte(2);
        out.writeShort(1);
        image(out, 16, 16, 0xc03030);
        out.writeShort(2);
        image(out, 12, 12, 0xffa000);
        out.writeByte(1);
        out.writeShort(portal);
        out.writeShort(12);
        out.writeShort(map == 1 ? 2 : 1);
        out.writeUTF(map == 1 ? "the Moor" : "the Meadow");
        for (Mob mob : account.mobs.values()) {
            out.writeShort(7);
            out.writeByte(mob.kind);
            out.writeInt(mob.id);
            out.writeUTF(mob.name);
            out.writeUTF("Lv 3");
            out.writeUTF(mob.type == 605 ? "Monster" : mob.type == 604 ? "Merchant" : mob.kind == 2 ? "Pet" : "Player");
            out.writeShort(1);
            out.writeByte(mob.col);
            out.writeByte(mob.row);
            out.writeInt(mob.hpCurrent);
            out.writeInt(40);
            out.writeInt(10);
            out.writeInt(10);
            if (mob.kind == 0) {
                out.writeUTF(ROLES[3]);
                out.writeUTF(mob.role);
                out.writeShort(502);
            } else if (mob.kind == 1) {
                out.writeShort(mob.type == 605 ? 1 : 0);
                out.writeShort(mob.type);
                out.writeShort(501);
            } else {
                out.writeShort(2);
                out.writeShort(1);
            }
        }
        out.writeShort(12);
        out.writeByte(2);
        out.writeInt(11);
        out.writeUTF("Fire");
        out.writeByte(1);
        out.writeInt(12);
        out.writeUTF("Herb");
        out.writeByte(0);
        out.writeByte(2);
        out.writeInt(21);
        out.writeUTF("Heal");
        out.writeInt(22);
        out.writeUTF("Ward");
        screen(out, 12);
    }

    private static void mob(Account account, int id, int kind, String name, int col, int row, String role, int type) {
        Mob mob = new Mob();
        mob.id = id;
        mob.kind = kind;
        mob.name = name;
        mob.col = col;
        mob.row = row;
        mob.hpCurrent = 40;
        mob.role = role;
        mob.type = type;
        account.mobs.put(id, mob);
    }

    /** A plain one-colour square, made here as a PNG. */
    private static void image(DataOutputStream out, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.writeShort(png.size());
        png.writeTo(out);
    }

    private static void stats(DataOutputStream out, int id, int hpCurrent, int mpCurrent, String text) throws IOException {
        out.writeShort(9);
        out.writeInt(id);
        out.writeInt(hpCurrent);
        out.writeInt(mpCurrent);
        out.writeUTF(text);
    }

    private static void fight(DataOutputStream out, int delay, int hostileId) throws IOException {
        out.writeShort(10);
        out.writeShort(delay);
        out.writeInt(hostileId);
    }

    private static void slots(DataOutputStream out, Account account) throws IOException {
        out.writeShort(5);
        for (int i = 0; i < 3; i++) {
            Hero hero = account.slots[i];
            out.writeBoolean(hero != null);
            out.writeInt(hero == null ? 0 : hero.id);
            out.writeUTF(hero == null ? "" : hero.name);
            out.writeUTF(hero == null ? "" : hero.gender);
            out.writeByte(hero == null ? 0 : hero.level);
            out.writeUTF(hero == null ? "" : "Novice");
            out.writeUTF(hero == null ? "" : hero.role);
        }
        screen(out, 6);
    }

    static void message(DataOutputStream out, String text) throws IOException {
        out.writeShort(2);
        out.writeUTF(text);
    }

    static void screen(DataOutputStream out, int id) throws IOException {
        out.writeShort(1);
        out.writeByte(id);
    }
}
