// Stand-in for Minecraft's Text: literal text, or a key resolved from the en_us.json of the
// namespace that the key starts with (assets/<namespace>/lang/en_us.json).
package net.minecraft;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2561 {
    private static final Map<String, Map<?, ?>> LANGUAGES = new ConcurrentHashMap<>();
    private final String string;

    private class_2561(String string) {
        this.string = string;
    }

    /** Translatable text; an unknown key shows as itself. */
    public static class_2561 method_43471(String key) {
        Map<?, ?> language = LANGUAGES.computeIfAbsent(key.split("\\.")[0], class_2561::loadLanguage);
        Object value = language.get(key);
        return new class_2561(value != null ? value.toString() : key);
    }

    /** Literal text. */
    public static class_2561 method_43470(String string) {
        return new class_2561(string);
    }

    /** Text of a string. */
    public static class_2561 method_30163(String string) {
        return new class_2561(string == null ? "" : string);
    }

    public String getString() {
        return string;
    }

    private static Map<?, ?> loadLanguage(String namespace) {
        try (InputStream in = class_2561.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? Map.of() : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        } catch (Exception e) {
            return Map.of();
        }
    }
}
