// Stand-in for kotlin.text Charsets.
package d.w;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class d_2 {
    public static final Charset b = StandardCharsets.UTF_8;
}
