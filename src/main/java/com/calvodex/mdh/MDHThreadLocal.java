package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.HashMap;

/**
 * Class to store the portal id, user id and request details of the current
 * thread.
 */
public class MDHThreadLocal {
	// portal id
	private static final String PORTALID = "portalId";
	// user id
	private static final String USERID = "userId";
	// MDH - fetch objects only from common data
	private static final String FETCH_ONLY_COMMON_DATA = "fetchOnlyCommonData";
	// MDH - do not validate this user
	private static final String SKIP_USER_VALIDATION = "SkipUserValidation";
	// Check whether request from web
	private static final String IS_REQUEST_FROM_WEB = "WEBREQ";
	// Check whether request from SDPMobile Native
	private static final String IS_REQUEST_FROM_SDP_MOBILE_NATIVE = "isReqFromSDPMobileNative";
	private static final String ADDITIONAL_INFO_MAP = "ADDITIONAL_INFO_MAP";
	
	// check whether org admin operation, seems admin while create any organization and
	// workstation
	private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";
	
	// Static ThreadLocal variable - one instance per thread
	private static final ThreadLocal THREAD_LOCAL = new ThreadLocal() {
		// Each thread gets its own fresh map on first access, so every THREAD_LOCAL.get() below
		// returns a map and the casts and puts need no null check.
		public HashMap initialValue() {
			return new HashMap();
		}
	};
	/**
	 * To set the thread local variables
	 * 
	 * @param helpdeskId
	 *            Current Helpdesk Id
	 * @param userId
	 *            Current UserId
	 */
	private static void set(Long helpdeskId, Long userId) {
		// This resets the portal, user, the three flags and the additional-info map, so entries
		// stored earlier with setAdditionalInfo are dropped. The web and mobile-native request
		// flags are left as they were.
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(PORTALID, helpdeskId);
		portalDetails.put(USERID, userId);
		portalDetails.put(FETCH_ONLY_COMMON_DATA, Boolean.FALSE);
		portalDetails.put(SKIP_USER_VALIDATION, Boolean.FALSE);
		portalDetails.put(IS_ORG_ADMIN_OPERATION_ENABLED, Boolean.FALSE);
		portalDetails.put(ADDITIONAL_INFO_MAP, new HashMap());
		THREAD_LOCAL.set(portalDetails);
	}
	
	/**
	 * To set the thread local variables
	 * 
	 * @param helpdeskId
	 *            Current Helpdesk Id
	 * @param userId
	 *            Current UserId
	 */
	public static void setThreadLocal(Long helpdeskId, Long userId) {
		set(helpdeskId, userId);
	}
	
