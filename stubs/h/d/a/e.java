// Stand-in for the web-view library's debug switch.
package h.d.a;

public class e {
    public static boolean b;
}
