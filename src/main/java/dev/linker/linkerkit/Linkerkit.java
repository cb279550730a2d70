/*
 * Entry point into the native daemon library. Loading this class loads the library and initializes
 * it, and its native static methods create Manager and Tunnel handles. The nested proxy classes
 * stand for native-side implementations of Platform, InterfaceListener and Host when such objects
 * are handed to Java. Each proxy holds a reference number that Seq keeps alive while the proxy is
 * reachable. Other binding classes call touch() in their static initializers, so this setup always
 * runs before their own native methods.
 */
package dev.linker.linkerkit;

import go.Seq;

public abstract class Linkerkit {
    static {
        // Order matters: the library must be loaded before _init runs, because _init is itself
        // native and would fail with UnsatisfiedLinkError otherwise.
        Seq.touch(); // for loading the native library
        _init();
    }

    /** Daemon home directory name. */
    public static final String HomeDir = "linker";

    /** Config filename consumed by the daemon tunnel runtime. */
    public static final String ConfigFile = "tunnel.json";

    /** Unix socket filename of the daemon local API. */
    public static final String SocketFile = "l.sock";

    /** Platform memory limit for the embedded daemon runtime. */
    public static final long MemoryLimit = 45 * 1024 * 1024;

    /** Open a Unix-socket tunnel manager against the daemon local API. */
    public static native Manager newManager(String homeDir, Host host) throws Exception;

    /** Open an in-process tunnel manager backed by the daemon service manager. */
    public static native Manager newInProcessManager(String homeDir, int tunFd) throws Exception;

    /** Start tunnel mode with the daemon config file. */
    public static native Tunnel startTunnel(String homeDir, Platform platform) throws Exception;

    /** Return the utun file descriptor. */
    public static native int utunFileDescriptor();

    private static native void _init();

    /**
     * The body is empty; calling it only forces this class's static initializer to run, and that
     * runs once per class loader.
     */
    public static void touch() {
    }

    /**
     * A private constructor on an abstract class keeps this a holder of static members only.
     */
    private Linkerkit() {
    }

    /**
     * Java face of a Platform implemented on the native side; every interface method is native and
     * dispatches through refnum.
     */
    private static final class proxyPlatform implements Seq.Proxy, Platform {
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Raises the native-side reference count before handing out refnum, so the object
            // stays alive while the new holder uses that number.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPlatform(int refnum) {
            this.refnum = refnum;
            // Registering with Seq ties the native object's lifetime to this proxy's reachability.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void closeDefaultInterfaceMonitor(InterfaceListener listener) throws Exception;

        @Override
        public native String connectionOwnerJSON(
            int ipProtocol,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort
        ) throws Exception;

        @Override
        public native boolean findsConnectionOwners();

        @Override
        public native boolean includeAllNetworks();

        @Override
        public native int openTun(String optionsJSON) throws Exception;

        @Override
        public native void protect(int fd) throws Exception;

        @Override
        public native boolean protectsSockets();

        @Override
        public native void startDefaultInterfaceMonitor(InterfaceListener listener) throws Exception;

        @Override
        public native String wiFiJSON();
    }

    private static final class proxyInterfaceListener implements Seq.Proxy, InterfaceListener {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyInterfaceListener(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void updateDNSServers(String dnsServersJSON);

        @Override
        public native void updateDefaultInterface(String interfaceName, boolean expensive, boolean constrained);
    }

    private static final class proxyHost implements Seq.Proxy, Host {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyHost(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native String networkJSON();

        @Override
        public native void startVPN() throws Exception;

        @Override
        public native void stopVPN() throws Exception;
    }
}
