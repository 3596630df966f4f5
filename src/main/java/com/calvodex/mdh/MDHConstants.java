/*
 * Shared constants for the MDH code: helpdesk state names, session attribute, request parameter
 * and header names, helpdesk short names, and numeric limits.
 */
package com.calvodex.mdh;

public class MDHConstants
{
	//HelpDeskDetails bo constants
	public static final String PRODUCTION = "Production";
	public static final String PREPRODUCTION = "Pre-Production";
	public static final String RETIRED = "Retired";

	//Authentication credential session attribute name
	public static final String AUTHENTICATIONCREDENTIAL ="com.adventnet.authentication.Credential";

	/**
	 * MDHFilter uses this name as a request parameter, a request header and a cookie name.
	 */
	public static final String PORTALID="PORTALID";
	
	public static final String NEW="New";
	
	/**
	 * 100000000L is 10^8.
	 */
	public static final Long MAX_NO_OF_ROWS_PER_HELPDESK = 100000000L;
	
	public static final int MAX_HELPDESK_COUNT = 10;
	
	public static final String LICENSE_EXPIRED = "License expired";
	
	public static final String CURRENT_PORTALID = "CURRENTLY_SELECTED_PORTALID";
	
	public static final String IT_SHORTNAME = "it";
	
	public static final String HR_SHORTNAME = "hr";
	
	public static final String FACILITY_SHORTNAME = "facility";
	
	public static final String BLANK_SHORTNAME = "blank";
	
	public static final String HELPDESKID = "HELPDESKID";
	
	public static final String MDH = "ESM";
	
	public static final String SDORGADMIN = "SDOrgAdmin";
	
	public static final String ISUSERLOGGINGIN = "isUserLoggingIn";
	
	public static final String COMMON_ROLE = "Common_Role";
}
