/*
 * Status and body of one local API response, held natively and read or written through the getter
 * and setter pairs. The Java object keeps only refnum, so equals, hashCode and toString call the
 * native getters every time instead of reading cached fields.
 */
package dev.linker.linkerkit;

import go.Seq;

import java.util.Arrays;

/**
 * Response is the local API response returned by Manager.call.
 */
public final class Response implements Seq.Proxy {
    static {
        Linkerkit.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Response(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates an empty native response through __New, then tracks its refnum like any other
     * handle.
     */
    public Response() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native long getStatus();
    public final native void setStatus(long v);

    public final native byte[] getBody();
    public final native void setBody(byte[] v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Response)) {
            return false;
        }
        Response that = (Response)o;
        // Status is compared first, so a mismatch returns false without fetching either body.
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        byte[] thisBody = this.getBody();
        byte[] thatBody = that.getBody();
        // A null body on this side matches only a null body on the other side.
        if (thisBody == null) {
            if (thatBody != null) {
                return false;
            }
        } else if (!Arrays.equals(thisBody, thatBody)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Status is boxed to Long so that both fields feed one array hash; a null body contributes
        // 0.
        return Arrays.deepHashCode(new Object[] {Long.valueOf(getStatus()), getBody()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Response").append("{");
        b.append("Status:").append(getStatus()).append(",");
        b.append("Body:").append(getBody()).append(",");
        return b.append("}").toString();
    }
}
