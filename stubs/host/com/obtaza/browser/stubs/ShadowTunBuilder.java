package com.obtaza.browser.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Stand-in for the device's TUN interface: a Robolectric shadow of VpnService.Builder whose
 * establish() hands back the descriptor of a loopback UDP socket. A run or test writes IPv4/UDP
 * packets into {@link #peer()} and reads the service's replies from it, one packet per datagram.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    private static DatagramChannel device;
    private static DatagramChannel peer;

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // Held here: a collected channel would close the descriptor under the service.
        device = DatagramChannel.open().bind(loopback);
        peer = DatagramChannel.open().bind(loopback);
        device.connect(peer.getLocalAddress());
        peer.connect(device.getLocalAddress());
        Field fd = device.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(device));
    }

    /** The far end of the tunnel that the last establish() made. */
    public static DatagramChannel peer() {
        return peer;
    }
}
