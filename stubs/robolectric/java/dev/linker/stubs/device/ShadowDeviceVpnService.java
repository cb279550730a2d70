/*
 * Stands for the system side of android.net.VpnService that Robolectric's ShadowVpnService leaves
 * out: protect(int) succeeds, and the device's always-on and lockdown settings are settable
 * (default off in each test). prepare / setPrepareResult (VPN consent) stay Robolectric's.
 */
package dev.linker.stubs.device;

import android.net.VpnService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowDeviceVpnService extends ShadowVpnService {
    /** The application of the test that set the flags: each test starts with both off. */
    private static Object owner;
    private static boolean alwaysOn;
    private static boolean lockdown;

    /** The device's "Always-on VPN" setting for this app. */
    public static void setAlwaysOn(boolean on) {
        fresh();
        alwaysOn = on;
    }

    /** The device's "Block connections without VPN" setting. */
    public static void setLockdownEnabled(boolean on) {
        fresh();
        lockdown = on;
    }

    private static void fresh() {
        if (owner == RuntimeEnvironment.getApplication()) return;
        owner = RuntimeEnvironment.getApplication();
        alwaysOn = false;
        lockdown = false;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    protected boolean isAlwaysOn() {
        fresh();
        return alwaysOn;
    }

    @Implementation
    protected boolean isLockdownEnabled() {
        fresh();
        return lockdown;
    }
}