	/**
	 * To set the Helpdesk ID
	 * 
	 * @param helpdeskid
	 *            Current Helpdesk Id
	 */
	public static void setHelpdeskId(Long helpdeskid) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(PORTALID, helpdeskid);
	}
	/**
	 * The helpdesk id is stored first, even when null. Failures below are only printed, so the id
	 * stays set even if the credential rebuild fails.
	 */
	public static void loadHelpdeskDetails(Long helpdeskid){
		setHelpdeskId(helpdeskid);
		if (helpdeskid != null) {
			// The credential is rebuilt only for web requests, and not while a helpdesk is being
			// created.
			if (MDHThreadLocal.isRequestFromWeb() &&
					!MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
				try{
					Credential cred = AuthUtil.getUserCredential();
					if (cred != null) {
						// This copies the current credential into a writable one so roles for the
						// user can be added before it is installed as the current credential. Time
						// zone and locale are copied only when present.
						WritableCredential wcr = new WritableCredential();
						wcr.setUserId(cred.getUserId());
						wcr.setLoginId(cred.getLoginId());
						wcr.setAccountId(cred.getAccountId());
						wcr.setLoginName(cred.getLoginName());
						wcr.setServiceName(cred.getServiceName());
						wcr.setDomainName(cred.getDomainName());
						if (cred.getUserTimeZone() != null) {
							wcr.setTimeZone(cred.getUserTimeZone().getID());
						}
						if (cred.getUserLocale() != null) {
							wcr.setCountryCode(cred.getUserLocale().getCountry());
							wcr.setLangCode(cred.getUserLocale().getLanguage());
						}
						MDHUsers.getInstance().addRolesForUser(wcr);
						AuthUtil.setUserCredential(AuthUtil.transform(wcr));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * To set the User ID
	 * 
	 * @param userId
	 *            Current User Id
	 */
	public static void setUserId(Long userId) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(USERID, userId);
	}
	
	/**
	 * Should not validate this user
	 * 
	 * @param skipValidation
	 *            If TRUE, user validation is skipped
	 */
	public static void setUserSkipValidation(Boolean skipValidation) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(SKIP_USER_VALIDATION, skipValidation);
	}
	
	/**
	 * Enter into common mode
	 * 
	 * @boolean fetchCommonData - If TRUE, fetch objects only from common
	 */
	public static void fetchOnlyCommonData(Boolean fetchCommonData) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(FETCH_ONLY_COMMON_DATA, fetchCommonData);
		
	}
	
	/**
	 * To check the inner mode
	 * 
	 * @Returns Boolean Returned true if only common data is to be fetched
	 */
	protected static Boolean isOnlyCommonDataToBeFetched() {
		Boolean fetchOnlyCommonData = (Boolean) ((HashMap) THREAD_LOCAL.get())
				.get(FETCH_ONLY_COMMON_DATA);
		// A missing flag, for example after remove() or before any setter, reads as FALSE. The
		// other Boolean getters do the same.
		if (fetchOnlyCommonData == null) {
			fetchOnlyCommonData = Boolean.FALSE;
		}
		return fetchOnlyCommonData;
	}
	
	/**
	 * To Check whether need to validate the User
	 * 
	 * @Returns Boolean skipValidation
	 */
	public static Boolean skipUserValidation() {
		Boolean skipValidation = (Boolean) ((HashMap) THREAD_LOCAL.get())
				.get(SKIP_USER_VALIDATION);
		if (skipValidation == null) {
			skipValidation = Boolean.FALSE;
		}
		return skipValidation;
	}
	
	/**
	 * To check Organization admin user is logged in and trying to perform
	 * Create Organization and workstation, but it belongs to agent. Seems
	 * performing as user take care of that part.
	 * 
	 * @param isEnable
	 */
	public static void setOrgAdminOperation(Boolean isEnable) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(IS_ORG_ADMIN_OPERATION_ENABLED, isEnable);
		
	}
	
	/**
	 * Returns true if MDH is set up and the current user has the SDOrgAdmin
	 * role
	 * 
	 * @return boolean
	 */
	public static Boolean isESMDirectory() {
		try {
			// Any exception, including one from the role lookup, makes this return FALSE.
			if (MDHSettings.getInstance().isMDHSetup()
					&& MDHUsers.getInstance()
							.getRolesForUser(getUserId())
							.contains(
									"SDOrgAdmin")) {
				return Boolean.TRUE;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}
	
	/**
	 * to check whether any org user trying to operate workstation and
	 * organization of any agent; true only when enabled and the current
	 * helpdesk id is negative
	 * 
	 * @return boolean
	 */
	public static Boolean isOrgAdminOperationEnabled() {
		Boolean isOrgAdminOperationEnabled = (Boolean) ((HashMap) THREAD_LOCAL
				.get())
				.get(IS_ORG_ADMIN_OPERATION_ENABLED);
		if (isOrgAdminOperationEnabled == null) {
			isOrgAdminOperationEnabled = Boolean.FALSE;
		}
		// The flag counts only for a negative helpdesk id. For example, enabled with helpdesk -1
		// gives true, with 5 gives false, and with no helpdesk gives false.
		return isOrgAdminOperationEnabled && getHelpdesk() != null
				&& getHelpdesk() < 0L;
	}
	
	/**
	 * To set Is Web Request
	 * 
	 * @param boolean isRequestFromWeb
	 *            Value of WEBREQ
	 */
	protected static void setWebRequest(Boolean isRequestFromWeb) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(IS_REQUEST_FROM_WEB, isRequestFromWeb);
	}
	
	/**
	 * Method to check whether request from Web
	 * 
	 * @return bolean isWebRequest
	 */
	public static Boolean isRequestFromWeb() {
		Boolean isRequestFromWeb = (Boolean) ((HashMap) THREAD_LOCAL.get())
				.get(IS_REQUEST_FROM_WEB);
		if (isRequestFromWeb == null) {
			isRequestFromWeb = Boolean.FALSE;
		}
		return isRequestFromWeb;
	}
	
	/**
	 * To get the ThreadLocal Values
	 * 
	 * @Returns HashMap of the current thread
	 */
	public static HashMap get() {
		// This returns the thread's live map, so changes made by the caller change this thread's
		// state.
		return (HashMap) THREAD_LOCAL.get();
	}
	
	/**
	 * To get the portal id from MDHThreadLocal
	 * 
	 * @Returns Long helpdeskId
	 */
	public static Long getHelpdesk() {
		return (Long) ((HashMap) THREAD_LOCAL.get()).get(PORTALID);
	}
	
	/**
	 * To get the user id from MDHThreadLocal
	 * 
	 * @Returns Long user id
	 */
	public static Long getUserId() {
		return (Long) ((HashMap) THREAD_LOCAL.get()).get(USERID);
	}
	
	/**
	 * To remove the thread local calls
	 */
	public static void remove() {
		// After this call the next access creates an empty map, so ids read as null and all flags
		// as FALSE.
		THREAD_LOCAL.remove();
	}
	
	/**
	 * To remove the helpdesk id from the threadlocal
	 */
	public static void removeHelpdesk() {
		// The key is kept with a null value. getHelpdesk() returns null either way.
		setHelpdeskId(null);
	}
	
	/**
	 * To remove the user id from the threadlocal
	 */
	public static void removeUser() {
		setUserId(null);
	}
	
	/**
	 * To set the Is SDP Mobile Native Request
	 * 
	 * @param boolean isSDPMobileNative
	 *            Value of isReqFromSDPMobileNative
	 */
	protected static void setSDPMobileNativeRequest(Boolean isSDPMobileNative) {
		HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
		portalDetails.put(IS_REQUEST_FROM_SDP_MOBILE_NATIVE, isSDPMobileNative);
	}
	
	/**
	 * Method to check whether request from SDP Mobile Native
	 * 
	 * @return bolean isSDPMobileNativeRequest
	 */
	public static Boolean isRequestFromSDPMobileNative() {
		Boolean isSDPMobileNativeRequest = (Boolean) ((HashMap) THREAD_LOCAL.get())
				.get(IS_REQUEST_FROM_SDP_MOBILE_NATIVE);
		if (isSDPMobileNativeRequest == null) {
			isSDPMobileNativeRequest = Boolean.FALSE;
		}
		return isSDPMobileNativeRequest;
	}
	
	/**
	 * A null key or value is ignored, so an entry cannot be cleared by storing null; use
	 * removeAdditionalInfo. The map is created here if set() was never called on this thread.
	 */
	public static void setAdditionalInfo(String key, Object value) {
		if (key != null && value != null) {
			HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
			if (additionalInfoMap == null) {
				additionalInfoMap = new HashMap();
			}
			additionalInfoMap.put(key, value);
			((HashMap) THREAD_LOCAL.get()).put(ADDITIONAL_INFO_MAP, additionalInfoMap);
		}
	}
	
	public static Object getAdditionalInfo(String key) {
		Object toReturn = null;
		if (key != null) {
			HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
			// An absent key and a null key both return null.
			if (additionalInfoMap != null && additionalInfoMap.containsKey(key)) {
				toReturn = additionalInfoMap.get(key);
			}
		}
		return toReturn;
	}
	
	public static void removeAdditionalInfo(String key) {
		if (key != null) {
			HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
			if (additionalInfoMap != null) {
				additionalInfoMap.remove(key);
			}
		}
	}
	
}
