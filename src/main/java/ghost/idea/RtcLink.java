/*
 * Keeps one WebRTC data channel open to the peer program, with a WebSocket for signalling that is
 * tried first on the account server and then on a port on this machine. Text frames from Signal
 * are parsed and handed to onSignal on exec. An "ice" message replaces the ICE server list, a
 * "program" message tears the peer down and starts a new one, and a "signal" message applies the
 * remote answer. startPeer builds the peer and channel, and offer sends the whole SDP once.
 * Library callbacks that change state are re-posted to exec and checked against the current pc or
 * dc, so stale peers are ignored. Nothing connects until ensure is called.
 */
package ghost.idea;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.diagnostic.Logger;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * WebRTC-канал с sotto.
 *
 * <p>Сигнализация: сначала через сервер, иначе локально на этой машине. Пока связь локальная,
 * сервер пробуется повторно раз в минуту.
 */
final class RtcLink {

    private static final Logger LOG = Logger.getInstance(RtcLink.class);

    /** Как часто пробовать сервер, пока сигнализация идёт через локальный sotto. */
    private static final long RETRY_SERVER_S = 60;

    /** Окно сбора кандидатов: предложение уходит одним куском, а не по одному. */
    private static final long GATHER_MS = 4000;

    private static final int LOCAL_PORT = 8788;
    /** Порт локального sotto из {@code %LOCALAPPDATA%\ghost\ide.json}. */
    private static final Pattern CARD_PORT = Pattern.compile("127\\.0\\.0\\.1:(\\d+)");

    /**
     * opened, message and closed are called from tasks run on exec. status is also called on
     * whatever thread calls ensure, through connect.
     */
    interface Listener {
        /** Данные пошли: канал открыт. */
        void opened(String device);
        /** Пришло текстовое сообщение от sotto. */
        void message(String text);
        /** Канал закрылся. */
        void closed();
        /** Строка состояния. */
        void status(String line);
    }

    private final Listener listener;
    /**
     * Runs every deferred step: parsed signalling, channel state changes, the server retry, the
     * gather timeout and the delayed restart.
     */
    private final ScheduledExecutorService exec;

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Empty means no token. ensure compares against it to decide whether to tear down, and stop
     * resets it.
     */
    private String token = "";

    private WebSocket signal;           // куда уходит sdp — оттуда же приходит ответ
    private boolean local;              // signal — локальный sotto? (ждём, пока поднимется сервер)
    /**
     * Periodic tryServer task that exists only while signalling is local. It is cleared by stop or
     * by a successful switch back to the server.
     */
    private ScheduledFuture<?> retryServer;

    /**
     * Filled by the latest "ice" message and copied into each new peer's configuration. A peer
     * that is already running keeps the list it started with.
     */
    private final List<RTCIceServer> ice = new ArrayList<>();
    private PeerConnectionFactory factory;
    private RTCPeerConnection pc;
    private RTCDataChannel dc;
    private Long program;               // соединение программы; null — sotto на аккаунте не запущен
    private String device = "";
    /**
     * Lets offer send the SDP at most once per peer, whichever of gathering-complete or the
     * timeout fires first. startPeer resets it.
     */
    private boolean offered;

    RtcLink(Listener listener, ScheduledExecutorService exec) {
        this.listener = listener;
        this.exec = exec;
    }

    /** Сменился токен — начать заново; подключить сигнализацию, если её нет. */
    void ensure(String token) {
        // Example: ensure("a") then ensure("b") stops everything, signalling included, and
        // reconnects with "b". A second ensure("b") only reconnects if signal has become null.
        if (!token.equals(this.token)) {
            stop();
            this.token = token;
        }
        // lost() only clears signal, so reconnecting after a dropped socket waits for the next
        // ensure call.
        if (signal == null) connect();
    }

    boolean open() {
        // dc is read once into a local, so closePeer nulling the field between the null check and
        // getState cannot cause a null dereference.
        RTCDataChannel ch = dc;
        return ch != null && ch.getState() == RTCDataChannelState.OPEN;
    }

