// Stand-in for the loading-dialog library's animation types.
package h.f.a.a;

public enum h_2 {
    CIRCLE
}
