/*
 * Runs MDHLicense through tests whose @Order values fix one sequence, so each test inherits the
 * desk statuses, rows and licence instance that the earlier ones leave. The first getInstance
 * reads the licence and expires the desk bound to the thread. Later tests check the trial
 * properties that stand in for a licence, the per-desk technician and asset counts, the component
 * lookup that expires or restores desks, and a build flagged through IS_SAS_BUILD. Running one
 * test alone, or reordering them, changes what the assertions see.
 */
package com.calvodex.mdh;

import static com.calvodex.mdh.TestHost.add;
import static com.calvodex.mdh.TestHost.eq;
import static com.calvodex.mdh.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The licence library refuses everything: the project's trial fallbacks run and desks lose their licence. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MDHLicenseTest {

	/**
	 * The values expected whenever no licence is read; assertTrial checks only these four keys, so
	 * extra keys in a details object such as techCount do not fail it.
	 */
	private static final Map<String, String> TRIAL = Map.of("NoOfUsers", "1", "NoOfDevices", "200", "Project_Management", "true", "Edition", "Enterprise");

	@BeforeAll
	static void boot() throws Exception {
		// State created here and by each test carries over to the next, which the ordering relies
		// on.
		TestHost.boot();
	}

	@BeforeEach
	void orgAdminInDesk1() {
		// Binds desk 1 and user 2 to the thread before each test, which also undoes test 5
		// rebinding desk 2.
		MDHThreadLocal.setThreadLocal(1L, 2L);
	}

	private static Row desk(long id) throws Exception {
		// Read fresh from the database, so LICENSE_COMPONENT_NAME shows what the licence read
		// wrote to the row.
		return DataAccess.get("HelpDeskDetails", eq("HelpDeskDetails", "ID", id)).getFirstRow("HelpDeskDetails");
	}

	private static String status(long id) {
		return MDHSettings.getInstance().getHelpdeskStatus(id);
	}

	private static void assertTrial(JSONObject details) {
		// The key is the failure message, so a mismatch names the property.
		TRIAL.forEach((key, value) -> assertEquals(value, details.get(key), key));
	}

	@Test
	@Order(1)
	void firstUseReadsTheRefusedLicenceAndExpiresTheThreadsDesk() throws Exception {
		// Checked before the first getInstance: desk 1 is still in production until the licence is
		// read.
		assertEquals("Production", status(1L));
		MDHLicense license = MDHLicense.getInstance();
		// Only the thread's desk 1 is expired, and its component name becomes
		// NO_LICENSE_ALLOCATED_1.
		assertEquals("License expired", status(1L));
		assertEquals("NO_LICENSE_ALLOCATED_1", desk(1L).get("LICENSE_COMPONENT_NAME"));
		// Desk 2 was not on the thread, so it keeps its status.
		assertEquals("Production", status(2L));
		// Null right after the read; test 2 sees Enterprise only once getLicenseProperties has
		// run.
		assertNull(license.getLicenseType());
		assertFalse(license.IsSasBuild());
		assertFalse(MDHLicense.isMSPLicense());
		assertTrue(license.isLocalizationSupported());
	}

	@Test
	@Order(2)
	void theCurrentDeskGetsTheTrialPropertiesAndNoModule() {
		MDHLicense license = MDHLicense.getInstance();
		// The instance from test 1 now answers with the trial map for the thread's desk.
		assertEquals(TRIAL, license.getLicenseProperties());
		assertEquals("Enterprise", license.getLicenseType());
		// Project_Management is true in the trial map, yet the module check still answers false.
		assertFalse(license.checkModuleInLicense("Project_Management"));
		// With nothing licensed, the list holds a single empty object.
		assertEquals("{\"license_details\":[{}]}", license.getAvailableLicense().toString());
		assertNull(MDHLicense.getLicCategProps("ServiceDesk"));
		assertNull(MDHLicense.getLicCategProps(" "));
	}

	@Test
	@Order(3)
	void licenceDetailsAreTheTrialValuesWithTheDesksCounts() {
		// Set before the call and still set after it, so getLicenseDetails leaves the flag as it
		// found it.
		MDHThreadLocal.setUserSkipValidation(true);
		JSONObject details = MDHLicense.getInstance().getLicenseDetails("ServiceDesk", 1L);
		assertTrial(details);
		assertEquals(2, details.get("techCount"));
		assertEquals(0, details.get("assetCount"));
		assertTrue(MDHThreadLocal.skipUserValidation());
	}

	@Test
	@Order(4)
	void countsArePerDeskOfActiveTechniciansAndLiveAssets() throws Exception {
		MDHLicense license = MDHLicense.getInstance();
		// Desk 2: factech no longer active, and a disposed asset besides the one in use.
		DataObject portalUser = DataAccess.get("PortalUsers", eq("PortalUsers", "ID", 100000002L));
		Row row = portalUser.getFirstRow("PortalUsers");
		// An inactive portal user is not counted: desk 2 reports one technician below.
		row.set("STATUS", "INACTIVE");
		portalUser.updateRow(row);
		DataAccess.update(portalUser);
		addResource(100000005L, 100000002L);
		// Desk 1: an asset in use, and itrequester made a technician after the count was cached.
		assertEquals(2, license.getTechnicianCount(1L));
		// Desk 1's "In Use" state id, so the resource added next counts as a live asset of desk 1.
		Object inUse = DataAccess.get("ResourceState", eq("ResourceState", "HELPDESKID", 1L)
				.and(Column.getColumn("ResourceState", "DISPLAYSTATE"), "In Use", 0)).getFirstValue("ResourceState", "RESOURCESTATEID");
		addResource(5L, inUse);
		// User 4 already has an active desk-1 portal user row, so this technician row takes desk 1
		// from 2 to 3 technicians.
		add(row("PortalTechnicians", "ID", 3L, "USERID", 4L));

		JSONObject desk1 = license.getLicenseDetails("ServiceDesk", 1L);
		assertEquals(3, desk1.get("techCount"));
		assertEquals(1, desk1.get("assetCount"));
		// Asked under its NO_LICENSE_ALLOCATED_2 component name, desk 2 still gets the trial
		// values, and the disposed resource added above adds nothing to assetCount.
		JSONObject desk2 = license.getLicenseDetails("NO_LICENSE_ALLOCATED_2", 2L);
		assertTrial(desk2);
		assertEquals(1, desk2.get("techCount"));
		assertEquals(1, desk2.get("assetCount"));
		// A desk with no rows gives zero, not an error.
		assertEquals(0, license.getTechnicianCount(3L));
	}

	private static void addResource(long id, Object state) throws Exception {
		// Every added resource uses component 1; only the state passed in varies between the
		// calls.
		add(row("Resources", "RESOURCEID", id, "COMPONENTID", 1L, "RESOURCESTATEID", state));
	}

	@Test
	@Order(5)
	void theComponentLookupExpiresNonDefaultDesksAndRestoresASingleDesk() throws Exception {
		MDHLicense license = MDHLicense.getInstance();
		assertEquals("Production", status(2L));
		// Asking under the component name ServiceDesk_2 expires desk 2, although desk 2 is not on
		// the thread.
		assertTrial(license.getLicenseDetails("ServiceDesk_2", 2L));
		assertEquals("License expired", status(2L));

		// Read again with desk 2 in production on the thread: the lookup expires it.
		MDHSettings.getInstance().updateHelpdeskStatus(2L, "Production");
		MDHThreadLocal.setThreadLocal(2L, 2L);
		// A new instance with desk 2 on the thread repeats the first-use read, which expires the
		// thread's desk again.
		license = new MDHLicense();
		assertEquals("License expired", status(2L));
		assertEquals(TRIAL, license.getLicenseProperties());

		// Without a multi-desk setup an expired desk is put back into production.
		MDHSettings.getInstance().setMDHSetup(false);
		// The result is ignored; only the side effect on desk 2's status is checked.
		license.getLicenseProperties();
		assertEquals("Production", status(2L));
	}

	@Test
	@Order(6)
	void aSaasBuildReadsTypeAndNameFromLicenseKey() throws Exception {
		UpdateQuery build = new UpdateQueryImpl("GlobalConfig");
		build.setCriteria(eq("GlobalConfig", "PARAMETER", "IS_SAS_BUILD"));
		build.setUpdateColumn("PARAMVALUE", "TRUE");
		// The row is updated before the instance is built, so the new instance sees the flag.
		DataAccess.update(build);
		MDHLicense license = new MDHLicense();
		assertTrue(license.IsSasBuild());
		// No LicenseKey row: the code's defaults.
		assertEquals("Standard", license.getLicenseType());
		// Without a LicenseKey row there is no product name.
		assertNull(license.getProductName());
	}
}
