package mobi.brivazo.dnschanger.rs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side stand-in for the phone's VPN interface, which the host lacks: the builder keeps the DNS
 * servers that it is given, and establish() hands back one end of a pipe, which it keeps, or null
 * while the app holds no VPN consent.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    VpnService.Builder builder;
    public final List<String> dnsServers = new ArrayList<>();
    public ParcelFileDescriptor established;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        established = ParcelFileDescriptor.createPipe()[0];
        return established;
    }
}
