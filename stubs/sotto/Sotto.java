// Замена sotto для запусков и тестов здесь: и сервер sotto (/v1/link), и программа sotto на этой
// машине (/ide/link) в одном процессе. Сигнализация — WebSocket, данные — WebRTC-канал плагина.
package sotto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelState;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Пишет карточку {@code $LOCALAPPDATA/ghost/ide.json}, пускает плагин с верным токеном, отвечает
 * на его предложение и берёт его канал: пришедший текст — в {@code out}, {@link #send} — плагину.
 * Параметры — в README.
 */
public final class Sotto extends WebSocketServer {

    private static final Gson GSON = new Gson();

    private final Consumer<String> out;
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    private final CountDownLatch ready = new CountDownLatch(1);

    private final String token;
    private final String device;
    private final List<String> ice = new ArrayList<>();
    private final boolean program;
    private final long serverAt;        // с этого момента (мс) сервер принимает
    private long closeAfter;            // < 0 — канал не закрывать

    private PeerConnectionFactory factory;
    private RTCPeerConnection pc;
    private volatile RTCDataChannel dc;

    private Sotto(List<String> args, Consumer<String> out) throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.out = out;
        token = option(args, "--token", UUID.randomUUID().toString());
        device = option(args, "--device", InetAddress.getLocalHost().getHostName());
        for (int i = 0; i < args.size(); i++) if (args.get(i).equals("--ice")) ice.add(args.get(i + 1));
        program = !args.contains("--no-program");
        serverAt = args.contains("--no-server") ? Long.MAX_VALUE
                : System.currentTimeMillis() + 1000 * Long.parseLong(option(args, "--server-after", "0"));
        closeAfter = Long.parseLong(option(args, "--close-after", "-1"));
    }

    private static String option(List<String> args, String name, String otherwise) {
        int i = args.indexOf(name);
        return i < 0 ? otherwise : args.get(i + 1);
    }

    /** Запустить и дождаться открытого порта и записанной карточки. */
    public static Sotto launch(List<String> args, Consumer<String> out) throws Exception {
        var sotto = new Sotto(args, out);
        sotto.start();
        if (!sotto.ready.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("порт не открыт");
        return sotto;
    }

    public static void main(String[] args) throws Exception {
        var sotto = launch(List.of(args), System.out::println);
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) sotto.send(line);
    }

    @Override public void onStart() {
        var card = new JsonObject();
        card.addProperty("link", "ws://127.0.0.1:" + getPort() + "/ide/link");
        card.addProperty("server", "http://127.0.0.1:" + getPort());
        card.addProperty("token", token);
        try {
            Path dir = Files.createDirectories(Path.of(System.getenv("LOCALAPPDATA"), "ghost"));
            Files.writeString(dir.resolve("ide.json"), card.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ready.countDown();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
            WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        URI uri = URI.create(request.getResourceDescriptor());
        String t = null;
        for (String pair : String.valueOf(uri.getRawQuery()).split("&"))
            if (pair.startsWith("t=")) t = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        boolean open = uri.getPath().equals("/ide/link")
                || uri.getPath().equals("/v1/link") && System.currentTimeMillis() >= serverAt;
        if (!open || !token.equals(t)) {
            System.err.println("sotto: отказ " + uri.getPath());
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "отказ");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override public void onOpen(WebSocket ws, ClientHandshake handshake) {
        System.err.println("sotto: сигнализация " + handshake.getResourceDescriptor().replaceAll("t=.*", ""));
        var msg = new JsonObject();
        msg.addProperty("type", "ice");
        msg.add("servers", GSON.toJsonTree(ice.stream().map(url -> Map.of("urls", List.of(url))).toList()));
        ws.send(msg.toString());
        msg = new JsonObject();
        msg.addProperty("type", "program");
        msg.addProperty("conn", program ? ProcessHandle.current().pid() : null);
        msg.addProperty("device", device);
        ws.send(msg.toString());
    }

    @Override public void onMessage(WebSocket ws, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        JsonObject data = msg.getAsJsonObject("data");
        if (msg.get("type").getAsString().equals("signal") && data != null && data.has("offer")) {
            String offer = data.get("offer").getAsString();
            exec.execute(() -> answer(ws, offer));
        }
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {}

    @Override public void onError(WebSocket ws, Exception e) {
        System.err.println("sotto: " + e);
    }

    /** Новый пир на предложение плагина; ответ уходит, когда собраны кандидаты. */
    private void answer(WebSocket ws, String offer) {
        closePeer();
        if (factory == null) factory = new PeerConnectionFactory();
        var config = new RTCConfiguration();
        for (String url : ice) {
            var server = new RTCIceServer();
            server.urls.add(url);
            config.iceServers.add(server);
        }
        RTCPeerConnection[] self = new RTCPeerConnection[1];
        RTCPeerConnection mine = factory.createPeerConnection(config, new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate candidate) {}

            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                if (state == RTCIceGatheringState.COMPLETE) exec.execute(() -> {
                    if (pc == self[0]) ws.send("{\"type\":\"signal\",\"data\":{\"answer\":"
                            + GSON.toJson(pc.getLocalDescription().sdp) + "}}");
                });
            }

            @Override public void onDataChannel(RTCDataChannel channel) {
                exec.execute(() -> take(channel));
            }
        });
        pc = self[0] = mine;
        mine.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer), new Done() {
            @Override public void onSuccess() {
                mine.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
                    @Override public void onSuccess(RTCSessionDescription description) {
                        mine.setLocalDescription(description, new Done());
                    }

                    @Override public void onFailure(String error) {
                        System.err.println("sotto: ответ не создан: " + error);
                    }
                });
            }
        });
    }

    /** Канал, открытый плагином. */
    private void take(RTCDataChannel channel) {
        dc = channel;
        System.err.println("sotto: канал открыт");
        if (closeAfter >= 0) exec.schedule(() -> {
            System.err.println("sotto: закрываю канал");
            channel.close();
        }, closeAfter, TimeUnit.SECONDS);
        closeAfter = -1;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previous) {}

            @Override public void onStateChange() {}

            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                if (buffer.binary) return;
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                out.accept(new String(bytes, StandardCharsets.UTF_8));
            }
        });
    }

    /** Текст плагину; пока канал не открыт — не уходит. */
    public void send(String text) throws Exception {
        RTCDataChannel ch = dc;
        if (ch != null && ch.getState() == RTCDataChannelState.OPEN)
            ch.send(new RTCDataChannelBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    private void closePeer() {
        RTCDataChannel ch = dc;
        dc = null;
        if (ch != null) {
            ch.unregisterObserver();
            ch.close();
            ch.dispose();
        }
        if (pc != null) pc.close();
        pc = null;
    }

    /** Остановить сервер и закрыть пир. */
    public void close() throws Exception {
        stop(1000);
        exec.submit(this::closePeer).get();
        exec.shutdown();
    }

    /** Установка описания: об ошибке — в stderr. */
    private static class Done implements SetSessionDescriptionObserver {
        @Override public void onSuccess() {}

        @Override public void onFailure(String error) {
            System.err.println("sotto: описание не принято: " + error);
        }
    }
}
