/*
 * Native-held TUN settings carrying a single AutoRoute flag, read and written through native
 * accessors; refnum is the only Java state. Equality, hashing and the string form all come from a
 * fresh getAutoRoute call, so two distinct handles with the same flag compare equal.
 */
package dev.linker.linkerkit;

import go.Seq;

import java.util.Arrays;

/**
 * TunOptions describes the platform TUN configuration.
 */
public final class TunOptions implements Seq.Proxy {
    static {
        Linkerkit.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    TunOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a fresh native options object and tracks its refnum; nothing is set from Java at
     * this point.
     */
    public TunOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native boolean getAutoRoute();
    public final native void setAutoRoute(boolean v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TunOptions)) {
            return false;
        }
        TunOptions that = (TunOptions)o;
        if (this.getAutoRoute() != that.getAutoRoute()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only AutoRoute, the same single field that equals compares, so equal objects
        // always share a hash.
        return Arrays.hashCode(new Object[] {Boolean.valueOf(getAutoRoute())});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunOptions").append("{");
        // Example output: TunOptions{AutoRoute:true,}, with the trailing comma kept before the
        // closing brace.
        b.append("AutoRoute:").append(getAutoRoute()).append(",");
        return b.append("}").toString();
    }
}
