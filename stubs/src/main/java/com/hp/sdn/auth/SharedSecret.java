/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.auth;

import com.hp.api.auth.Authentication;

public interface SharedSecret {
    Authentication auth();
}
