package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class MDHSettings 
{
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());
    
    /**
     * Holds the helpdesk used for anonymous requests. Each load of the helpdesk cache overwrites
     * it from the row flagged ISDEFAULT.
     */
    private Long defaultHelpDesk = 1L;
    private Boolean isAssetBuild = null;
    private Long creationHelpdeskId = null;
    
    public boolean canAllowHelpdeskDBOperations(String helpdeskStatus)
    {
        Boolean isOrgAdminOperation = (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
        isOrgAdminOperation = isOrgAdminOperation == null ? Boolean.FALSE : isOrgAdminOperation;
        // Retired and license-expired helpdesks are read-only unless a helpdesk is being created
        // or an org admin operation is flagged. A missing flag counts as false.
        if(!isHelpDeskCreationInProcess() && ("License expired".equals(helpdeskStatus) || "Retired".equals(helpdeskStatus)) && !isOrgAdminOperation)
        {
            return false;
        }
        return true;
    }
    
    public boolean isLicenseExpiredHelpdesk(Long helpdeskId)
    {
       return "License expired".equals(getHelpdeskStatus(helpdeskId));
    }
    
    public boolean isRetiredHelpdesk(Long helpdeskId)
    {
        return "Retired".equals(getHelpdeskStatus(helpdeskId));
    }
    
    public boolean isProductionHelpdesk(Long helpdeskId)
    {
        return "Production".equals(getHelpdeskStatus(helpdeskId));
    }
    
    private void reloadHelpdeskDetailsCache()
    {
        getHelpdeskDetails(true);
    }
    
    public CustomMap<Long, String> getHelpdeskDetails()
    {
        return getHelpdeskDetails(false);
    }
    
    private CustomMap<Long, String> getHelpdeskDetails(boolean reloadCache)
    {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
        {
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }
        List<String> tables = new ArrayList<String>();
        tables.add("HelpDeskDetails");
        CustomMap<Long, String> helpdesks = null;
        // Caching only works when the repository is an SDPCacheRepositoryImpl. With any other
        // repository, every call runs the query again.
        if(cacheRepository != null)
        {
            helpdesks = (CustomMap<Long, String>) cacheRepository.getFromCommonCache("HELPDESK_CACHE", tables, false);
        }
        
        if(helpdesks == null || reloadCache)
        {
            helpdesks = new CustomMap<Long, String>();
            
            try
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition","ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition","INTERNAL_NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","DISPLAYNAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","STATUSID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails","ISDEFAULT"));
                
                sql.addJoin(new Join("HelpDeskStatusDefinition","HelpDeskDetails",new String[] {"ID"},new String[] {"STATUSID"},1));
                
                // Only helpdesks in the New, Pre-Production or Production states are loaded.
                // Retired and license-expired ones never appear in this map, so isHelpdeskExist is
                // false for them.
                Criteria criteria = new Criteria(Column.getColumn("HelpDeskStatusDefinition","INTERNAL_NAME"),new String[]{ "New",  "Pre-Production",  "Production"}, 8);
                criteria = criteria.and(Column.getColumn("HelpDeskDetails","ID"), creationHelpdeskId, 1);
                sql.setCriteria(criteria);
                
                DataObject dObject = getAllHelpdeskData(sql);
                if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition"))
                {
                    Row rowObj = null;
                    Criteria cri = null;
                    Long helpdeskID = null;
                    Long stausID = null;
                    // Rows are grouped by status: the outer loop walks status rows and the inner
                    // loop walks the helpdesks holding that status. The map follows that order.
                    Iterator it = dObject.getRows("HelpDeskStatusDefinition");
                    while(it.hasNext())
                    {
                        rowObj = (Row) it.next();
                        stausID = (Long)rowObj.get("ID"); 
                        cri = new Criteria(Column.getColumn("HelpDeskDetails","STATUSID"),stausID,0);
                        Iterator iter = dObject.getRows("HelpDeskDetails",cri);
                        while(iter.hasNext())
                        {
                            rowObj = (Row) iter.next();
                            helpdeskID = (Long) rowObj.get("ID");
                            // Reloading the map has a side effect: it also resets defaultHelpDesk.
                            // If several rows are flagged, the last one read wins.
                            if ((Boolean) rowObj.get("ISDEFAULT"))
                            {
                                defaultHelpDesk = helpdeskID;
                            }
                            helpdesks.add(helpdeskID, (String) rowObj.get("DISPLAYNAME"));
                        }
                    }
                    
                    // The map is cached only when both tables came back. An empty result is not
                    // cached, so the next call queries again. After an exception, whatever was
                    // filled so far is returned uncached.
                    if(cacheRepository != null)
                    {
                        cacheRepository.addToCommonCache("HELPDESK_CACHE", helpdesks, tables);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return helpdesks;
    }
    
    private boolean isHelpdeskExist(Long helpdeskID)
    {
        try
        {
            return getHelpdeskDetails().containsKey(helpdeskID);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    public String getHelpdeskName(Long helpdeskID){
    	return getHelpdeskDetails().get(helpdeskID);
    }
    
    public boolean isAssetBuild()
    {
        return isAssetBuild;
    }
    
    /**
     * A null ID lists every helpdesk in the cached data object. Any exception returns an object
     * without "portal_details", not a partial list.
     */
    public JSONObject getAllHelpdeskDetails(Long helpdeskID)
    {
        JSONObject all_helpdesks = new JSONObject();
        try
        {
            DataObject dObject = getHelpDeskDetailsDOCache();
            JSONArray helpdesk_list = new JSONArray(); 
            if(dObject.containsTable("HelpDeskDetails"))
            {
                Row rowObj = null;
                Criteria cri = null;
                Long helpdeskId = null, statusId = null, typeId=null, ownedBy = null;
                Boolean isAllUserAsReq = false;
                Iterator it = null;
                if(helpdeskID != null)
                {
                    it = dObject.getRows("HelpDeskDetails",new Criteria(Column.getColumn("HelpDeskDetails","ID"), helpdeskID,0));
                }
                else
                {
                    it = dObject.getRows("HelpDeskDetails");
                }
                
                while(it.hasNext())
                { 
                    JSONObject helpdesk = new JSONObject();
                    rowObj = (Row) it.next();
                    helpdeskId = (Long) rowObj.get("ID");
                    statusId = (Long) rowObj.get("STATUSID");
                    typeId = (Long) rowObj.get("TYPEID");
                    isAllUserAsReq = (Boolean) rowObj.get("IS_ALLUSER_AS_REQUESTER");
                    helpdesk.put("id", helpdeskId);
                    helpdesk.put("name", rowObj.get("DISPLAYNAME"));
                    helpdesk.put("isdefault", rowObj.get("ISDEFAULT"));
                    helpdesk.put("is_alluser_as_requester", isAllUserAsReq);
                    helpdesk.put("description", rowObj.get("DESCRIPTION"));
                    helpdesk.put("license_details", rowObj.get("LICENSE_COMPONENT_NAME"));
                    
                    // Requester conditions are built only when IS_ALLUSER_AS_REQUESTER is exactly
                    // false. A null value leaves the key out.
                    if(isAllUserAsReq != null && !isAllUserAsReq)
                    {
                        JSONArray criteria_details = new JSONArray();
                        Row row = null;
                        Long id = null, fieldID = null, criteriaID = null, valueID = null;
                        String value = null, fieldName = null;
                        cri = new Criteria(Column.getColumn("DynamicUserCriteria","HELPDESKID"),helpdeskId,0);
                        Iterator iter = dObject.getRows("DynamicUserCriteria",cri);
                        while(iter.hasNext())
                        { 
                            row = (Row) iter.next();
                            JSONObject criteriaJSON = new JSONObject();
                            fieldID = (Long) row.get("FIELDID");
                            if(fieldID != null)
                            {
                                cri = new Criteria(Column.getColumn("UserCriteriaFields","ID"), fieldID,0);
                                Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
                                if(fieldRow != null)
                                {
                                    fieldName = (String) fieldRow.get("NAME");
                                    criteriaJSON.put("field", fieldName);
                                }
                            }
                            criteriaID = (Long) row.get("CRITERIAID");
                            if(criteriaID != null)
                            {
                                cri = new Criteria(Column.getColumn("UserCriteriaType","ID"), criteriaID,0);
                                Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
                                if(criteriaTypeRow != null)
                                {
                                    criteriaJSON.put("condition", (String) criteriaTypeRow.get("NAME"));
                                }
                                
                            }
                            criteriaJSON.put("logical_operator",(String) row.get("OPERATOR"));
                            
                            id = (Long) row.get("ID");
                            if(id != null && fieldName != null)
                            {
                                JSONArray values = new JSONArray();
                                // Site values resolve through SiteDefinition to the SDOrganization
                                // name. Department values resolve straight to DEPTNAME. IDs that
                                // cannot be resolved are dropped silently.
                                if("Site".equals(fieldName))
                                {
                                    cri = new Criteria(Column.getColumn("UserCriteriaSiteValues","CRITERIAID"), id,0);
                                    Iterator iterat = dObject.getRows("UserCriteriaSiteValues",cri);
                                    while(iterat.hasNext())
                                    { 
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        row = dObject.getRow("SiteDefinition",new Criteria(Column.getColumn("SiteDefinition","SITEID"), valueID,0));
                                        if(row != null)
                                        {
                                            valueID = (Long) row.get("SITEID");
                                            row = dObject.getRow("SDOrganization",new Criteria(Column.getColumn("SDOrganization","ORG_ID"), valueID,0));
                                            if(row != null)
                                            {
                                                values.put((String) row.get("NAME"));
                                            }
                                        }
                                    }
                                }
                                else if("Department".equals(fieldName))
                                {
                                    cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues","CRITERIAID"), id,0);
                                    Iterator iterat = dObject.getRows("UserCriteriaDepartmentValues",cri);
                                    while(iterat.hasNext())
                                    { 
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        row = dObject.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), valueID,0));
                                        if(row != null)
                                        {
                                            values.put((String) row.get("DEPTNAME"));
                                        }
                                    }
                                }
                                criteriaJSON.put("values", values);
                            }
                            criteria_details.put(criteriaJSON);
                        }
                        helpdesk.put("requester_conditions", criteria_details);
                    }
                    cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition","ID"), statusId,0);
                    rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
                    // "status" and "type" are left out when no definition row matches. An owner
                    // without an AaaUser row keeps its ID but has no name.
                    if(rowObj != null)
                    {
                        JSONObject statusJSON = new JSONObject();
                        statusJSON.put("id", statusId);
                        statusJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("status", statusJSON);
                    }
                    cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","ID"), typeId,0);
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if(rowObj != null)
                    {
                        JSONObject typeJSON = new JSONObject();
                        typeJSON.put("id", typeId);
                        typeJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("type", typeJSON);
                    }
                    JSONArray ownedByArray = new JSONArray();
                    cri = new Criteria(Column.getColumn("HelpDeskOwners","HELPDESKID"), helpdeskId,0);
                    Iterator iterator = dObject.getRows("HelpDeskOwners", cri);
                    while(iterator.hasNext())
                    {
                        rowObj = (Row) iterator.next();
                        ownedBy = (Long) rowObj.get("OWNEDBY");
                        JSONObject ownedByJSON = new JSONObject();
                        ownedByJSON.put("id", ownedBy);
                        rowObj = dObject.getRow("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"), ownedBy,0));
                        if(rowObj != null)
                        {
                            ownedByJSON.put("name", (String) rowObj.get("FIRST_NAME"));
                        }
                        ownedByArray.put(ownedByJSON);
                    }
                    helpdesk.put("owners", ownedByArray);
                    helpdesk_list.put(helpdesk);
                    
                }
            }
            all_helpdesks.put("portal_details", helpdesk_list);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return all_helpdesks;
    }
    
    private Long getUserDefaultHelpdesk(HttpServletRequest request) throws Exception
    {
        return getUserDefaultHelpdesk(request, null);
    }
    
    protected Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        
        Long helpdeskId = null;
        try
        {       
            // Math.abs folds a negated cookie value back to positive, but Long.MIN_VALUE stays
            // negative. A missing cookie also lands in the NumberFormatException branch, because
            // parsing null throws it.
            helpdeskId = Math.abs(Long.valueOf(getCookieValue(request, "PORTALID")));
        }
        catch(NumberFormatException npe)
        {
            out.log(Level.INFO, "Service desk instance ID not found in Cookie");
        }
        
        if(helpdeskId != null && !isValidHelpdeskId(helpdeskId))
        {
            helpdeskId = null;
        }
        Long loggedUserId = MDHThreadLocal.getUserId();
        // The login flag is read from the session once and then moved to a request attribute. Only
        // the first request after login forces a fresh lookup, even when the cookie already holds
        // a valid ID.
        Boolean isUserLoggingIn = Boolean.valueOf((String)request.getSession().getAttribute("isUserLoggingIn"));
        if(isUserLoggingIn)
        {
            request.getSession().removeAttribute("isUserLoggingIn");
            request.setAttribute("isUserLoggingIn", isUserLoggingIn.toString());
        }
        // Recompute when the cookie gave nothing usable or the user has just logged in. Anonymous
        // requests fall back to defaultHelpDesk, which stays 1 until a cache load finds a row
        // flagged ISDEFAULT.
        if(helpdeskId == null || isUserLoggingIn)
        {
            if(loggedUserId != null)
            {
                helpdeskId = getUserDefaultHelpdesk(loggedUserId, request);
                // Written as a browser-session cookie on path "/" so every page sees the chosen
                // portal. It is skipped for native mobile requests and when no response is
                // supplied.
                if(response != null && !MDHThreadLocal.isRequestFromSDPMobileNative())
                {
                    Cookie cookie = new Cookie("PORTALID",helpdeskId.toString());
                    cookie.setPath("/");
                    cookie.setMaxAge(-1);
                    response.addCookie(cookie);
                }
            }
            else
            {
                helpdeskId = defaultHelpDesk;
            }
        }
        // The first visit by a portal owner who is also a portal technician moves a "New" helpdesk
        // to "Pre-Production". The change happens once, since later calls no longer see "New".
        if(helpdeskId != null && "New".equals(getHelpdeskStatus(helpdeskId)) && isPortalOwnerForHelpdesk(helpdeskId, loggedUserId) && MDHUsers.getInstance().isPortalTechnician(loggedUserId, helpdeskId))
        {
            updateHelpdeskStatus(helpdeskId,"Pre-Production");
        }
        return helpdeskId;
    }
    
    public Long getNonLoginPortalId(HttpServletRequest request) throws Exception
    {
        return getNonLoginPortalId(request, false, null);
    }
    
    protected Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return getNonLoginPortalId(request, false, response);
    }
    
    protected Long getNonLoginPortalId(HttpServletRequest request, boolean checkHeaderOnly, HttpServletResponse response) throws Exception
    {
        try
        {   
            Long portalId = null;
            // A request parameter wins over the header unless checkHeaderOnly is set. An
            // unparseable or invalid value falls through to the defaults below instead of failing.
            if(!checkHeaderOnly && request.getParameter("PORTALID") != null)
            {
                portalId = Long.valueOf(request.getParameter("PORTALID"));
            }
            else if(request.getHeader("PORTALID") != null)
            {
                portalId = Long.valueOf(request.getHeader("PORTALID"));
            }
            if(isValidHelpdeskId(portalId))
            {
                return  portalId;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A user is known on the thread but the session has no LoggedUserId, so the plain default
        // helpdesk is returned. No cookie is read or written in this case.
        if(MDHThreadLocal.getUserId() != null && request.getSession().getAttribute("LoggedUserId") == null)
        {
            return getDefaultHelpdeskId();
        }
        return response == null ? getUserDefaultHelpdesk(request) : getUserDefaultHelpdesk(request, response);
    }
    
    public boolean isValidHelpdeskId(Long portalId)
    {
        try
        {
            // Null is never valid. A positive ID is valid if it is in the active-helpdesk cache or
            // is retired or license expired. Zero or a negative ID is valid only while an org
            // admin operation is enabled. Any exception makes the ID invalid.
            if(portalId == null || (portalId > 0 ? (!isHelpdeskExist(portalId) && !isRetiredOrLicenseExpiredHelpdesk(portalId)) : !MDHThreadLocal.isOrgAdminOperationEnabled()))
            {
                return false;
            } 
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    private Long getStartSeqenceValueForRange(Long range) throws Exception
    {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Row row = null;
        CustomMap<Long, Long> sequenceDetails = null;
        Long end = null;
        for(Long helpdeskID : allocatedSequenceDetails.keySet())
        {
            sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
            for(Long start : sequenceDetails.keySet())
            {
                end = sequenceDetails.get(start);
                // Bounds are inclusive on both ends. The first allocated range containing the
                // value wins, and a helpdesk still being created is checked only after all
                // allocated ones.
                if(start <= range && end >= range)
                {
                    return start;
                }
            }
        }
        
        if(isHelpDeskCreationInProcess())
        {
            row = getStartSequenceFirstRowFromDB(creationHelpdeskId);
            Long start = (Long) row.get("START_SEQUENCE");
            end = (Long) row.get("END_SEQUENCE");
            if(start <= range && end >= range)
            {
                return start;
            }
        }
        
        // Fails when the value lies in no allocated range and outside the range of the helpdesk
        // being created.
        throw new Exception("ERROR : Given range doesn't matched in any start sequence.");
    }
    
    protected Long getStartSeqenceValue(Long helpdeskID) throws Exception
    {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        if(helpdeskID != null)
        {
            if(allocatedSequenceDetails.containsKey(helpdeskID))
            {
                Map<Long, Long> sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
                // Returns the highest start, which is the most recently added range. For example,
                // starts {1000, 5000, 3000} give 5000.
                List<Long> sequences = new ArrayList<>(sequenceDetails.keySet());
                Collections.sort(sequences);
                return sequences.get(sequences.size() - 1);
            }
            else if(isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId))
            {
                return (Long) getStartSequenceFirstRowFromDB(helpdeskID).get("START_SEQUENCE");
            }
        }
        throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided. ####### HELPDESKID : "+helpdeskID+"; allocatedSequenceDetails : "+allocatedSequenceDetails);
    }
    
    protected boolean isAllocatedRangeReached(Long helpdeskID, Long currentBatchStart, Long currentBatchEnd)
    {
        try
        {
            // Non-positive batch starts never count as exhausted, and neither does any lookup
            // failure.
            if(currentBatchStart <= 0)
            {
                return false;
            }
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            if(!allowedRange.containsKey(startSequence))
            {
                return false;
            }
            Long endSequence = allowedRange.get(startSequence);
            // The limit is the end of the range that contains the batch start, and that range must
            // belong to this helpdesk. For example, with range 1000–1999, a batch of 1950–2049 is
            // reached and a batch of 1900–1999 is not.
            if(currentBatchEnd <= endSequence)
            {
                return false;
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    public Map<Long, Long> getAllowedRange() throws Exception
    {
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        // While a helpdesk is being created, its new ID replaces the thread's helpdesk.
        if(isHelpDeskCreationInProcess())
        {
            helpdeskID = getNewHelpDeskId();
        }
        return getAllowedRange(helpdeskID);
    }
    
    /**
     * Returns a start-to-end map. It is empty for a null ID or an unknown ID, unless that ID is
     * the helpdesk being created, which gives its single range from the database.
     */
    public Map<Long, Long> getAllowedRange(Long helpdeskID) throws Exception
    {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Map<Long, Long> allowedRanges = new HashMap<Long, Long>();
        if(helpdeskID != null)
        {
            if(allocatedSequenceDetails.containsKey(helpdeskID))
            {
                return allocatedSequenceDetails.get(helpdeskID);
            }
            else if(isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId))
            {
                Row row = getStartSequenceFirstRowFromDB(helpdeskID);
                allowedRanges.put((Long) row.get("START_SEQUENCE"), (Long) row.get("END_SEQUENCE"));
            }
        }
        return allowedRanges;
    }
    
    /**
     * Returns null when no range contains the value or a lookup throws. It also returns null for
     * the range of a helpdesk still being created, since that range is not among the allocated
     * ones.
     */
    public Long getHelpdeskId(Long range)
    {
        try
        {
            Long startSequence = getStartSeqenceValueForRange(range);
            CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
            Long helpdeskID = null;
            for(Iterator itr = allocatedSequenceDetails.keySet().iterator();itr.hasNext();)
            {
                helpdeskID = (Long) itr.next();
                if(allocatedSequenceDetails.get(helpdeskID).containsKey(startSequence))
                {
                    return helpdeskID;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
