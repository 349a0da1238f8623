package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The host's settings: stubs' standin.properties, overridden by system properties (-Dkey=value) and by the
 * overrides the Java API is given. "${port}" in a value is the port the host listens on.
 */
public class Settings {
    private static volatile Settings current;

    private final Properties properties = new Properties();
    private volatile int port;

    public Settings(Properties overrides) {
        try (InputStream in = Settings.class.getResourceAsStream("/standin.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.getProperties().forEach((k, v) -> {
            if (properties.containsKey(k) || String.valueOf(k).startsWith("standin.")) properties.put(k, v);
        });
        if (overrides != null) properties.putAll(overrides);
        port = Integer.parseInt(properties.getProperty("standin.port", "0"));
        current = this;
    }

    /** The settings of the running host (the defaults when none runs). */
    public static Settings current() {
        if (current == null) new Settings(null);
        return current;
    }

    public String get(String key) {
        String value = properties.getProperty(key);
        return value == null ? null : value.replace("${port}", String.valueOf(port)).replace("${baseUrl}", baseUrl());
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public Properties all() { return properties; }

    public int port() { return port; }

    void setPort(int port) { this.port = port; }

    public String bind() { return properties.getProperty("standin.bind", "127.0.0.1"); }

    public String baseUrl() { return "http://" + bind() + ":" + port; }

    /** The host's home folder (attachments, exports), made on first use. */
    public Path home() {
        try {
            String home = properties.getProperty("standin.home", "");
            Path path = home.isEmpty() ? Paths.get(System.getProperty("java.io.tmpdir"), "standin-home") : Paths.get(home);
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
