/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.license;

import java.util.List;

public interface LicenseProduct {
    LicenseChangeListener getLicenseChangeListener();

    List<LicenseMetric> getProductMetrics();

    short getProductPreRequisite();

    short id();

    String name();
}
