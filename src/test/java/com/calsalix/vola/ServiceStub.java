package com.calsalix.vola;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Test helper: runs the stand-in server (stubs/server/ServiceServer.java) on port 443 for this
 * JVM, its output in target/stub-server.log, and plays the portal page's login against it.
 */
final class ServiceStub {
    static final File LOG = new File("target/stub-server.log");
    private static Process server;

    static synchronized void start() throws Exception {
        // this device trusts the server's certificate
        System.setProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stub-server");
        if (server != null || isListening()) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ServiceServer.java")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !isListening(); i++) {
            if (!server.isAlive()) {
                throw new IllegalStateException("the stand-in server stopped: " + log());
            }
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String log() throws IOException {
        return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
    }

    /** Logs in as the portal's login page does and returns its session cookie, "JSESSIONID=...". */
    static String login(String userId, String language) throws Exception {
        // a new context reads the trust store as it is now; the JVM's default one keeps what it first read
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://service.example/auth/login.do").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("userid=" + userId + "&passwd=pw&language=" + language).getBytes(StandardCharsets.UTF_8));
        }
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Runs the main looper until the condition holds, while the app's requests go on in their threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("timed out");
    }
}
