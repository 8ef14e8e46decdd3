// Stand-in for the support library class whose nested e.w holds the splash screen's loading dialog.
package f.b.k;

public class m {
    public static class e {
        public static h.f.a.a.f_2 w;
    }
}
