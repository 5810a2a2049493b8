/*
 * Registers one licensed product with a dynamically bound license service and passes license
 * events on to an event log and to registered listeners. The manager creates one product object
 * and one tracker, and the product hands out that same tracker as its only metric and as its
 * change listener, so license callbacks arrive in the tracker. The tracker writes an event log
 * entry when an event service is bound. On deactivation or expiry it also notifies each listener
 * added through addLiceseChangeListener. All three service references are optional and dynamic, so
 * each may be null whenever a method runs.
 */
package com.hp.mvisor.adm.license.impl;

import com.hp.mvisor.adm.license.VisualizerLicenseChangeListener;
import com.hp.mvisor.adm.license.VisualizerLicensingService;
import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;
import com.hp.sdn.adm.license.LicenseChangeListener;
import com.hp.sdn.adm.license.LicenseComplianceService;
import com.hp.sdn.adm.license.LicenseMetric;
import com.hp.sdn.adm.license.LicenseProduct;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.adm.license.MetricQtyFinder;
import com.hp.sdn.license.AppLicense;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

@Component(enabled = true)
@Service
public class VisaulizerLicenseManager implements VisualizerLicensingService {

    /**
     * Metric id returned by the tracker's id() method.
     */
    public static final short METRIC_ID = 8;
    private static final String APP_NAME = "Aruba Visualizer Application";
    private static final String METRIC_NAME = "Enabled";
    private static Logger log = MvisorLog.GENERAL.getLogger();
    /**
     * Product id used both by VisaulizerProduct.id() when the product is registered and by the
     * compliance query in isLicenseCompliant.
     */
    public static final short MVISOR_PRODUCT_ID = 5;
    /**
     * Created once per manager, so activate and deactivate register and unregister the same
     * product object.
     */
    private final LicenseProduct visLicenseProduct = new VisaulizerProduct();
    private final VisaulizerLicenseTracker visLicenseTracker = new VisaulizerLicenseTracker();

