/*
 * Installs and supervises an agent Debian package for an application on the controller host, as an
 * OSGi Declarative Services component. On activation it reads the alert setting and finds the
 * package file in the application's unzip directory. It then checks that tshark, curl and zip are
 * present, uploads the package through the admin REST endpoint on loopback, and posts an install
 * action. Next it blocks while polling a scheduled dpkg monitor, then schedules a task that stops
 * the agent daemon, rewrites its three configuration files and starts it again. Deactivation
 * during uninstall posts an uninstall action instead. DEBIAN_HEALTH is written by the monitor
 * thread and read by the polling loop, and the task futures are fields so the scheduled tasks can
 * cancel themselves.
 */
package com.hp.mvisor.adm.impl.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.ws.rs.core.Response.Status.OK;

import com.hp.agent.dao.model.AgentFilter;
import com.hp.agent.dao.model.AgentSortKey;
import com.hp.api.auth.Authentication;
import com.hp.mvisor.adm.agent.AgentInstallerService;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.Crypto;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.agent.AgentStatus;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.TaskExecutorService;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.alert.AlertTopic;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.AppServiceInternal;
import com.hp.sdn.app.Application;
import com.hp.sdn.auth.SharedSecret;
import com.hp.sdn.misc.AdminRest;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.ResponseData;
import com.hp.util.ResourceUtils;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.IpAddress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;

import javax.measure.Measure;
import javax.measure.unit.SI;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;

/**
 * Immediate activation runs activate as soon as all references are bound. Every reference is
 * mandatory and dynamic, so services can be swapped at runtime, which is why the reference fields
 * are volatile and each unbind method checks identity.
 */
@Component(immediate = true)
@Service
public class MvInstallManager implements AgentInstallerService{

    @Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDataStoreService dataStoreService;

    @Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvQueryService queryService;

