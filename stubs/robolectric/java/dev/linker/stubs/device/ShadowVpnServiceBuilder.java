/*
 * Stands for the system side of android.net.VpnService.Builder, which Robolectric does not shadow:
 * it records what the app sets (addresses, routes, DNS servers, MTU, session, allowed and disallowed
 * apps, blocking, metered) and establish() hands back a real descriptor, one end of a pipe. As on a
 * device, establish() returns null while the app has no VPN consent (VpnService.prepare answers an
 * Intent), naming a package that is not installed throws NameNotFoundException, and allowed and
 * disallowed apps cannot be mixed.
 */
package dev.linker.stubs.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The application of the test that set [last]: each test starts with none. */
    private static Object owner;
    private static ShadowVpnServiceBuilder last;

    @RealObject private VpnService.Builder real;

    /** "address/prefix" entries, in the order added. */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    public int mtu;
    public String session;
    public Boolean blocking;
    public Boolean metered;

    /** The builder whose establish() ran last in this test, or null. */
    public static ShadowVpnServiceBuilder last() {
        return owner == RuntimeEnvironment.getApplication() ? last : null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowed.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        installed(packageName);
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowed.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        installed(packageName);
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        owner = RuntimeEnvironment.getApplication();
        last = this;
        return pipe[0];
    }

    private static void installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }
}
