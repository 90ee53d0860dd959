// A stand-in for the game's online ranking server, for trying the online screens on this
// machine. It keeps every profile in memory only (a restart forgets them all) and speaks the
// framing that unnamed.GameSession uses (see run, startRequest and parseResponse there).
//
// Run from the repository root:  java stubs/RatingServer.java [port] [noticeText noticeLink]
// Default port 18080, path /ratings, localhost only. With noticeText and noticeLink every answer
// carries the notice block, which the game shows as "text link" and offers to open the link.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class RatingServer {

    static class Profile {
        int id, avatar, level, coins, flags;
        String name;
        byte[] save = new byte[0];
    }

    static final int UNKNOWN = 40;          // step for an unknown id
    static final int SHEET_REGION = 1;      // regionId sent with the avatar sheet
    static final Path SHEET = Path.of("stubs", "avatars.png");

    static final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    static String noticeText, noticeLink;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        if (args.length >= 3) {
            noticeText = args[1];
            noticeLink = args[2];
        }
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ratings", RatingServer::handle);
        server.start();
        System.out.println("rating stand-in on http://localhost:" + port + "/ratings"
            + (noticeText != null ? " (with notice)" : ""));
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new IOException("not a POST");
            answer = answer(ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            System.out.println("bad request: " + e);
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    /** Unwraps the request (int length, body, NUL) and wraps the answer (int status, int length, body). */
    static byte[] answer(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int length = in.readInt();
        if (length < 0 || length + 1 != in.available()) throw new IOException("bad length " + length);
        byte[] body = in.readNBytes(length);
        if (in.readByte() != 0) throw new IOException("no NUL after the body");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String log = act(new DataInputStream(new ByteArrayInputStream(body)), out);
        System.out.println(log);

        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(framed);
        f.writeInt(0);                       // status: 0 = the body follows
        f.writeInt(bytes.size());
        f.write(bytes.toByteArray());
        return framed.toByteArray();
    }

    /** Reads one request body, writes the answer body, returns the log line. */
    static String act(DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt();                        // protocol version
        int action = in.readInt();
        String head = "action=" + action + " ";
        Profile p;
        int id = 0;
        String name = null;
        int level = 0, coins = 0, flags = 0, avatar = 0, max = 0;
        byte[] save = null;

        switch (action) {
            case 11:
                // password, number and sound are read past, not kept
                name = in.readUTF(); in.readUTF(); in.readShort(); in.readBoolean();
                break;
            case 20: id = in.readInt(); level = in.readInt(); coins = in.readInt(); flags = in.readInt(); break;
            case 40: id = in.readInt(); avatar = in.readInt(); break;
            case 60:
                id = in.readInt();
                int n = in.readInt();
                if (n < 0 || n > in.available()) throw new IOException("bad save length " + n);
                save = in.readNBytes(n);
                break;
            case 70: id = in.readInt(); break;
            case 80: case 82: case 83: case 90:
                id = in.readInt(); max = in.readInt(); break;
        }
        // Trailer: clientLevel, scoreBase, providerCode, appVersion, regionId, turnCount, NUL.
        in.readInt(); in.readInt(); in.readInt(); in.readUTF(); in.readInt(); in.readInt();
        if (in.readByte() != 0 || in.available() != 0) throw new IOException("bad trailer");

        if (action == 11) {
            for (Profile o : profiles.values()) {
                if (o.name.equals(name)) {
                    out.writeInt(210); out.writeInt(0);
                    blocks(out, false);
                    return head + "name=" + name + " -> step 210 (name taken)";
                }
            }
            p = new Profile();
            p.id = profiles.size() + 1;
            p.name = name;
            profiles.put(p.id, p);
            out.writeInt(10); out.writeInt(p.id);
            blocks(out, true);
            return head + "name=" + name + " -> step 10, id=" + p.id;
        }

        head += "id=" + id;
        p = profiles.get(id);
        if (p == null) {
            out.writeInt(UNKNOWN);
            // parseResponse reads level, coins, flags (action 70) and offset, count (rankings)
            // whatever the step, so they are sent as zeros for the game to reach its step-40
            // screen instead of a parse error. (For 70 this zeroes the game's local coins/flags.)
            if (action == 70) { out.writeInt(0); out.writeInt(0); out.writeInt(0); }
            if (action >= 80) { out.writeInt(0); out.writeInt(0); }
            blocks(out, false);
            return head + " -> step " + UNKNOWN + " (unknown id)";
        }
        switch (action) {
            case 20:
                p.level = level; p.coins = coins; p.flags = flags;
                out.writeInt(20);
                head += " level=" + level + " coins=" + coins + " flags=" + flags + " -> step 20";
                break;
            case 40:
                p.avatar = avatar;
                out.writeInt(0);
                head += " avatar=" + avatar + " -> step 0";
                break;
            case 60:
                p.save = save;
                out.writeInt(0);
                head += " saved " + save.length + " bytes -> step 0";
                break;
            case 70:
                // The game copies the blob from body offset 20: step, level, coins, flags, length.
                out.writeInt(0);
                out.writeInt(p.level); out.writeInt(p.coins); out.writeInt(p.flags);
                out.writeInt(p.save.length);
                out.write(p.save);
                head += " loaded " + p.save.length + " bytes -> step 0";
                break;
            default:
                out.writeInt(0);
                head += " max=" + max + " -> step 0, " + ranking(action, p, max, out);
        }
        blocks(out, false);
        return head;
    }

    static int medals(Profile p) {
        return Integer.bitCount(p.flags & 0x1F);   // the game draws flag bits 0..4 as medals
    }

    /**
     * Writes offset, count and the rows. The three best-players lists in the game's menu:
     * 82 = by level, 83 = by coins, 80 = by number of medals (flag bits 0..4 set). 90 is the
     * by-level list around the player: a window of at most max rows that contains the player.
     * Ties fall back to level, coins, then id.
     */
    static String ranking(int action, Profile me, int max, DataOutputStream out) throws IOException {
        Comparator<Profile> byLevel = Comparator.comparingInt((Profile q) -> -q.level)
            .thenComparingInt(q -> -q.coins).thenComparingInt(q -> q.id);
        Comparator<Profile> order = byLevel;
        if (action == 83) order = Comparator.comparingInt((Profile q) -> -q.coins).thenComparing(byLevel);
        if (action == 80) order = Comparator.comparingInt((Profile q) -> -medals(q)).thenComparing(byLevel);
        List<Profile> list = new ArrayList<>(profiles.values());
        list.sort(order);

        int count = Math.max(0, Math.min(max, list.size()));
        int offset = 0;
        if (action == 90) {
            int mine = list.indexOf(me);
            offset = Math.max(0, Math.min(mine - count / 2, list.size() - count));
        }
        out.writeInt(offset);
        out.writeInt(count);
        for (Profile q : list.subList(offset, offset + count)) {
            out.writeInt(q.id); out.writeInt(q.avatar); out.writeUTF(q.name);
            out.writeInt(q.level); out.writeInt(q.coins); out.writeInt(q.flags);
        }
        return "rows " + offset + ".." + (offset + count - 1) + " of " + list.size();
    }

    /** The three optional blocks: new avatar choice (never), avatar sheet, notice. */
    static void blocks(DataOutputStream out, boolean sheet) throws IOException {
        out.writeBoolean(false);
        byte[] png = null;
        if (sheet) {
            try {
                png = Files.readAllBytes(SHEET);
            } catch (IOException e) {
                System.out.println("no avatar sheet at " + SHEET + ", sent none");
            }
        }
        out.writeBoolean(png != null);
        if (png != null) {
            // The sheet is one row of square frames: height x height each.
            var image = javax.imageio.ImageIO.read(new ByteArrayInputStream(png));
            out.writeInt(SHEET_REGION);
            out.writeInt(image.getHeight());
            out.writeInt(image.getHeight());
            out.writeInt(image.getWidth() / image.getHeight());
            out.writeInt(png.length);
            out.write(png);
        }
        out.writeBoolean(noticeText != null);
        if (noticeText != null) {
            out.writeUTF(noticeLink);   // the game reads the link first...
            out.writeUTF(noticeText);   // ...then the text, and shows "text link"
        }
    }
}
