/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.license;

public interface LicenseService {
    void registerProduct(LicenseProduct product);

    void unRegisterProduct(LicenseProduct product);
}