    void send(String text) {
        // Encoded as UTF-8 and sent as a non-binary frame.
        send(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false);
    }

    void send(ByteBuffer data, boolean binary) {
        RTCDataChannel ch = dc;
        // Sending before the channel is OPEN, after it closes, or when the send fails, silently
        // drops the data. Nothing is queued.
        if (ch != null && ch.getState() == RTCDataChannelState.OPEN) {
            try {
                ch.send(new RTCDataChannelBuffer(data, binary));
            } catch (Exception e) {
                LOG.debug("sotto: не отправлено: " + e);
            }
        }
    }

    /** Закрыть канал и сигнализацию и забыть токен. */
    void stop() {
        closePeer();
        // signal is cleared before abort, so late frames from the old socket fail the ws == signal
        // check in Signal and are dropped.
        var ws = signal;
        signal = null;
        if (ws != null) ws.abort();
        if (retryServer != null) {
            retryServer.cancel(false);
            retryServer = null;
        }
        // With program forgotten, a pending restart task finds it null and starts no new peer.
        program = null;
        token = "";
    }

    // --- сигнализация: сервер, иначе локально ------------------------------------

    private void connect() {
        // The token becomes the t query parameter, so it must be URL-encoded.
        String t = URLEncoder.encode(token, StandardCharsets.UTF_8);
        // An https base becomes wss and an http base becomes ws. Any other scheme passes through
        // unchanged.
        String server = Account.server().replaceFirst("^https:", "wss:").replaceFirst("^http:", "ws:");
        if (open(server + "/v1/link?t=" + t, false)) {
            listener.status("связь через сервер sotto");
            return;
        }
        if (open("ws://127.0.0.1:" + localPort() + "/ide/link?t=" + t, true)) {
            listener.status("сервер sotto недоступен — связь с sotto на этой машине");
            // Scheduled only once. The first run comes after a full minute, and each later run
            // starts a minute after the previous attempt ends.
            if (retryServer == null)
                retryServer = exec.scheduleWithFixedDelay(this::tryServer,
                        RETRY_SERVER_S, RETRY_SERVER_S, TimeUnit.SECONDS);
            return;
        }
        // Both attempts failed. signal stays null and no retry is scheduled, so the next ensure
        // call tries again from the start.
        listener.status("sotto не найден: запущен ли он и выполнен ли в нём вход?");
    }

    /** Пока связь локальная — пробовать вернуться на сервер. */
    private void tryServer() {
        // Skips when signalling has dropped or is already on the server.
        if (!local || signal == null) return;
        // On success open overwrites signal with the new socket, so the local one is kept here in
        // order to abort it.
        var old = signal;
        String server = Account.server().replaceFirst("^https:", "wss:").replaceFirst("^http:", "ws:");
        // On failure signal and local are unchanged, and the task simply runs again a minute
        // later.
        if (open(server + "/v1/link?t=" + URLEncoder.encode(token, StandardCharsets.UTF_8), false)) {
            old.abort(); // локальная сигнализация больше не нужна
            retryServer.cancel(false);
            retryServer = null;
            listener.status("связь через сервер sotto");
        }
    }

