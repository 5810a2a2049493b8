package com.hp.mvisor.adm.license;

/**
 * The Network Visualizer licence: its compliance, and the listeners told of its changes.
 */
public interface VisualizerLicensingService {

    boolean isLicenseCompliant();

    void addLiceseChangeListener(VisualizerLicenseChangeListener listener);

    void removeLiceseChangeListener(VisualizerLicenseChangeListener listener);
}
