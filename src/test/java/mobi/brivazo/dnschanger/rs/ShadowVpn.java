package mobi.brivazo.dnschanger.rs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Test-side stand-in for the phone's VPN, which the host lacks: a socket is protected as asked.
 */
@Implements(VpnService.class)
public class ShadowVpn extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
