/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.misc;

import com.hp.util.ip.IpAddress;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;

public interface AdminRest {
    String login();

    URI uri(IpAddress address, String path);

    ResponseData post(String token, URI uri, Header[] headers, InputStream body);

    ResponseData post(String token, URI uri, byte[] body);
}
