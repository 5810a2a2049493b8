/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn;

public enum Severity {
    INFO, WARNING, CRITICAL
}
