/*
 * Carries the outcome of an operation: public fields hold a status code, message, native error
 * code and message, an added primary-key value and an i18n key, while private fields behind
 * accessors hold a form object and a data object. getResponseJSON turns only the status code and
 * message into JSON.
 */
package com.calvodex.common.dto;

import com.adventnet.persistence.DataObject;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class DTObject {
	
	public Integer       statusCode                       = null;
	public String        message                          = null;
	public String        nativeErrorMessage               = null;
	public Integer       nativeErrorCode                  = null;
	public Number        addedPKColumnValue               = null;
	public String        i18nKey                          = null;
	private ActionForm   actionForm                       = null;    

	public void setActionForm (ActionForm object) {
		actionForm = object;
	}
	public ActionForm getActionForm () {
		return actionForm;
	}

	
	private DataObject dObject = null;
	
	public void setDataObject(DataObject dObject) {
		this.dObject = dObject;
	}
	
	public DataObject getDataObject() {
	    return this.dObject;		
	}	
	
	
	public JSONObject getJSON() throws Exception {
		return null;
	}
	
	public JSONObject getResponseJSON() throws Exception {
		 // org.json's put drops the key when the value is null, so an unset statusCode or message
		 // is absent from the result rather than present as null.
		 JSONObject jsonObj = new JSONObject();
		 jsonObj.put("statusCode", statusCode);
		 jsonObj.put("statusMessage", message);
		 return jsonObj;
		 
	}

	public void setAddedPKColumnValue(Number addedPKColumnValue) {
		this.addedPKColumnValue = addedPKColumnValue;
	}

	public Number getAddedPKColumnValue() {
		return addedPKColumnValue;
	}

}
