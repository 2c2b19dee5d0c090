package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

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
        String name;
        String password;
        Hero[] slots = new Hero[3];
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
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.toByteArray()));
            int session = in.readInt();
            short code = in.readShort();
            synchronized (this) {
                answer(session, code, in, new DataOutputStream(reply));
            }
        } catch (IOException e) {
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
                    account.name = name;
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
            default:
                break;
        }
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
