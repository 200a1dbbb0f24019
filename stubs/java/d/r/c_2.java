// Stand-in for kotlin.io Closeable.closeFinally.
package d.r;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

public class c_2 {
    public static void a(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            if (cause == null) {
                throw e instanceof IOException ? new UncheckedIOException((IOException) e) : (RuntimeException) e;
            }
            cause.addSuppressed(e);
        }
    }
}
