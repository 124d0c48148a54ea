/*
 * Stand-in for SAL: a plain stand-in with the members this project calls.
 */
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {

    UserProfile getRemoteUser(HttpServletRequest request);

    UserKey getRemoteUserKey();

    boolean isAdmin(UserKey userKey);
}
