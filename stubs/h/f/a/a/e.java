// Stand-in for the loading-dialog library's animation builder: f is the duration factor.
package h.f.a.a;

public class e {
    public double f = 1.0;
}
