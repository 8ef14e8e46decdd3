/*
 * Robolectric tests that run InAppDlTask against a local HTTP server. They check the message codes
 * it sends through a handler, its entry's status and percent, the saved file and DownloadCache.
 * The server serves one 200,000-byte file at two paths: /app.apk, whole or by range, and
 * /slow.apk, which stalls after 50,000 bytes until release opens. It answers 404 at /missing.apk.
 * The task works on its own threads, so tests wait on latches and poll the recorded codes.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.util.Md5Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppDlTaskTest {
    /**
     * Filled in setUp from seed 7, so every run serves the same bytes.
     */
    private final byte[] file = new byte[200_000];
    /**
     * Counts only GET requests handled by serveFile; HEAD requests and the /slow.apk download are
     * not counted.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Keeps the slow and hanging handlers blocked until it opens; tearDown always opens it, so no
     * handler thread stays stuck.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    /**
     * Written on a server thread and read by the test, hence volatile; it is null when the last
     * GET had no Range header.
     */
    private volatile String lastRange;
    private HttpServer server;
    private Context context;

    // Records what the task reports, as the app's handler would receive it.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            messages.add(msg.what);
            return true;
        }
    };

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(file);
        context = RuntimeEnvironment.getApplication();
        JPushInterface.resumePush(context);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", this::serveFile);
        server.createContext("/slow.apk", exchange -> {
            if (exchange.getRequestMethod().equals("HEAD")) {
                serveFile(exchange);
                return;
            }
            requested.countDown();
            // The declared length is the full file, so after the first 50,000 bytes the client
            // still waits for 150,000 more.
            exchange.sendResponseHeaders(200, file.length);
            OutputStream out = exchange.getResponseBody();
            out.write(file, 0, 50_000);
            out.flush();
            await(release);
            out.write(file, 50_000, file.length - 50_000);
            exchange.close();
        });
        server.createContext("/missing.apk", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    // Serves the file, the part that a Range header asks for as 206.
    private void serveFile(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        downloads.incrementAndGet();
        lastRange = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = file.length - 1;
        if (lastRange != null) {
            // Expects bytes=A-B with both ends. An end past the file is clamped: for example,
            // bytes=0-200000 serves bytes 0 to 199,999 with Content-Range bytes 0-199999/200000.
            String[] range = lastRange.substring("bytes=".length()).split("-");
            from = Integer.parseInt(range[0]);
            to = Math.min(to, Integer.parseInt(range[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        // compresses when the client asks for it, as many servers do
        boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // Length 0 makes the response chunked, because the compressed size is not known ahead of
        // time; otherwise it is the exact count, such as 200,000 for a whole file.
        exchange.sendResponseHeaders(lastRange == null ? 200 : 206, gzip ? 0 : to - from + 1);
        // Closing the GZIPOutputStream at the end of the try writes the gzip trailer before the
        // exchange closes.
        try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            out.write(file, from, to - from + 1);
        }
        exchange.close();
    }

    private static void await(CountDownLatch latch) {
        try {
            // The ten-second cap turns a stuck latch into a failed assertion instead of a hung
            // test.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 500 times, 20 ms apart (about ten seconds), with one final check so a
        // condition met at the end still counts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private void awaitMessage(int what) throws InterruptedException {
        boolean received = waitFor(() -> messages.contains(what));
        assertTrue("message " + what + " in " + messages, received);
    }

    private InAppDlTask startTask(String path, boolean useRange) {
        InAppDlEntry entry = InAppDlEntry.newBuilder().setMessageId("m1").setDownloadUrl(url(path)).setUseRange(useRange).build();
        InAppDlTask task = new InAppDlTask(context, entry, handler);
        task.start();
        return task;
    }

    private void assertCompleted(InAppDlTask task) throws Exception {
        awaitMessage(4);
        assertEquals(7, task.entry.status);
        assertEquals(100, task.entry.percent);
        // Comparing all 200,000 bytes means a truncated or still gzip-compressed file fails even
        // when the codes and status match.
        assertArrayEquals(file, Files.readAllBytes(new File(task.entry.getSavePath()).toPath()));
    }

    @Test
    public void downloadsFileThenFindsItInCache() throws Exception {
        InAppDlTask task = startTask("/app.apk", false);
        assertCompleted(task);
        // Only the first two codes and the last one are fixed; the codes in between are not
        // checked.
        assertEquals(List.of(6, 1), messages.subList(0, 2));
        assertEquals(4, (int) messages.get(messages.size() - 1));
        // Polled because the cache may be saved after the final code; the key is the MD5 of the
        // URL, as DownloadCache builds it.
        assertTrue(waitFor(() -> DownloadCache.getCache(context).containsKey(Md5Util.md5(url("/app.apk")))));

        messages.clear();
        InAppDlTask again = startTask("/app.apk", false);
        awaitMessage(9);
        assertEquals(7, again.entry.status);
        // The second task for the same URL must end with code 9 and status 7 while the server
        // still counts one GET, so it finished without downloading again.
        assertEquals(1, downloads.get());
    }

    @Test
    public void rangedDownloadCompletes() throws Exception {
        InAppDlTask task = startTask("/app.apk", true);
        assertCompleted(task);
        // The task asks for one byte past the last index; serveFile clamps that to 199,999, so the
        // whole file still arrives.
        assertEquals("bytes=0-" + file.length, lastRange);
    }

    @Test
    public void pauseThenResumeCompletes() throws Exception {
        InAppDlTask task = startTask("/slow.apk", false);
        await(requested);
        task.pause();
        release.countDown();
        awaitMessage(3);
        assertEquals(4, task.entry.status);
        task.resume();
        awaitMessage(8);
        assertCompleted(task);
    }

    @Test
    public void cancelRemovesFile() throws Exception {
        InAppDlTask task = startTask("/slow.apk", false);
        await(requested);
        task.cancel();
        // Thread.interrupted also clears any flag set on the test thread, so later waits are not
        // cut short.
        assertFalse(Thread.interrupted()); // the download thread is the one woken
        release.countDown();
        awaitMessage(7);
        assertEquals(6, task.entry.status);
        assertFalse(new File(task.entry.getSavePath()).exists());
    }

    @Test
    public void pauseWhileAskingLengthEndsTask() throws Exception {
        // Holds every request unanswered until release opens, so the task is still waiting on its
        // first request when paused.
        server.createContext("/hanging.apk", exchange -> {
            requested.countDown();
            await(release);
            exchange.close();
        });
        InAppDlTask task = startTask("/hanging.apk", false);
        await(requested);
        task.pause();
        awaitMessage(7);
        assertEquals(4, task.entry.status);
    }

    @Test
    public void serverErrorOrNoServerFails() throws Exception {
        InAppDlTask missing = startTask("/missing.apk", false);
        awaitMessage(5);
        assertEquals(8, missing.entry.status);

        messages.clear();
        int freePort;
        // Binding to port 0 and then closing the socket leaves a port that nothing is expected to
        // listen on, so the connection should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        InAppDlEntry entry = InAppDlEntry.newBuilder().setDownloadUrl("http://localhost:" + freePort + "/app.apk").build();
        InAppDlTask unreachable = new InAppDlTask(context, entry, handler);
        unreachable.start();
        awaitMessage(5);
        assertEquals(8, unreachable.entry.status);
    }

    @Test
    public void entryJsonRoundTripKeepsEveryField() {
        // The builder fields and the progress fields set below all get values, so a field dropped
        // by toJson or fromJson changes the compared JSON.
        InAppDlEntry entry = InAppDlEntry.newBuilder().setMessageId("m2").setDownloadUrl("https://dl.example/a/game.apk")
                .setAppName("Game").setAppIcon("https://dl.example/icon.png").setAppPkgName("com.example.game")
                .setStatus(4).setUseRange(true).setCanSwipeCancel(false).setDownloadType(2).build();
        entry.currentLength = 10;
        entry.totalLength = 40;
        entry.percent = 25;
        entry.isSupportRange = true;
        // The file name is the MD5 of the whole URL plus .apk, not the name at the end of the
        // path.
        assertEquals(Md5Util.md5("https://dl.example/a/game.apk") + ".apk", entry.generateFileName());

        InAppDlEntry copy = InAppDlEntry.fromJson(entry.toJson());
        assertEquals(entry.toJson(), copy.toJson());
        assertEquals(entry.appIcon, copy.appIcon);
        assertEquals(entry.addTime, copy.addTime);
    }
}
