package dev.linker.linkerkit;

/**
 * Host bridges daemon runtime needs that require platform-owned lifetime.
 */
public interface Host {
    /** Start the platform VPN runtime. */
    void startVPN() throws Exception;

    /** Stop the platform VPN runtime. */
    void stopVPN() throws Exception;

    /** Return network JSON for the current platform route state. */
    String networkJSON();
}
