/*
 * Tests the licence manager against hand-written licence, compliance and event services, recording
 * every call as text in one shared list, so the order of effects is asserted as well as their
 * content.
 */
package com.hp.mvisor.adm.license.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mvisor.adm.license.VisualizerLicenseChangeListener;
import com.hp.sdn.adm.license.LicenseChangeListener;
import com.hp.sdn.adm.license.LicenseMetric;
import com.hp.sdn.adm.license.LicenseProduct;
import com.hp.sdn.adm.license.LicenseService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VisaulizerLicenseManagerTest {

    private final List<String> calls = new ArrayList<>();
    private final VisaulizerLicenseManager manager = new VisaulizerLicenseManager();

    /**
     * Flattens a product to its id and prerequisite, then for each metric its id with local and
     * team quantities, so the expected text reads in that order.
     */
    private String describe(LicenseProduct product) {
        StringBuilder text = new StringBuilder().append(product.id()).append(" prerequisite ")
            .append(product.getProductPreRequisite());
        for (LicenseMetric metric : product.getProductMetrics()) {
            text.append(" metric ").append(metric.id()).append(' ').append(metric.getMetricQtyFinder().getMetricQtyLocal())
                .append(' ').append(metric.getMetricQtyFinder().getMetricQtyTeam());
        }
        return text.toString();
    }

    private VisualizerLicenseChangeListener listener(String name) {
        return new VisualizerLicenseChangeListener() {
            @Override
            public void licenseDeavtivated() {
                calls.add(name + " deactivated");
            }

            @Override
            public void licenseExpired() {
                calls.add(name + " expired");
            }
        };
    }

    @Test
    public void registersTheProductWhileActive() {
        manager.bindLicenseService(new LicenseService() {
            @Override
            public void registerProduct(LicenseProduct product) {
                calls.add("register " + describe(product));
            }

            @Override
            public void unRegisterProduct(LicenseProduct product) {
                calls.add("unregister " + describe(product));
            }
        });
        // Activation must register the product, and deactivation must unregister the same
        // description.
        manager.activate();
        manager.deactivate();
        assertEquals(asList("register 5 prerequisite 1 metric 8 1 1", "unregister 5 prerequisite 1 metric 8 1 1"), calls);
    }

    @Test
    public void complianceIsWhatTheComplianceServiceAnswers() {
        // The lambda is true only for id 5, so a compliant answer shows the manager asks about its
        // own product's id.
        manager.bindLicenseComplianceService(productId -> productId == 5);
        assertTrue(manager.isLicenseCompliant());
        manager.bindLicenseComplianceService(productId -> false);
        assertFalse(manager.isLicenseCompliant());
    }

    @Test
    public void licenceChangesReachAddedListenersAndPostEvents() {
        // Events are recorded as severity then message, in the same list as the listener calls.
        manager.bindEventService((message, severity, area) -> calls.add(severity + " " + message));
        manager.addLiceseChangeListener(listener("kept"));
        VisualizerLicenseChangeListener removed = listener("removed");
        manager.addLiceseChangeListener(removed);
        manager.addLiceseChangeListener(listener("other"));
        // Removing the middle listener must leave the other two, still called in the order they
        // were added.
        manager.removeLiceseChangeListener(removed);
        LicenseChangeListener tracker = manager.getProduct().getLicenseChangeListener();

        tracker.licenseExpired(null);
        tracker.licenseDeactivated(null);
        // Null licences are accepted; an added licence only posts an INFO event, as the listener
        // contract has no method for it.
        tracker.licenseAdded(null);

        // For each change, the event is posted before any listener is told.
        assertEquals(asList("WARN Network Visualizer license is expired", "kept expired", "other expired",
            "WARN Network Visualizer license is deactivated", "kept deactivated", "other deactivated",
            "INFO Network Visualizer license is installed"), calls);
    }
}
