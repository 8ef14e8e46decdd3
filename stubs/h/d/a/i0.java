// Stand-in for the web-view library's request headers, per origin.
package h.d.a;

import java.util.HashMap;
import java.util.Map;

public class i0 {
    public final Map<String, Map<String, String>> a_3 = new HashMap<>();
}
