/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.util.ip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Wraps an InetAddress; null text, or text with characters other than hex digits, dots and colons,
 * is rejected before InetAddress.getByName sees it.
 */
public final class IpAddress {
    public enum Family {
        IPv4, IPv6
    }

    public static final IpAddress LOOPBACK_IPv4 = valueOf("127.0.0.1");

    private final InetAddress address;

    private IpAddress(InetAddress address) {
        this.address = address;
    }

    public static IpAddress valueOf(InetAddress address) {
        return new IpAddress(address);
    }

    /** Parses a literal address; no name is looked up. */
    public static IpAddress valueOf(String text) {
        if (text == null || !text.matches("[0-9a-fA-F.:]+")) {
            throw new IllegalArgumentException("Not an IP address: " + text);
        }
        try {
            return new IpAddress(InetAddress.getByName(text));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + text, e);
        }
    }

    public Family getFamily() {
        return address instanceof Inet4Address ? Family.IPv4 : Family.IPv6;
    }

    public boolean isLoopback() {
        return address.isLoopbackAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && address.equals(((IpAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
