/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.license;

public interface MetricQtyFinder {
    int getMetricQtyLocal();

    int getMetricQtyTeam();
}
