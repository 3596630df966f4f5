/*
 * Builds an APIRequest for a named entity and runs it through that entity's handler, either for
 * one record or, through invokeBulkOperation, for several IDs or a JSON array. Both paths resolve
 * the Entity and its handler, wrap the payload in InputData, set the authorization and client
 * flags, decide whether to open a new transaction, copy transient values onto the request, then
 * call handleAPICall and return the request so callers can read its result.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonAPIUtil extends APIFrameworkUtil{
	
	/**
	 * Same call with doImport set to false.
	 */
	public static APIRequest invokeAPICall(String entityName,Long entityID, EntityOperation ops, JSONObject payload,NavigationInfo info,String convOperationName,String convenienceOperationParam,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception {
		return invokeAPICall(entityName,entityID,ops,payload,info,convOperationName,convenienceOperationParam,skipAuthorization,skipBasicValidation,fromClient,userId,trackKeys,transientObj, false);	
	}
	public static APIRequest invokeAPICall(String entityName,Long entityID, EntityOperation ops, JSONObject payload,NavigationInfo info,String convOperationName,String convenienceOperationParam,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean doImport) throws Exception {
		Entity entity;
		EntityHandler eHandler ;
		
			entity = Entity.getByName(entityName);
			eHandler  = (EntityHandler)entity.getHandlerInstance();
			InputData input = null;
			// Without a custom operation name the payload goes to the standard InputData with key
			// tracking; a custom operation gets an empty JSONObject in place of a null payload and
			// ignores trackKeys.
			if(convOperationName == null){
				input = new InputData(payload,entity,entityID,trackKeys);
			}else{
				if(payload == null) {
					payload = new JSONObject();
				}
				input = InputData.getInputDataForCustomOperation(payload, entity, entityID);
			}
			APIRequest newAPIRequest = APIRequest.getInstance(input, info,skipBasicValidation,ops,doImport,userId);
			newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
			newAPIRequest.requestPolicy.fromClient = fromClient;
			
			if(convOperationName!=null){
				newAPIRequest.convenienceOperationName=convOperationName;
				newAPIRequest.convenienceOperationParam=convenienceOperationParam;
			}
			
			// An active outer request on this thread, or an already active transaction, clears
			// beginNewTxn so this call does not begin its own transaction.
			if(APIContext.getAPIRequest() != null){
				newAPIRequest.beginNewTxn = false;
			} else if(Status.STATUS_ACTIVE == (DataAccess.getTransactionManager().getStatus())){
				newAPIRequest.beginNewTxn = false;
			}
			
			// Each map entry is stored under the toString form of its key; a null or empty map
			// adds nothing.
			if (transientObj != null && !transientObj.isEmpty()) {
				Iterator it = transientObj.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry)it.next();
					newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
				}
			}
			
			// For custom operations a handler exception becomes a failure message on the request's
			// er, so the caller gets the request back instead of an exception; standard operations
			// let the exception propagate.
			if(convOperationName != null){
				try{
					eHandler.handleAPICall(newAPIRequest);
				} catch(Exception apiex){
					
					EntityMessages messages = new EntityMessages();
					messages.addFailure(apiex);
					newAPIRequest.er.addMessages(messages);
				}
			} else{
				eHandler.handleAPICall(newAPIRequest);
			}
			return newAPIRequest;	
		
	}

	
	/**
	 * Bulk variant: a JSONArray payload becomes InputData with no IDs, while a JSONObject or null
	 * payload is paired with entityIDs; any other payload type fails with SDPAPIException 4001
	 * before a request is built.
	 */
	public static APIRequest invokeBulkOperation(String entityName, Long[] entityIDs , EntityOperation ops, Object data, NavigationInfo info, Boolean skipAuthorization,Boolean skipBasicValidation, Long userId, Boolean trackKeys, HashMap transientObj, Boolean doImport) throws Exception {
		Entity entity = Entity.getByName(entityName);
		EntityHandler handler = (EntityHandler)entity.getHandlerInstance();
		InputData inputData = null;
		if(data != null && !(data instanceof JSONObject)){

			if(data instanceof JSONArray){
				inputData = new InputData((JSONArray) data, entity, null, trackKeys);
			} else{
				throw new SDPAPIException(4001); 
			}
		}
		else{
		inputData = new InputData( (JSONObject) data, entity, entityIDs, trackKeys);
		}
		APIRequest apiRequest = APIRequest.getInstance(inputData, info, skipBasicValidation,ops,doImport,userId);
		apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
		// Unlike invokeAPICall, the bulk path always marks the request as not coming from a
		// client.
		apiRequest.requestPolicy.fromClient = false;
		
		// Same transaction rule as the single-record path: an outer request or an active
		// transaction suppresses a new one.
		if(APIContext.getAPIRequest() != null){
			apiRequest.beginNewTxn = false;
		} else if(Status.STATUS_ACTIVE == (DataAccess.getTransactionManager().getStatus())){
			apiRequest.beginNewTxn = false;
		}
		
		if (transientObj != null && !transientObj.isEmpty()) {
			Iterator iterator = transientObj.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry pair = (Map.Entry)iterator.next();
				apiRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}
		
		// Handler exceptions are not caught here, whatever the operation.
		handler.handleAPICall(apiRequest);
		return apiRequest;
	
	}

}
