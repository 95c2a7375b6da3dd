/*
 * Stand-in for the event server's loginPOST.php, which can't be had here: HTTP on loopback.
 * A POST with the form field "table" answers with the rows of that table, read from
 * <data folder>/<table>.tsv (a line of column names, then one row a line, tab-separated),
 * ordered by date and start time: each row one JSON object, the objects one after another on a
 * single line. A table it does not hold gives an empty answer.
 */
package eventserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EventServer {

    private final HttpServer server;

    private final File dataFolder;

    public EventServer(File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/loginPOST.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String table = "";
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("table")) {
                    table = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                }
            }
            byte[] answer;
            try {
                answer = rows(table).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/loginPOST.php";
    }

    public void stop() {
        server.stop(0);
    }

    private String rows(String table) throws IOException, JSONException {
        File file = new File(dataFolder, table + ".tsv");
        if (!table.matches("\\w+") || !file.isFile()) {
            return "";
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        List<String> columns = Arrays.asList(lines.remove(0).split("\t"));
        List<String[]> rows = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
        int date = columns.indexOf("date");
        int startTime = columns.indexOf("startTime");
        // dd.MM.yyyy sorts as yyyyMMdd
        rows.sort(Comparator.comparing((String[] row) -> row[date].substring(6) + row[date].substring(3, 5) + row[date].substring(0, 2))
                .thenComparing(row -> row[startTime]));
        StringBuilder answer = new StringBuilder();
        for (String[] row : rows) {
            JSONObject object = new JSONObject();
            for (int i = 0; i < columns.size(); i++) {
                object.put(columns.get(i), row[i]);
            }
            answer.append(object);
        }
        return answer.toString();
    }
}
