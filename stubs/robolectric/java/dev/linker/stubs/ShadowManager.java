/*
 * Stands for the native half of Manager: the app's local API calls and network-change notices,
 * handed on to the Engine behind the handle.
 */
package dev.linker.stubs;

import dev.linker.linkerkit.Manager;
import dev.linker.linkerkit.Response;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Manager.class)
public class ShadowManager {
    @RealObject
    private Manager real;

    @Implementation
    protected void networkChanged() {
        Refs.<Engine>of(real).networkChanged();
    }

    @Implementation
    protected Response call(String method, String path, byte[] bodyJSON) {
        return Refs.proxy(Response.class, Refs.<Engine>of(real).call(method, path, bodyJSON));
    }
}
