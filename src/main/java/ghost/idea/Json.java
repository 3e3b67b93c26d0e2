package ghost.idea;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Запись значений в JSON. */
final class Json {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {}

    /** Строковый литерал JSON в кавычках; {@code null} — литерал {@code null}. */
    static String quote(String s) {
        return GSON.toJson(s);
    }
}
