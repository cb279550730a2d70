/*
 * Stands for the native half of Linkerkit: the library's setup and the two entries the app
 * reaches, newManager and startTunnel, both answered by the Engine of the home directory.
 */
package dev.linker.stubs;

import dev.linker.linkerkit.Host;
import dev.linker.linkerkit.Linkerkit;
import dev.linker.linkerkit.Manager;
import dev.linker.linkerkit.Platform;
import dev.linker.linkerkit.Tunnel;
import go.Seq;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Linkerkit.class)
public class ShadowLinkerkit {
    /** The static block: Seq.touch, then _init, which has nothing to set up here. */
    @Implementation
    protected static void __staticInitializer__() {
        Seq.touch();
    }

    @Implementation
    protected static Manager newManager(String homeDir, Host host) {
        return Refs.proxy(Manager.class, Engine.of(homeDir).attach(host));
    }

    @Implementation
    protected static Tunnel startTunnel(String homeDir, Platform platform) throws Exception {
        return Refs.proxy(Tunnel.class, Engine.of(homeDir).startTunnel(platform));
    }
}
