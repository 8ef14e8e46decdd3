// Stand-in for the web-view library's security settings.
package h.d.a;

public class d0 {
    public enum c {
        DISALLOW
    }
}
