/*
 * Stand-in of the SDN controller's admin REST service on this host: stores uploads in a folder
 * and installs or removes packages with dpkg.
 */
package com.hp.sdn.standin;

import com.hp.sdn.misc.AdminRest;
import com.hp.sdn.misc.ResponseData;
import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

class StandInAdminRest implements AdminRest {

    private static final Pattern REQUEST =
        Pattern.compile("\\{\\s*\"action\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"name\"\\s*:\\s*\"([^\"]+)\"\\s*}");

    private final String token;
    private final Path uploads;

    StandInAdminRest(String token) throws IOException {
        this.token = token;
        this.uploads = Files.createTempDirectory("admin-uploads");
    }

    @Override
    public String login() {
        return token;
    }

    @Override
    public URI uri(IpAddress address, String path) {
        return URI.create("https://" + address + path);
    }

    @Override
    public ResponseData post(String token, URI uri, Header[] headers, InputStream body) {
        // Only the path of the URI is read and the token is never compared with the login token.
        // Nothing is sent to the host named in the URI, where the real admin REST call would send
        // the request there.
        if (!"/upload".equals(uri.getPath())) {
            return () -> 404;
        }
        for (Header header : headers) {
            if ("filename".equals(header.getName())) {
                try {
                    Files.copy(body, uploads.resolve(header.getValue()), StandardCopyOption.REPLACE_EXISTING);
                    return () -> 200;
                } catch (IOException e) {
                    e.printStackTrace();
                    return () -> 500;
                }
            }
        }
        return () -> 400;
    }

    @Override
    public ResponseData post(String token, URI uri, byte[] body) {
        Matcher request = REQUEST.matcher(new String(body, StandardCharsets.UTF_8));
        if (!"/".equals(uri.getPath()) || !request.matches()) {
            return () -> 400;
        }
        String name = request.group(2);
        switch (request.group(1)) {
        case "install":
            return dpkg("-i", uploads.resolve(name).toString());
        case "uninstall":
            return dpkg("-r", name);
        default:
            return () -> 400;
        }
    }

    private static ResponseData dpkg(String option, String target) {
        try {
            int exit = new ProcessBuilder("dpkg", option, target).inheritIO().start().waitFor();
            return () -> exit == 0 ? 200 : 500;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return () -> 500;
        }
    }
}
