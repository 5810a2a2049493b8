package com.hp.mvisor.adm.license;

/**
 * Told when the Network Visualizer licence is deactivated or expires.
 */
public interface VisualizerLicenseChangeListener {

    void licenseDeavtivated();

    void licenseExpired();
}
