// Stand-in for outside code: the host's hook for roles that depend on the request.
package com.adventnet.authentication;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** Gives the roles the user has for this request, besides the stored ones. */
public interface RoleAssociator {

    List<String> getDynamicRoles(HttpServletRequest request);
}
