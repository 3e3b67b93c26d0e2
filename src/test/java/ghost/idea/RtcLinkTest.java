/*
 * Drives RtcLink against a Sotto peer launched with options that set how the peer behaves. The
 * listener turns each callback into a line in events, and each message Sotto receives lands in
 * got. Every call into the link is submitted to the same single-thread executor the link was built
 * with, and the test waits for it. This way the test's calls and the link's own scheduled work
 * never overlap, as in Ghost. await consumes events in order, so events before the awaited one are
 * dropped.
 */
package ghost.idea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import sotto.Sotto;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class RtcLinkTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    private final RtcLink link = new RtcLink(new RtcLink.Listener() {
        @Override public void opened(String device) { events.add("opened " + device); }

        @Override public void message(String text) { events.add("message " + text); }

        @Override public void closed() { events.add("closed"); }

        @Override public void status(String line) { events.add("status " + line); }
    }, exec);
    private Sotto sotto;

    private void start(String... options) throws Exception {
        sotto = Sotto.launch(List.of(options), got::add);
        // Logs in with the token Account reads from the local ide.json card; without the card the
        // token is an empty string.
        ensure(Account.token());
    }

    private void ensure(String token) throws Exception {
        // get() waits for the call and rethrows anything it threw, wrapped in ExecutionException.
        exec.submit(() -> link.ensure(token)).get();
    }

    /** Ждать события, которое начинается с {@code prefix}. */
    private void await(String prefix, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The remaining time shrinks with each poll; once it is zero or less, poll returns null at
        // once on an empty queue, which ends the loop.
        for (String e; (e = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; )
            if (e.startsWith(prefix)) return;
        fail("нет события " + prefix);
    }

    @AfterEach
    void stop() throws Exception {
        // stop runs on the executor thread like every other link call, before the executor shuts
        // down.
        exec.submit(link::stop).get();
        exec.shutdown();
        sotto.close();
    }

    @Test
    void linksThroughTheServer() throws Exception {
        start("--device", "pc");
        await("status связь через сервер sotto", 10);
        await("opened pc", 30);
        exec.submit(() -> link.send("из IDE")).get();
        assertEquals("из IDE", got.poll(10, TimeUnit.SECONDS));
        sotto.send("из sotto");
        await("message из sotto", 10);
    }

    @Test
    void refusedServerFallsBackToTheLocalLinkUntilTheMinutelyRetryReachesIt() throws Exception {
        // As the test name says, the server is refused at first; 90 seconds leaves room for the
        // minutely retry to reach it.
        start("--server-after", "5");
        await("status сервер sotto недоступен — связь с sotto на этой машине", 20);
        await("opened", 30);
        await("status связь через сервер sotto", 90);
    }

    @Test
    void newTokenStartsOverAndAWrongOneFindsNothing() throws Exception {
        start();
        await("opened", 30);
        ensure("чужой");
        await("status sotto не найден: запущен ли он и выполнен ли в нём вход?", 20);
        // After the failed lookup the link no longer reports itself open.
        assertFalse(exec.submit(link::open).get());
    }

    @Test
    void noProgramOnTheAccount() throws Exception {
        start("--no-program");
        await("status sotto не запущен на этом аккаунте", 10);
    }

    @Test
    void channelClosedBySottoOpensAgain() throws Exception {
        start("--close-after", "1");
        await("opened", 30);
        // await drops events as it reads them, so this opened must come after the closed.
        await("closed", 10);
        await("opened", 30);
    }
}