    @Reference(name = "AppServiceInternal", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AppServiceInternal appServiceInternal;
    
    @Reference(name = "AppService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AppService appService;

    @Reference(name = "AdminRest", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AdminRest adminRest;

    @Reference(name = "AlertService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile AlertService alertService;

    @Reference(name = "TaskExecutorService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile TaskExecutorService taskExecutorService;

    @Reference(name = "SharedSecret", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile SharedSecret sharedSecret;

    /**
     * Static and replaceable through setLogger, so every instance logs through the same logger.
     */
    private static Logger log = MvisorLog.GENERAL.getLogger();

    static final String APP_NAME = "Network Visualizer";
    /**
     * Loaded at class initialisation together with the getString constants below, so a missing key
     * fails class loading rather than a later call.
     */
    private static final ResourceBundle RES = ResourceUtils.getBundledResource(MvInstallManager.class, "mvInstallManager");
    /**
     * Assigned in activate from registerTopic, and passed by postAlert on every alert it sends.
     */
    public AlertTopic topic;
    /**
     * Read from the enableAlerts property in alertsInit. It stays true when the property is absent
     * or reading it fails.
     */
    private boolean areAlertsEnabled = true;
    public static final String TOPIC_ID = "network-visualizer-agent";
    public static final String TOPIC_ORIGIN = "Network Visualizer Agent Event";
    public static final String TOPIC_DESC = "Alerts from the Network Visualizer Application";
    public static final String ORIG = "Network Visualizer Agent";
    private static final String ACTIVE_STATE = "ACTIVE";
    private static final String APP_ID = "com.hp.networkvisualizer";
    private static final String APP_DEBIAN_NAME = "network-visualizer-agent";
    /**
     * Prefix and suffix frame a version, so version 1.2.0 gives
     * network-visualizer-agent_1.2.0_amd64.deb.
     */
    private static final String DEBIAN_PRE_STR = APP_DEBIAN_NAME + "_";
    private static final String DEBIAN_POST_STR = "_amd64.deb";
    /**
     * The admin address, agent address and credential files rewritten by updateAgentConfigFiles.
     * Their paths come from the bundle, not from code.
     */
    private static final String ADMIP_FILE_PATH = RES.getString("admp_file_path");
    private static final String AGENTIP_FILE_PATH = RES.getString("agentip_file_path");
    private static final String CRED_FILE_PATH = RES.getString("cred_file_path");
    private static final String AGENTD_STOP = "/opt/sdn/networkvisualizer/agent/conf/agentd-stop";
    private static final String AGENTD_START = "/opt/sdn/networkvisualizer/agent/conf/agentd-start";
    private static final String WHICH_TSHARK_CMD = "which tshark";
    private static final String WHICH_CURL_CMD = "which curl";
    private static final String WHICH_ZIP_CMD = "which zip";
    /**
     * Command codes for installUninstallDebianPkg. Any other value is only logged as invalid.
     */
    private static final int INST = 1;
    private static final int UNINST = 2;
    /**
     * Declarative Services property whose default is true. alertsInit reads it by this key.
     */
    @Property(boolValue = true, description = "Enabling or disabling HP Network Visualizer Application alerts.")
    final static String ENABLE_ALERTS = "enableAlerts";
    /**
     * Uninstall names the package, while the install body built in installUninstallDebianPkg names
     * the uploaded file.
     */
    private static final String UNINSTALL = "{\"action\": \"uninstall\", \"name\": \"" + APP_DEBIAN_NAME + "\"}";
    /**
     * Set either by setFile or by version discovery in activate. Activate only discovers the file
     * when this is still null.
     */
    private File deb = null;
    /**
     * Uploaded file name. The upload header and the install action both read it, so activate must
     * set it before either runs.
     */
    String APP_DEBIAN_FILE = "";
    /**
     * Number of poll iterations in startInstallMonitor, not seconds. 300 iterations at 2000 ms
     * each wait at most 600 s.
     */
    private long timeout = 300L;

    private String unzipPathName = "";

    /**
     * Takes "Unknown", "Healthy" or "Unhealthy". It is volatile because the monitor task writes it
     * on an executor thread while startInstallMonitor polls it.
     */
    private volatile String DEBIAN_HEALTH = "Unknown";
    private static final String DPKG_APP_LIST_CMD = "dpkg -l " + APP_DEBIAN_NAME;
    
    /**
     * Kept as fields so the scheduled tasks can cancel their own schedules from inside run.
     */
    ScheduledFuture<?> installMonitorTask;
    ScheduledFuture<?> agentServiceTask;
    ScheduledFuture<?> logBuildInfoTask;
    /**
     * Sleep between the Healthy checks in startInstallMonitor, matching the monitor's 2 s delay.
     */
    private static final int POLL_INTERVAL_MS = 2000;

    /*
     * Admin Rest Specific
     */
    private static final String ROOT_PATH = "/";
    private static final String UPLOAD_PATH = "/upload";

    /**
     * Static, so the version found by one activation is shared by every instance. It keeps its
     * earlier value when no active application matches.
     */
    private static String APP_VERSION = "";

    private static final String MSG_ACTIVE = RES.getString("msg_active");

    private static final String MSG_DEACTIVE = RES.getString("msg_deactive");
    private static final String E_INSTALL = RES.getString("install_error");
    private static final String E_WRITE_BUILD_INFO_TO_LOG = RES.getString("err_logging_build_info");
    private static final String E_AGENT_RESTART_ERROR = RES.getString("agentrestart_error");
    private static final String E_AGENT_DEBIAN_INSTALL = RES.getString("agentdebian_install_error");

    private static final String E_DPKG = RES.getString("dpkg_error");
    private static final String MSG_INSTALL_DONE = RES.getString("install_done");
    private static final String MSG_HALT_MONITOR = RES.getString("deb_halt_monitor");
    private static final String E_CLOSE = RES.getString("close_error");
    private static final String E_DEB_MISSING = RES.getString("deb_missing");

    private static final String MSG_DEBIAN_UPLOAD = RES.getString("nmdebian_uploadstat");
    private static final String E_UPLOAD = RES.getString("uload_error");
    private static final String E_WHICH_CMD = RES.getString("which_cmd_error");
    
    private static final String E_UNINSTALL = RES.getString("uninstall_error");

    /**
     * Prefix of the log message in find, with the filter and sort specification appended to it.
     */
    private static final String E_AGENT_GET_DB = "error retrieving agent";

    protected void bindMvDataStoreService(MvDataStoreService service) {
        this.dataStoreService = service;
        log.info("bind to datastore service : installer");
    }

    /**
     * Each unbind clears the field only when the departing service is the bound one. A replacement
     * bound before the old one leaves is therefore kept.
     */
    protected void unbindMvDataStoreService(MvDataStoreService service) {
        if (dataStoreService == service) {
            dataStoreService = null;
        }
    }

    protected void bindAppServiceInternal(AppServiceInternal service) {
        this.appServiceInternal = service;
        log.info("bind to datastore service : installer");
    }

    protected void unbindAppServiceInternal(AppServiceInternal service) {
        if (appServiceInternal == service) {
            appServiceInternal = null;
        }
    }

    /**
     * Replaces the shared static logger for all instances of this class.
     */
    public static void setLogger(Logger tlog) {
        log = tlog;
    }

    protected void bindAppService(AppService service) {
        appService = service;
    }

    protected void unbindAppService(AppService service) {
        if (appService == service) {
            appService = null;
        }
    }

    protected void bindAdminRest(AdminRest service) {
        adminRest = service;
    }

    protected void unbindAdminRest(AdminRest service) {
        if (adminRest == service) {
            adminRest = null;
        }
    }

    protected void bindAlertService(AlertService service) {
        alertService = service;
    }

    protected void unbindAlertService(AlertService service) {
        if (alertService == service) {
            alertService = null;
        }
    }

    /**
     * Only the first executor bound is kept. Later binds are ignored until unbind clears the
     * field.
     */
    protected void bindTaskExecutorService(TaskExecutorService exservice) {
        if (taskExecutorService == null) {
            taskExecutorService = exservice;
        }

    }

    protected void unbindTaskExecutorService(TaskExecutorService exservice) {
        if (taskExecutorService == exservice) {
            taskExecutorService = null;
        }
    }

    /**
     * Called first in activate. A missing authentication posts a critical alert and throws, so
     * activation fails before anything is installed.
     */
    private String getAuthToken() {
        Authentication auth = sharedSecret.auth();
        if (auth == null) {
            postAlert(Severity.CRITICAL,
                "Installation of Network Visualizer Agent Debian failed," + "as Service Token not found");
            throw new RuntimeException("Service Token not found");
        }
        return auth.token();
    }

    /**
     * Runs the whole install or upgrade synchronously. startInstallMonitor can block here for up
     * to timeout × 2 s.
     */
    @Activate
    protected void activate(Map<String, Object> properties) throws Exception {

        // The token must be obtained before anything else, since a missing token aborts
        // activation.
        Crypto.saltedToken(getAuthToken());
        // The topic must exist before postAlert is used by the install steps that follow.
        topic = alertService.registerTopic(TOPIC_ID, TOPIC_ORIGIN, TOPIC_DESC);
        alertsInit(properties);

        log.info(MSG_ACTIVE, appService.state(APP_ID));

        // The switch below acts only on INSTALLING and UPGRADING. Every other state leaves
        // activation after the file checks.
        Application.State state = appService.state(APP_ID);
        String deb_ver = null;

        if (deb == null) {

            // The loop does not break, so the last active application with a matching name sets
            // APP_VERSION.
            List<Application> apps = appService.listApplications(null);
            for (Application app : apps) {
                if (app.name().equalsIgnoreCase(APP_NAME) && app.state().toString().equalsIgnoreCase(ACTIVE_STATE)) {
                    log.info("Network Visualizer Application version is : " + app.version());
                    APP_VERSION = app.version();
                }
            }

            File unzipDir = appService.getAppUnzipDir(APP_ID, APP_VERSION);
            unzipPathName = unzipDir.getAbsolutePath();

            // Splitting an absolute path on "/" gives an empty first element. Index 6 is therefore
            // the sixth directory component, which must exist or activation fails with an index
            // error.
            String verInfo[] = unzipPathName.split("/");
            log.info("verInfo[6] ?  " + verInfo[6]);
            // Both suffixes are nine characters long, so the last nine characters are cut. For
            // example, 1.2.0-SNAPSHOT becomes 1.2.0 and the file becomes
            // network-visualizer-agent_1.2.0_amd64.deb.
            if (verInfo[6].contains(".SNAPSHOT")) {
                deb_ver = verInfo[6].substring(0, verInfo[6].length() - 9);
            } else if (verInfo[6].contains("-SNAPSHOT")) {
                deb_ver = verInfo[6].substring(0, verInfo[6].length() - 9);
            } else {
                deb_ver = verInfo[6];
            }

            log.info("deb_ver :" + deb_ver);
            APP_DEBIAN_FILE = DEBIAN_PRE_STR + deb_ver + DEBIAN_POST_STR;
            deb = new File(unzipDir, APP_DEBIAN_FILE);
        }
        // Checked on both paths, so a file given through setFile must also exist.
        if (!deb.exists()) {
            postAlert(Severity.CRITICAL, "Installation of Network Visualizer Agent Debian failed,"
                + "as debian does not exist" + deb.getAbsolutePath());
            throw new IllegalStateException(E_DEB_MISSING + deb.getAbsolutePath());
        }

        Boolean preReqs = false;
        switch (state) {

        // The steps run in order. Upload must come before install because the install action names
        // the uploaded file. The monitor then blocks until the install settles, and only after
        // that is the restart of the agent with rewritten config scheduled.
        case INSTALLING:

            // Validate for required prerequisites are present in system.
            preReqs = validatePreRequisitesForDebian();
            // When a tool is missing, an alert is posted and nothing is uploaded or installed.
            // Activation still returns normally.
            if (!preReqs) {
                postAlert(
                    Severity.CRITICAL,
                    "Installation of network visualizer agent debian failed.Please check "
                        + "if all prerequisites are installed.");
                log.info(E_AGENT_DEBIAN_INSTALL);
            }

            // Upload Agent Debian to the internal server
            if (preReqs) {
                uploadDebianPkgToServer();
                
                // Install the debian package
                installUninstallDebianPkg(INST);

                // Monitor the Debian Install
                startInstallMonitor();

                // Modify the Network Visualizer Agent Configurations
                modifyAgentConfig();
            }

            break;

        // Same sequence as install. startStopAgentMonitor schedules the same restart task that
        // modifyAgentConfig schedules.
        case UPGRADING:
            log.info("Upgrading the Network Visualizer Application");

            // Validate for required prerequisites are present in system.
            preReqs = validatePreRequisitesForDebian();
            if (!preReqs) {
                postAlert(
                    Severity.CRITICAL,
                    "Upgradation of network visualizer agent debian failed.Please check "
                        + "if all prerequisites are installed.");
                log.info(E_AGENT_DEBIAN_INSTALL);
            }

            if (preReqs) {
                uploadDebianPkgToServer();
                installUninstallDebianPkg(INST);
                startInstallMonitor();
                startStopAgentMonitor();
            }
            break;

        default:
            break;
        }
    }

    @Deactivate
    void deactivate() throws Exception {

        // Only the UNINSTALLING state removes the package. Deactivation in any other state leaves
        // it installed.
        log.info(MSG_DEACTIVE, appService.state(APP_ID));
        Application.State state = appService.state(APP_ID);
        switch (state) {
        case UNINSTALLING:
            installUninstallDebianPkg(UNINST);
            // The executor reference is dropped only after the uninstall request has been posted.
            if (taskExecutorService != null) {
                taskExecutorService = null;
            }
            break;

        default:
            break;
        }
    }

    // Upload debian package to server
    void uploadDebianPkgToServer() throws IllegalStateException {

        URI uri = null;
        try {

            // Relies on APP_DEBIAN_FILE having been set in activate. The server receives that name
            // through the filename header.
            log.info(MSG_DEBIAN_UPLOAD, APP_DEBIAN_FILE);

            BasicHeader fileHeader = new BasicHeader("filename", APP_DEBIAN_FILE);
            final Header[] headers = { fileHeader };
            InputStream stream = null;
            try {
                // On an IOException the stream stays null. The error is logged and the post below
                // still runs.
                stream = Files.newInputStream(Paths.get(deb.toURI()));
            } catch (final IOException e) {
                log.error("Error creating inputstreamDeviceListener", e);
            }

            // The upload goes to the local admin REST endpoint on the IPv4 loopback address, under
            // the upload path.
            uri = adminRest.uri(IpAddress.LOOPBACK_IPv4, UPLOAD_PATH);
            final ResponseData resp = adminRest.post(adminRest.login(), uri, headers, stream);

            // Any status other than 200 raises an alert and an IllegalStateException. The catch
            // below takes that exception, so callers never see it.
            if (resp.status() != OK.getStatusCode()) {
                postAlert(
                    Severity.CRITICAL,
                    "Upload of " + APP_DEBIAN_NAME + " debian failed."
                        + "Uninstall and retry or contact HP support if problem persists");
                throw new IllegalStateException(E_UPLOAD + resp.status());
            }
            log.info(APP_DEBIAN_FILE + " - Upload completed");

        } catch (RuntimeException ex) {
            postAlert(
                Severity.CRITICAL,
                "Exception while uploading " + APP_DEBIAN_NAME + " debian file... "
                    + "Uninstall and retry or contact HP support if problem persists");
            log.error(E_UPLOAD, ex);
        }
    }

    // Install or uninstall the Debian
    void installUninstallDebianPkg(int cmd) throws IllegalStateException {

        URI uri = null;
        // For file network-visualizer-agent_1.2.0_amd64.deb the body is {"action": "install",
        // "name": "network-visualizer-agent_1.2.0_amd64.deb"}.
        StringBuilder installStr = new StringBuilder();
        installStr.append("{\"action\": \"install\", \"name\": \"");
        installStr.append(APP_DEBIAN_FILE);
        installStr.append("\"}");
        String INSTALL = installStr.toString();
        try {
            uri = adminRest.uri(IpAddress.LOOPBACK_IPv4, ROOT_PATH);
            ResponseData response = null;
            if (cmd == INST) {
                log.info(APP_DEBIAN_NAME + " Install of agent debian started, please wait...");
                // The body is sent as UTF-8 bytes to the admin REST root on loopback.
                response = adminRest.post(adminRest.login(), uri, INSTALL.getBytes("UTF-8"));
                // A non-200 reply only logs at debug and posts a warning. A null response passes
                // silently.
                if (response != null && response.status() != OK.getStatusCode()) {
                    log.debug("Network-Visualizer-Agent"
                        + "-Install status response exceeded the waiting period....");
                    postAlert(Severity.WARNING, "Network-Visualizer-Agent"
                        + "-Install status response is unavailable.");
                }
            } else if (cmd == UNINST) {
                log.info(APP_DEBIAN_NAME + "Uninstall of agent debian started, please wait...");
                response = adminRest.post(adminRest.login(), uri,
                    UNINSTALL.getBytes("UTF-8"));
                if (response != null && response.status() != OK.getStatusCode()) {
                    log.debug("Network-Visualizer-Agent"
                        + "-UnInstall status response exceeded the waiting period....");
                    postAlert(Severity.WARNING, "Network-Visualizer-Agent"
                        + "-Uninstall status response is unavailable.");
                }
            } else {
                log.error("Invalid command :" + cmd);
            }

        } catch(Exception e) {
            // Every failure here, including the encoding and the REST calls, is logged as an error
            // and not rethrown.
            log.error(E_INSTALL, e);
        }

    }

    /**
     * The guard lets the enableAlerts property switch off every alert this class sends.
     */
    public void postAlert(Severity sev, String data) {
        if (areAlertsEnabled) {
            alertService.post(sev, topic, ORIG, data);
        }
    }

    /*
     * Read the alerts enablement property
     */
    private void alertsInit(Map<String, Object> properties) {
        try {
            // ConfigUtils supplies true when the key is absent. An exception leaves the flag at
            // its current value.
            areAlertsEnabled = ConfigUtils.readBoolean(properties, ENABLE_ALERTS, true);
            log.info("areAlertsEnabled ? {}", areAlertsEnabled);
        } catch (Exception e) {
            log.error("Failed to read alerts property {} {}", e.getMessage(), e);
        }
    }

    /*
     * Find a active and managed agent among all the available interfaces of the
     * mVisor.
     */
    IpAddress getControllerAddress() {
        // Candidates are the up, non-loopback IPv4 addresses, in the order the interfaces are
        // enumerated.
        List<IpAddress> ips = getSystemIpAddresses();

        DefaultAgent agt = null;
        for (IpAddress ip : ips) {
            // Each address costs one datastore query. The first address with a managed, active
            // agent decides the result.
            agt = getManagedAndConnectedAgentByIpAddress(ip, dataStoreService, queryService);
            if (agt != null)
                return agt.ip();
        }
        // No active and managed agent available among all the
        // available interfaces of the mvisor, just send the first
        // ip by default
        return ips.isEmpty() ? null : ips.get(0);
    }

    /**
     * Start the install monitor every 2 seconds and wait until the debian
     * installation is confirmed or the timeout is reached.
     */

    void startInstallMonitor() throws IllegalStateException {

        try {
            // The dpkg check runs on the executor every 2 s, starting 2 s from now, while this
            // thread polls the health flag.
            installMonitorTask = taskExecutorService.scheduleWithFixedDelay(new InstallDebianMonitor(),
                Measure.valueOf(2, SI.SECOND), Measure.valueOf(2, SI.SECOND));
            // Polling only happens while the status is still Unknown. A status preset through
            // setStatus skips the wait.
            if (reportStatus().equals("Unknown")) {
                // The loop leaves early only on Healthy. Otherwise it sleeps timeout times, which
                // is at most 600 s with the default of 300.
                for (int i = 0; i < timeout; i++) {
                    Thread.sleep(POLL_INTERVAL_MS);
                    if (reportStatus().equals("Healthy")) {
                        log.info("Activate : took :" + (i * POLL_INTERVAL_MS) + " secs to install " + APP_DEBIAN_NAME
                            + " debian");

                        postAlert(Severity.INFO, "Network-Visualizer-Agent debian installed successfully");
                        // Stops further dpkg runs as soon as success is seen.
                        installMonitorTask.cancel(true);
                        break;
                    }

                }
            }

            // Still unknown or Unhealthy post alert for this.
            if (reportStatus().equals("Unknown") || reportStatus().equals("Unhealthy")) {
                postAlert(Severity.CRITICAL, "Installation of network visualizer agent debian failed."
                    + " Please check if all pre-requisites are satisfied and retry Or "
                    + "contact HP support if problem persists");
                log.error(E_AGENT_DEBIAN_INSTALL);
                DEBIAN_HEALTH = "Unhealthy";
            }
        } catch (Exception e) {
            log.error(E_INSTALL, e);
        }
    }

    /**
     * Returns the shared health flag that the monitor and the setters write.
     */
    public String reportStatus() {
        return DEBIAN_HEALTH;
    }

    // To check if the debian got installed an settled proper.
    class InstallDebianMonitor implements Runnable {

        /**
         * Counts runs on this instance so the monitor can end itself after a fixed number of
         * polls.
         */
        private int runCount = 0;

        @Override
        public void run() {
            runCount++;
            String line;
            BufferedReader errReader = null;
            BufferedReader stdReader = null;

            try {
                // dpkg -l lists the package with a status prefix. The process is allowed to finish
                // before its output is read.
                Process dpkgProcess = Runtime.getRuntime().exec(DPKG_APP_LIST_CMD);
                dpkgProcess.waitFor();
                InputStream stderr = dpkgProcess.getErrorStream();
                errReader = new BufferedReader(new InputStreamReader(stderr, UTF_8));
                // Any text on stderr, for example when the package is not yet known to dpkg,
                // aborts this run. The run then counts as Unhealthy.
                if ((line = errReader.readLine()) != null) {
                    log.error(E_DPKG, line);
                    throw new IllegalStateException(line);
                }

                InputStream stdout = dpkgProcess.getInputStream();
                stdReader = new BufferedReader(new InputStreamReader(stdout, UTF_8));
                while ((line = stdReader.readLine()) != null) {
                    // In dpkg -l output the "ii" prefix means the package is wanted and installed.
                    // One such line sets Healthy.
                    if (line.startsWith("ii")) {
                        log.info(MSG_INSTALL_DONE);
                        DEBIAN_HEALTH = "Healthy";
                    }
                }
            } catch(Exception e) {
                log.error(MSG_HALT_MONITOR, e.getMessage());
                DEBIAN_HEALTH = "Unhealthy";
                e.printStackTrace();
            } finally {
                if (errReader != null) {
                    try {
                        errReader.close();
                    } catch (IOException e) {
                        log.info(E_CLOSE);
                    }
                }
                if (stdReader != null) {
                    try {
                        stdReader.close();
                    } catch (IOException e) {
                        log.info(E_CLOSE);
                    }
                }
            }
            // After the 21st run the monitor cancels itself, and marks the install Unhealthy unless
            // it is Healthy. At a 2 s delay that is roughly 42 s.
            if (runCount > 20) {
                if (!DEBIAN_HEALTH.equals("Healthy")) {
                    DEBIAN_HEALTH = "Unhealthy";
                }
                installMonitorTask.cancel(true);
            }
        }

    }

    // Get the path of the agent debian
    public String getAgentDebian() throws Exception {

        // Builds the expected package path from the running application's version, independently
        // of the file chosen in activate.
        String appVer = null;
        String unzipPath = null;
        List<Application> apps = null;

        try {
            if (appService == null) {
                log.error("App Service in not available."
                    + " Cannot get Capture Destination debian path.");
                return null;
            }
            apps = appService.listApplications(null);
            if (apps == null || apps.isEmpty()) {
                log.error("No app is found. Cannot get Capture Destination debian path.");
                return null;
            }

            // Unlike activate, this loop stops at the first active application with a matching
            // name.
            for (Application app : apps) {
                if (app.name().equalsIgnoreCase(APP_NAME) && app.state().toString().equalsIgnoreCase(ACTIVE_STATE)) {
                    log.info("Network Visualizer Application version is : " + app.version());
                    appVer = app.version();
                    break;
                }
            }

            // If no active application matched, appVer is still null when it is passed here and
            // when it is joined into the returned string.
            unzipPath = appService.getAppUnzipDir(APP_ID, appVer).getAbsolutePath();
            // replace removes each occurrence of the suffix, so 1.2.0.SNAPSHOT and 1.2.0-SNAPSHOT
            // both become 1.2.0.
            if (appVer != null && appVer.contains(".SNAPSHOT")) {
                appVer = appVer.replace(".SNAPSHOT", "");
            }

            if (appVer != null && appVer.contains("-SNAPSHOT")) {
                appVer = appVer.replace("-SNAPSHOT", "");
            }

            log.info("Capture Destination debian absolute path is: " + unzipPath + "/" + DEBIAN_PRE_STR + appVer
                + DEBIAN_POST_STR);
            // For unzip path /x/y and version 1.2.0 this returns
            // /x/y/network-visualizer-agent_1.2.0_amd64.deb.
            return unzipPath + "/" + DEBIAN_PRE_STR + appVer + DEBIAN_POST_STR;

        } catch(Exception ex) {
            log.error("Failed to get Capture Destination debian path.", ex);
            // Errors are logged and then rethrown to the caller, unlike the earlier null returns
            // for a missing service or an empty list.
            throw ex;
        }

    }

    // /////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // ///////////////////////////////////////////////////////////////////////////

    /*
     * @return List of non-loopback IPv4 addresses of the mVisor
     */
    private List<IpAddress> getSystemIpAddresses() {

        List<IpAddress> ipAddresses = new ArrayList<IpAddress>();
        NetworkInterface networkInterface = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                networkInterface = networkInterfaces.nextElement();
                // Interfaces that are down are skipped, so their addresses are never offered as
                // controller addresses.
                if (networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        IpAddress ipAddress = IpAddress.valueOf(addresses.nextElement());
                        // Only IPv4, non-loopback addresses are kept. IPv6 and 127.x addresses are
                        // dropped.
                        if (ipAddress.getFamily().equals(IpAddress.Family.IPv4) && !ipAddress.isLoopback()) {
                            ipAddresses.add(ipAddress);
                        }
                    }
                }
            }
        } catch (SocketException e1) {
            log.info("Socket Exception occured when trying to get interface ip");
        }

        return ipAddresses;
    }

    private Boolean validatePreRequisitesForDebian() {
        // The checks short-circuit, so the scan stops at the first missing tool, in the order
        // tshark, curl, zip.
        return checkIsInstalled(WHICH_TSHARK_CMD) && checkIsInstalled(WHICH_CURL_CMD)
            && checkIsInstalled(WHICH_ZIP_CMD);
    }

    private Boolean checkIsInstalled(String command) {
        Boolean status = false;
        String line;
        BufferedReader errReader = null;
        BufferedReader stdReader = null;

        try {
            // which prints the tool's path on stdout when the tool is found and prints nothing
            // when it is not. The process is not waited on; reading to end of stream stands in for
            // that.
            Process proc = Runtime.getRuntime().exec(command);
            InputStream stderr = proc.getErrorStream();
            errReader = new BufferedReader(new InputStreamReader(stderr, UTF_8));

            // Stderr output throws an IllegalStateException. The IOException handler does not
            // catch it, so it leaves this method and activate.
            if ((line = errReader.readLine()) != null) {
                log.error(E_WHICH_CMD, line);
                throw new IllegalStateException(line);
            }

            InputStream stdout = proc.getInputStream();
            stdReader = new BufferedReader(new InputStreamReader(stdout, UTF_8));
            // A single line on stdout is enough to count the tool as installed.
            if ((line = stdReader.readLine()) != null) {
                status = true;
            }

        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (errReader != null) {
                try {
                    errReader.close();
                } catch (IOException e) {
                    log.info(E_CLOSE);
                }
            }
            if (stdReader != null) {
                try {
                    stdReader.close();
                } catch (IOException e) {
                    log.info(E_CLOSE);
                }
            }
        }
        return status;
    }

    /**
     * Package-private setters let callers preset the package file, the health status and the poll
     * count. Setting the file makes activate skip version discovery.
     */
    void setFile(File file) {
        deb = file;
    }

    void setStatus(String status) {
        DEBIAN_HEALTH = status;
    }

    void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    /*
     * Start re-start MVisor Network Visualizer Daemon Service
     */
    
    public void startAgentService() {
        Process agentStartProc = null;
        BufferedReader errReader = null;
        BufferedReader stdReader = null;
        
        try {

            // Waits 5 s before starting the agent daemon.
            Thread.sleep(5000);
            
            // Restart Agent Service
            agentStartProc = Runtime.getRuntime().exec(AGENTD_START);
            
            // Read Log output 
            String line;
            InputStream errOnStart = agentStartProc.getErrorStream();
            errReader = new BufferedReader(new InputStreamReader(errOnStart, UTF_8));
            // Any stderr text aborts the start, and the exception is only printed.
            if ((line = errReader.readLine()) != null) {   
                throw new IllegalStateException(line);
            }

            InputStream inputOnStart = agentStartProc.getInputStream();
            stdReader = new BufferedReader(new InputStreamReader(inputOnStart, UTF_8));
            while ((line = stdReader.readLine()) != null) {  
                // The "agentd start/running" text is only used for a log message. Success is not
                // otherwise checked.
                if(line.contains("agentd start/running")) {
                    log.info("Agent Daemon Service re-started");
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
   
        } catch (Exception e) {
              e.printStackTrace(); 
             
        }   finally{
            if(errReader != null) {
                try {
                    errReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(stdReader != null) {
                try {
                    stdReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // The process is destroyed in every case once its output has been read or the start
            // has failed.
            if(agentStartProc != null) {
                agentStartProc.destroy();
            }
            // Cancels the periodic restart task, so its first run is normally its last: stop,
            // rewrite and start happen once.
            if(agentServiceTask != null){
                agentServiceTask.cancel(true);
            }
        }
    }

    
    /*
     * Shutting down the MVisor Network Visualizer Daemon Service
     */
    
    public void stopAgentService(){
        Process agentStopProc = null;
        BufferedReader errReader = null;
        BufferedReader stdReader = null;
        
        try {

            // waitFor makes the stop finish before the caller rewrites config files and restarts
            // the daemon.
            agentStopProc = Runtime.getRuntime().exec(AGENTD_STOP);
            agentStopProc.waitFor(); 
            // Read Log output 
            String line;
            InputStream errOnStop = agentStopProc.getErrorStream();
            errReader = new BufferedReader(new InputStreamReader(errOnStop, UTF_8));
            if ((line = errReader.readLine()) != null) {   
                throw new IllegalStateException(line);
            }

            InputStream inputOnStop = agentStopProc.getInputStream();
            stdReader = new BufferedReader(new InputStreamReader(inputOnStop, UTF_8));
            while ((line = stdReader.readLine()) != null) {  
                // As with start, the status line is only logged.
                if(line.contains("agentd stop/waiting")) {
                    log.info("Agent Daemon Service has been stopped");
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
   
        } catch (Exception e) {
              e.printStackTrace(); 
             
        }   finally{
            if(errReader != null) {
                try {
                    errReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(stdReader != null) {
                try {
                    stdReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(agentStopProc != null) {
                agentStopProc.destroy();
            }
        }
    }

    
    /*
     * Updating the Agent Configuration files with the required information.
     */
    public void updateAgentConfigFiles(){
        
        BufferedReader errReader = null;
        BufferedReader stdReader = null;
        BufferedWriter bw1 = null;
        BufferedWriter bw2 = null;
        BufferedWriter bw3 = null;
        StringBuffer saltedToken = null;
        
        try {           
            Path path1 = Paths.get(ADMIP_FILE_PATH);
            Path path2 = Paths.get(AGENTIP_FILE_PATH);
            Path path3 = Paths.get(CRED_FILE_PATH);
            
            // Each file must exist already and its old contents are dropped. If it does not
            // exist, the IOException stops the remaining files from being written.
            bw1 = Files.newBufferedWriter(path1, UTF_8, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
            // The controller address goes to both address files. A null address from
            // getControllerAddress throws here, the generic handler catches it, and the credential
            // file is then not written.
            bw1.write(getControllerAddress().toString());
            bw1.newLine();

            bw2 = Files.newBufferedWriter(path2, UTF_8, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
            bw2.write(getControllerAddress().toString());
            bw2.newLine();
            
            bw3 = Files.newBufferedWriter(path3, UTF_8, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
            // The decrypted token is inserted at the middle of the trimmed UUID. A 10-character
            // value gets the token after its fifth character.
            saltedToken = Crypto.getTrimmedUuid();
            saltedToken.insert(saltedToken.length() / 2, Crypto.decrypt(Crypto.getToken()));
            bw3.write(saltedToken.toString());
            bw3.newLine();
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
         
        } catch(InvalidKeyException e) {
            // Both handlers log the same message without the exception, so the cause is not
            // recorded.
            log.error("Failed to send destination credentials");
        }catch (Exception e) {
              log.error("Failed to send destination credentials"); 
             
        } finally {
            // Each writer that was opened is flushed and closed on its own. A failure on one does
            // not stop the others.
            if (bw1 != null) {
                try {
                    bw1.flush();
                    bw1.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(bw2 != null) {
                try {
                    bw2.flush();
                    bw2.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if(bw3 != null) {
                try {
                    bw3.flush();
                    bw3.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
    
    
    // Monitor the agent for restart
    void startStopAgentMonitor() throws IllegalStateException{
        
        try {
            // First run after 1 s, then every 2 s, until startAgentService cancels
            // agentServiceTask at the end of the first run.
            agentServiceTask = taskExecutorService.scheduleWithFixedDelay(new AgentServiceRestartMonitor(),
                Measure.valueOf(1, SI.SECOND), Measure.valueOf(2, SI.SECOND));
        } catch (Exception e) {
            log.error(E_AGENT_RESTART_ERROR, e);
            throw new IllegalStateException(E_AGENT_RESTART_ERROR);
        }
    }
    
    /**
     * Runs stop, rewrite and start in that order, so the config files change only while the daemon
     * is stopped.
     */
    class AgentServiceRestartMonitor implements Runnable{
        @Override
        public void run() {
            
            // Stop Agent Service
            stopAgentService();
            
            // Update the Agent Configurations
            updateAgentConfigFiles();
            
            // Start Agent Service
            startAgentService();
        }
        
    }
    /*
     * Modify the Network Visualizer Agent Configurations
     */
    public void modifyAgentConfig() throws Exception {
        
		log.debug("About to modify Agent Configuration..");
		try {
	            // Schedules the same restart task as startStopAgentMonitor and overwrites
	            // agentServiceTask, which the task's own start step cancels.
	            agentServiceTask = taskExecutorService.scheduleWithFixedDelay(new AgentServiceRestartMonitor(),
	                Measure.valueOf(1, SI.SECOND), Measure.valueOf(2, SI.SECOND));
	     } catch (Exception e) {
            log.error(E_AGENT_RESTART_ERROR, e);
            throw new IllegalStateException(E_AGENT_RESTART_ERROR);
        }
	}
        
    /**
     * Same application lookup as getAgentDebian, but it returns only the unzip directory without a
     * package file name.
     */
    public String getAbsolutePathForADAgent() {
        
        String appVer = null;
        String unzipPath = null;
        List<Application> apps = null;
        
        try {
            if (appService == null) {
                log.error("App Service in not available."
                        + " Cannot get Capture Destination debian path.");
                return null;
            }
            apps = appService.listApplications(null);
            if (apps == null || apps.isEmpty()) {
                log.error("No app is found. Cannot get Capture Destination debian path.");
                return null;
            }

            for (Application app : apps) {
                if (app.name().equalsIgnoreCase(APP_NAME)
                        && app.state().toString().equalsIgnoreCase(ACTIVE_STATE)) {
                    log.info("Network Visualizer Application version is : " + app.version());
                    appVer = app.version();
                    break;
                }
            }

            unzipPath = appService.getAppUnzipDir(APP_ID, appVer).getAbsolutePath();

            
            return unzipPath;

        } catch(Exception ex) {
            log.error("Failed to get Capture Destination debian path.", ex);
            throw ex;
        }
        
    }
    
    

    /*
     * Return an agent that is MANAGED && ACTIVE and whose ipAddresss
     * corresponds to the given ip address or null if one isn't found.
     *
     * @param IPAddress ipAddress.
     *
     * @return MANAGED && CONNECTED agent with the requested ip address.
     */
    DefaultAgent getManagedAndConnectedAgentByIpAddress(IpAddress ipAddress, MvDataStoreService dataStoreService,
        MvQueryService queryService) {
        // The datastore filter matches on the IP string. The loop below checks address, managed
        // flag and status again on each result.
        AgentFilter filter = new AgentFilter();
        filter.setAgentIpCondition(new EqualityCondition(ipAddress.toString(), EqualityCondition.Mode.EQUAL));

        // The services are passed in as arguments rather than read from the fields. find returns
        // null when the query fails.
        List<DefaultAgent> agents = find(filter, null, dataStoreService, queryService);

        if (agents != null) {
            try {
                if (!agents.isEmpty()) {

                    for (DefaultAgent a : agents) {
                        // Only an agent that is managed and whose status equals ACTIVE qualifies.
                        // The first such agent is returned.
                        if (a.ip().equals(ipAddress) && a.managed().equals(AgentStatus.MANAGED.value())
                            && a.status().equals(AgentStatus.ACTIVE.value())) {
                            return a;
                        }
                    }
                }
            } catch (Exception e) {
                log.info("no agents found");
                return null;
            }
        }
        return null;
    }

    /*
     * Gets the list of agents passed as a argument based on the search filter.
     */
    List<DefaultAgent> find(AgentFilter filter, SortSpecification<AgentSortKey> sortSpecification,
        MvDataStoreService dataStoreService, MvQueryService queryService) {
        List<DefaultAgent> agents = null;
        try {
            // The query is built from the filter and the optional sort, which is null when called
            // from the IP lookup, and then run against the datastore.
            ReadQuery<List<DefaultAgent>> query = queryService.createFindAgentQuery(filter, sortSpecification);
            agents = dataStoreService.execute(query);
        } catch (Exception e) {
            // Failures are logged with the filter and sort appended, and null is returned instead
            // of an empty list.
            log.error(E_AGENT_GET_DB + filter + sortSpecification, e);
        }

        return agents;
    }

    protected void bindMvQueryService(MvQueryService queryService) {
        this.queryService = queryService;
    }

    protected void unbindMvQueryService(MvQueryService service) {
        if (queryService == service) {
            queryService = null;
        }
    }

    protected void bindSharedSecret(SharedSecret secret) {
        this.sharedSecret = secret;
    }

    protected void unbindSharedSecret(SharedSecret secret) {
        if (sharedSecret == secret) {
            sharedSecret = null;
        }
    }

}
