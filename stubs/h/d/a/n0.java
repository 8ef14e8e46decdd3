// Stand-in for the web-view library's progress indicator holder; this stand-in makes no indicator.
package h.d.a;

public class n0 {
    public l_2 a;
}
