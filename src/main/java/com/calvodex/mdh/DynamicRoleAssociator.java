/*
 * Supplies extra roles for a request. When the session's Credential yields a user id and a
 * helpdesk is set for the current thread, it returns that user's roles from MDHUsers; otherwise it
 * returns null.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.RoleAssociator;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DynamicRoleAssociator implements RoleAssociator {

	@Override
	public List<String> getDynamicRoles(HttpServletRequest httpServletRequest) {
		List<String> dynamicRoles=null;
		Long userId=null;
		HttpSession session=httpServletRequest.getSession();
		Credential credentialObj = (Credential)session.getAttribute("com.adventnet.authentication.Credential");
		try {
			if(credentialObj!=null) {
				userId = credentialObj.getUserId();
			}
			Long helpdeskId=MDHThreadLocal.getHelpdesk();
			if(helpdeskId!=null && userId!=null) {
				dynamicRoles = MDHUsers.getInstance().getRolesForUser(userId);
			}
		} catch (Exception e) {
			// Lookup failures are only printed, and the method then returns null roles.
			e.printStackTrace();
		}
		return dynamicRoles;
	}

}
