/*
 * Implements every controller service the installer binds, answering from a few mutable fields and
 * appending what it is asked to its alerts, requests and tasks lists, which the tests compare with
 * exact expected values. Nothing goes out or runs on a timer: posts are kept as text, and
 * scheduled tasks run only when a test calls them.
 */
package com.hp.mvisor.adm.impl.installer;

import com.hp.sdn.Severity;
import com.hp.sdn.adm.TaskExecutorService;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.alert.AlertTopic;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.AppServiceInternal;
import com.hp.sdn.app.Application;
import com.hp.sdn.auth.SharedSecret;
import com.hp.sdn.misc.AdminRest;
import com.hp.sdn.misc.ResponseData;
import com.hp.util.ip.IpAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.measure.Measure;
import javax.measure.quantity.Duration;

import org.apache.http.Header;

/** Test double of the controller's services: it records what the installer asks of them. */
class FakeController implements AlertService, AdminRest, TaskExecutorService, AppService, AppServiceInternal,
    SharedSecret, Application {

    /**
     * Returned both by login and by the authentication's token, so a test can look for it in the
     * credentials the installer writes.
     */
    static final String TOKEN = "service-token-42";
    final List<String> alerts = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    final List<Runnable> tasks = new ArrayList<>();
    final File unzipRoot;
    /**
     * Mutable so a test can move the application to another state between calls, as the uninstall
     * test does.
     */
    Application.State state;
    String version;

    FakeController(File unzipRoot, Application.State state, String version) {
        this.unzipRoot = unzipRoot;
        this.state = state;
        this.version = version;
    }

    /** A new installer, bound to this controller's services as SCR binds them. */
    MvInstallManager installer() {
        // Binds six services; the data store and query services stay unbound, so a test that needs
        // them binds them itself.
        MvInstallManager manager = new MvInstallManager();
        manager.bindAppServiceInternal(this);
        manager.bindAppService(this);
        manager.bindAdminRest(this);
        manager.bindAlertService(this);
        manager.bindTaskExecutorService(this);
        manager.bindSharedSecret(this);
        return manager;
    }

    @Override
    public AlertTopic registerTopic(String id, String origin, String description) {
        return () -> id;
    }

    @Override
    public void post(Severity severity, AlertTopic topic, String origin, String data) {
        alerts.add(severity + " " + data);
    }

    @Override
    public String login() {
        return TOKEN;
    }

    @Override
    public URI uri(IpAddress address, String path) {
        return URI.create("https://" + address + path);
    }

    @Override
    public ResponseData post(String token, URI uri, Header[] headers, InputStream body) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            // Reads the body byte by byte to its end; an IOException becomes
            // IllegalStateException.
            for (int b; (b = body.read()) >= 0;) {
                content.write(b);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Records the path, only the first header as name=value, and the body text, for example
        // the upload path, filename= with the package name, then deb; every post answers with a
        // response whose one method yields 200.
        requests.add(uri.getPath() + " " + headers[0].getName() + "=" + headers[0].getValue() + " " + content);
        return () -> 200;
    }

    @Override
    public ResponseData post(String token, URI uri, byte[] body) {
        requests.add(uri.getPath() + " " + new String(body, StandardCharsets.UTF_8));
        return () -> 200;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Measure<Duration> initialDelay,
        Measure<Duration> delay) {
        // The task is kept for a test to run by hand, and only its class's simple name is
        // recorded; the returned future is null.
        tasks.add(task);
        requests.add("schedule " + task.getClass().getSimpleName());
        return null;
    }

    @Override
    public Application.State state(String appId) {
        return state;
    }

    @Override
    public List<Application> listApplications(Application.State filter) {
        // Ignores the state filter: a null version lists no application, and otherwise this object
        // is the only one listed.
        return version == null ? Collections.<Application>emptyList() : Collections.<Application>singletonList(this);
    }

    @Override
    public File getAppUnzipDir(String appId, String appVersion) {
        // Unzip folders are laid out as the root, then the application id, then the version.
        return new File(new File(unzipRoot, appId), appVersion);
    }

    @Override
    public com.hp.api.auth.Authentication auth() {
        return () -> TOKEN;
    }

    @Override
    public String name() {
        // The listed application carries the installer's own name.
        return MvInstallManager.APP_NAME;
    }

    @Override
    public Application.State state() {
        return Application.State.ACTIVE;
    }

    @Override
    public String version() {
        return version;
    }
}
