package ghost.idea;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Вход в sotto: карточка {@code %LOCALAPPDATA%\ghost\ide.json}, которую пишет локальный sotto.
 * Нет карточки или поля — пустая строка.
 */
final class Account {

    private Account() {}

    /** Адрес сервера sotto, {@code https://…} или {@code http://…}. */
    static String server() {
        return card("server");
    }

    /** Токен входа. */
    static String token() {
        return card("token");
    }

    /**
     * Reads the card again on every call, so a card rewritten by sotto counts from the next call.
     * An unreadable file, bad JSON, a non-object root or an object or array field all give an
     * empty string.
     */
    private static String card(String field) {
        String dir = System.getenv("LOCALAPPDATA");
        // The variable is unset outside Windows, so there both values are empty.
        if (dir == null) return "";
        try {
            JsonObject card = JsonParser.parseString(
                    Files.readString(Path.of(dir, "ghost", "ide.json"))).getAsJsonObject();
            return card.has(field) ? card.get(field).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
