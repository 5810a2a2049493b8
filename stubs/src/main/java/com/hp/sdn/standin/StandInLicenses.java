/* Stand-in of the SDN controller's licence service: keeps and prints the registered products. */
package com.hp.sdn.standin;

import com.hp.sdn.adm.license.LicenseMetric;
import com.hp.sdn.adm.license.LicenseProduct;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.adm.license.MetricQtyFinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records registered products in a copy-on-write list and prints each product's id, name,
 * prerequisite and metric quantities on register and unregister.
 */
class StandInLicenses implements LicenseService {

    private final List<LicenseProduct> products = new CopyOnWriteArrayList<>();

    @Override
    public void registerProduct(LicenseProduct product) {
        products.add(product);
        print("registered", product);
    }

    @Override
    public void unRegisterProduct(LicenseProduct product) {
        products.remove(product);
        print("unregistered", product);
    }

    private static void print(String what, LicenseProduct product) {
        StringBuilder text = new StringBuilder("LICENCE product ").append(what).append(": id ").append(product.id())
            .append(", ").append(product.name()).append(", prerequisite ").append(product.getProductPreRequisite());
        for (LicenseMetric metric : product.getProductMetrics()) {
            MetricQtyFinder quantities = metric.getMetricQtyFinder();
            text.append(", metric ").append(metric.id()).append(' ').append(metric.name()).append(" (local ")
                .append(quantities.getMetricQtyLocal()).append(", team ").append(quantities.getMetricQtyTeam())
                .append(')');
        }
        System.out.println(text);
    }
}
