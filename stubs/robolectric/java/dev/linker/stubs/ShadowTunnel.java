/*
 * Stands for the native half of Tunnel: reloading and closing the Engine's running tunnel.
 */
package dev.linker.stubs;

import dev.linker.linkerkit.Tunnel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Tunnel.class)
public class ShadowTunnel {
    @RealObject
    private Tunnel real;

    @Implementation
    protected void reload() throws Exception {
        Refs.<Engine.Tun>of(real).reload();
    }

    @Implementation
    protected void close() {
        Refs.<Engine.Tun>of(real).close();
    }
}
