/*
 * Callback through which a default-interface monitor pushes underlying-network changes and DNS
 * servers back.
 */
package dev.linker.linkerkit;

public interface InterfaceListener {
    /** Publish the current default underlying network. */
    void updateDefaultInterface(String interfaceName, boolean expensive, boolean constrained);

    /** Publish the default network's current DNS servers. */
    void updateDNSServers(String dnsServersJSON);
}
