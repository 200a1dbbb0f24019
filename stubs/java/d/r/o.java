// Stand-in for kotlin.io TextStreams: Reader.readText.
package d.r;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

public class o {
    public static String c(Reader reader) {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        try {
            for (int count; (count = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }
}
