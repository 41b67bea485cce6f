/*
 * Stand-in for the course site's server, which can't be had here. It serves only the session
 * check: POST <session_path> answers 200 when the posted user_auth_token and user_id are a pair
 * it was given at start, and 401 otherwise. It listens on 127.0.0.1, port 80, since the app's
 * URL has no port.
 *
 * java -cp target/classes coursesite.SessionServer /api/session TOKEN USER_ID [TOKEN USER_ID ...]
 */
package coursesite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SessionServer {

    public static void main(String[] args) throws IOException {
        start(args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println("course server stand-in on http://127.0.0.1:80" + args[0]);
    }

    // known pairs as token, user id, token, user id ...
    public static HttpServer start(String sessionPath, String... pairs) throws IOException {
        Map<String, String> known = new HashMap<String, String>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            known.put(pairs[i], pairs[i + 1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext(sessionPath, exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] kv = field.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String userId = known.get(form.get("user_auth_token"));
            boolean valid = "POST".equals(exchange.getRequestMethod())
                    && sessionPath.equals(exchange.getRequestURI().getPath())
                    && userId != null && userId.equals(form.get("user_id"));
            exchange.sendResponseHeaders(valid ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
