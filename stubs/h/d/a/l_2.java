// Stand-in for the web-view library's progress indicator.
package h.d.a;

public interface l_2 {
    void a();
}
