/*
 * Drives MvInstallManager through FakeController and asserts the exact requests, alerts, status
 * and files that each lifecycle step produces. Each test builds a controller in a chosen
 * application state, may write a package file into its unzip folder, and activates a fresh
 * installer with the properties map. The installing and upgrading states upload and install the
 * package and schedule two monitors, the active state does neither, and only the uninstalling
 * state makes deactivation uninstall.
 */
package com.hp.mvisor.adm.impl.installer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mvisor.dao.impl.MvDataStoreManager;
import com.hp.mvisor.dao.impl.MvQueryManager;
import com.hp.sdn.app.Application.State;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class MvInstallManagerTest {

    private static final String PACKAGE = "network-visualizer-agent_1.2.0_amd64.deb";
    private static final String APP_ID = "com.hp.networkvisualizer";
    /**
     * JUnit makes a new instance for each test, so a property one test puts here does not reach
     * the others.
     */
    private final Map<String, Object> properties = new HashMap<>();
    private File unzipRoot;

    @Before
    public void setUp() throws IOException {
        // Five levels above the version folder, as activate reads the version from element 6 of the path.
        unzipRoot = new File(Files.createTempDirectory(Paths.get("/tmp"), "mv").toFile(), "apps/unzip");
    }

    private FakeController controller(State state) {
        // The folder version keeps the -SNAPSHOT suffix while the package name carries the plain
        // version, and the missing-package test relies on both.
        return new FakeController(unzipRoot, state, "1.2.0-SNAPSHOT");
    }

    private File unzip(FakeController controller) throws IOException {
        File dir = controller.getAppUnzipDir(APP_ID, controller.version);
        // mkdirs answers false when the folder already exists, so a second unzip into one
        // controller fails here.
        assertTrue(dir.mkdirs());
        return Files.write(new File(dir, PACKAGE).toPath(), "deb".getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private void assertInstalledOnActivation(State state) throws Exception {
        FakeController controller = controller(state);
        unzip(controller);
        MvInstallManager installer = controller.installer();
        // Status is preset to Healthy before activation; the timeout test leaves it unset and sees
        // Unhealthy.
        installer.setStatus("Healthy");
        installer.activate(properties);
        // Order matters: the package is uploaded first with its name as a header, then the install
        // action names it, then the two monitors are scheduled.
        assertEquals(asList("/upload filename=" + PACKAGE + " deb",
            "/ {\"action\": \"install\", \"name\": \"" + PACKAGE + "\"}",
            "schedule InstallDebianMonitor", "schedule AgentServiceRestartMonitor"), controller.requests);
        assertFalse(controller.alerts.stream().anyMatch(alert -> alert.startsWith("CRITICAL")));
    }

    @Test
    public void installsOnActivationWhileInstalling() throws Exception {
        assertInstalledOnActivation(State.INSTALLING);
    }

    @Test
    public void upgradesOnActivationWhileUpgrading() throws Exception {
        // Upgrading must give the same four requests as installing.
        assertInstalledOnActivation(State.UPGRADING);
    }

    @Test
    public void missingPackageFailsActivationWithCriticalAlert() throws Exception {
        FakeController controller = controller(State.INSTALLING);
        try {
            // Without unzip no package file exists, so activation must throw.
            controller.installer().activate(properties);
            fail("activated without the package");
        } catch (IllegalStateException e) {
            // The message ends with the package path sought: the snapshot version folder, then the
            // file named with the plain version; the failure comes before any upload.
            assertTrue(e.getMessage(), e.getMessage().endsWith("/1.2.0-SNAPSHOT/" + PACKAGE));
        }
        assertEquals(1, controller.alerts.size());
        assertTrue(controller.alerts.get(0), controller.alerts.get(0).matches("CRITICAL .*_1\\.2\\.0_amd64\\.deb"));
        assertEquals(Collections.emptyList(), controller.requests);
    }

    @Test
    public void uninstallsOnDeactivationOnlyWhileUninstalling() throws Exception {
        FakeController controller = controller(State.ACTIVE);
        unzip(controller);
        MvInstallManager installer = controller.installer();
        // Activating in the active state sends nothing, and deactivating while still active must
        // not uninstall.
        installer.activate(properties);
        installer.deactivate();
        assertEquals(Collections.emptyList(), controller.requests);
        controller.state = State.UNINSTALLING;
        installer.deactivate();
        // Uninstall names the package without its version and architecture suffix.
        assertEquals(asList("/ {\"action\": \"uninstall\", \"name\": \"network-visualizer-agent\"}"),
            controller.requests);
    }

    @Test
    public void agentDebianIsThePackagePathWithoutSnapshotMarker() throws Exception {
        FakeController controller = controller(State.ACTIVE);
        File dir = controller.getAppUnzipDir(APP_ID, "1.2.0-SNAPSHOT");
        // The path is returned although no package file is written here.
        assertEquals(new File(dir, PACKAGE).getAbsolutePath(), controller.installer().getAgentDebian());
        controller.version = null;
        // With no version the fake lists no application, so there is no package path.
        assertNull(controller.installer().getAgentDebian());
    }

    @Test
    public void absolutePathForAgentIsTheActiveApplicationsUnzipFolder() {
        FakeController controller = controller(State.ACTIVE);
        assertEquals(controller.getAppUnzipDir(APP_ID, "1.2.0-SNAPSHOT").getAbsolutePath(),
            controller.installer().getAbsolutePathForADAgent());
    }

    @Test
    public void installNotSeenBeforeTimeoutTurnsUnhealthy() throws Exception {
        FakeController controller = controller(State.INSTALLING);
        unzip(controller);
        MvInstallManager installer = controller.installer();
        // With a timeout of 1 and monitors that are recorded but never run, the status is already
        // Unhealthy when activate returns, along with a critical alert about installation.
        installer.setTimeout(1);
        installer.activate(properties);
        assertEquals("Unhealthy", installer.reportStatus());
        assertTrue(controller.alerts.stream().anyMatch(alert -> alert.startsWith("CRITICAL Installation")));
    }

    @Test
    public void disabledAlertsPostNothing() throws Exception {
        FakeController controller = controller(State.INSTALLING);
        // The same missing package as above, but with enableAlerts false the failure must still
        // throw while posting no alert.
        properties.put("enableAlerts", false);
        try {
            controller.installer().activate(properties);
            fail("activated without the package");
        } catch (IllegalStateException expected) {
            assertEquals(Collections.emptyList(), controller.alerts);
        }
    }

    @Test
    public void configRewriteWritesControllerAddressAndToken() throws Exception {
        FakeController controller = controller(State.ACTIVE);
        unzip(controller);
        MvInstallManager installer = controller.installer();
        MvDataStoreManager store = new MvDataStoreManager();
        store.activate(Collections.<String, Object>singletonMap("dbUrl", "jdbc:h2:mem:config;DB_CLOSE_DELAY=-1"));
        installer.bindMvDataStoreService(store);
        installer.bindMvQueryService(new MvQueryManager());
        installer.activate(properties);
        // The file paths come from the installer's resource bundle, so the test writes to the same
        // real locations the installer rewrites.
        ResourceBundle bundle = ResourceBundle.getBundle("com.hp.mvisor.adm.impl.installer.mvInstallManager");
        Path[] files = new Path[3];
        int i = 0;
        // Seeds the three files in this order, so files[0] to files[2] hold the address, agent IP
        // and credentials paths; %0128d renders 0 as 128 zero digits.
        for (String key : asList("admp_file_path", "agentip_file_path", "cred_file_path")) {
            files[i] = Paths.get(bundle.getString(key));
            Files.createDirectories(files[i].getParent());
            // Older and longer contents than the rewrite: none of it may stay.
            Files.write(files[i++], asList(String.format("%0128d", 0)));
        }

        installer.modifyAgentConfig();
        // modifyAgentConfig only schedules the rewrite; activation in the active state scheduled
        // nothing, so the first recorded task is the rewrite, and it runs here synchronously.
        controller.tasks.get(0).run();

        // Both address files must hold one identical line naming an address of a local,
        // non-loopback interface.
        List<String> adm = Files.readAllLines(files[0]);
        assertEquals(1, adm.size());
        assertEquals(adm, Files.readAllLines(files[1]));
        InetAddress address = InetAddress.getByName(adm.get(0));
        assertFalse(address.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(address));
        List<String> lines = Files.readAllLines(files[2]);
        assertEquals(1, lines.size());
        String credentials = lines.get(0);
        // The credentials line is the plain token between two runs of 16 lowercase hex digits;
        // Pattern.quote keeps the token's characters literal.
        assertTrue(credentials, credentials.matches("[0-9a-f]{16}" + Pattern.quote(FakeController.TOKEN) + "[0-9a-f]{16}"));
    }
}
