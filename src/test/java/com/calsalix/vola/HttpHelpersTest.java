/*
 * Runs AbsHttpUtil requests against a local HttpServer and against ServiceStub's HTTPS service,
 * and checks both what goes over the wire and what comes back. Each request is an AsyncTask run on
 * the thread pool; its JSON result lands in reply through the shared callBack, and run waits for
 * it. The server thread records the Content-Type header, a newline and the body, plus the Cookie
 * header. It answers /missing with 404 and every other path with a fixed returnCode of 200.
 * Failures are expected back as negative returnCode strings.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsalix.vola.util.AbsHttpUtil;
import com.calsalix.vola.util.AsyncCallBack;
import com.calsalix.vola.util.Define;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** AbsHttpUtil, HttpUtil and HttpsUtil as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String received;
    private volatile String receivedCookie;
    private JSONObject reply;

    private final AsyncCallBack callBack = new AsyncCallBack() {
        @Override
        public boolean runInBackground(String path) {
            return false;
        }

        @Override
        public void onPostCallback(JSONObject data) {
            reply = data;
        }
    };

    /** A plain-HTTP server on a free port that keeps what it was sent. */
    @Before
    public void startPlainServer() throws Exception {
        // Port 0 lets the system pick a free port, and url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            receivedCookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = "{\"returnCode\": \"200\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopPlainServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private JSONObject run(AbsHttpUtil http) throws Exception {
        // Cleared first because callBack is shared, so a reply from an earlier request cannot
        // satisfy the wait.
        reply = null;
        http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ServiceStub.await(() -> reply != null);
        return reply;
    }

    @Test
    public void multipartFormSendsFieldsRepeatedFieldsAndFileWithProgress() throws Exception {
        // A non-ASCII prefix checks that the file name goes out unchanged in the filename
        // parameter.
        File file = File.createTempFile("업로드", ".txt");
        byte[] content = new byte[3000];
        Arrays.fill(content, (byte) 'x');
        Files.write(file.toPath(), content);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        TextView size = new TextView(context);

        // setSessionId is static, so it applies to the requests that follow, not only to this one.
        AbsHttpUtil http = AbsHttpUtil.getHttpUtil(context, callBack, url("/upload"), Define.CONTENT_TYPE.MULTIPART);
        AbsHttpUtil.setSessionId("JSESSIONID=s-1");
        http.addFormField("title", "보고서");
        http.addArrFormField("tag", "a");
        http.addArrFormField("tag", "b");
        http.addFileField("file", file);
        http.setProgress(progress, content.length);
        http.setFileUpInfo(size);

        assertEquals("200", run(http).getString("returnCode"));
        // Cuts the boundary out of the recorded Content-Type line, from just after "boundary=" (9
        // characters) to the newline the server put before the body.
        String boundary = received.substring(received.indexOf("boundary=") + 9, received.indexOf('\n'));
        assertTrue(received.startsWith("multipart/form-data; boundary="));
        assertTrue(received.contains("name=\"title\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n보고서\r\n"));
        // Each repeated field becomes its own part with the same name, followed by the next
        // boundary.
        assertTrue(received.contains("name=\"tag\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\na\r\n--" + boundary));
        assertTrue(received.contains("name=\"tag\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nb\r\n--" + boundary));
        assertTrue(received.contains("name=\"file\"; filename=\"" + file.getName() + "\"\r\nContent-Type: text/plain\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n" + new String(content, StandardCharsets.US_ASCII) + "\r\n"));
        assertTrue(received.endsWith("--" + boundary + "--\r\n"));
        assertEquals("JSESSIONID=s-1", receivedCookie);
        // 3000 bytes is 3000/1024 ≈ 2.93 KB, which one decimal place turns into 2.9 KB.
        assertEquals("2.9 KB", size.getText().toString());
        assertEquals(content.length, progress.getProgress());
        // The bar ends full at the file length and is hidden once the upload is done.
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void urlEncodedFormOverHttpAndHttps() throws Exception {
        AbsHttpUtil http = AbsHttpUtil.getHttpUtil(context, callBack, url("/form"), Define.CONTENT_TYPE.URLENCODED);
        // A null session must send no Cookie header at all.
        AbsHttpUtil.setSessionId(null);
        http.addFormField("q", "a b&c");
        http.addArrFormField("tag", "x");
        http.addArrFormField("tag", "y");
        assertEquals("200", run(http).getString("returnCode"));
        assertTrue(received.startsWith("application/x-www-form-urlencoded\n"));
        // Spaces become + and & becomes %26, and each pair is followed by &.
        assertTrue(received.contains("q=a+b%26c&"));
        assertTrue(received.contains("tag=x&tag=y&"));
        assertEquals(null, receivedCookie);

        ServiceStub.start();
        String session = ServiceStub.login("jung", "en");
        // This HTTPS endpoint is served by ServiceStub with the session from its login, and the
        // user it returns must be the one who logged in.
        http = AbsHttpUtil.getHttpUtil(context, callBack, "https://api.example/openapi/account/getuser", Define.CONTENT_TYPE.URLENCODED);
        AbsHttpUtil.setSessionId(session);
        JSONObject user = run(http);
        assertEquals("200", user.getString("returnCode"));
        assertEquals("jung", user.getJSONObject("data").getString("userid"));
    }

    @Test
    public void failuresComeBackAsReturnCodes() throws Exception {
        AbsHttpUtil.setSessionId(null);
        ServiceStub.start();
        // the server's certificate is for other names than "localhost", then one this device doesn't trust
        assertEquals("-300", run(AbsHttpUtil.getHttpUtil(context, callBack, "https://localhost/openapi/account/getuser",
                Define.CONTENT_TYPE.URLENCODED)).getString("returnCode"));
        // With the trust-store properties cleared the JVM's default trust applies, under which the
        // stub's certificate is not trusted; finally restores the stub for the rest of the test.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        try {
            assertEquals("-300", run(AbsHttpUtil.getHttpUtil(context, callBack, "https://api.example/openapi/account/getuser",
                    Define.CONTENT_TYPE.URLENCODED)).getString("returnCode"));
        } finally {
            ServiceStub.start(); // trusts the server again
        }
        // A host with no server behind it is reported as -400, unlike the connection failures
        // above.
        assertEquals("-400", run(AbsHttpUtil.getHttpUtil(context, callBack, "https://nowhere.example/openapi/account/getuser",
                Define.CONTENT_TYPE.URLENCODED)).getString("returnCode"));
        // A reachable server that answers 404 gives -200.
        assertEquals("-200", run(AbsHttpUtil.getHttpUtil(context, callBack, url("/missing"),
                Define.CONTENT_TYPE.URLENCODED)).getString("returnCode"));

        // Binding a socket and then closing it yields a port on which nothing listens, so the
        // connection is refused, which gives -300.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("-300", run(AbsHttpUtil.getHttpUtil(context, callBack, "http://127.0.0.1:" + closedPort + "/",
                Define.CONTENT_TYPE.URLENCODED)).getString("returnCode"));

        // This socket accepts connections into its backlog but never reads or replies, so the TLS
        // handshake stalls until the 300 ms timeout, which gives -100.
        try (ServerSocket silent = new ServerSocket(0)) {
            AbsHttpUtil http = AbsHttpUtil.getHttpUtil(context, callBack, "https://localhost:" + silent.getLocalPort() + "/",
                    Define.CONTENT_TYPE.URLENCODED);
            http.setTimeout(300);
            assertEquals("-100", run(http).getString("returnCode"));
        }
    }
}
