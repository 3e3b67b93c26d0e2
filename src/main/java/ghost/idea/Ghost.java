package ghost.idea;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.wm.StatusBar;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Старт плагина: одна связь с sotto на всю IDE. Всё, что трогает связь, идёт в одном потоке.
 */
public final class Ghost implements AppLifecycleListener, RtcLink.Listener {

    private static final Logger LOG = Logger.getInstance(Ghost.class);

    /** Как часто проверять связь и состояние IDE. */
    private static final long TICK_MS = 500;

    private RtcLink link;
    private String sent;                // последнее отправленное состояние; null — новому каналу всё

    @Override public void appStarted() {
        // One daemon thread runs every tick and is handed to the link as well, so link and sent
        // need no locks. Being a daemon, it does not keep the JVM from exiting.
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ghost-sotto");
            thread.setDaemon(true);
            return thread;
        });
        link = new RtcLink(this, exec);
        // Fixed delay: a slow tick never overlaps the next one, and the first runs at once. An
        // exception escaping tick would cancel all later runs.
        exec.scheduleWithFixedDelay(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** Поднять связь, если её нет, и отправить состояние, если оно изменилось. */
    private void tick() {
        // The token is read on every tick, so a new login takes effect without a restart.
        link.ensure(Account.token());
        if (!link.open()) return;
        String json = ApplicationManager.getApplication()
                .runReadAction((Computable<Snapshot.State>) Snapshot::state).json();
        // Identical JSON is not sent again. sent changes only after send returns.
        if (json.equals(sent)) return;
        link.send(json);
        sent = json;
    }

    /**
     * Forgetting the last state makes the next tick send the full state on the new channel.
     */
    @Override public void opened(String device) {
        sent = null;
    }

    @Override public void message(String text) {
        LOG.info("sotto: " + text);
    }

    @Override public void closed() {
        sent = null;
    }

    @Override public void status(String line) {
        for (Project project : ProjectManager.getInstance().getOpenProjects())
            StatusBar.Info.set(line, project);
    }
}
