/*
 * Stand-in of the SDN controller's part: it unpacks the application, creates the project's
 * components from their SCR descriptors (OSGI-INF), binds their references, activates them and,
 * at the end of the run, deactivates them. Arguments: STATE VERSION.
 */
package com.hp.sdn.standin;

import com.hp.api.auth.Authentication;
import com.hp.mvisor.adm.agent.AgentInstallerService;
import com.hp.mvisor.adm.license.VisualizerLicensingService;
import com.hp.sdn.adm.license.LicenseComplianceService;
import com.hp.sdn.app.Application.State;
import com.hp.sdn.auth.SharedSecret;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Controller {

    /** The project's components, in the order their services are needed. */
    private static final String[] COMPONENTS = { "com.hp.mvisor.dao.impl.MvDataStoreManager",
        "com.hp.mvisor.dao.impl.MvQueryManager", "com.hp.mvisor.adm.service.impl.EventLogManager",
        "com.hp.mvisor.adm.license.impl.VisaulizerLicenseManager",
        "com.hp.mvisor.adm.impl.installer.MvInstallManager" };

    private final Map<String, Object> services = new HashMap<>();
    private final Deque<Object[]> active = new ArrayDeque<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: Controller INSTALLING|UPGRADING|ACTIVE|UNINSTALLING VERSION");
        }
        State state = State.valueOf(args[0]);
        StandInApps apps = new StandInApps(args[1], state == State.UNINSTALLING ? State.ACTIVE : state);
        if (state == State.INSTALLING || state == State.UPGRADING) {
            unpack(apps.getAppUnzipDir(StandInApps.APP_ID, args[1]), args[1]);
        }
        String token = UUID.randomUUID().toString();
        Authentication auth = () -> token;
        StandInTasks tasks = new StandInTasks();
        Controller controller = new Controller();
        controller.register(tasks, new StandInAlerts(), apps, new StandInAdminRest(token), new StandInLicenses(),
            (SharedSecret) () -> auth, (LicenseComplianceService) productId -> false);
        try {
            for (String component : COMPONENTS) {
                controller.start(component);
            }
            if (state == State.UNINSTALLING) {
                apps.state = State.UNINSTALLING;
            } else {
                AgentInstallerService installer = controller.service(AgentInstallerService.class);
                System.out.println("Agent install status: " + installer.reportStatus());
                System.out.println("Agent package: " + installer.getAgentDebian());
                System.out.println("Application folder: " + installer.getAbsolutePathForADAgent());
                System.out.println("Licence compliant: "
                    + controller.service(VisualizerLicensingService.class).isLicenseCompliant());
                tasks.awaitEnd();
            }
        } finally {
            controller.stopAll();
            tasks.shutdown();
        }
    }

    /** Builds the agent package into the application's unzip folder, named as the installer expects. */
    private static void unpack(File unzipDir, String version) throws Exception {
        if (!unzipDir.isDirectory() && !unzipDir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + unzipDir);
        }
        String debVersion = version.replace("-SNAPSHOT", "").replace(".SNAPSHOT", "");
        File deb = new File(unzipDir, "network-visualizer-agent_" + debVersion + "_amd64.deb");
        int exit = new ProcessBuilder("dpkg-deb", "--build", "stubs/agent", deb.getPath()).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException("dpkg-deb failed for " + deb);
        }
    }

    private void register(Object... provided) {
        for (Object service : provided) {
            for (Class<?> type : service.getClass().getInterfaces()) {
                services.put(type.getName(), service);
            }
        }
    }

    private <T> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    /** Creates a component, binds its references, activates it with its properties, registers its services. */
    private void start(String name) throws Exception {
        Element descriptor;
        try (InputStream in = Controller.class.getResourceAsStream("/OSGI-INF/" + name + ".xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        Object component = Class.forName(name).getDeclaredConstructor().newInstance();
        for (Element reference : children(descriptor, "reference")) {
            Object service = services.get(reference.getAttribute("interface"));
            if (service != null) {
                call(component, reference.getAttribute("bind"), service);
            } else if (reference.getAttribute("cardinality").startsWith("1")) {
                throw new IllegalStateException(name + ": no " + reference.getAttribute("interface"));
            }
        }
        Map<String, Object> properties = new HashMap<>();
        for (Element property : children(descriptor, "property")) {
            String key = property.getAttribute("name");
            // A JVM system property with the same name overrides the descriptor value here, where
            // SCR would take overrides from Configuration Admin. Only type Boolean is converted,
            // and every other declared type stays a string.
            String value = System.getProperty(key, property.getAttribute("value"));
            properties.put(key, "Boolean".equals(property.getAttribute("type")) ? Boolean.valueOf(value) : value);
        }
        // SCR chooses the activate method by its signature and passes a ComponentContext,
        // BundleContext or Map to suit it. This always gives the property map to the first method
        // of that name with at most one parameter, and deactivate likewise receives null.
        call(component, lifecycle(descriptor, "activate"), properties);
        active.push(new Object[] { component, lifecycle(descriptor, "deactivate") });
        for (Element provided : children(descriptor, "provide")) {
            services.put(provided.getAttribute("interface"), component);
        }
    }

    private void stopAll() throws Exception {
        while (!active.isEmpty()) {
            Object[] component = active.pop();
            call(component[0], (String) component[1], null);
        }
    }

    private static String lifecycle(Element descriptor, String kind) {
        String method = descriptor.getAttribute(kind);
        return method.isEmpty() ? kind : method;
    }

    private static Iterable<Element> children(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** Calls the named method, with the argument when it takes one; a missing lifecycle method is skipped. */
    private static void call(Object target, String method, Object argument) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() <= 1) {
                    candidate.setAccessible(true);
                    try {
                        if (candidate.getParameterCount() == 1) {
                            candidate.invoke(target, argument);
                        } else {
                            candidate.invoke(target);
                        }
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                    return;
                }
            }
        }
    }
}
