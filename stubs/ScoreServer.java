// Stand-in for the game's online score server: a plain local server that lets the game's code run.
// It listens on 127.0.0.1 only, keeps what it is sent in memory and answers from that.
// Start: java stubs/ScoreServer.java PORT (the JAD's GServer-URL names http://127.0.0.1:PORT/...)
//
// Request body: fields name '=' 4-byte big-endian length, value. Response body: three ASCII
// digits (200 for success), then fields in the same form; any other status is followed by the
// error text.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static class Entry {
        String player, name;
        int shown;
        int ghostId;
        byte[] data;
    }

    /** Entries per event, best first. */
    static final Map<String, List<Entry>> events = new HashMap<>();
    static final Map<Integer, Entry> ghosts = new HashMap<>();
    static int nextGhostId = 1;
    static int nextPlayerId = 1;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, byte[]> request = new HashMap<>();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            StringBuilder name = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '=') {
                    name.append((char) c);
                    continue;
                }
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                request.put(name.toString(), value);
                name.setLength(0);
            }
        } catch (EOFException e) {
            request.clear();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        synchronized (events) {
            answer(request, out);
        }
        exchange.sendResponseHeaders(200, body.size());
        OutputStream response = exchange.getResponseBody();
        body.writeTo(response);
        response.close();
    }

    static String text(Map<String, byte[]> request, String name) {
        byte[] value = request.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    static void field(DataOutputStream out, String name, byte[] value) throws IOException {
        out.write(name.getBytes(StandardCharsets.UTF_8));
        out.write('=');
        out.writeInt(value.length);
        out.write(value);
    }

    static void field(DataOutputStream out, String name, String value) throws IOException {
        field(out, name, value.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(Map<String, byte[]> request, DataOutputStream out) throws IOException {
        String event = text(request, "evt"), mode = text(request, "mode");
        if (event == null || mode == null || text(request, "part") == null) {
            out.writeBytes("400bad request");
            return;
        }
        // cid 0 is the ski jump, ranked by points; the races by their time in hundredths
        boolean points = "0".equals(text(request, "cid"));
        List<Entry> table = events.computeIfAbsent(event, e -> new ArrayList<>());
        try {
            if (mode.equals("0")) {
                Entry entry = new Entry();
                entry.player = text(request, "id");
                if (entry.player == null)
                    entry.player = Integer.toString(nextPlayerId++);
                entry.name = text(request, "n");
                entry.shown = Integer.parseInt(text(request, points ? "s0" : "s1"));
                entry.data = request.getOrDefault("data", new byte[0]);
                entry.ghostId = nextGhostId++;
                int place = 0;
                while (place < table.size() && (points ? table.get(place).shown >= entry.shown
                        : table.get(place).shown <= entry.shown))
                    place++;
                table.add(place, entry);
                ghosts.put(entry.ghostId, entry);
                out.writeBytes("200");
                field(out, "place", Integer.toString(place));
                field(out, "id", entry.player);
            } else if (mode.equals("2")) {
                int count = Integer.parseInt(text(request, "count"));
                out.writeBytes("200");
                for (int i = 0; i < count && i < table.size(); i++)
                    field(out, table.get(i).name + "~" + table.get(i).ghostId, Integer.toString(table.get(i).shown));
            } else if (mode.equals("3")) {
                Entry entry = ghosts.get(Integer.valueOf(text(request, "gh")));
                if (entry == null) {
                    out.writeBytes("404no such ghost");
                    return;
                }
                out.writeBytes("200");
                field(out, "data", entry.data);
            } else {
                out.writeBytes("400unknown mode");
            }
        } catch (RuntimeException e) {
            out.writeBytes("400bad request");
        }
    }
}
