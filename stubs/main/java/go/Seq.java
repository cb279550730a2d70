/*
 * Stands for go.Seq, the runtime class of the gomobile bindings in dev.linker.linkerkit. The real
 * one ships with the native daemon library: touch loads that library, and incGoRef and trackGoRef
 * keep a native object alive while a Java proxy holds its reference number. That library can't be
 * had here and the stand-in in stubs/robolectric answers the native methods instead, so this class
 * loads nothing and has no native reference counts to report to.
 */
package go;

public abstract class Seq {
    /** A Java object standing for a native one, known by its reference number. */
    public interface Proxy {
        /** Takes one more native reference and hands out the reference number. */
        int incRefnum();
    }

    /** Would load the native library; there is none to load. */
    public static void touch() {
    }

    /** Would add a native reference to refnum for one more holder of proxy. */
    public static void incGoRef(int refnum, Proxy proxy) {
    }

    /** Would tie the native object behind refnum to proxy's reachability. */
    public static void trackGoRef(int refnum, Proxy proxy) {
    }

    private Seq() {
    }
}