    /**
     * SCR can bind or unbind this reference while the component runs, which is why the field is
     * volatile and why callers check it for null.
     */
    @Reference(name = "LicenseService", cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LicenseService licenseService;

    @Reference(name = "LicenseComplianceService", cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LicenseComplianceService licenseComplianceService;

    @Reference(name = "EventService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY)
    private volatile EventService eventService;

    /**
     * Listeners are kept in the order they were added, and the notification loops read the list
     * while holding its lock.
     */
    private ArrayList<VisualizerLicenseChangeListener> listeners = new ArrayList<>();

    protected void bindLicenseService(LicenseService lService) {
        licenseService = lService;
    }

    /**
     * Clears the field only when the unbound service is the one currently held, so a late unbind
     * of an old service does not wipe out a replacement that is already bound.
     */
    protected void unbindLicenseService(LicenseService lService) {
        if (licenseService == lService) {
            licenseService = null;
        }
    }

    protected void bindEventService(EventService ev) {
        eventService = ev;
    }

    protected void unbindEventService(EventService ev) {
        if (eventService == ev)
            eventService = null;
    }

    protected void bindLicenseComplianceService(LicenseComplianceService lcService) {
        licenseComplianceService = lcService;
    }

    protected void unbindLicenseComplianceService(LicenseComplianceService lcService) {
        if (licenseComplianceService == lcService) {
            licenseComplianceService = null;
        }
    }

    LicenseProduct getProduct() {
        return visLicenseProduct;
    }

    VisaulizerLicenseTracker getLicenseTracker() {
        return visLicenseTracker;
    }

    /**
     * Describes the product to the license service, and both getLicenseChangeListener and
     * getProductMetrics return the manager's single tracker.
     */
    protected class VisaulizerProduct implements LicenseProduct {

        @Override
        public LicenseChangeListener getLicenseChangeListener() {
            return visLicenseTracker;
        }

        @Override
        public List<LicenseMetric> getProductMetrics() {
            // Builds a new one-element list on each call, holding only the tracker.
            List<LicenseMetric> metrics = new ArrayList<LicenseMetric>();
            metrics.add(visLicenseTracker);
            return metrics;
        }

        @Override
        public short getProductPreRequisite() {
            return 1;
        }

        @Override
        public short id() {
            return VisaulizerLicenseManager.MVISOR_PRODUCT_ID;
        }

        @Override
        public String name() {
            return VisaulizerLicenseManager.APP_NAME;
        }
    }

    /**
     * One object acts as the metric, as its own quantity finder and as the receiver of license
     * events.
     */
    protected class VisaulizerLicenseTracker implements LicenseMetric, MetricQtyFinder, LicenseChangeListener {

        /**
         * Reports a fixed quantity of 1, the same value getMetricQtyTeam returns.
         */
        @Override
        public int getMetricQtyLocal() {
            return 1;
        }

        @Override
        public int getMetricQtyTeam() {
            return 1;
        }

        @Override
        public MetricQtyFinder getMetricQtyFinder() {
            return this;
        }

        @Override
        public short id() {
            return METRIC_ID;
        }

        @Override
        public String name() {
            return METRIC_NAME;
        }

        /**
         * Only writes an INFO log entry, and listeners are not told about added licenses.
         */
        @Override
        public void licenseAdded(AppLicense license) {
            if (eventService != null) {
                eventService.postEventLog("Network Visualizer license is installed", EventLogSeverity.INFO, EventLogArea.CONFIGURATION);
            }

        }

        /**
         * No action is taken when compliance data becomes ready.
         */
        @Override
        public void licenseComplianceDataReady() {

        }

        /**
         * Writes a WARN entry first, then calls each non-null listener in insertion order while
         * holding the list's lock.
         */
        @Override
        public void licenseDeactivated(AppLicense license) {
            if (eventService != null) {
                eventService.postEventLog("Network Visualizer license is deactivated", EventLogSeverity.WARN, EventLogArea.CONFIGURATION);
            }

            if (listeners != null) {
                synchronized (listeners) {
                    for (VisualizerLicenseChangeListener listener : listeners) {
                        if (listener != null)
                            listener.licenseDeavtivated();
                    }
                }
            }
        }

        /**
         * Follows the same steps as licenseDeactivated but calls licenseExpired on each listener.
         */
        @Override
        public void licenseExpired(AppLicense license) {
            if (eventService != null) {
                eventService.postEventLog("Network Visualizer license is expired", EventLogSeverity.WARN, EventLogArea.CONFIGURATION);
            }

            if (listeners != null) {
                synchronized (listeners) {
                    for (VisualizerLicenseChangeListener listener : listeners) {
                        if (listener != null)
                            listener.licenseExpired();
                    }
                }
            }
        }
    }

    /**
     * Registers the product without a null check, so the license service must already be bound
     * when SCR activates the component.
     */
    @Activate
    public void activate() {
        log.info("Activating LicensingManager...");
        licenseService.registerProduct(visLicenseProduct);
    }

    @Deactivate
    public void deactivate() {
        // Unregisters the product only if the license service is still bound.
        log.info("Deactivate LicensingManager");
        if (licenseService != null)
            licenseService.unRegisterProduct(visLicenseProduct);
    }

    /**
     * Asks the compliance service about MVISOR_PRODUCT_ID and logs the answer before returning it.
     */
    @Override
    public boolean isLicenseCompliant() {
        boolean state = licenseComplianceService.isLicensed(MVISOR_PRODUCT_ID);
        log.info("license state {}" , state);
        return state;
    }

    /**
     * Null listeners are ignored, but duplicates are kept, so a listener added twice is notified
     * twice.
     */
    @Override
    public void addLiceseChangeListener(VisualizerLicenseChangeListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * ArrayList.remove removes only the first equal entry, so one call undoes one add.
     */
    @Override
    public void removeLiceseChangeListener(VisualizerLicenseChangeListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }
}