    /** Подключает сигнализацию к {@code url}; true — если удалось. */
    private boolean open(String url, boolean isLocal) {
        try {
            // Blocks the calling thread for up to 8 s waiting for the handshake, on top of the 5 s
            // connect timeout. signal and local are assigned only on success.
            signal = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5))
                    .buildAsync(URI.create(url), new Signal()).get(8, TimeUnit.SECONDS);
            local = isLocal;
            return true;
        } catch (Exception e) {
            // The token is masked before logging. For example, "...?t=abc&x=1" is logged as
            // "...?t=…&x=1".
            LOG.debug("sotto: сигнализация " + url.replaceAll("t=[^&]*", "t=…") + ": " + e);
            return false;
        }
    }

    private static int localPort() {
        String dir = System.getenv("LOCALAPPDATA");
        if (dir == null) return LOCAL_PORT;
        try {
            var card = Files.readString(Path.of(dir, "ghost", "ide.json"));
            var m = CARD_PORT.matcher(card);
            return m.find() ? Integer.parseInt(m.group(1)) : LOCAL_PORT;
        } catch (Exception e) {
            return LOCAL_PORT;
        }
    }

    // --- сигнализация ------------------------------------------------------------

    private void onSignal(JsonObject msg) {
        // A missing type becomes the empty string and falls to default, so unknown messages are
        // ignored.
        switch (msg.has("type") ? msg.get("type").getAsString() : "") {
            case "ice" -> {
                // Replaces the list instead of merging into it. The credential field is read
                // whenever username is present.
                ice.clear();
                for (JsonElement s : msg.getAsJsonArray("servers")) {
                    JsonObject o = s.getAsJsonObject();
                    RTCIceServer server = new RTCIceServer();
                    JsonArray urls = o.getAsJsonArray("urls");
                    for (JsonElement u : urls) server.urls.add(u.getAsString());
                    if (o.has("username")) {
                        server.username = o.get("username").getAsString();
                        server.password = o.get("credential").getAsString();
                    }
                    ice.add(server);
                }
            }
            case "program" -> {
                // A JSON null conn means no program is running on the account.
                Long next = msg.get("conn").isJsonNull() ? null : msg.get("conn").getAsLong();
                // A repeat of the current connection while a peer exists is ignored, so duplicate
                // notices do not tear down a working channel; device is not updated then. A new
                // id, or the same id with no peer, rebuilds the peer.
                if (next != null && next.equals(program) && pc != null) return; // то же соединение
                program = next;
                device = msg.has("device") && !msg.get("device").isJsonNull()
                        ? msg.get("device").getAsString() : "";
                // The old peer is closed without calling listener.closed(), unlike in restart.
                closePeer();
                if (program == null) listener.status("sotto не запущен на этом аккаунте");
                else startPeer();
            }
            case "signal" -> {
                JsonObject data = msg.getAsJsonObject("data");
                // Answers are dropped when there is no peer, for example after program became
                // null. The answer goes to whichever peer is current.
                if (data == null || !data.has("answer") || pc == null) return;
                pc.setRemoteDescription(
                        new RTCSessionDescription(RTCSdpType.ANSWER, data.get("answer").getAsString()),
                        new Quiet("ответ sotto"));
            }
            default -> {}
        }
    }

    // --- канал --------------------------------------------------------------------

    private void startPeer() {
        // Created once and reused across peers; neither closePeer nor stop disposes it.
        if (factory == null) factory = new PeerConnectionFactory();
        var config = new RTCConfiguration();
        config.iceServers.addAll(ice);
        offered = false;

        // Callbacks act on their own peer, not on whatever pc holds when the task runs.
        RTCPeerConnection[] self = new RTCPeerConnection[1];
        // The observer is built before createPeerConnection returns, so it reaches its own peer
        // through self, which the assignment below fills.
        var mine = factory.createPeerConnection(config, new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate candidate) {} // уходят со всем SDP

            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                // If the timeout already sent the offer, offered stops a second send.
                if (state == RTCIceGatheringState.COMPLETE)
                    exec.execute(() -> offer(self[0]));
            }

            @Override public void onConnectionChange(RTCPeerConnectionState state) {
                // Only FAILED triggers a restart. Other connection states are not acted on here.
                if (state == RTCPeerConnectionState.FAILED) exec.execute(() -> restart(self[0]));
            }
        });
        pc = self[0] = mine;

        // The channel is created before createOffer so that the offer's SDP includes it.
        dc = mine.createDataChannel("sotto", new RTCDataChannelInit());
        // The observer captures channel so that staleness can be checked by identity against dc.
        var channel = dc;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previous) {}

            @Override public void onStateChange() {
                // The state is read on the callback thread before the hop, so the task acts on the
                // state that raised this callback.
                var state = channel.getState();
                exec.execute(() -> {
                    if (RtcLink.this.dc != channel) return; // устарел
                    if (state == RTCDataChannelState.OPEN) {
                        listener.status(device.isEmpty()
                                ? "подключено к sotto" : "подключено к sotto на «" + device + "»");
                        listener.opened(device);
                    } else if (state == RTCDataChannelState.CLOSED)
                        restart(mine);
                });
            }

            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                if (buffer.binary) return; // принимаются только текстовые сообщения
                var data = buffer.data;
                // The bytes are decoded on the callback thread, so only the String crosses to
                // exec.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                String text = new String(bytes, StandardCharsets.UTF_8);
                exec.execute(() -> listener.message(text));
            }
        });

        mine.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription description) {
                // Setting the local description starts candidate gathering, which ends in
                // onIceGatheringChange with COMPLETE.
                mine.setLocalDescription(description, new Quiet("своё предложение"));
            }

            @Override public void onFailure(String error) {
                LOG.warn("sotto: предложение WebRTC не создано: " + error);
            }
        });
        // если сбор кандидатов затянулся — отправить то, что уже есть
        exec.schedule(() -> offer(mine), GATHER_MS, TimeUnit.MILLISECONDS);
        listener.status("соединяюсь с sotto…");
    }

    /** Отправить предложение по сигнализации, один раз на канал. */
    private void offer(RTCPeerConnection mine) {
        // Drops the call for a stale peer, a repeat, or missing signalling. If there is no local
        // description yet, for example when the timeout fires before createOffer succeeds, offered
        // stays false and the later gathering-complete callback can still send.
        if (mine == null || mine != pc || offered || signal == null) return;
        var local = mine.getLocalDescription();
        if (local == null) return;
        offered = true;
        var data = new JsonObject();
        data.addProperty("offer", local.sdp);
        var msg = new JsonObject();
        msg.addProperty("type", "signal");
        msg.add("data", data);
        // Sent as a single text frame {"type":"signal","data":{"offer":sdp}}. It is the
        // counterpart of the "signal" answer handled in onSignal.
        signal.sendText(msg.toString(), true);
    }

    /** Канал упал: закрыть и через 2 с поднять заново, если программа ещё есть. */
    private void restart(RTCPeerConnection mine) {
        if (mine != pc) return; // устарел
        listener.closed();
        closePeer();
        // The delayed task re-checks both fields. If a "program" message has already started a new
        // peer, or stop has cleared program, during the 2 s, it does nothing.
        if (program != null) exec.schedule(() -> {
            if (pc == null && program != null) startPeer();
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * The fields are nulled before closing so that callbacks fired by close see a stale peer and
     * return early. Unregistering first also keeps our own close from calling restart.
     */
    private void closePeer() {
        RTCDataChannel ch = dc;
        RTCPeerConnection p = pc;
        dc = null;
        pc = null;
        if (ch != null) {
            ch.unregisterObserver();
            ch.close();
            ch.dispose();
        }
        if (p != null) p.close();
    }

    /** Установка описания: об ошибке только пишем в журнал. */
    private static final class Quiet implements SetSessionDescriptionObserver {
        private final String what;

        Quiet(String what) {
            this.what = what;
        }

        @Override public void onSuccess() {}

        @Override public void onFailure(String error) {
            LOG.warn("sotto: " + what + " не принято: " + error);
        }
    }

    /**
     * One instance per socket, so the buffer only ever holds partial text from that socket.
     */
    private final class Signal implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Fragments are collected until last is true. For example, frames "{\"type\":" and
            // "\"ice\",...}" are parsed together as one JSON object.
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                exec.execute(() -> {
                    // Only frames from the current signal socket are acted on; output from an
                    // aborted or replaced socket is discarded.
                    if (ws == signal) onSignal(JsonParser.parseString(message).getAsJsonObject());
                });
            }
            // java.net.http delivers the next frame only after this request, so omitting it would
            // stall the socket.
            ws.request(1);
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // Both closing and error paths clear signal only if this socket is still the current
            // one.
            exec.execute(() -> lost(ws));
            return null;
        }

        @Override public void onError(WebSocket ws, Throwable error) {
            exec.execute(() -> lost(ws));
        }
    }

    /**
     * The peer is left untouched, so an open data channel keeps running without signalling.
     */
    private void lost(WebSocket ws) {
        if (ws == signal) signal = null;
    }
}
