// Stand-in for the support library's compat ArrayMap: a plain Map.
package f.d;

import java.util.HashMap;

public class a<K, V> extends HashMap<K, V> {
}
