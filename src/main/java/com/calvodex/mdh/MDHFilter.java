/*
 * Servlet filter that fills MDHThreadLocal with the caller's user id and helpdesk id before
 * passing the request down the chain, and clears that state in a finally block afterwards. The
 * user id comes from the session Credential, or failing that from a technician key or auth token.
 * The helpdesk id is taken from chat or portal URLs, otherwise from MDHSettings defaults, and a
 * PORTALID parameter or header can override it. In asset builds, detected once in init, only the
 * default helpdesk is set.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.TechnicianKeyUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDHFilter implements Filter
{
	private static Logger logger =Logger.getLogger(MDHFilter.class.getName());
	/**
	 * Static and set in init from MDHSettings; when true, doFilter skips URL parsing and assigns
	 * only the default helpdesk.
	 */
	private static boolean isAssetBuild = false;
	/**
	 * Matches URLs such as /api/v3/chats/42 or /api/v3/chats/42/messages. Splitting
	 * /api/v3/chats/42 on "/" gives "", "api", "v3", "chats", "42", so index 4 holds the id.
	 */
	private String chatsRegex="/api/v3/chats/[0-9]+(/([A-Za-z_])*)?";
	private String chatURI = "/api/v3/chats";
	private String approvalURI = "/approval/Approve.jsp";
	private String approveURI = "/approval/ApproveRequest.jsp";
	private String portalLogoURI = "/api/v3/portal_logo";
	private static final String INPUT_DATA ="INPUT_DATA";
	private static final String CHATID ="chatId";
	private String loginJspURI = "/Login.jsp";
	private String domainServletURI = "/domainServlet/AJaxDomainServlet";
	private String action = "action";
	private String searchLocalAuthDomain = "searchLocalAuthDomain";
	private String requestFromHeader = "requestFrom";
	/**
	 * Same layout as the chat pattern: for /api/v3/portals/7, index 4 after splitting is 7 and is
	 * used directly as the helpdesk id.
	 */
	private String portalAPIregex ="/api/v3/portals/[0-9]+(/\\w*)?";
	private String userAssociateAPIregex ="/api/v3/associate_portal_requesters/[0-9]+";
	private String mobileLoginUri = "/sdpapi/auth";
	private static final String SDPMOBILENATIVE = "sdpmobilenative";
	private String colon = " : ";

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		// Include dispatches are skipped, so an include inside an already filtered request neither
		// overwrites nor, in the finally block, clears the outer request's thread-local state.
		// Includes that carry an error exception are still processed.
		if(!DispatcherType.INCLUDE.equals(request.getDispatcherType()) || request.getAttribute(RequestDispatcher.ERROR_EXCEPTION) != null) 
		{
			HttpServletRequest httprequest = (HttpServletRequest) request;
			HttpServletResponse httpresponse = (HttpServletResponse) response;
			try
			{
				Credential cred = (Credential)httprequest.getSession().getAttribute(MDHConstants.AUTHENTICATIONCREDENTIAL);
				Long userId = cred == null ? null : cred.getUserId();
				//If the user is not logged in, get the user id from tech key.
				if(userId == null)
				{
					userId = getUserIdFromTechnicianKey(httprequest);
				}
				MDHThreadLocal.setUserId(userId);
				
				MDHThreadLocal.setWebRequest(true);
				
				if(!isAssetBuild)
				{
					String reqUri = SecurityUtil.getRequestURI(httprequest);
					String actionValue = reqUri.equals(domainServletURI) && httprequest.getParameter(action) != null ? httprequest.getParameter(action).trim() : null;

					// Mobile auth, the login page and the local auth domain search skip helpdesk
					// resolution, though the user id and web-request flag are already set for
					// them.
					if(!mobileLoginUri.equals(reqUri) && !loginJspURI.equals(reqUri) && !(reqUri.equals(domainServletURI) && searchLocalAuthDomain.equals(actionValue)))
					{
						Long helpdesId = null;
						
						JSONObject input_data = null;
						Long chatId = null;
						// For the bare chats URI, the chat id may instead come from the chatId
						// field of the INPUT_DATA JSON parameter.
						if(chatURI.equals(reqUri)) {
							if(request.getParameter(INPUT_DATA)!=null){
								input_data = new JSONObject(request.getParameter(INPUT_DATA));
							}
							if(input_data!=null && input_data.opt(CHATID)!=null){
								chatId = input_data.getLong(CHATID);
							}
						}
						if(reqUri.matches(chatsRegex) || (chatURI.equals(reqUri) && chatId!=null)){
							if(chatId == null) {
								String[] splitHelpdeskURI = reqUri.split("/");
								chatId = Long.valueOf(splitHelpdeskURI[4]);
							}
							helpdesId = MDHSettings.getInstance().getHelpdeskId(chatId);
							MDHThreadLocal.setHelpdeskId(helpdesId);
						}		
						else if(reqUri.matches(portalAPIregex) || reqUri.matches(userAssociateAPIregex)){
							String[] splitHelpdeskURI = reqUri.split("/");
							helpdesId = Long.valueOf(splitHelpdeskURI[4]);
							MDHThreadLocal.setHelpdeskId(helpdesId);
						}
						MDHThreadLocal.setSDPMobileNativeRequest(SDPMOBILENATIVE.equals(httprequest.getHeader(requestFromHeader)));
						// Runs only when the URL gave no helpdesk: pure REST calls get the default
						// helpdesk, and other requests get the user's default.
						if(MDHThreadLocal.getHelpdesk() == null)
						{
							boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httprequest);
							if(isRestAPIcall)
							{
								MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
							}
							else
							{
								MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getUserDefaultHelpdesk(httprequest, httpresponse));
							}
							// for non-login request, check if the portal_id is given
							if(httprequest.getParameter(MDHConstants.PORTALID)!= null && Long.valueOf(httprequest.getParameter(MDHConstants.PORTALID))>0)
							{
								MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getNonLoginPortalId(httprequest, httpresponse));
								if(!isRestAPIcall)
								{
									//Creating a cookie with the fetched help desk id
									Cookie cookie = new Cookie(MDHConstants.PORTALID,MDHThreadLocal.getHelpdesk().toString());
									cookie.setPath("/");
									cookie.setMaxAge(-1);
									httpresponse.addCookie(cookie);
								}
							}
							else if(httprequest.getHeader(MDHConstants.PORTALID) != null)
							{
								// When the id comes from the header, a parse failure is only
								// logged at INFO, and the helpdesk chosen above is kept.
								try
								{
									if(Long.valueOf(httprequest.getHeader(MDHConstants.PORTALID))>0)
									{
										MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getNonLoginPortalId(httprequest, httpresponse));
									}
								}
								catch (Exception e) {
									logger.log(Level.INFO, e.getMessage());
								}
							}
						}
					}
					// This check runs even for the excluded login URIs. It compares getRequestURI
					// rather than the SecurityUtil URI used above.
					if(approvalURI.equals(httprequest.getRequestURI()) || approveURI.equals(httprequest.getRequestURI())|| portalLogoURI.equals(httprequest.getRequestURI())){
						MDHThreadLocal.setUserSkipValidation(true);
					}
				}
				else
				{
					if(MDHThreadLocal.getHelpdesk() == null)
					{
						MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					}
				}
			}
			catch (Exception e)
			{
				// A failure here is printed, and the request still goes down the chain with
				// whatever thread-local state was set before it.
				e.printStackTrace();
			}
			logger.log(Level.INFO,MDHConstants.PORTALID+colon+MDHThreadLocal.getHelpdesk());
		}
		// IOException and ServletException pass through unchanged; the finally block runs in every
		// case.
		try{
			chain.doFilter(request, response);
		}catch(IOException io){
			throw io;
		}catch(ServletException se){
			throw se;
		}
		finally{
			// Uses the same test as the setup, so cleanup happens exactly when the setup branch
			// ran.
			if(!DispatcherType.INCLUDE.equals(request.getDispatcherType()) || request.getAttribute(RequestDispatcher.ERROR_EXCEPTION) != null) 
			{
				MDHThreadLocal.remove();
			}
		}
	}
	

	@Override
	public void init(FilterConfig filterConfig) {
		isAssetBuild = MDHSettings.getInstance().isAssetBuild();

	}
	/**
	 * Looks for TECHNICIAN_KEY as a header, then as a parameter, then AUTHTOKEN in the same order.
	 * Without a requestFrom header the key is passed through getEncryptedTechKey before lookup;
	 * with one it is used as given. Returns USER_ID from the first AaaLogin row, or null if
	 * nothing is found.
	 */
	private Long getUserIdFromTechnicianKey(HttpServletRequest httprequest) throws Exception
	{
		Long userId = null;
		String techKey = httprequest.getHeader("TECHNICIAN_KEY") != null ? httprequest.getHeader("TECHNICIAN_KEY") : httprequest.getParameter("TECHNICIAN_KEY");
		if(techKey == null)
		{
			techKey = httprequest.getHeader("AUTHTOKEN") != null ? httprequest.getHeader("AUTHTOKEN") : httprequest.getParameter("AUTHTOKEN");
		}
		if(techKey != null)
		{
			String requestFrom = httprequest.getHeader("requestFrom");
			if(requestFrom == null || requestFrom.equals(""))
			{
				techKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKey);
			}
			DataObject dObj = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(techKey);
			if(dObj != null && dObj.containsTable("AaaLogin"))
			{
				userId = (Long)dObj.getFirstValue("AaaLogin", "USER_ID");
			}
		}
		return userId;
	}

}
