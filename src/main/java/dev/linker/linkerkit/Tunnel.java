/*
 * Java handle for one running tunnel-mode instance; reload, sleep, wake and close act on it
 * natively through refnum. Handles returned from native code come in through the package-private
 * constructor, while the public one allocates a new native object with __New. sleep and wake
 * bracket platform suspend and declare no exceptions, unlike reload and close.
 */
package dev.linker.linkerkit;

import go.Seq;

import java.util.Arrays;

/**
 * Tunnel owns one running tunnel-mode daemon instance.
 */
public final class Tunnel implements Seq.Proxy {
    static {
        // Forces Linkerkit's static setup, so the native library is loaded before any native
        // method here runs.
        Linkerkit.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing native handle; Seq tracking keeps it alive for as long as this object is
     * reachable.
     */
    Tunnel(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Tunnel() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /** Reload the running tunnel. */
    public native void reload() throws Exception;

    /** Pause live tunnel work ahead of platform sleep or suspend. */
    public native void sleep();

    /** Resume live tunnel work after platform wake. */
    public native void wake();

    /** Close tunnel mode and release daemon resources. */
    public native void close() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Tunnel)) {
            return false;
        }
        Tunnel that = (Tunnel)o;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Tunnel").append("{");
        return b.append("}").toString();
    }
}
