/*
 * Java handle for a native tunnel manager, identified only by refnum. networkChanged, call and
 * close all run natively against that handle, and call returns a Response proxy. The public
 * constructor asks the native side to build a manager, while the package-private one wraps a
 * handle that already exists.
 */
package dev.linker.linkerkit;

import go.Seq;

import java.util.Arrays;

public final class Manager implements Seq.Proxy {
    static {
        Linkerkit.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Manager(String homeDir, Host host) {
        // The native creation step runs first so refnum is assigned before Seq starts tracking it.
        // Unlike Linkerkit.newManager, this constructor declares no checked exception.
        this.refnum = __NewManager(homeDir, host);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewManager(String homeDir, Host host);

    /**
     * Used when native code returns an existing manager; no new native object is created here.
     */
    Manager(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /** Notify the manager that the underlying network changed. */
    public native void networkChanged();

    /** Send one local API request through the platform runtime. */
    public native Response call(String method, String path, byte[] bodyJSON) throws Exception;

    /** Close the manager and release the underlying daemon handle. */
    public native void close() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Manager)) {
            return false;
        }
        Manager that = (Manager)o;
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Manager").append("{");
        return b.append("}").toString();
    }
}
