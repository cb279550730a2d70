package dev.linker.linkerkit;

/**
 * Platform exposes platform-owned runtime hooks required by the daemon tunnel runtime.
 */
public interface Platform {
    /** Open the platform TUN interface and return an owned file descriptor. */
    int openTun(String optionsJSON) throws Exception;

    /** Bind one outbound socket to the current underlying network. */
    void protect(int fd) throws Exception;

    /** Start platform monitoring for the current default underlying network. */
    void startDefaultInterfaceMonitor(InterfaceListener listener) throws Exception;

    /** Stop platform monitoring for the current default underlying network. */
    void closeDefaultInterfaceMonitor(InterfaceListener listener) throws Exception;

    /** Map one transport five-tuple to the current owner identity when the platform can provide it. */
    String connectionOwnerJSON(
        int ipProtocol,
        String sourceAddress,
        int sourcePort,
        String destinationAddress,
        int destinationPort
    ) throws Exception;

    /** Return the current Wi-Fi information when available. */
    String wiFiJSON();

    /** Report whether the platform includes every network in tunnel routes. */
    boolean includeAllNetworks();

    /** Report whether the platform binds outbound underlying-network sockets. */
    boolean protectsSockets();

    /** Report whether the platform can map five-tuples to process identity. */
    boolean findsConnectionOwners();
}
