package com.calvodex.sdpod.v3api.handler;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Entity "orguser", the users of the organization. Its one operation is the custom operation
 * "associate_owners", payload {"associate_owners": {"helpdeskid", "owners": [{"id"}], ...}}: each
 * owner becomes an owner of that help desk (HelpDeskOwners) and an active portal user and
 * technician of it (PortalUsers, PortalTechnicians); only what is missing is added. An owner id
 * that is no user fails the call with a message naming it, and nothing is changed.
 * The rows name their help desk, so they are read and written through DataAccess, not scoped to
 * the thread's help desk (the call runs while that desk is being created or updated).
 */
public class OrgUserHandler implements EntityHandler {

	public void handleAPICall(APIRequest request) throws Exception {
		if (!"associate_owners".equals(request.convenienceOperationName) || !(request.input.data instanceof JSONObject)) {
			throw new SDPAPIException(4001);
		}
		APIRequest outer = APIContext.setAPIRequest(request);
		boolean ownTxn = false;
		try {
			JSONObject data = ((JSONObject) request.input.data).getJSONObject("associate_owners");
			Long helpdeskId = data.getLong("helpdeskid");
			JSONArray owners = data.getJSONArray("owners");
			Set<Long> userIds = new LinkedHashSet<Long>();
			for (int i = 0; i < owners.length(); i++) {
				Long userId = owners.getJSONObject(i).getLong("id");
				if (!isUser(userId)) {
					EntityMessages messages = new EntityMessages();
					messages.addFailure(new IllegalArgumentException("No user with id " + userId));
					request.er.addMessages(messages);
					return;
				}
				userIds.add(userId);
			}
			if (request.beginNewTxn) {
				DataAccess.getTransactionManager().begin();
				ownTxn = true;
			}
			associateOwners(helpdeskId, userIds);
			if (ownTxn) {
				ownTxn = false;
				DataAccess.getTransactionManager().commit();
			}
		} catch (Exception e) {
			if (ownTxn) {
				DataAccess.getTransactionManager().rollback();
			}
			throw e;
		} finally {
			APIContext.setAPIRequest(outer);
		}
	}

	private boolean isUser(Long userId) throws Exception {
		return DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).containsTable("SDUser");
	}

	private void associateOwners(Long helpdeskId, Set<Long> userIds) throws Exception {
		Long[] ids = userIds.toArray(new Long[0]);
		DataObject owners = DataAccess.get("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0)
				.and(Column.getColumn("HelpDeskOwners", "OWNEDBY"), ids, 8));
		DataObject portalUsers = DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0)
				.and(Column.getColumn("PortalUsers", "USERID"), ids, 8));
		DataObject technicians = DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), ids, 8));
		DataObject newRows = DataAccess.constructDataObject();
		boolean activated = false;
		for (Long userId : userIds) {
			if (owners.getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userId, 0)) == null) {
				Row owner = new Row("HelpDeskOwners");
				owner.set("HELPDESKID", helpdeskId);
				owner.set("OWNEDBY", userId);
				newRows.addRow(owner);
			}
			Row portalUser = portalUsers.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0));
			boolean isTechnician = false;
			if (portalUser == null) {
				portalUser = new Row("PortalUsers");
				portalUser.set("USERID", userId);
				portalUser.set("HELPDESKID", helpdeskId);
				portalUser.set("STATUS", "ACTIVE");
				newRows.addRow(portalUser);
			} else {
				if (!"ACTIVE".equals(portalUser.get("STATUS"))) {
					portalUser.set("STATUS", "ACTIVE");
					portalUsers.updateRow(portalUser);
					activated = true;
				}
				isTechnician = technicians.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUser.get("ID"), 0)) != null;
			}
			if (!isTechnician) {
				// A new portal user's generated ID is copied by reference and filled in on add.
				Row technician = new Row("PortalTechnicians");
				technician.set("ID", portalUser.get("ID"));
				technician.set("USERID", userId);
				newRows.addRow(technician);
			}
		}
		if (activated) {
			DataAccess.update(portalUsers);
		}
		if (!newRows.isEmpty()) {
			DataAccess.add(newRows);
		}
	}
}
