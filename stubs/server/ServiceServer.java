/*
 * Stand-in for the service's HTTPS server (service.example, api.example, device-cloud.example),
 * which is no part of this repository: written from what the app sends and reads. It answers for
 * all three host names alike, keeps its state in memory and prints a line for each request.
 *
 *     java stubs/server/ServiceServer.java [port]      (port 443 when none is given)
 *
 * stubs/hosts puts the host names on 127.0.0.1 for a JVM started with -Djdk.net.hosts.file. The
 * server's key store, target/stub-server.p12 (password stub-server), is the tests' trust store.
 * Every reply is {"returnCode": "...", "data": {...}}, the codes those of the app's Define.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceServer {
    static final String RETURN_OK = "200";
    static final String RETURN_ERROR_PARAMETER = "402";
    static final String RETURN_ERROR_UNAUTHORIZED = "501";
    static final String RETURN_ERROR_REGISTERED_DEVICE = "801";

    /** JSESSIONID to the session's user id and language. */
    static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** User id and app id to what replaceUserApp was given. */
    static final Map<String, Map<String, String>> userApps = new ConcurrentHashMap<>();
    /** Device id to what device/add was given, with the user who added it. */
    static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        SSLContext context = sslContext();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", ServiceServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    /** A self-signed key for the three host names, made anew by keytool at each start. */
    static SSLContext sslContext() throws Exception {
        char[] password = "stub-server".toCharArray();
        File store = new File("target/stub-server.p12");
        store.getParentFile().mkdirs();
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:api.example,dns:device-cloud.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String[] session = sessions.get(String.valueOf(cookie(exchange, "JSESSIONID")));
        String path = exchange.getRequestURI().getPath();
        String code;
        String data = "{}";

        switch (path) {
            case "/auth/login.do":
                if (isEmpty(params.get("userid"))) {
                    code = RETURN_ERROR_PARAMETER;
                    break;
                }
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                String language = isEmpty(params.get("language")) ? "ko" : params.get("language");
                session = new String[]{params.get("userid"), language};
                sessions.put(sessionId, session);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
                code = RETURN_OK;
                break;
            case "/openapi/account/getuser":
                if (session == null) {
                    code = RETURN_ERROR_UNAUTHORIZED;
                    break;
                }
                data = "{\"userid\": " + quote(session[0]) + ", \"localecd\": " + quote(session[1]) + "}";
                code = RETURN_OK;
                break;
            case "/openapi/device/replaceUserApp":
                if (session == null) {
                    code = RETURN_ERROR_UNAUTHORIZED;
                } else if (isEmpty(params.get("appid"))) {
                    code = RETURN_ERROR_PARAMETER;
                } else {
                    userApps.put(session[0] + "/" + params.get("appid"), params);
                    code = RETURN_OK;
                }
                break;
            case "/openapi/device/add":
                if (session == null) {
                    code = RETURN_ERROR_UNAUTHORIZED;
                } else if (isEmpty(params.get("deviceid"))) {
                    code = RETURN_ERROR_PARAMETER;
                } else {
                    params.put("userid", session[0]);
                    code = devices.putIfAbsent(params.get("deviceid"), params) == null
                            ? RETURN_OK : RETURN_ERROR_REGISTERED_DEVICE;
                }
                break;
            default:
                System.out.println(exchange.getRequestMethod() + " " + path + " -> 404");
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }

        System.out.println(exchange.getRequestMethod() + " " + path + " " + params
                + " user=" + (session == null ? "-" : session[0]) + " -> " + code);
        byte[] body = ("{\"returnCode\": \"" + code + "\", \"data\": " + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's and the url-encoded body's fields. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[]{exchange.getRequestURI().getRawQuery(), body}) {
            if (form == null) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
