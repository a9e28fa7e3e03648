package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Texts of the program by key, read from a plain strings resource of the jar: /res/strings.txt
 * for the default locale, /res/strings_LOCALE.txt for another. One "key=value" a line, in UTF-8;
 * empty lines and lines starting with '#' are skipped. A key the resource lacks comes back as
 * itself.
 */
public final class Localizer {

    private static Localizer instance;
    private String locale;
    private Hashtable texts = new Hashtable();

    private Localizer(String locale) {
        this.locale = locale;
        String name = locale == null ? "/res/strings.txt" : "/res/strings_" + locale + ".txt";
        try {
            // A missing resource gives null and leaves the table empty.
            InputStream in = getClass().getResourceAsStream(name);
            if (in != null) {
                read(in);
            }
        } catch (IOException e) {
            // an unreadable resource leaves every key to come back as itself
        }
    }

    /**
     * The localizer of locale (null: the default); the last one made is kept for the next call.
     */
    public static synchronized Localizer getInstance(String locale) {
        // Reused only for the same locale, null matching only null; another locale replaces the
        // kept instance.
        if (instance == null
                || (locale == null ? instance.locale != null : !locale.equals(instance.locale))) {
            instance = new Localizer(locale);
        }
        return instance;
    }

    public final String getString(String key) {
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }

    private void read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        int n;
        while ((n = in.read(chunk)) != -1) {
            all.write(chunk, 0, n);
        }
        in.close();
        // Decoded only after all bytes are in, so a multi-byte UTF-8 character split between
        // chunks stays whole.
        String content = new String(all.toByteArray(), "UTF-8");
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end == -1) {
                end = content.length();
            }
            // trim also drops the '\r' of a line ending in "\r\n".
            String line = content.substring(start, end).trim();
            start = end + 1;
            // Splits at the first '=', so "a=b=c" gives the key "a" and the value "b=c".
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || eq == -1) {
                continue;
            }
            // A key that appears again replaces the earlier value.
            texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }
}
