/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.app;

public interface AppServiceInternal {
}
