/*
 * Stands for the native half of Response: the status and body of one Engine reply.
 */
package dev.linker.stubs;

import dev.linker.linkerkit.Response;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Response.class)
public class ShadowResponse {
    @RealObject
    private Response real;

    @Implementation
    protected long getStatus() {
        return Refs.<Engine.Reply>of(real).status;
    }

    @Implementation
    protected byte[] getBody() {
        return Refs.<Engine.Reply>of(real).body;
    }
}
