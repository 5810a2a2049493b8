/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.license;

import com.hp.sdn.license.AppLicense;

public interface LicenseChangeListener {
    void licenseAdded(AppLicense license);

    void licenseComplianceDataReady();

    void licenseDeactivated(AppLicense license);

    void licenseExpired(AppLicense license);
}
