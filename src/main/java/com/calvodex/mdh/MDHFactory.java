/*
 * Creates, updates and deletes helpdesk portals on a shared schema in which many tables carry a
 * HELPDESKID column. Creating a portal inserts a HelpDeskDetails row and creates per-portal copies
 * of the tables in each mdh-<shortName>-data-dictionary.xml, named with a "_<id>" suffix. Then,
 * inside one transaction, it copies configuration rows from module XML files into the new portal
 * and writes per-portal XML copies under conf/<module>/dynamic_config_files/<id>. The fields
 * dynamicTableList and configurationXMLs carry state between these steps, so loadConfigurationXMLs
 * and createDynamicTables (or loadAllDynamicTables) must run before the steps that read them.
 * Deletion removes the portal's rows table by table, commits, and only then drops tables, columns
 * and files; the public operations report results through a DTObject status code and i18n key
 * instead of throwing.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Instance fields carry state from one step of a create or delete call to the next.
 * createDynamicTables only adds to dynamicTableList once the map exists, so an instance reused for
 * a second portal still holds the first portal's table names.
 */
public class MDHFactory {
  private static Logger out = Logger.getLogger(MDHFactory.class.getName());
  private String separator = File.separator;
  private String serverHome = System.getProperty("server.dir");
  /**
   * Resolves to <server.dir>/conf, the root for every module directory, archive file and dynamic
   * config directory used below; if the server.dir property is unset, string concatenation
   * produces a literal "null" prefix.
   */
  private String confFilePath =
      serverHome
          + separator
          + "conf";
  /**
   * Keys are suffixed table names such as "Foo_42" and values are the module whose conf directory
   * held the dictionary. LinkedHashMap keeps insertion order, which addDynamicTableEntries,
   * isDynamicTableExists and getModifiedInputSource iterate in. Stays null until
   * createDynamicTables or loadAllDynamicTables fills it.
   */
  private LinkedHashMap<String, String> dynamicTableList = null; // <DynamicTableName, ModuleName>
  /**
   * Module directory names under conf; their order sets the order in which dictionaries become
   * tables, configuration files are copied and dynamic config directories are cleaned.
   */
  private ArrayList<String> modules = new ArrayList<String>();
  /**
   * Names checked by isMickeyTable; the constructor fills the list.
   */
  private List<String> mickeyTables = new ArrayList<String>();
  /**
   * Maps a module name to a JSONArray of the configuration file names loadConfigurationXMLs chose
   * for one portal type. It is rebuilt on each loadConfigurationXMLs call and read by
   * createHelpDeskConfigurations and createMickeyClientListviews.
   */
  private JSONObject configurationXMLs = null;
  /**
   * Table and column names used when copying list-view configuration in
   * createMickeyClientListviews and when remapping ACColumnConfiguration rows in
   * parseHelpdeskData.
   */
  private static final String VIEWCONFIGURATION = "ViewConfiguration";
  private static final String VIEWNAME_NO = "VIEWNAME_NO";
  private static final String ACCOLUMNCONFIGURATION = "ACColumnConfiguration";
  private static final String HELPDESKID = "HELPDESKID";
  private static final String CONFIGNAME = "CONFIGNAME";
  private static final String ACCOLUMNCONFIGURATIONLIST = "ACColumnConfigurationList";
  private static final String NAME_NO = "NAME_NO";
  private static final String NAME = "NAME";
  private static final String WEBVIEWCONFIG = "WebViewConfig";
  private static final String FEATUREPARAMS = "FeatureParams";
  private static final String TEMPLATEVIEWPARAMS = "TemplateViewParams";
  private static final String SERVICEDESKTABLEVIEW = "ServiceDeskTableView";
  private static final String ACTABLEVIEWCONFIG = "ACTableViewConfig";
  private static final String VIEWNAME = "VIEWNAME";
  private static final String ACRENDERERCONFIGURATION = "ACRendererConfiguration";
  private static final String PARAMNAME = "PARAMNAME";
  private static final String FEATURENAME = "FEATURENAME";
  private static final String COLUMNALIAS = "COLUMNALIAS";
  private static final String COLUMNCONFIGLIST = "COLUMNCONFIGLIST";
  private static final String FEATUREVALUE = "FEATUREVALUE";
  private static final String TABLENAME = "TABLENAME";
  public static final String DYNAMIC_CONFIG_FILES = "dynamic_config_files";

  /**
   * The module order set here is the processing order for every module loop. The mickeyTables
   * entries send those tables through the Mickey rules in parseHelpdeskData.
   */
  public MDHFactory() throws Exception {
    this.modules.add("Asset");
    this.modules.add("CMDB");
    this.modules.add("Helpdesk");
    this.modules.add("ServiceDesk_Client");

    // table names which are not modeled into MDH
    this.mickeyTables.add("SelectQuery");
    this.mickeyTables.add("SelectTable");
    this.mickeyTables.add("JoinTable");
    this.mickeyTables.add("Criteria");
    this.mickeyTables.add("SelectColumn");
    this.mickeyTables.add("JoinColumns");
    this.mickeyTables.add("RelationalCriteria");
  }

  /**
   * Expects portal_details.portal with name, description, type (a string that itself holds JSON
   * with an id), a non-empty owners array whose first entry has an id, and optional
   * license_details with a name. Returns status 200 with sdp.common.success. Otherwise it returns
   * the MDHException code and message, or 11001 for any other failure, after undoing what was
   * written.
   */
  public DTObject addNewHelpDesk(JSONObject portal_details) {
    DTObject dto = new DTObject();
    TransactionManager txnMgr = null;
    Long helpdeskID = null;
    String shortName = null;
    Long backgroundPortalId = null;
    // Read before any change, so the catch blocks can turn the MDH setup flag back off and the
    // finally block can tell whether this call turned it on.
    Boolean isOldSetupMDH = MDHSettings.getInstance().isMDHSetup();
    try {
      JSONObject portal = portal_details.getJSONObject("portal");
      String portalName = portal.getString("name");
      String description = portal.getString("description");
      // The type arrives as a string holding JSON, so it is parsed again to read its id.
      JSONObject portal_type = new JSONObject(portal.getString("type"));
      // Only the first owner is kept. ownersArray is sent to the owner API, and ownerList feeds
      // the project-role and queue assignments.
      JSONArray ownersArray = new JSONArray().put(portal.getJSONArray("owners").getJSONObject(0));
      JSONObject license_details = portal.optJSONObject("license_details");
      Long statusId = MDHSettings.getInstance().getPortalStatusId("New");
      Long typeId = portal_type.getLong("id");
      shortName = MDHSettings.getInstance().getPortalShortName(typeId);
      // Portals of the "it" type are refused with code 11000 before any row is written.
      if ("it".equals(shortName)) {
        throw new MDHException("mdh.it.instance.create", 11000);
      }
      // Fills configurationXMLs for this portal type; createMickeyClientListviews and
      // createHelpDeskConfigurations read the file list later.
      loadConfigurationXMLs(shortName);
      ArrayList<Long> ownerList = new ArrayList<Long>();
      ownerList.add(ownersArray.getJSONObject(0).getLong("id"));
      DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
      Row rowObj = new Row("HelpDeskDetails");
      rowObj.set("NAME", portalName);
      rowObj.set("DISPLAYNAME", portalName);
      rowObj.set("STATUSID", statusId);
      rowObj.set("TYPEID", typeId);
      rowObj.set("IS_ALLUSER_AS_REQUESTER", null);
      rowObj.set("DESCRIPTION", description);
      dObject.addRow(rowObj);
      // fillGeneratedValues gives the unsaved row its ID, so the id is known for the cache and the
      // licence name before the row is added.
      dObject = PersistenceUtil.getPurePersistenceLite().fillGeneratedValues(dObject);
      // Adding the first extra portal turns MDH setup on here; both catch blocks turn it back off
      // when this call enabled it.
      if (isOldSetupMDH == false) {
        MDHSettings.getInstance().setMDHSetup(true);
      }
      helpdeskID = (Long) dObject.getFirstRow("HelpDeskDetails").get("ID");
      // Registers the new id in a temporary cache entry that the finally block removes.
      MDHSettings.getInstance().addNewlyCreatedHelpdeskIdIntoCache(helpdeskID);
      // Without license_details the name is built from the id; for example, id 42 gives
      // "NO_LICENSE_ALLOCATED_42".
      String licenseName =
          (license_details == null)
              ? ("NO_LICENSE_ALLOCATED_" + helpdeskID)
              : license_details.getString("name");
      rowObj = dObject.getFirstRow("HelpDeskDetails");
      rowObj.set("LICENSE_COMPONENT_NAME", licenseName);
      dObject.updateRow(rowObj);
      // This add runs before the transaction below begins, so the catch blocks also delete the row
      // through revertNewlyCreatedHelpdeskEntries.
      dObject = PersistenceUtil.getPersistence().add(dObject);
      portal.put("id", helpdeskID);
      // The caller's thread-local portal is saved here and restored in finally; the thread-local
      // value is switched to the new id for the steps below.
      backgroundPortalId = MDHThreadLocal.getHelpdesk();
      MDHThreadLocal.setHelpdeskId(helpdeskID);
      MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
      // Tables from the portal type's dictionary are created first and the "common" dictionary
      // second. In createDynamicTables, a foreign key in a common table can therefore point at a
      // type-specific copy, but not the other way round.
      this.createDynamicTables(helpdeskID, shortName);
      this.createDynamicTables(helpdeskID, "common");

      // This start number is used by updateSDSeqGenState and by parseHelpdeskData, which sets
      // CUSTOMPOID on Asset PurchaseConfigValue rows to it.
      Long startSequenceNumber = MDHSettings.getInstance().getNewStartSequence(helpdeskID, null, null);
      if (dObject.containsTable("HelpDeskDetails")) {
        this.updateSDSeqGenState(helpdeskID, startSequenceNumber);

        // Removes directories left under this id by an earlier portal, so getDynamicConfigFile
        // starts from empty directories.
        for (String module : this.modules) {
          this.deleteDirectory(
              this.confFilePath
                  + this.separator
                  + module
                  + this.separator
                  + DYNAMIC_CONFIG_FILES
                  + this.separator
                  + helpdeskID);
        }
        // All steps from here to the commit share one transaction with a 900-second timeout; the
        // finally block sets the timeout back to 300 for later transactions on this manager.
        txnMgr = DataAccess.getTransactionManager();
        txnMgr.setTransactionTimeout(900);
        txnMgr.begin();
        this.updateLuceneIndexTableList(helpdeskID);
        // Must run before createHelpDeskConfigurations. List copies named "<name>_HD_<id>" are
        // saved here, and parseHelpdeskData later looks them up by that name for
        // ACColumnConfiguration rows; if a copy is missing, CONFIGNAME becomes 0.
        this.createMickeyClientListviews(helpdeskID);
        // DynamicTables rows are added before createArchiveConfigFile, which looks them up by
        // DYNAMIC_TABLE_ID.
        this.addDynamicTableEntries();
        this.createHelpDeskConfigurations(helpdeskID, shortName, startSequenceNumber);
        this.associateProjectRoleForUser(ownerList);
        this.addPortalDepartmentEntries(helpdeskID);
        this.associateSiteConfigurationsToHelpdesk(helpdeskID);
        JSONObject jObj = new JSONObject();
        // The payload marks the portal as new with status "New" and sends the single kept owner.
        jObj.put("helpdeskid", helpdeskID).put("owners", ownersArray).put("is_new_helpdesk", true).put("status", "New");
        // Owners are associated through the orguser API inside the same transaction. A FAILED
        // final status logs the API messages and throws code 11020, which rolls back and reverts
        // the portal.
        APIRequest apiReq =
            CommonAPIUtil.invokeAPICall(
                "orguser",
                null,
                EntityOperation.UPDATE,
                new JSONObject("{associate_owners:" + jObj + "}"),
                null,
                "associate_owners",
                null,
                false,
                true,
                false,
                MDHThreadLocal.getUserId(),
                true,
                null);
        if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
          out.log(
              Level.INFO,
              "Error while associating helpdesk owner :"
                  + ((EntityMessages) apiReq
                      .er
                      .getMessages()
                      .get(0))
                      .getMessagesJSON(null, false)
                      .optJSONArray("messages"));
          throw new MDHException(
              "sdp.api.user.associate.helpdesk.owner", 11020);
        }
        // addNewHelpDesk passes a list with one owner, so each QueueDefinition row yields one
        // Queue_Technician row.
        this.addSupportGroupsEntries(ownerList);
        this.createArchiveConfigFile(helpdeskID, shortName);
        txnMgr.commit();
        dto.statusCode = 200;
        dto.i18nKey = "sdp.common.success"; // No I18N
      }
    } catch (MDHException ve) {
      ve.printStackTrace();
      dto.statusCode = ve.getErrorCode();
      dto.i18nKey = ve.getMessage();
      try {
        if (txnMgr != null) {
          txnMgr.rollback();
        }
        this.revertNewlyCreatedHelpdeskEntries(helpdeskID);
        if (isOldSetupMDH == false) {
          MDHSettings.getInstance().setMDHSetup(false);
        }
      } catch (Exception ex) {
        out.log(Level.INFO, "Error while creating new servicedesk instance : " + ex.getMessage());
      }
    } catch (Exception e) {
      e.printStackTrace();
      dto.statusCode = 11001;
      dto.i18nKey = "mdh.instance.create.operation.error";
      try {
        if (txnMgr != null) {
          txnMgr.rollback();
        }
        this.revertNewlyCreatedHelpdeskEntries(helpdeskID);
        if (isOldSetupMDH == false) {
          MDHSettings.getInstance().setMDHSetup(false);
        }
      } catch (Exception ex) {
    	  ex.printStackTrace();
        out.log(Level.INFO, "Error while creating new servicedesk instance.");
      }
    } finally {
      // Runs on success and on failure: clears the temporary id, reloads portal caches, leaves
      // creation mode and restores the caller's thread-local portal.
      try {
        // drop the temporary cache entry of the newly created helpdesk
        MDHSettings.getInstance().removeNewlyCreatedHelpdeskIdFromCache();
        // reload all helpdesk related cache
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
        MDHSettings.getInstance().removeHelpDeskCreationMode();
        MDHThreadLocal.setHelpdeskId(backgroundPortalId);
        // When this call turned MDH setup on, the cached roles of each SDAdmin of the saved
        // portal, looked up by its absolute value, are evicted from the role LRU cache.
        if ((isOldSetupMDH == false) && MDHSettings.getInstance().isMDHSetup()) {
          Map<Long, Long> orgAdmins = this.getSDAdminList(Math.abs(backgroundPortalId));
          for (Long userId : orgAdmins.values()) {
            MDHUsers.getInstance().removeUserRolesFromLRU(userId, Math.abs(backgroundPortalId));
          }
        }
        if (dto.statusCode == 200) {
          out.log(Level.INFO, "Helpdesk created successfully"); // No-i18N
        }
      } catch (Exception e) {
    	  e.printStackTrace();
      }
      try {
        if (txnMgr != null) {
          txnMgr.setTransactionTimeout(300);
        }
      } catch (Exception e) {
    	  e.printStackTrace();
      }
    }
    return dto;
  }

  /**
   * Undoes a failed creation. helpdeskID is null when the failure came before the row got its id;
   * then only tables and files are handled. Creation mode is switched on for the deletes and off
   * again afterwards.
   */
  private void revertNewlyCreatedHelpdeskEntries(Long helpdeskID) throws Exception {
    MDHSettings.getInstance().enableHelpDeskCreationMode(helpdeskID);
    if(helpdeskID != null) {
      PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL)); // No i18n
      PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL)); // No i18n
    }
    // Drops the tables in dynamicTableList, which holds each name createDynamicTables registered.
    this.removeDynamicTables();
    MDHSettings.getInstance().removeHelpDeskCreationMode();
    // With id 42 this is conf/SDPArchive_Dynamic_42.xml.
    String filePath = confFilePath + separator + "SDPArchive_Dynamic_" + helpdeskID + ".xml";// No I18N
    File archiveXML = new File(filePath);
    if(archiveXML.exists()) {
      archiveXML.delete();
    }
    else {
      out.log(Level.INFO, archiveXML.getName() + " file doesn't exists ---> " + filePath);
    }
    // For each module the portal's directory is removed first, then the shared
    // dynamic_config_files directory. deleteDirectory removes only plain files and empty
    // subdirectories, so the shared directory stays while other portals' populated subdirectories
    // are inside it.
    for (String module : this.modules) {
      this.deleteDirectory(this.confFilePath + this.separator + module + this.separator + DYNAMIC_CONFIG_FILES +
                                                                                                this.separator + helpdeskID);
      this.deleteDirectory(this.confFilePath + this.separator + module + this.separator + DYNAMIC_CONFIG_FILES);
    }
  }

  /**
   * Creates and fills the archive file only when it is missing; if it already exists, the method
   * returns without calling updateArchiveConfiguration. Any failure is rethrown as a plain
   * Exception naming the path.
   */
  private void createArchiveConfigFile(Long helpdeskID, String shortName) throws Exception {
    String filePath = confFilePath + separator + "SDPArchive_Dynamic_" + helpdeskID + ".xml";// No I18N
    try {
      File file = new File(filePath);
      if (!file.exists()) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // The new document holds only an <SDPArchive> root with a line break; addArchiceTableToXML
        // appends to that root.
        Document doc = docBuilder.newDocument();
        Text lineBreak = doc.createTextNode("\n");
        Element rootElement = doc.createElement("SDPArchive");// No I18N
        rootElement.appendChild(lineBreak);
        doc.appendChild(rootElement);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(file);
        transformer.transform(source, result);
        this.updateArchiveConfiguration(helpdeskID, shortName);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception("Error while creating " + filePath + "file.");
    }
  }

  /**
   * Reads conf/Helpdesk/mdh-<shortName>-sample-entries.xml. For each ServiceMetaTable row with
   * IS_ARCHIVE_TABLE true, it finds the DynamicTables row whose DYNAMIC_TABLE_ID equals the row's
   * TABLE_ID and adds one archive entry for that table. A missing sample file adds nothing.
   */
  private void updateArchiveConfiguration(Long helpdeskID, String shortName) throws Exception {
    try {
      String configFilePath =
          confFilePath + separator + "Helpdesk" + separator + "mdh-" + shortName + "-sample-entries.xml";// No i18N
      if (new File(configFilePath).exists()) {
        DataObject dObject = Xml2DoConverter.transform(configFilePath);
        if (dObject.containsTable("ServiceMetaTable")) {
          Row rowObj = null;
          Criteria cri =
              new Criteria(
                  Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), true, QueryConstants.EQUAL);
          String sourceTable = null;
          String targetTable = null;
          // The iterator is taken before cri and rowObj are reused inside the loop, so reassigning
          // them does not change what is iterated.
          Iterator it = dObject.getRows("ServiceMetaTable", cri);
          while (it.hasNext()) {
            rowObj = (Row) it.next();
            cri =
                new Criteria(
                    Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"),
                    rowObj.get("TABLE_ID"),
                    QueryConstants.EQUAL);
            rowObj =
                PersistenceUtil.getPurePersistenceLite()
                    .get("DynamicTables", cri)
                    .getFirstRow("DynamicTables");// No i18N
            if (rowObj != null) {
              targetTable = ((String) rowObj.get("TABLENAME"));
              // sourceTable drops everything up to the first underscore; for example,
              // "Arc_Orders_42" gives "Orders_42".
              sourceTable = targetTable.substring(targetTable.indexOf("_") + 1, targetTable.length());
              this.addArchiceTableToXML(targetTable, sourceTable, helpdeskID);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception("Error while updating Archive configuration to file.");
    }
  }

  /**
   * Uses as a template the archiveTable element of conf/SDPArchive.xml whose targetArchiveTable is
   * "Arc_ServiceCatalog_Fields" (case ignored). A deep copy is appended to the portal's archive
   * file, with the target renamed and the table references pointed at sourceTable. Null names
   * return early, and when no template is found the portal file is left unchanged. Each failure,
   * including a missing file, surfaces as MDHException.
   */
  private void addArchiceTableToXML(String targetTable, String sourceTable, Long helpdeskID) throws Exception {
    try {
      String fileName = confFilePath + separator + "SDPArchive.xml";
      File file = new File(fileName);
      if(sourceTable == null || targetTable == null) {
        return;
      }
      if(!file.exists()) {
        throw new Exception("File not found : " + fileName);
      }

      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      docBuilderFactory.setIgnoringElementContentWhitespace(true);
      docBuilderFactory.setIgnoringComments(true);
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse(file);
      if(doc != null) {
        NodeList nl = doc.getElementsByTagName("archiveTable");
        Node sNode = null;
        for(int i=0; i < nl.getLength(); i++) {
          Node n = nl.item(i);
          NamedNodeMap nm = n.getAttributes();
          if(nm != null) {
            Node ni = nm.getNamedItem("targetArchiveTable");
            if (ni.getNodeValue().equalsIgnoreCase("Arc_ServiceCatalog_Fields")) {
              sNode = n;
              break;
            }
          }
        }

        if(sNode != null) {
          fileName = confFilePath + separator + "SDPArchive_Dynamic_" + helpdeskID + ".xml";// No I18N
          file = new File(fileName);
          if(!file.exists()) {
            throw new Exception("File not found : " + fileName);
          }
          else {
            doc = docBuilder.parse(file);
            if(doc != null) {
              Node tNode = doc.getElementsByTagName("SDPArchive").item(0);
              // importNode copies the template into this document, since a DOM node can only be
              // appended to the document that owns it.
              Node n = doc.importNode(sNode, true);// No I18N
              NamedNodeMap nm = n.getAttributes();
              Node cn = nm.getNamedItem("targetArchiveTable");
              cn.setNodeValue(targetTable);
              tNode.appendChild(n);

              // getElementsByTagName returns elements in document order and the copy was appended
              // last. Provided the template contains each element, the last SelectTable,
              // BaseArchiveCriteria, JoinTable and CriteriaMainSelectColumn belong to the copy,
              // and entries added for earlier tables keep their values.
              NodeList selectNodes = doc.getElementsByTagName("SelectTable");
              Node sN = selectNodes.item(selectNodes.getLength() - 1);
              sN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
              sN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);

              NodeList bacNodes = doc.getElementsByTagName("BaseArchiveCriteria");
              Node bN = bacNodes.item(bacNodes.getLength() - 1);
              bN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);

              NodeList joinNodes = doc.getElementsByTagName("JoinTable");
              Node jN = joinNodes.item(joinNodes.getLength() - 1);
              jN.getAttributes().getNamedItem("baseTableAlias").setNodeValue(sourceTable);
              jN.getAttributes().getNamedItem("baseTableName").setNodeValue(sourceTable);

              NodeList cmsNodes = doc.getElementsByTagName("CriteriaMainSelectColumn");
              Node cN = cmsNodes.item(cmsNodes.getLength() - 1);
              cN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
              cN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);

              // The edited document overwrites the portal's archive file.
              Source s = new DOMSource(doc);
              Result result = new StreamResult(file);
              Transformer t = TransformerFactory.newInstance().newTransformer();
              t.transform(s, result);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new MDHException("Error while adding archive tables to XML file.");
    }
  }

  /**
   * Chooses, per module, the configuration files to copy into a new portal of type shortName.
   * Candidates are the ConfFile rows registered to the module, minus files already tied to a
   * portal; files named mdh-it*, files on the module's ignore list and files absent from
   * conf/<module> are dropped. Every file in conf/<module> whose name starts with
   * "mdh-<shortName>" is then added, except that type's data dictionary. If the result lacks any
   * of the three joined tables, configurationXMLs stays empty.
   */
  private void loadConfigurationXMLs(String shortName) throws Exception {
    this.configurationXMLs = new JSONObject();
    // These files are skipped even when registered: auth-conf.xml and auth-policy.xml for
    // Helpdesk, and menu.xml and CMDBMenus.xml for ServiceDesk_Client.
    Map<String, List<String>> ignoredXML = new HashMap<String, List<String>>();
    List<String> helpdeskIgnoredXMLs = new ArrayList<String>();
    helpdeskIgnoredXMLs.add("auth-conf.xml");
    helpdeskIgnoredXMLs.add("auth-policy.xml");
    List<String> sdClientIgnoredXMLs = new ArrayList<String>();
    sdClientIgnoredXMLs.add("menu.xml");
    sdClientIgnoredXMLs.add("CMDBMenus.xml");
    ignoredXML.put("Helpdesk", helpdeskIgnoredXMLs);
    ignoredXML.put("ServiceDesk_Client", sdClientIgnoredXMLs);
    SelectQuery query = new SelectQueryImpl(Table.getTable("Module"));
    query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
    query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));
    query.addSelectColumn(Column.getColumn("Module", "MODULEORDER"));
    query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
    query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));
    query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
    query.addSelectColumn(Column.getColumn("ConfFile", "URL"));

    Join joinObj =
        new Join(
            "Module",
            "ConfFileToModule",
            new String[] {"MODULE_ID"},
            new String[] {"MODULE_ID"},
            Join.LEFT_JOIN); // No I18N
    query.addJoin(joinObj);
    joinObj =
        new Join(
            "ConfFileToModule",
            "ConfFile",
            new String[] {"FILEID"},
            new String[] {"FILEID"},
            Join.LEFT_JOIN); // No I18N
    query.addJoin(joinObj);

    // The derived column lists every CONFFILEID in ConfFileToHelpdesk, so files generated for
    // existing portals are excluded and only base files remain.
    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
    subQuery.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));
    DerivedColumn derivedColumn = new DerivedColumn("CONFFILEID", subQuery); // No I18N

    Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), this.modules.toArray(), 8);
    cri =
        cri.and(
            Column.getColumn("ConfFile", "FILEID"),
            derivedColumn,
            QueryConstants.NOT_IN);
    query.setCriteria(cri);

    query.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
    query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"), true));
    DataObject confDO = PersistenceUtil.getPurePersistenceLite().get(query);
    if ((confDO.containsTable("Module"))
        && (confDO.containsTable("ConfFileToModule"))
        && (confDO.containsTable("ConfFile"))) {
      Row rowObj = null;
      Long moduleID = null;
      String moduleName = null;
      Long fileID = null;
      String url = null;
      File file = null;
      String fileName = null;
      JSONArray xmlArray = null;
      Iterator it = confDO.getRows("Module");
      while (it.hasNext()) {
        xmlArray = new JSONArray();
        rowObj = (Row) it.next();
        moduleID = (Long) rowObj.get("MODULE_ID");
        moduleName = ((String) rowObj.get("MODULENAME"));
        cri =
            new Criteria(
                Column.getColumn("ConfFileToModule", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
        Iterator it1 = confDO.getRows("ConfFileToModule", cri);
        while (it1.hasNext()) {
          rowObj = (Row) it1.next();
          fileID = (Long) rowObj.get("FILEID");
          cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileID, QueryConstants.EQUAL);
          Iterator it2 = confDO.getRows("ConfFile", cri);
          while (it2.hasNext()) {
            rowObj = (Row) it2.next();
            url = ((String) rowObj.get("URL"));
            file = new File(url);
            fileName = file.getName();
            // The test reduces to: the name does not start with "mdh-it" and is not on this
            // module's ignore list; a module without a list ignores nothing.
            if (!fileName.startsWith("mdh-it")
                && ((ignoredXML.containsKey(moduleName) == false)
                    || ((ignoredXML.containsKey(moduleName) && ignoredXML.get(moduleName).contains(fileName) == false)))) {
              // The directory in the stored URL is not used; only the file name is looked up under
              // conf/<module>.
              file = new File(this.confFilePath + this.separator + moduleName + this.separator + fileName);
              if ((file != null) && (file.exists())) {
                xmlArray.put(fileName);
              }
            }
          }
        }
        File dir = new File(this.confFilePath + this.separator + moduleName);
        if ((dir != null) && (dir.exists()) && (dir.isDirectory())) {
          File[] listFiles = dir.listFiles();
          for (File f : listFiles) {
            fileName = f.getName();
            // With shortName "hr", mdh-hr-sample-entries.xml is added but
            // mdh-hr-data-dictionary.xml is not, because createDynamicTables reads the dictionary
            // separately.
            if (((fileName.equals("mdh-" + shortName + "-data-dictionary.xml")) == false)
                && fileName.startsWith("mdh-" + shortName)) {
              xmlArray.put(fileName);
            }
          }
        }
        this.configurationXMLs.put(moduleName, xmlArray);
      }
    }
  }

  /**
   * Removes <server.dir>/ZIA/dataset/customized-emailapproval-<id>.csv if present, without
   * checking the result of delete. deleteHelpdesk calls it after its commit.
   */
  public void deleteZiaApprovalData(Long helpdeskID) throws Exception
  {
    String customFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset"+ File.separator + "customized-emailapproval-" + helpdeskID + ".csv"; //No I18N
    File customFile = new File(customFilePath);
    if(customFile.exists()) {
      customFile.delete();
    }
  }

  /**
   * For each module in modules order, each chosen file gets a target path under
   * dynamic_config_files/<id> and is copied with persistence enabled. Each name in modules needs
   * an entry in configurationXMLs, because getJSONArray throws JSONException for a missing key; a
   * null configurationXMLs skips the loop.
   */
  private void createHelpDeskConfigurations(Long helpdeskID, String shortName, Long startSequenceNumber) throws Exception {
    if (this.configurationXMLs != null) {
      JSONArray xmlArray = null;
      String fileName = null;
      File newFile = null;
      for (String moduleName : this.modules) {
        xmlArray = this.configurationXMLs.getJSONArray(moduleName);
        for (int i = 0; i < xmlArray.length(); i++) {
          fileName = xmlArray.getString(i);
          newFile = this.getDynamicConfigFile(helpdeskID, new File (this.confFilePath + this.separator + moduleName + this.separator + fileName));
          this.parseHelpdeskConfigurations(helpdeskID, moduleName, fileName, newFile, startSequenceNumber, false);
        }
      }
    }
    out.log(Level.INFO, "Thread name ---> " + Thread.currentThread().getName());
  }

  /**
   * Variant for an already registered portal. It finds the ConfFile row of the portal's existing
   * copy, reuses its stored patterns and rewrites the XML, but adds no rows and does not register
   * the file in conf-files.xml.
   */
  public void parseHelpdeskConfigurations(
      Long newHelpdeskId,
      String module,
      String fileName,
      File newFile,
      Long startSequenceNumber)
      throws Exception {
    parseHelpdeskConfigurations(newHelpdeskId, module, fileName, newFile, startSequenceNumber, true);
  }

  /**
   * Reads conf/<module>/<fileName>, keeps the rows that belong to the new portal (via
   * parseHelpdeskData), adds the file bookkeeping rows and writes the kept rows to newFile with
   * unique-value patterns. With isCalledFromPPM false it also persists the rows and registers
   * newFile; with true it only rewrites newFile.
   */
  private void parseHelpdeskConfigurations(
      Long newHelpdeskId,
      String module,
      String fileName,
      File newFile,
      Long startSequenceNumber,
      boolean isCalledFromPPM)
      throws Exception {
    File file = new File(this.confFilePath + this.separator + module + this.separator + fileName);
    URL url = file.toURI().toURL();
    DataObject dObject = null;
    Long confFileID = null;
    if (isCalledFromPPM == false) {
      // When the XML names any table that has a portal copy, elements are renamed to the copy
      // names first, so the rows load into the "_<id>" tables.
      if (this.isDynamicTableExists(file, newHelpdeskId) == true) {
        dObject = Xml2DoConverter.transform(this.getModifiedInputSource(file, newHelpdeskId), url, true, null);
      } else {
        dObject = Xml2DoConverter.transform(url, true);
      }
    } else {
      // Criteria to get FILEID
      String criteriaString =
          "*/" + module + "/" + DYNAMIC_CONFIG_FILES + "/" + newHelpdeskId + "/" + fileName;// No I18N;
      DataObject dObj =
          MDHSettings.getInstance()
              .getAllHelpdeskData(
                  "ConfFile",
                  new Criteria(
                      Column.getColumn("ConfFile", "URL"), criteriaString, 2));// No I18N
      if (dObj.containsTable("ConfFile")) {
        confFileID = (Long) dObj.getFirstRow("ConfFile").get("FILEID");// No I18N
        // The stored pattern map of the existing file is passed to the transform.
        Map patterns = Xml2DoConverter.getPatternVsValue(confFileID);
        if (this.isDynamicTableExists(file, newHelpdeskId) == true) {
          dObject =
              Xml2DoConverter.transform(
                  this.getModifiedInputSource(file, newHelpdeskId), url, true, patterns);
        } else {
          dObject = Xml2DoConverter.transform(url, true, patterns);
        }
      }
    }
    // Names starting with "mdh-" mark portal-type files. parseHelpdeskData keeps their MDH rows,
    // and only tables with a HELPDESKID column are written back, without that column.
    boolean isHelpdeskSpecificConfigFile = Boolean.FALSE;
    if(fileName.startsWith("mdh-")) {
      isHelpdeskSpecificConfigFile = Boolean.TRUE;
    }
    DataObject helpdeskDO =
        this.parseHelpdeskData(dObject, newHelpdeskId, module, fileName, startSequenceNumber, isHelpdeskSpecificConfigFile);
    // An empty result writes no file and adds no rows.
    if (helpdeskDO.isEmpty() == false) {
      Row confFileRow = null;
      // The ConfFile row, taken from the source or newly created, gets the relative path
      // ConfUrlInfo gives for newFile, so it refers to the portal copy rather than the base file.
      if (helpdeskDO.containsTable("ConfFile")) {
        confFileRow = helpdeskDO.getFirstRow("ConfFile");// No i18N
        confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
        helpdeskDO.updateRow(confFileRow);
      } else {
        confFileRow = new Row("ConfFile");// No i18N
        confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
        helpdeskDO.addRow(confFileRow);
      }
      // This FILEID, as held by the unsaved row, links the ConfFileToHelpdesk, UVHValues and
      // ConfFileToModule rows to the same file when they are added together.
      Object tempConfFileID = confFileRow.get("FILEID");// No i18N
      Row confFileToHelpdeskRow = new Row("ConfFileToHelpdesk");// No i18N
      confFileToHelpdeskRow.set("CONFFILEID", tempConfFileID);
      confFileToHelpdeskRow.set("HELPDESKID", newHelpdeskId);
      helpdeskDO.addRow(confFileToHelpdeskRow);
      // Only UVHValues rows for tables that reached helpdeskDO are kept, and they are moved to the
      // new file.
      if (dObject.containsTable("UVHValues")) {
        Row uvhRow = null;
        String uvhTableName = null;
        Iterator it = dObject.getRows("UVHValues");// No i18N
        while (it.hasNext()) {
          uvhRow = (Row) it.next();
          uvhTableName = ((String) uvhRow.get("TABLE_NAME"));
          if (helpdeskDO.containsTable(uvhTableName)) {
            uvhRow.set("FILEID", tempConfFileID);// No i18N
            helpdeskDO.addRow(uvhRow);
          }
        }
      }
      // A ConfFileToModule row is added only when the source has none and the module has an id.
      if (dObject.containsTable("ConfFileToModule") == false) {
        Long moduleId = PersistenceInitializer.getModuleId(module);
        if (moduleId != null) {
          Row rowObj = new Row("ConfFileToModule");
          rowObj.set("FILEID", tempConfFileID);
          rowObj.set("MODULE_ID", moduleId);
          helpdeskDO.addRow(rowObj);
        }
      }
      // After the add, confFileID is read from the saved ConfFile row; on the PPM path it is the
      // id found by URL.
      if (isCalledFromPPM == false) {
        helpdeskDO = PersistenceUtil.getPersistence().add(helpdeskDO);
        confFileID =
            (Long)
                helpdeskDO
                    .getFirstRow("ConfFile")
                    .get("FILEID");// No i18N
      }
      // Starts from the file's stored unique-value map and adds one entry per UVHValues row, keyed
      // "TABLE_NAME:COLUMN_NAME:GENVALUES" with PATTERN as the value; the map is passed with the
      // rows to Do2XmlConverter.
      Map uvhMap = Do2XmlConverter.getUVHMap(confFileID);
      DataObject dummyDO = PersistenceUtil.getPersistence().constructDataObject();
      Row rowObj = null;
      Iterator it = helpdeskDO.getRows("UVHValues");
      while (it.hasNext()) {
        rowObj = (Row) it.next();
        uvhMap.put(
            (rowObj.get("TABLE_NAME"))
                + ":"
                + (rowObj.get("COLUMN_NAME"))
                + ":"
                + (rowObj.get("GENVALUES")),
            rowObj.get("PATTERN"));
      }
      List<String> tables = helpdeskDO.getTableNames();
      Row tempRow = null;
      TableDefinition tableDef = null;
      List<String> columnList = null;
      // File bookkeeping tables are left out of the written XML; rows of the other tables are
      // copied into dummyDO.
      for (String tableName : tables) {
        if (("UVHValues".equals(tableName) == false)
            && ("ConfFile".equals(tableName) == false)
            && ("ConfFileToModule".equals(tableName) == false)
            && ("ConfFileToHelpdesk".equals(tableName) == false)) {
          it = helpdeskDO.getRows(tableName);
          while (it.hasNext()) {
            rowObj = (Row) it.next();
            // For mdh- files, a table without HELPDESKID is not written at all; for the other
            // tables a fresh row takes every column except HELPDESKID.
            if(isHelpdeskSpecificConfigFile) {
              tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
              if (tableDef.hasColumn("HELPDESKID")) {
                columnList = tableDef.getColumnNames();
                tempRow = new Row(tableName);
                for(String columnName : columnList) {
                  if("HELPDESKID".equals(columnName) == false) {
                    tempRow.set(columnName, rowObj.get(columnName));
                  }
                }
                dummyDO.addRow(tempRow);
              }
            }
            else {
              dummyDO.addRow(rowObj);
            }
          }
        }
      }
      // newFile is written in full with the collected rows and patterns.
      Do2XmlConverter.transform(dummyDO, newFile.getAbsolutePath(), false, uvhMap, false);
      // Registers the file in the conf-files.xml of its own directory.
      if (isCalledFromPPM == false) {
        this.addToConfFileXmlEntry(newFile);
      }
    }
  }

  /**
   * Filters and rewrites the rows of one configuration file for the new portal and returns them in
   * a new data object; dObject itself is also changed. A null dObject gives an empty result. MDH
   * and Mickey tables follow the rules below; of the other tables, only Helpdesk
   * ACColumnConfiguration rows and BaseElement rows of mdh- files are kept.
   */
  private DataObject parseHelpdeskData(
      DataObject dObject,
      Long newHelpdeskId,
      String module,
      String fileName,
      Long startSequenceNumber, boolean isHelpdeskSpecificConfigFile)
      throws Exception {
    out.log(Level.INFO, "Inside of parseHelpdeskData --> newHelpdeskId : " + newHelpdeskId +
                                                                    "; module : " + module +
                                                                    "; fileName : " + fileName +
                                                                    "; startSequenceNumber : " + startSequenceNumber +
                                                                    "; isHelpdeskSpecificConfigFile : " + isHelpdeskSpecificConfigFile);
    DataObject helpdeskDO = PersistenceUtil.getPersistence().constructDataObject();
    if (dObject != null) {
      // Generated values are filled across the whole source object first, so references between
      // its rows, such as RuleDefinition.RULEID used for notifications, hold assigned values.
      dObject = DataAccess.fillGeneratedValues(dObject);
      Row rowObj = null;
      Map<String, String> autoPopulateDateColumnDetails =
          MDHSettings.getInstance().getAutoPopulateDateColumnDetails();
      boolean isNullable = Boolean.FALSE;
      for (Object tempTableName : dObject.getTableNames()) {
        String tableName = tempTableName.toString();
        if (MDHSettings.getInstance().isMDHTable(tableName)
            || this.isMickeyTable(tableName)) { // MDH Table or Mickey Table
          if (MDHSettings.getInstance()
              .isDirectMDHTable(tableName)) { // For Direct MDHTable
            // With a non-nullable HELPDESKID, every row is kept and given the new id. With a
            // nullable column, rows whose HELPDESKID is null are skipped unless the file is an
            // mdh- file; the kept rows take the new id.
            isNullable =
                MetaDataUtil.getTableDefinitionByName(tableName)
                    .getColumnDefinitionByName(
                        "HELPDESKID")
                    .isNullable();
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              if (isNullable) {
                if ((rowObj.get("HELPDESKID") != null) || isHelpdeskSpecificConfigFile) { // insert non-empty values only
                  rowObj.set("HELPDESKID", newHelpdeskId);
                  helpdeskDO.addRow(rowObj);
                }
              } else {
                rowObj.set("HELPDESKID", newHelpdeskId);
                helpdeskDO.addRow(rowObj);
              }
              // The module-specific edits below run on each row of the table, including rows
              // skipped above.
              if ("Asset".equals(module)) {
                if ("PurchaseConfigValue".equals(tableName)) {
                  // CUSTOMPOID is set to the portal's start sequence number.
                  rowObj.set("CUSTOMPOID", startSequenceNumber);
                } else if ("ReportSubModules".equals(tableName)) {
                  // The name gets the suffix only when the portal has that table; for example,
                  // "Foo" becomes "Foo_42" when "Foo_42" is in dynamicTableList.
                  String temp_table_name = rowObj.get("TABLE_NAME") + "_" + newHelpdeskId;
                  if (this.dynamicTableList.containsKey(temp_table_name)) {
                    rowObj.set("TABLE_NAME", temp_table_name);
                  }
                }
              } else if ("CMDB".equals(module)) {
                // Only mdh- files rename CIType and DynamicTables rows to the portal's table copy.
                if (isHelpdeskSpecificConfigFile &&
                    (("CIType".equals(tableName)) || ("DynamicTables".equals(tableName)))) {
                  rowObj.set(TABLENAME, rowObj.get(TABLENAME) + "_" + newHelpdeskId);
                }
              } else if ("Helpdesk".equals(module)) {
                // Helpdesk rows of ReportSubModules get the suffix unconditionally, unlike the
                // Asset branch, which checks for the table first.
                if (("ColumnAliases".equals(tableName) == false) && ("DynamicTables".equals(tableName) == false)) {
                  if ("ReportSubModules".equals(tableName)) {
                    rowObj.set("TABLE_NAME", rowObj.get("TABLE_NAME") + "_" + newHelpdeskId);
                  } else if (("NotificationContent".equals(tableName)) && dObject.containsTable("RuleDefinition")) {
                    String notificationtype = ((String) rowObj.get("NOTIFICATIONTYPE"));
                    if (notificationtype.startsWith("BusinessRule_EMail_")
                        || notificationtype.startsWith("BusinessRule_SMS_")) {
                      String orderID =
                          notificationtype.substring(
                              notificationtype.lastIndexOf("_") + 1, notificationtype.length());
                      Criteria cri =
                          new Criteria(
                              Column.getColumn("RuleDefinition", "ORDERID"),
                              orderID,
                              QueryConstants.EQUAL);
                      Long ruleId =
                          (Long)
                              dObject
                                  .getRow("RuleDefinition", cri)
                                  .get("RULEID");// No i18N
                      rowObj.set(
                          "NOTIFICATIONTYPE",
                          notificationtype.substring(0, notificationtype.lastIndexOf("_") + 1)
                              + ruleId);
                    }
                  } else if (autoPopulateDateColumnDetails.containsKey(tableName)) {
                    // For tables listed by MDHSettings, the configured date column is set to the
                    // current time in milliseconds.
                    rowObj.set(autoPopulateDateColumnDetails.get(tableName), System.currentTimeMillis());
                  } else if ("Form_Customizer".equals(tableName)) {
                    // Rewrites udf names across the whole source object; it runs once for each
                    // Form_Customizer row.
                    this.replaceUdfValuesForForm(dObject);
                  }
                } else {
                  // ColumnAliases and DynamicTables rows point at the portal's table copies
                  // through the suffixed TABLENAME.
                  rowObj.set("TABLENAME", rowObj.get("TABLENAME") + "_" + newHelpdeskId);
                }
              }
            }
          } else if (this.isMickeyTable(tableName)) { // for Mickey Client Tables
            // The Mickey tables of CommonViews.xml in ServiceDesk_Client and of sample-entries.xml
            // in Helpdesk are not copied here.
            if ((("ServiceDesk_Client".equals(module)) && ("CommonViews.xml".equals(fileName)))
                || (("Helpdesk".equals(module)) && ("sample-entries.xml".equals(fileName)))) {
              continue;
            }
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              // Rows of ordinary files are kept unless isColumnHasCommonData finds a shared
              // parent; that method returns false for tables isMDHTable rejects, so such rows are
              // kept. mdh- files keep every row.
              if ((isHelpdeskSpecificConfigFile == false) // helpdesk specific files (mdh-*.xml) skip this check
                  && (this.isColumnHasCommonData(rowObj, dObject) == false)) {
                helpdeskDO.addRow(rowObj);
              }
              else if (isHelpdeskSpecificConfigFile) {
                helpdeskDO.addRow(rowObj);
              }
            }
          } else if (this.dynamicTableList.containsKey(tableName)) {
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              helpdeskDO.addRow(rowObj);
            }
          } else { // for MDH Table
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              // skip rows whose parent entry is common to all helpdesks
              if ((isHelpdeskSpecificConfigFile == false) && (this.isColumnHasCommonData(rowObj, dObject) == false)) {
                helpdeskDO.addRow(rowObj);
              }
              else if(isHelpdeskSpecificConfigFile) {
                helpdeskDO.addRow(rowObj);
              }
            }
          }
        } else { // for non-MDH Table
          if ("Helpdesk".equals(module) && ACCOLUMNCONFIGURATION.equals(tableName)) {
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              if (ACCOLUMNCONFIGURATION.equals(tableName)) {
                // CONFIGNAME is replaced by the NAME_NO of the list entry found through
                // "<CONFIGNAME>_HD_<id>". For example, "RequestView" with id 42 is looked up as
                // "RequestView_HD_42". When nothing is found, getIDFromParentTable returns 0.
                String viewName = rowObj.get(CONFIGNAME) + "_HD_" + newHelpdeskId;
                rowObj.set(CONFIGNAME,
                    this.getIDFromParentTable(ACCOLUMNCONFIGURATIONLIST, NAME, NAME_NO, viewName));
                helpdeskDO.addRow(rowObj);
              }
            }
          } else if (isHelpdeskSpecificConfigFile && "BaseElement".equals(tableName)) {
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              helpdeskDO.addRow(rowObj);
            }
          }
        }
      }
    }
    return helpdeskDO;
  }

  /**
   * Returns true when the file contains an element named after the base name of any portal table.
   * The base name is what precedes "_<id>" after split; for example, "Foo_42" split on "_42" gives
   * "Foo". With no dynamic tables it returns false without reading the file.
   */
  private boolean isDynamicTableExists(File file, Long helpdeskID) throws Exception {
    if ((this.dynamicTableList != null) && (this.dynamicTableList.size() > 0)) {
      Document doc = this.getDocument(file);
      NodeList nodes = null;
      String originalTableName = null;
      for (String tableName : this.dynamicTableList.keySet()) {
        originalTableName = tableName.split("_" + helpdeskID)[0];
        nodes = doc.getElementsByTagName(originalTableName);
        if (nodes.getLength() > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses a default factory, so parsing is not namespace aware.
   */
  private Document getDocument(File file) throws Exception {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = docFactory.newDocumentBuilder();
    return builder.parse(file);
  }

  /**
   * Renames the dynamic tables mentioned in the given file to their names for this helpdesk.
   */
  private InputSource getModifiedInputSource(File file, Long helpdeskID) throws Exception {
    Document doc = this.getDocument(file);
    NodeList nodes = null;
    Element element = null;
    String originalTableName = null;
    for (String tableName : this.dynamicTableList.keySet()) {
      // Same base-name rule as isDynamicTableExists: elements named "Foo" are renamed to "Foo_42".
      originalTableName = tableName.split("_" + helpdeskID)[0];
      nodes = doc.getElementsByTagName(originalTableName);
      if (nodes.getLength() > 0) {
        // From the end: the list is live, and a renamed element may drop out of it.
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
          element = (Element) nodes.item(i);
          doc.renameNode(element, element.getNamespaceURI(), tableName);
        }
      }
    }
    // The renamed document is serialized to a string, so Xml2DoConverter can read it from an
    // InputSource together with the original URL.
    DOMSource dom = new DOMSource(doc);
    StringWriter stringWriter = new StringWriter();
    StreamResult result = new StreamResult(stringWriter);
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer();
    transformer.transform(dom, result);
    return (new InputSource(new StringReader(stringWriter.toString())));
  }

  /**
   * Used to check whether the table name given is MickeyClient Table(which is not as modeled table
   * in MDH).
   *
   * @param tableName
   * @return
   */
  private boolean isMickeyTable(String tableName) {
    // A null name counts as a Mickey table.
    if (tableName != null) {
      if (this.mickeyTables.contains(tableName) == true) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * This method used to create copy of the mickey client list views for the newly created helpdesk
   *
   * @param helpdeskId
   * @throws Exception
   */
  private void createMickeyClientListviews(Long helpdeskId) throws Exception {
    // For each ServiceDesk_Client file with ViewConfiguration rows, every view is copied as
    // "<VIEWNAME>_HD_<id>" with a new id, and the rows of related tables that point at the old
    // view are copied to point at the new one. All copies from one file are saved with one update
    // call.
    if (this.configurationXMLs != null && this.configurationXMLs.has("ServiceDesk_Client")) {
      JSONArray xmlArray = this.configurationXMLs.getJSONArray("ServiceDesk_Client");
      String file = null;
      for (int j = 0; j < xmlArray.length(); j++) {
        file = xmlArray.getString(j);
        DataObject mickeyClientConfigDO =
            Xml2DoConverter.transform(this.confFilePath + this.separator + "ServiceDesk_Client" + this.separator + file);
        if (mickeyClientConfigDO.containsTable(VIEWCONFIGURATION)) {
          mickeyClientConfigDO = DataAccess.fillGeneratedValues(mickeyClientConfigDO);
          // Order matters: ACColumnConfigurationList is copied before ACTableViewConfig and
          // ACColumnConfiguration, which look up the copied list rows in helpdeskDO by their new
          // names.
          String[] mickeyTables = {
            WEBVIEWCONFIG,
            FEATUREPARAMS,
            TEMPLATEVIEWPARAMS,
            SERVICEDESKTABLEVIEW,
            ACCOLUMNCONFIGURATIONLIST,
            ACTABLEVIEWCONFIG,
            ACCOLUMNCONFIGURATION
          };
          DataObject helpdeskDO = PersistenceUtil.getPersistence().constructDataObject();
          TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(VIEWCONFIGURATION);
          List<String> columnNames = tableObj.getColumnNames();
          // The first primary key column is left unset on the copy and its old value is kept as
          // oldViewId; the new VIEWNAME_NO is read after fillGeneratedValues.
          List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
          Iterator it = mickeyClientConfigDO.getRows(VIEWCONFIGURATION);
          while (it.hasNext()) {
            Row rowObj = new Row(VIEWCONFIGURATION);// No I18N
            Row scannedRow = (Row) it.next();
            String viewName = null;
            Long oldViewId = null;
            String oldViewName = null;
            for (String columnName : columnNames) {
              if (columnName.equals(pkColumns.get(0))) {
                oldViewId = (Long) scannedRow.get(columnName);
              } else if (VIEWNAME.equals(columnName)) {
                viewName = ((String) scannedRow.get(columnName));
                oldViewName= viewName;
                // For example, "RequestView" for portal 42 becomes "RequestView_HD_42";
                // deleteHelpdesk later removes views by this suffix.
                viewName = viewName + "_HD_" + helpdeskId;
                rowObj.set(columnName, viewName);

              } else {
                rowObj.set(columnName, scannedRow.get(columnName));
              }
            }
            helpdeskDO.addRow(rowObj);
            // Filling after each row gives the copy its VIEWNAME_NO, which is then read back by
            // the new name.
            helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
            Long newViewId =
                (Long)
                    helpdeskDO
                        .getRow(
                            VIEWCONFIGURATION, new Criteria(Column.getColumn(VIEWCONFIGURATION, VIEWNAME), viewName, QueryConstants.EQUAL))
                        .get(VIEWNAME_NO);

            for (String mickeyTable : mickeyTables) {
              if (mickeyClientConfigDO.containsTable(mickeyTable)) {
                // A view without a column list of the same name skips ACColumnConfiguration.
                // Otherwise oldViewId and newViewId switch to the old and new list NAME_NO, so
                // ACColumnConfiguration rows, and the ACRendererConfiguration rows matched by the
                // old id, move to the new list.
                if (ACCOLUMNCONFIGURATION.equals(mickeyTable)) {
                  if (mickeyClientConfigDO.getRow(ACCOLUMNCONFIGURATIONLIST,
                          new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME), oldViewName,
                                  QueryConstants.EQUAL))== null) {
                    continue;
                  }
                  helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
                  oldViewId =
                          (Long)
                                  mickeyClientConfigDO
                                          .getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST, NAME),
                                                  oldViewName, QueryConstants.EQUAL))
                                          .get(NAME_NO);
                  newViewId =
                          (Long)
                                  helpdeskDO
                                          .getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.getColumn(ACCOLUMNCONFIGURATIONLIST,
                                                  NAME), viewName, QueryConstants.EQUAL))
                                          .get(NAME_NO);
                  // Adding ACrenderer Configuration
                   Iterator itr=mickeyClientConfigDO.getRows(ACRENDERERCONFIGURATION,
                           new Criteria(Column.getColumn(ACRENDERERCONFIGURATION,
                                   CONFIGNAME), oldViewId, QueryConstants.EQUAL));
                   // Renderer rows are the source rows themselves, changed in place and then
                   // added.
                   while(itr.hasNext()){
                     Row rendererConfigurationRow=(Row) itr.next();
                     rendererConfigurationRow.set(CONFIGNAME,newViewId);
                   helpdeskDO.addRow(rendererConfigurationRow);
                   }

                }
                String columnName = null;
                Criteria cri = null;
                Object acColumnViewId = null;
                // columnName is the column holding the view reference in each table. The rows
                // copied are those whose reference equals oldViewId, except in the list table,
                // where rows are matched by the old view name.
                if (WEBVIEWCONFIG.equals(mickeyTable) || FEATUREPARAMS.equals(mickeyTable) || TEMPLATEVIEWPARAMS.equals(mickeyTable))
                  columnName = VIEWNAME;
                else if (ACTABLEVIEWCONFIG.equals(mickeyTable)) {
                  columnName = NAME;
                  // For ACTableViewConfig, COLUMNCONFIGLIST is remapped to the NAME_NO of the list
                  // copy named "<list name>_HD_<id>"; when that copy is not in helpdeskDO, the
                  // source value is copied.
                  Row acTableRowObj = mickeyClientConfigDO.getRow(ACTABLEVIEWCONFIG, new Criteria(Column.getColumn(ACTABLEVIEWCONFIG, NAME),
                          oldViewId, QueryConstants.EQUAL));
                  if (acTableRowObj != null) {
                    Long oldColumnConfigId = (Long) mickeyClientConfigDO.getRow(ACTABLEVIEWCONFIG,
                            new Criteria(Column.getColumn(ACTABLEVIEWCONFIG, NAME), oldViewId, QueryConstants.EQUAL)).get(COLUMNCONFIGLIST);
                    String columnConfigName = (String) mickeyClientConfigDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.
                            getColumn(ACCOLUMNCONFIGURATIONLIST, NAME_NO), oldColumnConfigId, QueryConstants.EQUAL)).get(NAME);

                    Row columnconfigurationRowObj = helpdeskDO.getRow(ACCOLUMNCONFIGURATIONLIST, new Criteria(Column.
                            getColumn(ACCOLUMNCONFIGURATIONLIST, NAME), columnConfigName + "_HD_" + helpdeskId, QueryConstants.EQUAL));
                    acColumnViewId = columnconfigurationRowObj != null ? columnconfigurationRowObj.get(NAME_NO) : null;
                  }
                } else if (ACCOLUMNCONFIGURATION.equals(mickeyTable))
                  columnName = CONFIGNAME;
                else if (ACCOLUMNCONFIGURATIONLIST.equals(mickeyTable)) {
                  columnName = NAME;
                  cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewName, QueryConstants.EQUAL);
                } else if (SERVICEDESKTABLEVIEW.equals(mickeyTable))
                  columnName = VIEWNAME_NO;

                if (cri == null) {
                  cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewId, QueryConstants.EQUAL);
                }
                Iterator iter = mickeyClientConfigDO.getRows(mickeyTable, cri);
                while (iter.hasNext()) {
                  Row scannedRowObj = (Row) iter.next();
                  Row rowObject = new Row(mickeyTable);
                  List<String> pkColumnList = scannedRowObj.getPKColumns();
                  List<String> columns = scannedRowObj.getColumns();
                  // Non-key columns are copied, plus the key columns listed here; the remaining
                  // key columns are left for generation.
                  List<String> ignorePKColumns = Arrays.asList(PARAMNAME, FEATURENAME, COLUMNALIAS,VIEWNAME_NO);
                  for (int i = 0; i < columns.size(); i++) {
                    if ((!pkColumnList.contains(columns.get(i))) || ignorePKColumns.contains(columns.get(i))) {
                      // Each copied column of a list row takes the new view name.
                      if (ACCOLUMNCONFIGURATIONLIST.equals(mickeyTable)) {
                          rowObject.set(columns.get(i), viewName);
                        }
                      else {
                        if (ACTABLEVIEWCONFIG.equals(mickeyTable) && (COLUMNCONFIGLIST.equals(columns.get(i))) && (acColumnViewId != null)) {
                          rowObject.set(COLUMNCONFIGLIST, acColumnViewId);
                        }
                        else {
                        rowObject.set(columns.get(i), scannedRowObj.get(columns.get(i)));
                        }
                        // The view reference column is set after each copied column, so it ends up
                        // holding newViewId.
                        rowObject.set(columnName, newViewId);
                      }
                    }
                  }
                  // A FEATUREVALUE that names a portal table gets the suffix; for example, "Foo"
                  // becomes "Foo_42".
                  if(FEATUREPARAMS.equals(rowObject.getOriginalTableName())) {
                    String featureValue = (String) rowObject.get(FEATUREVALUE);
                    if(this.dynamicTableList.containsKey(featureValue + "_" + helpdeskId)) {
                      rowObject.set(FEATUREVALUE, featureValue + "_" + helpdeskId);
                    }
                  }

                  helpdeskDO.addRow(rowObject);
                }
              }
            }
          }
          try {
            helpdeskDO = PersistenceUtil.getPersistence().update(helpdeskDO);
          } catch (Exception e) {
            throw e;
          }
        }
      }
    }
  }

  /**
   * Copies the default portal's SiteConfigSettings rows, keeping SITEID and CONFIGID and clearing
   * REFER_TO_SITE_ID. Exceptions are printed and swallowed, so a failure here does not undo the
   * portal.
   */
  private void associateSiteConfigurationsToHelpdesk(Long helpdeskId) throws Exception {
    // associating 'site configurations' to the new-helpdesk
    try {
      // fetch the site configurations which are part of the default portal
      SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
      query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
      Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL);
      query.setCriteria(cri);

      DataObject dObject = DataAccess.get(query);
      int deptConfigID = 3;
      Row row = null;
      DataObject dObjectNew = PersistenceUtil.getPersistence().constructDataObject();
      Iterator it = dObject.getRows("SiteConfigSettings");
      while (it.hasNext()) {
        row = (Row) it.next();
        //inserting site configurations for the new-helpdesk
        Row rowObj = new Row("SiteConfigSettings");
        rowObj.set("SITEID", (Long)row.get("SITEID"));
        rowObj.set("CONFIGID", row.get("CONFIGID"));
        rowObj.set("REFER_TO_SITE_ID", (Long) null);
        //the departments config id is kept as 'custom' and the other configs as 'refer'
        if (row.get("CONFIGID").equals(deptConfigID)) {
          rowObj.set("SETTINGDETAIL", "custom");
        } else {
          rowObj.set("SETTINGDETAIL", "refer");
        }
        dObjectNew.addRow(rowObj);
      }
      dObjectNew = PersistenceUtil.getPersistence().add(dObjectNew);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates a copy, under a "_<id>" name, of every table in mdh-<shortName>-data-dictionary.xml
   * found in a module directory. Constraint and generator names follow the new name: for portal
   * 42, table "Foo" becomes "Foo_42", with key "Foo_42_PK", unique keys "Foo_42_UK1",
   * "Foo_42_UK2", foreign keys "Foo_42_FK1" and generator "Foo_42.<column>".
   */
  private void createDynamicTables(Long helpdeskID, String shortName) throws Exception {
    if (this.dynamicTableList == null) {
      this.dynamicTableList = new LinkedHashMap<String, String>();
    }
    // The same file name is looked for in each module directory, so one dictionary per module can
    // contribute tables.
    String fileName = "mdh-" + shortName + "-data-dictionary.xml";// No I18N
    File file = null;
    URL fileURL = null;
    DataDictionary dd = null;
    TableDefinition tableDefObj = null;
    ColumnDefinition columnDefObj = null;
    PrimaryKeyDefinition pkDefObj = null;
    ForeignKeyDefinition fkDefObj = null;
    UniqueValueGeneration uniqueValGenObj = null;
    List<ColumnDefinition> columnDefObjList = null;
    List<UniqueKeyDefinition> ukDefObjList = null;
    List<ForeignKeyDefinition> fkDefObjList = null;
    String tableName = null;
    for (String module : this.modules) {
      file = new File(this.confFilePath + this.separator + module + this.separator + fileName);
      if ((file != null) && (file.exists())) {
        fileURL = file.toURI().toURL();
        dd = com.adventnet.persistence.PersistenceUtil.getDataDictionary(fileURL);
        for (Object obj : dd.getTableDefinitions()) {
          tableDefObj = (TableDefinition) obj;
          tableName = tableDefObj.getTableName() + "_" + helpdeskID;
          tableDefObj.setTableName(tableName);
          pkDefObj = tableDefObj.getPrimaryKey();
          pkDefObj.setName(tableName + "_PK"); // No I18N
          pkDefObj.setTableName(tableName);
          columnDefObjList = tableDefObj.getColumnList();
          for (int i = 0; i < columnDefObjList.size(); i++) {
            columnDefObj = columnDefObjList.get(i);
            columnDefObj.setTableName(tableName);
            if (columnDefObj.isKey() == true) {
              uniqueValGenObj = columnDefObj.getUniqueValueGeneration();
              if (uniqueValGenObj != null) {
                uniqueValGenObj.setGeneratorName(tableName + "." + columnDefObj.getColumnName()); // No I18N
              }
            }
          }
          ukDefObjList = tableDefObj.getUniqueKeys();
          if ((ukDefObjList != null) && (ukDefObjList.size() > 0)) {
            for (int j = 0; j < ukDefObjList.size(); j++) {
              ukDefObjList.get(j).setName(tableName + "_UK" + (j + 1)); // No i18N
            }
          }
          fkDefObjList = tableDefObj.getForeignKeyList();
          if ((fkDefObjList != null) && (fkDefObjList.size() > 0)) {
            for (int k = 0; k < fkDefObjList.size(); k++) {
              fkDefObj = fkDefObjList.get(k);
              fkDefObj.setSlaveTableName(tableName);
              fkDefObj.setName(tableName + "_FK" + (k + 1)); // No I18N
              // A foreign key is pointed at the portal copy of its master only when that copy is
              // already registered, that is, defined earlier in this call or a previous one;
              // otherwise it keeps the shared master table.
              if (this.dynamicTableList.containsKey(fkDefObj.getMasterTableName() + "_" + helpdeskID)) { // No i18N
                fkDefObj.setMasterTableName(fkDefObj.getMasterTableName() + "_" + helpdeskID);
              }
            }
          }
          // The name is registered before createTable, so it stays listed when createTable fails;
          // removeDynamicTables skips names whose definition lookup gives null.
          this.dynamicTableList.put(tableName, module);
          PersistenceUtil.getPurePersistenceLite().createTable(module, tableDefObj);
        }
      }
    }
  }

  /**
   * this method is used to drop all the dynamic tables held in dynamicTableList
   *
   * @throws Exception
   */
  private void removeDynamicTables() throws Exception {
    try {
      if (this.dynamicTableList != null) {
        TableDefinition tableDefObj = null;
        Map<Long, String> dynamicTableDetails = new HashMap<Long, String>();
        for (String tableName : this.dynamicTableList.keySet()) {
          tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
          if (tableDefObj != null) {
            dynamicTableDetails.put(tableDefObj.getTableID(), tableName);
          }
        }
        // The tables found are dropped from the highest TABLE_ID down; dynamicTableList keeps its
        // entries afterwards.
        ArrayList<Long> tableIDs = new ArrayList<Long>(dynamicTableDetails.keySet());
        Collections.sort(tableIDs);
        for (int i = tableIDs.size() - 1; i >= 0; i--) {
          PersistenceUtil.getPurePersistenceLite().dropTable(dynamicTableDetails.get(tableIDs.get(i)));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Copies the IndexTable rows for WorkOrder_Fields and WorkOrder_Multi_Fields under names
   * suffixed with the portal id, each with one IndexColumn row whose NAME is "*". Failures are
   * logged and ignored.
   */
  private void updateLuceneIndexTableList(Long helpdeskID) throws Exception {
    try {
      String[] additionalFieldTables = {"WorkOrder_Fields", "WorkOrder_Multi_Fields"};
      Criteria cri =
          new Criteria(new Column("IndexTable", "NAME"), additionalFieldTables, 8);
      DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("IndexTable", cri);
      Row rowObj = null;
      DataObject dObj = PersistenceUtil.getPersistence().constructDataObject();
      Iterator it = dObject.getRows("IndexTable");
      while (it.hasNext()) {
        rowObj = (Row) it.next();
        List<String> columnNames = rowObj.getColumns();
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < columnNames.size(); i++) {
          // isPKColumn takes a 1-based position, hence i + 1; key columns are left out of the
          // copy.
          if (!rowObj.isPKColumn(i + 1)) {
            if ("NAME".equals(columnNames.get(i))) {
              values.put(
                  columnNames.get(i), rowObj.get(columnNames.get(i)) + "_" + helpdeskID);
            } else {
              values.put(columnNames.get(i), rowObj.get(columnNames.get(i)));
            }
          }
        }
        Row indexTableRowObj = new Row(rowObj.getTableName());
        indexTableRowObj.setAll(values);
        dObj.addRow(indexTableRowObj);

        Row indexColumnRowObj = new Row("IndexColumn");
        // The IndexColumn row takes whatever INDEXTABLEID value the unsaved copy holds, which
        // links the two rows in the single add below.
        indexColumnRowObj.set(
            "INDEXTABLEID", indexTableRowObj.get("INDEXTABLEID")); // No I18N
        indexColumnRowObj.set("NAME", "*"); // NO I18N
        dObj.addRow(indexColumnRowObj);
      }
      PersistenceUtil.getPersistence().add(dObj);
    } catch (Exception e) {
      out.log(
          Level.SEVERE,
          "Error while updating the lucene configuration table list (Error Ignored)");
      e.printStackTrace();
    }
  }

  /**
   * Returns true when the row depends, through a foreign key to its parent's primary key, on a row
   * of a direct MDH table in the same data object whose nullable HELPDESKID is null. Parents in
   * indirect MDH tables are followed recursively. Self-references are skipped, and rows of non-MDH
   * tables give false.
   */
  private boolean isColumnHasCommonData(Row rowObj, DataObject dObj) throws Exception {
    String tableName = rowObj.getTableName();
    if (MDHSettings.getInstance().isMDHTable(tableName)) {
      TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
      TableDefinition parenttableObj = null;
      List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
      if (tables != null) {
        Row row = null;
        Criteria cri = null;
        for (ForeignKeyDefinition fkd : tables) {
          String parentTableName = fkd.parentTableName();
          if (parentTableName.equals(tableName)) {
            continue;
          }
          parenttableObj = MetaDataUtil.getTableDefinitionByName(parentTableName);
          List<String> pkColumns = parenttableObj.getPrimaryKey().getColumnList();
          Map relationshipColumns =
              MDHSettings.getInstance()
                  .getRelationshipColumns(parentTableName, tableName, true);
          String referredColumnName = (String) relationshipColumns.get(parentTableName);
          ArrayList<String> referencedColumnNames =
              (ArrayList<String>) relationshipColumns.get(tableName);
          // Only keys that reference the parent's primary key are followed; the first referencing
          // column supplies the value to look up.
          if (pkColumns.contains(referredColumnName)) {
            Object value = rowObj.get(referencedColumnNames.get(0));
            if (!MDHSettings.getInstance().isDirectMDHTable(parentTableName)
                && MDHSettings.getInstance().isMDHTable(parentTableName)) {
              cri =
                  new Criteria(
                      Column.getColumn(
                          parentTableName,
                          (String) relationshipColumns.get(parentTableName)),
                      value,
                      QueryConstants.EQUAL);
              row = dObj.getRow(parentTableName, cri);
              if (row != null) {
                // The recursive answer is returned even when it is false, so once a parent row is
                // found here, the row's later foreign keys are not checked.
                return (this.isColumnHasCommonData(row, dObj));
              }
            }
            if (MDHSettings.getInstance().isDirectMDHTable(parentTableName)) {
              if (parenttableObj.getColumnDefinitionByName("HELPDESKID").isNullable() == true) {
                cri =
                    new Criteria(
                        Column.getColumn(
                            parentTableName,
                            (String) relationshipColumns.get(parentTableName)),
                        value,
                        QueryConstants.EQUAL);
                row = dObj.getRow(parentTableName, cri);
                if ((row != null) && (row.get("HELPDESKID") == null)) {
                  return true;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Expects portalDetails with "id". Deletes the portal's data inside one transaction, then, after
   * a successful commit, drops its tables and columns and removes its files. Returns 200, 11001
   * with mdh.invalid.instance.id.provided for an unknown id, 11001 with mdh.it.instance.delete for
   * the default portal, an MDHException code, or 11001 for any other error.
   */
  public DTObject deleteHelpdesk(JSONObject portalDetails) {
    DTObject dto = new DTObject();
    TransactionManager txnMgr = DataAccess.getTransactionManager();
    Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
    Long helpdeskID = null;
    String helpdeskName = null;
    ArrayList<Long> sessionTobeInvalidatedForUsers = null;
    Map<String, List<String>> deleteColumnDetails = null;
    boolean isInvalidRequest = false;
    try {
      List<String> excludeCommonTablesFromDelete = new ArrayList<String>();
      excludeCommonTablesFromDelete.add("UserDeptHistory");
      excludeCommonTablesFromDelete.add("TemplateDefinition");
      Long loggedInUserID = MDHUsers.getInstance().getUserId();
      txnMgr.begin();
      // When no logged-in user id is found the block is skipped; the transaction still commits and
      // the call reports success.
      if ((portalDetails.get("id") != null) && (loggedInUserID != null)) {
        Criteria cri = null;
        helpdeskID = Long.valueOf(portalDetails.get("id").toString());

        if (MDHSettings.getInstance().getDefaultHelpdeskId() != helpdeskID) {
          // An id that is neither a listed portal nor a restricted one is rejected without
          // deleting anything.
          if (MDHSettings.getInstance().getHelpdeskDetails().get(helpdeskID) == null
              && MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID) == null) {
            isInvalidRequest = true;
            dto.statusCode = 11001;
            dto.i18nKey = "mdh.invalid.instance.id.provided"; // No I18N
          } else {
            // Deletion mode and the thread-local portal are switched to the target for the steps
            // below; the finally block restores the caller's portal.
            MDHSettings.getInstance().enableHelpDeskDeletionMode(helpdeskID);
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
            // UserDefaultHelpDesk rows for this portal, with USERID compared to the logged-in user
            // by the criteria, give the users whose remembered logins and sessions are dropped
            // after the deletes.
            cri =
                new Criteria(
                    Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"),
                    helpdeskID,
                    QueryConstants.EQUAL);
            cri =
                cri.and(
                    Column.getColumn("UserDefaultHelpDesk", "USERID"),
                    loggedInUserID,
                    1);
            DataObject dObject =
                PersistenceUtil.getPurePersistenceLite().get("UserDefaultHelpDesk", cri);
            if (dObject.containsTable("UserDefaultHelpDesk")) {
              sessionTobeInvalidatedForUsers = new ArrayList<Long>();
              Row rowObj = null;
              Iterator it = dObject.getRows("UserDefaultHelpDesk");
              while (it.hasNext()) {
                rowObj = (Row) it.next();
                sessionTobeInvalidatedForUsers.add((Long) rowObj.get("USERID"));
              }
            }
            helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskID);
            if (helpdeskName == null) {
              helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
            }
            // Fills dynamicTableList from the DynamicTables table when this instance has not built
            // it.
            if (dynamicTableList == null) {
              this.loadAllDynamicTables();
            }
            // Collected now, while the attribute and custom field rows still exist; the columns
            // are dropped after the commit.
            deleteColumnDetails = this.getDeleteAttributeColumnDetails(helpdeskID);
            List<String> mdhTables =
                new ArrayList<String>(
                    MDHSettings.getInstance().getReferredMDHTables());
            // ESMSequenceConfig is not cleared. Tables directly referring to UserDeptHistory or
            // TemplateDefinition are taken off the list; deleteTableData clears their rows when it
            // reaches the parent table.
            mdhTables.remove("ESMSequenceConfig");
            for (String excludeCommonTable : excludeCommonTablesFromDelete) {
              mdhTables.removeAll(this.getDirectChildTables(excludeCommonTable));
            }
            // Query ids are read before the rows that refer to them are deleted.
            ArrayList<Long> queryIDs = this.getSelectQueryIDs(mdhTables, helpdeskID);
            ArrayList<Long> fileIDs = new ArrayList<Long>();
            cri =
                new Criteria(
                    Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"),
                    helpdeskID,
                    QueryConstants.EQUAL);
            // Configuration files generated for this portal are found through ConfFileToHelpdesk;
            // their ConfFile rows are deleted below.
            dObject = PersistenceUtil.getPurePersistenceLite().get("ConfFileToHelpdesk", cri);
            if (dObject.containsTable("ConfFileToHelpdesk")) {
              Row rowObj = null;
              Iterator it = dObject.getRows("ConfFileToHelpdesk");
              while (it.hasNext()) {
                rowObj = (Row) it.next();
                fileIDs.add((Long) rowObj.get("CONFFILEID"));
              }
            }
            // Tables holding non-bidirectional ON-DELETE-RESTRICT keys are deleted first, the
            // others afterwards, each set from the highest table id down. Dynamic tables are
            // excluded from both sets and are dropped after the commit.
            Map<Long, TableDefinition> onDeleteRestrictTables =
                this.getOnDeleteRestrictTables(mdhTables);
            Map<Long, TableDefinition> mdhTableDetails = new HashMap<Long, TableDefinition>();
            TableDefinition tableObj = null;
            Long tableID = null;
            for (String table_name : mdhTables) {
              if (!MDHSettings.getInstance().isDynamicTable(table_name)) {
                tableObj = MetaDataUtil.getTableDefinitionByName(table_name);
                tableID = tableObj.getTableID();
                if (onDeleteRestrictTables.containsKey(tableID) == false) {
                  mdhTableDetails.put(tableID, tableObj);
                }
              }
            }

              // Read before the SDRoles rows are deleted. toArray into a one-element array leaves
              // one null element when the list is empty and returns a new array when it is longer.
              Long[] customRoles = new Long[1];
              customRoles = getCustomRoles().toArray(customRoles);

            this.deleteTableData(
                onDeleteRestrictTables, excludeCommonTablesFromDelete, helpdeskID);
            this.deleteTableData(mdhTableDetails, excludeCommonTablesFromDelete, helpdeskID);
            // Deletes the DynamicNotifications rows in the range criteria MDHSettings returns for
            // MODULEID.
            cri =
                MDHSettings.getInstance().getRangeCriteria("DynamicNotifications", "MODULEID");
            PersistenceUtil.getPersistence().delete(cri);
            // Removes IndexTable rows named after the portal tables, such as those
            // updateLuceneIndexTableList added.
            if ((this.dynamicTableList != null) && (this.dynamicTableList.size() > 0)) {
              cri =
                  new Criteria(
                      Column.getColumn("IndexTable", "NAME"),
                      this.dynamicTableList.keySet().toArray(),
                      8);
              PersistenceUtil.getPersistence().delete(cri);
            }
            if (queryIDs.size() > 0) {
              cri =
                  new Criteria(
                      Column.getColumn("SelectQuery", "QUERYID"),
                      queryIDs.toArray(),
                      8);
              PersistenceUtil.getPersistence().delete(cri);
            }
            if (fileIDs.size() > 0) {
              cri =
                  new Criteria(
                      Column.getColumn("ConfFile", "FILEID"),
                      fileIDs.toArray(),
                      8);
              PersistenceUtil.getPersistence().delete(cri);
            }
            // "_HD_<id>" is the suffix createMickeyClientListviews gives to view copies and column
            // list copies.
            cri =
                new Criteria(
                    Column.getColumn("ViewConfiguration", "VIEWNAME"),
                    "_HD_" + helpdeskID,
                    11);
            PersistenceUtil.getPersistence().delete(cri);
            cri =
                new Criteria(
                    Column.getColumn("ACColumnConfigurationList", "NAME"),
                    "_HD_" + helpdeskID,
                    11);
            PersistenceUtil.getPersistence().delete(cri);
            cri =
                new Criteria(
                    Column.getColumn("HelpDeskDetails", "ID"),
                    helpdeskID,
                    QueryConstants.EQUAL);
            PersistenceUtil.getPersistence().delete(cri);

            cri =
                    new Criteria(
                            Column.getColumn("SDSeqGenState", "HELPDESKID"),
                            helpdeskID,
                            QueryConstants.EQUAL);
            PersistenceUtil.getPersistence().delete(cri);

            // Removes the roles getCustomRoles found to be used only by this portal.
            cri =
                new Criteria(
                        Column.getColumn("AaaRole", "ROLE_ID"),
                        customRoles,
                        8);
            PersistenceUtil.getPersistence().delete(cri);

            //switching default portal for the user if the deleted portal was set for the current loggedin user
            if (helpdeskID.equals(MDHSettings.getInstance().getAllUsersDefaultPortal().get(loggedInUserID))) {
              Map accessiablePortals = MDHSettings.getInstance().getAccessiblePortals();
              if (accessiablePortals.size() > 0) {
                oldHelpdeskID = (Long)accessiablePortals.keySet().iterator().next();
                MDHSettings.getInstance().updateUserDefaultHelpdesk(null, loggedInUserID, oldHelpdeskID);
              } else if (sessionTobeInvalidatedForUsers != null) {
                sessionTobeInvalidatedForUsers.add(loggedInUserID);
              }
            }
          }
        } else {
          isInvalidRequest = true;
          dto.statusCode = 11001;
          dto.i18nKey = "mdh.it.instance.delete"; // No I18N
        }
      }
      //invalidating session for the users whose default portal was deleted
      if (sessionTobeInvalidatedForUsers != null) {
          // RememberMeDetails rows are deleted with a USERID criteria built from the list. Active
          // sessions and cached default portals are then cleared for each listed user except the
          // current one.
          PersistenceUtil.getPersistence().delete(
                  new Criteria(Column.getColumn("RememberMeDetails", "USERID"), sessionTobeInvalidatedForUsers.toArray(), 8));
        for (Long userId : sessionTobeInvalidatedForUsers) {
          if (!userId.equals(MDHUsers.getInstance().getUserId())) {
            MDHUsers.getInstance().removeAllActiveSessions(userId);
            //removing the deleted portal from the user's default portal cache
            MDHSettings.getInstance().removeUserDefaultPortalFromCache(userId, helpdeskID);
          }
        }
      }
      txnMgr.commit();
      // The ZIA dataset file is removed only after the commit, and only for a valid request.
      if (!isInvalidRequest) {
        MDHFactory.this.deleteZiaApprovalData(helpdeskID);
        dto.statusCode = 200;
        dto.i18nKey = "sdp.common.success"; // No I18N
      }
    } catch (MDHException ve) {
      ve.printStackTrace();
      dto.statusCode = ve.getErrorCode();
      dto.i18nKey = ve.getMessage();
      try {
        txnMgr.rollback();
      } catch (Exception ex) {
        out.log(Level.INFO, "Error while deleting the servicedesk instance : " + ex.getMessage());
      }
    } catch (Exception e) {
      e.printStackTrace();
      dto.statusCode = 11001;
      dto.i18nKey = "mdh.instance.delete.operation.error";
      try {
        txnMgr.rollback();
      } catch (Exception ex) {
        out.log(Level.INFO, "Error while deleting the servicedesk instance.");
      }
    } finally {
      try {
        // Post-processing runs only on success and outside the transaction: table drops, then
        // column drops, then the portal's files.
        if (dto.statusCode == 200) {
          // postProcess
          this.removeDynamicTables();

          this.deleteAttributeColumns(deleteColumnDetails);

          if (helpdeskID != null) {
            //delete theme properties, scripts files
            String filePath = serverHome + separator  + "custom" + separator + "style" + separator + "user_styles_" + helpdeskID + ".properties";
            File themePropFile = new File(filePath);
            if(themePropFile.exists()) {
              themePropFile.delete();
            }
            else {
              out.log(Level.INFO, "Theme properties file doesn't exists ---> " + filePath);
            }

            ArrayList mapFileName = new ArrayList();
            mapFileName.add("ps_request_details");
            mapFileName.add("ps_request_listview");
            mapFileName.add("CustomScripts");
            for(int i=0;i< mapFileName.size();i++)
            {
              String filename = serverHome + separator  +"custom"+ separator +"scripts"+ separator +mapFileName.get(i)+"_PORTALID_" +helpdeskID+".js";
              File file = new File(filename);
              if(file.exists())
              {
                file.delete();
              }
            }


            //delete archive configuration files
            filePath = confFilePath + separator + "SDPArchive_Dynamic_" + helpdeskID + ".xml";
            File archiveXML = new File(filePath);
            if(archiveXML.exists()) {
              archiveXML.delete();
            }
            else {
              out.log(Level.INFO, archiveXML.getName() + " file doesn't exists ---> " + filePath);
            }

            // deleting dynamic config files and directory
            for (String module : this.modules) {
              this.deleteDirectory(this.confFilePath + this.separator + module + this.separator +
                                        DYNAMIC_CONFIG_FILES + this.separator + helpdeskID);
            }
          }

          MDHSettings.getInstance().removeHelpDeskDeletionMode();
          // When one HelpDeskDetails row is left, MDH setup is turned off. The shared dynamic
          // directories are then removed and the SDOrgAdmin grants are rebuilt from the default
          // portal's SDAdmins, who also become owners of the default portal if they are not
          // already.
          DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("HelpDeskDetails", (Criteria)null);
          if( (dObject.containsTable("HelpDeskDetails")) &&
                    (dObject.size("HelpDeskDetails")==1) ) {
            MDHSettings.getInstance().setMDHSetup(false);
          }
          if(MDHSettings.getInstance().isMDHSetup() == false) {
            // DELETE all dynamic config file directories -- since all helpdesk got deleted
            for (String module : this.modules) {
              this.deleteDirectory(this.confFilePath + this.separator + module + this.separator + DYNAMIC_CONFIG_FILES);
            }

            Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
            MDHThreadLocal.loadHelpdeskDetails(defaultHelpdeskId);
            Map<Long, Long> sdAdminUsersList = this.getSDAdminList(defaultHelpdeskId);

            //delete all SDOrgAdmin authorized roles
            PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), AuthUtil.getRoleId("SDOrgAdmin"), QueryConstants.EQUAL)); // No i18n

            //existing owners of the default helpdesk
            ArrayList<Long> existingOwnerList = MDHSettings.getInstance().getHelpdeskOwnerIds(defaultHelpdeskId);

            DataObject dObj = PersistenceUtil.getPersistence().constructDataObject();

            Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", QueryConstants.EQUAL);
            Long orgAdminRoleId = (Long)PersistenceUtil.getPurePersistenceLite().get("AaaRole", roleCrit).getFirstValue("AaaRole", "ROLE_ID");

            for(Map.Entry<Long, Long> entry : sdAdminUsersList.entrySet())
            {
              Row row = new Row("AaaAuthorizedRole");
              row.set("ACCOUNT_ID", entry.getValue());
              row.set("ROLE_ID", orgAdminRoleId);
              dObj.addRow(row);

              //insert owners for the default helpdesk
              if (!existingOwnerList.contains(entry.getKey())) {
                Row rowObj = new Row("HelpDeskOwners");
                rowObj.set("HELPDESKID", defaultHelpdeskId);
                rowObj.set("OWNEDBY",entry.getKey());
                dObj.addRow(rowObj);
              }
            }

            PersistenceUtil.getPersistence().add(dObj);
            MDHUsers.getInstance().dropUserRolesLRUCache();
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
          }
        }
        // The thread-local portal returns to the caller's, or to the new default chosen for the
        // user above.
        MDHThreadLocal.removeHelpdesk();
        MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
      } catch (Exception e) {
    	  e.printStackTrace();
      }  finally{
        // The cache is reloaded even when post-processing fails.
        try {
          MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return dto;
  }

  /**
   * Joins TableDetails, ConstraintDefinition and FKDefinition to find tables owning a foreign key
   * with ON-DELETE-RESTRICT and IS_BIDIRECTIONAL false. Returns those that are in mdhTables and
   * not dynamic, keyed by table id.
   */
  private Map<Long, TableDefinition> getOnDeleteRestrictTables(List<String> mdhTables)
      throws Exception {
    Map<Long, TableDefinition> tableDetails = new HashMap<Long, TableDefinition>();
    SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
    query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
    query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
    query.addSelectColumn(Column.getColumn("ConstraintDefinition", "CONSTRAINT_ID"));
    query.addSelectColumn(Column.getColumn("ConstraintDefinition", "TABLE_ID"));
    query.addSelectColumn(Column.getColumn("FKDefinition", "FK_CONSTRAINT_ID"));
    query.addSelectColumn(Column.getColumn("FKDefinition", "FK_CONSTRAINT"));
    query.addSelectColumn(Column.getColumn("FKDefinition", "IS_BIDIRECTIONAL"));

    Join joinObj =
        new Join(
            "TableDetails",
            "ConstraintDefinition",
            new String[] {"TABLE_ID"},
            new String[] {"TABLE_ID"},
            Join.LEFT_JOIN);
    query.addJoin(joinObj);
    joinObj =
        new Join(
            "ConstraintDefinition",
            "FKDefinition",
            new String[] {"CONSTRAINT_ID"},
            new String[] {"FK_CONSTRAINT_ID"},
            Join.LEFT_JOIN);
    query.addJoin(joinObj);

    Criteria cri =
        new Criteria(
            Column.getColumn("FKDefinition", "FK_CONSTRAINT"),
            "ON-DELETE-RESTRICT",
            QueryConstants.EQUAL);
    cri =
        cri.and(
            Column.getColumn("FKDefinition", "IS_BIDIRECTIONAL"),
            Boolean.FALSE,
            QueryConstants.EQUAL);
    query.setCriteria(cri);

    DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
    if (dObj.containsTable("TableDetails")) {
      Row rowObj = null;
      String tableName = null;
      TableDefinition tableObj = null;
      Iterator it = dObj.getRows("TableDetails");
      while (it.hasNext()) {
        rowObj = (Row) it.next();
        tableName = ((String) rowObj.get("TABLE_NAME"));
        if ((mdhTables.contains(tableName) == true)
            && (MDHSettings.getInstance().isDynamicTable(tableName) == false)) {
          tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
          tableDetails.put(tableObj.getTableID(), tableObj);
        }
      }
    }
    return tableDetails;
  }

  /**
   * Deletes from each table with one criteria on its first primary key column and null, highest
   * table id first. For UserDeptHistory and TemplateDefinition, direct child rows are then deleted
   * when their foreign key value is not among the parent's values in rows whose HELPDESKID is
   * null.
   */
  private void deleteTableData(
      Map<Long, TableDefinition> tableDetails,
      List<String> excludeCommonTablesFromDelete,
      Long helpdeskID)
      throws Exception {
    if (tableDetails.size() > 0) {
      String tableName = null;
      String columnName = null;
      Long tableID = null;
      TableDefinition tableObj = null;
      Criteria cri = null;
      List<String> childTables = null;
      List<ForeignKeyDefinition> fkObjList = null;
      SelectQuery subQuery = null;
      DerivedColumn derivedColumn = null;
      ArrayList<Long> tableIDs = new ArrayList<Long>(tableDetails.keySet());
      // Sorting the ids and walking from the end removes tables with higher ids first.
      Collections.sort(tableIDs);
      for (int i = tableIDs.size() - 1; i >= 0; i--) {
        tableID = tableIDs.get(i);
        tableObj = tableDetails.get(tableID);
        tableName = tableObj.getTableName();
        columnName = tableObj.getPrimaryKey().getColumnList().get(0);
        cri = new Criteria(Column.getColumn(tableName, columnName), null, 1);
        PersistenceUtil.getPersistence().delete(cri);
        if (excludeCommonTablesFromDelete.contains(tableName) == true) {
          childTables = this.getDirectChildTables(tableName);
          for (String childTableName : childTables) {
            fkObjList = MetaDataUtil.getForeignKeys(tableName, childTableName);
            if ((fkObjList != null) && (fkObjList.size() > 0)) {
              for (ForeignKeyDefinition fkObj : fkObjList) {
                subQuery =
                    new SelectQueryImpl(
                        Table.getTable(tableName));
                subQuery.addSelectColumn(
                    Column.getColumn(
                        tableName, fkObj.parentColumnNames().get(0)));
                subQuery.setCriteria(
                    new Criteria(
                        Column.getColumn(tableName, "HELPDESKID"),
                        null,
                        QueryConstants.EQUAL));
                derivedColumn = new DerivedColumn(fkObj.parentColumnNames().get(0), subQuery);
                cri =
                    new Criteria(
                        Column.getColumn(
                            childTableName, fkObj.childColumnNames().get(0)),
                        derivedColumn,
                        QueryConstants.NOT_IN);
                PersistenceUtil.getPersistence().delete(cri);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Collects, without duplicates, the SelectQuery ids referenced by rows of the mdhTables that
   * have a foreign key to SelectQuery, plus the id stored as PARAMVALUE in GlobalConfig
   * Helpdesk_Filter/NotifyFilter. Nothing is collected when no table refers to SelectQuery, and
   * only the first column of each key is read.
   */
  private ArrayList<Long> getSelectQueryIDs(List<String> mdhTables, Long helpdeskID)
      throws Exception {
    ArrayList<Long> queryIDs = new ArrayList<Long>();
    List<ForeignKeyDefinition> referringTables =
        MetaDataUtil.getReferringForeignKeyDefinitions("SelectQuery");
    if (referringTables != null && referringTables.size() > 0) {
      String tableName = null;
      String fkColumnName = null;
      DataObject dObject = null;
      Row rowObj = null;
      Long queryID = null;
      for (ForeignKeyDefinition referTable : referringTables) {
        tableName = referTable.getSlaveTableName();
        if (mdhTables.contains(tableName) == true) {
          fkColumnName = ((String) referTable.getFkColumns().get(0));
          // The whole table is read with a null criteria.
          dObject = PersistenceUtil.getPurePersistenceLite().get(tableName, (Criteria) null);
          if (dObject.containsTable(tableName)) {
            Iterator it = dObject.getRows(tableName);
            while (it.hasNext()) {
              rowObj = (Row) it.next();
              queryID = (Long) rowObj.get(fkColumnName);
              if (queryIDs.contains(queryID) == false) {
                queryIDs.add(queryID);
              }
            }
          }
        }
      }
      Criteria cri =
          new Criteria(
              Column.getColumn("GlobalConfig", "CATEGORY"),
              "Helpdesk_Filter",
              QueryConstants.EQUAL);
      cri =
          cri.and(
              Column.getColumn("GlobalConfig", "PARAMETER"),
              "NotifyFilter",
              QueryConstants.EQUAL);
      dObject = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", cri);
      if (dObject.containsTable("GlobalConfig")) {
        // PARAMVALUE must hold a number, or Long.valueOf throws NumberFormatException.
        queryID =
            Long.valueOf(
                (String)
                    dObject.getFirstRow("GlobalConfig").get("PARAMVALUE"));
        if (queryIDs.contains(queryID) == false) {
          queryIDs.add(queryID);
        }
      }
    }
    return queryIDs;
  }

  /**
   * This method is used to get list of modified attribute columns and user defined column details which is part of the Helpdesk
   *
   * @param helpdeskID
   * @return
   * @throws Exception
   */
  private Map<String, List<String>> getDeleteAttributeColumnDetails(Long helpdeskID) throws Exception {
    // Attribute columns come from CITypes matched by an InternalCIType TYPENAME criteria built
    // from Department, User and Base Element, and by criteria on Attributes.COLUMNNAME with null
    // and "ATTRIBUTE_". The result maps CIType.TABLENAME to its column names.
    String[] parents = {"Department", "User", "Base Element"};
    Row rowObj = null;
    String tableName = null;
    String columnName = null;
    Map<String, List<String>> attributesDetails = new HashMap<String, List<String>>();
    List<String> columnList = null;
    SelectQuery query = new SelectQueryImpl(Table.getTable("InternalCIType"));
    query.addSelectColumn(Column.getColumn("InternalCIType", "*"));
    query.addSelectColumn(Column.getColumn("CIType", "*"));
    query.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
    query.addSelectColumn(Column.getColumn("Attributes", "*"));

    query.addJoin(
        new Join(
            "InternalCIType",
            "CIType",
            new String[] {"TYPEID"},
            new String[] {"TYPEID"},
            Join.LEFT_JOIN));
    query.addJoin(
        new Join(
            "CIType",
            "CITypeAttribute",
            new String[] {"TYPEID"},
            new String[] {"CITYPEID"},
            Join.LEFT_JOIN));
    query.addJoin(
        new Join(
            "CITypeAttribute",
            "Attributes",
            new String[] {"ATTRIBUTEID"},
            new String[] {"ATTRIBUTEID"},
            Join.LEFT_JOIN));

    Criteria cri = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), parents, 8);
    cri =
            cri.and(
                    Column.getColumn("Attributes", "COLUMNNAME"),
                    null,
                    1);
    cri =
            cri.and(
                    Column.getColumn("Attributes", "COLUMNNAME"),
                    "ATTRIBUTE_",
                    10);
    query.setCriteria(cri);

    DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);
    if (dObject.containsTable("CIType")
        && dObject.containsTable("CITypeAttribute")
        && dObject.containsTable("Attributes")) {
      Iterator it = dObject.getRows("CIType");
      while (it.hasNext()) {
        columnList = new ArrayList<String>();
        rowObj = (Row) it.next();
        tableName = ((String) rowObj.get("TABLENAME"));
        cri =
                new Criteria(
                        Column.getColumn("CITypeAttribute", "CITYPEID"),
                        rowObj.get("TYPEID"),
                        QueryConstants.EQUAL);
        Iterator it1 = dObject.getRows("CITypeAttribute", cri);
        while (it1.hasNext()) {
          rowObj = (Row) it1.next();
          cri =
                  new Criteria(
                          Column.getColumn("Attributes", "ATTRIBUTEID"),
                          rowObj.get("ATTRIBUTEID"),
                          QueryConstants.EQUAL);
          rowObj = dObject.getRow("Attributes", cri);
          columnName = ((String) rowObj.get("COLUMNNAME"));
          columnList.add(columnName);
        }
        attributesDetails.put(tableName, columnList);
      }
    }

    cri = new Criteria(Column.getColumn("CustomFieldDefinition", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
    dObject = DataAccess.get("CustomFieldDefinition", cri);
    if (dObject.containsTable("CustomFieldDefinition")) {
      String relationalMapping = null;
      int index = -1;
      Iterator it = dObject.getRows("CustomFieldDefinition");
      while (it.hasNext()) {
        rowObj = (Row) it.next();
        relationalMapping = ((String) rowObj.get("RELATIONAL_MAPPING"));
        // For example, "WorkOrder_Fields.UDF_CHAR1" gives table "WorkOrder_Fields" and column
        // "UDF_CHAR1". A mapping without ".UDF_" makes substring throw
        // StringIndexOutOfBoundsException.
        index = relationalMapping.indexOf(".UDF_");
        tableName = relationalMapping.substring(0, index);
        columnName = relationalMapping.substring(index + 1);
        if (attributesDetails.containsKey(tableName)) {
          attributesDetails.get(tableName).add(columnName);
        } else {
          columnList = new ArrayList<String>();
          columnList.add(columnName);
          attributesDetails.put(tableName, columnList);
        }
      }
    }
    return attributesDetails;
  }

  /**
   * Used to remove the given attribute columns & user defined columns along with their foreign keys.
   *
   * @param deleteColumnDetails
   * @throws Exception
   */
  private void deleteAttributeColumns(Map<String, List<String>> deleteColumnDetails)
      throws Exception {
    if ((deleteColumnDetails != null) && (deleteColumnDetails.size() > 0)) {
      // Foreign keys whose first column is among the columns to drop are collected and dropped
      // before any column, so no constraint still refers to a column when it is dropped.
      Map<String, List<String>> fkDetails = new HashMap<String, List<String>>();
      List<String> columnList = null;
      List<String> fkNameList = null;
      TableDefinition tableDefObj = null;
      List fkObjList = null;
      ForeignKeyDefinition fkDefObj = null;
      String fkColumnName = null;
      String fkName = null;
      for (String tableName : deleteColumnDetails.keySet()) {
        columnList = deleteColumnDetails.get(tableName);
        tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDefObj != null) {
          fkObjList = tableDefObj.getForeignKeyList();
          if (fkObjList != null) {
            for (Object obj : fkObjList) {
              fkDefObj = (ForeignKeyDefinition) obj;
              fkName = fkDefObj.getName();
              fkColumnName = ((String) fkDefObj.getFkColumns().get(0));
              if (columnList.contains(fkColumnName)) {
                if (fkDetails.containsKey(tableName)) {
                  fkDetails.get(tableName).add(fkName);
                } else {
                  fkNameList = new ArrayList<String>();
                  fkNameList.add(fkName);
                  fkDetails.put(tableName, fkNameList);
                }
              }
            }
          }
        }
      }

      if (fkDetails.size() > 0) {
        for (String tableName : fkDetails.keySet()) {
          fkNameList = fkDetails.get(tableName);
          for (String fkName1 : fkNameList) {
            this.deleteFKDefinition(tableName, fkName1);
          }
        }
      }

      for (String tableName : deleteColumnDetails.keySet()) {
        columnList = deleteColumnDetails.get(tableName);
        for (String columnName : columnList) {
          this.deleteColumn(tableName, columnName);
        }
      }
    }
  }

  /**
   * Drops the named constraint when the table definition still has it and ignores other names.
   * Errors are logged and rethrown.
   */
  private void deleteFKDefinition(String tableName, String fkName) throws Exception {
    try {
      ForeignKeyDefinition fkDefObj =
          MetaDataUtil.getTableDefinitionByName(tableName)
              .getForeignKeyDefinitionByName(fkName);
      if (fkDefObj != null) {
        AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 7);
        altForFK.setConstraintName(fkName);
        PersistenceUtil.getPersistence().alterTable(altForFK);
      }
    } catch (Exception e) {
      out.log(Level.INFO, "Error occured while deleting fk definition = " + e); // NO I18N
      throw e;
    }
  }

  /**
   * Drops one column with an alter-table query; errors are logged and rethrown.
   */
  private void deleteColumn(String tableName, String columnName) throws Exception {
    try {
      AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 3);
      PersistenceUtil.getPersistence().alterTable(alt);
    } catch (Exception e) {
      out.log(Level.INFO, "Error occured while deleting column = " + e); // NO I18N
      throw e;
    }
  }

  /**
   * Replaces dynamicTableList with the DynamicTables rows that have a HELPDESKID, in the query's
   * DYNAMIC_TABLE_ID order; rows without a HELPDESKID are skipped.
   */
  public void loadAllDynamicTables() throws Exception {
    this.dynamicTableList = new LinkedHashMap<String, String>();
    Row rowObj = null;
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DynamicTables"));
    sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
    sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
    sql.addSelectColumn(Column.getColumn("DynamicTables", "MODULE"));
    sql.addSelectColumn(Column.getColumn("DynamicTables", "HELPDESKID"));
    sql.addSortColumn(new SortColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"), false));
    DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(sql);
    if (dObject.containsTable("DynamicTables")) {
      Iterator it = dObject.getRows("DynamicTables");// No i18N
      while (it.hasNext()) {
        rowObj = (Row) it.next();
        if (rowObj.get(HELPDESKID) != null) {
          this.dynamicTableList.put(((String) rowObj.get("TABLENAME")), ((String) rowObj.get("MODULE")));
        }
      }
    }
  }

  /**
   * Returns the tables that have a foreign key to tableName, excluding direct MDH tables; a table
   * with several such keys appears once per key.
   */
  private List<String> getDirectChildTables(String tableName) throws Exception {
    List<String> childTables = new ArrayList<String>();
    List<ForeignKeyDefinition> referringTables =
        MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
    String slaveTableName = null;
    if (referringTables != null && referringTables.size() > 0) {
      for (ForeignKeyDefinition fkObj : referringTables) {
        slaveTableName = fkObj.getSlaveTableName();
        if (MDHSettings.getInstance().isDirectMDHTable(slaveTableName) == false) {
          childTables.add(slaveTableName);
        }
      }
    }
    return childTables;
  }

  /**
   * Expects portalDetails with id, isOwnersAssigned and isLicenseAllocated; getBoolean throws for
   * a missing flag, which ends as 11001. Owners are associated through the orguser API and the
   * licence name is written to HelpDeskDetails. The transaction commits only when the status is
   * 200 and is rolled back otherwise.
   */
  public DTObject updateHelpDesk(JSONObject portalDetails) {
    DTObject dto = new DTObject();
    TransactionManager txnMgr = DataAccess.getTransactionManager();
    Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
    try {
      Long helpdeskID = portalDetails.getLong("id");
      MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
      txnMgr.begin();
      MDHSettings.getInstance().enableHelpDeskUpdateMode(helpdeskID);
      if(portalDetails.getBoolean("isOwnersAssigned")){
        portalDetails.remove("isOwnersAssigned");
        JSONObject jObj = new JSONObject();
        jObj.put("helpdeskid", helpdeskID).put("owners", portalDetails.getJSONArray("owners")).
                put("status",portalDetails.getJSONObject("status")).
                put("is_new_helpdesk",false).put("license_details", portalDetails.optJSONObject("license_details"));

        APIRequest apiReq =
                CommonAPIUtil.invokeAPICall(
                        "orguser",
                        null,
                        EntityOperation.UPDATE,
                        new JSONObject("{associate_owners:" + jObj + "}"),
                        null,
                        "associate_owners",
                        null,
                        false,
                        true,
                        false,
                        MDHThreadLocal.getUserId(),
                        true,
                        null);
        if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
          out.log(
                  Level.INFO,
                  "Error while associating helpdesk owner :"
                          + ((EntityMessages) apiReq
                          .er
                          .getMessages()
                          .get(0))
                          .getMessagesJSON(null, false)
                          .optJSONArray("messages"));
          // The text of the first API message becomes the result's i18n key, with code 11020.
          throw new MDHException(
                  ((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message"), 11020);
        }
      }
      if(portalDetails.getBoolean("isLicenseAllocated")) {
        portalDetails.remove("isLicenseAllocated");
        UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("HelpDeskDetails");
        Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0);
        uQueryImpl.setCriteria(cri);
        JSONObject licenseObject = portalDetails.optJSONObject("license_details");
        // Uses the same fallback as creation: with no licence object, the name is
        // "NO_LICENSE_ALLOCATED_<id>".
        String licenseName = (licenseObject == null) ? ("NO_LICENSE_ALLOCATED_" + helpdeskID) : licenseObject.getString("name");
        uQueryImpl.setUpdateColumn("LICENSE_COMPONENT_NAME", licenseName);
        // Licence updates made by an org admin go through DataAccess.update and reload the
        // HelpDeskDetails cache; other updates go through the persistence layer's update.
        if(portalDetails.has("isLicenseUpdateByOrgAdmin") && portalDetails.optBoolean("isLicenseUpdateByOrgAdmin")) {
          DataAccess.update(uQueryImpl);
          portalDetails.remove("isLicenseUpdateByOrgAdmin");
          MDHSettings.getInstance().reloadHelpDeskDetailsDOCache();
        }
        else {
          PersistenceUtil.getPersistence().update(uQueryImpl);
        }
      }
      dto.statusCode = 200;
    } catch(MDHException ve) {
      ve.printStackTrace();
      dto.statusCode = ve.getErrorCode();
      dto.i18nKey = ve.getMessage();
    } catch (Exception e) {
      e.printStackTrace();
      dto.statusCode = 11001;
      dto.i18nKey = "mdh.instance.update.operation.error";
    } finally {
      try {
        if (dto.statusCode != 200) {
          txnMgr.rollback();
          //we need to reload the cache to make sure the cache reloaded after rolling the changes back.
          MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
        } else {
          txnMgr.commit();
          dto.statusCode = 200;
          dto.i18nKey = "sdp.common.success"; // No I18N
        }
        MDHSettings.getInstance().removeHelpDeskUpdateMode();
        MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
      } catch (Exception e) {
    	  e.printStackTrace();
      }
    }
    return dto;
  }

  /**
   * For each MDH table with a nullable HELPDESKID, the first generated primary key column is
   * queried for its maximum, with criteria bounded by startSequenceNumber and startSequenceNumber
   * + MAX_NO_OF_ROWS_PER_HELPDESK - 1. The value is stored as CURRENTBATCHEND of the portal's
   * SDSeqGenState row named "<Table>.<column>", updating an existing row or inserting a new one.
   * Errors are printed and ignored.
   */
  private void updateSDSeqGenState(Long helpdeskId, Long startSequenceNumber) {
    try {
      List<String> mdhtables = MDHSettings.getInstance().getMDHTables();
      TableDefinition tableObj;
      DataObject dObj = PersistenceUtil.getPurePersistenceLite().constructDataObject();
      if(mdhtables.size() > 0){
        SelectQuery query = null;
        for (String tableName : mdhtables )
        {
          tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
          if (tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
            query = new SelectQueryImpl(Table.getTable(tableName));
            for (String pkcolumnName : tableObj.getPrimaryKey().getColumnList()) {
              if(tableObj.getColumnDefinitionByName(pkcolumnName).getUniqueValueGeneration()!=null){
                Column columnObj = Column.getColumn(tableName, pkcolumnName);
                columnObj = columnObj.maximum();
                columnObj.setTableAlias(tableName);
                columnObj.setColumnName(pkcolumnName);
                columnObj.setColumnAlias(pkcolumnName);
                query.addSelectColumn(columnObj);
                Criteria criteria = new Criteria(Column.getColumn(tableName, pkcolumnName), startSequenceNumber, 4);
                criteria = criteria.and(Column.getColumn(tableName, pkcolumnName), startSequenceNumber + MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1, 6);
                query.setCriteria(criteria);
                DataObject dObject = DataAccess.get(query);

                if (dObject.containsTable(tableName)) {
                  Criteria seqCriteria = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), (tableName + "." + pkcolumnName), QueryConstants.EQUAL, false); // No i18N
                  seqCriteria = seqCriteria.and(new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)); // No i18N
                  DataObject seqDObj = PersistenceUtil.getPurePersistenceLite().get("SDSeqGenState", seqCriteria);// No i18n
                  if(seqDObj.containsTable("SDSeqGenState")) {
                    UpdateQueryImpl uQueryImpl = new UpdateQueryImpl("SDSeqGenState"); // No i18n
                    uQueryImpl.setCriteria(seqCriteria);
                    uQueryImpl.setUpdateColumn("CURRENTBATCHEND", (Long) dObject.getFirstRow(tableName).get(1)); // No i18n
                    PersistenceUtil.getPersistence().update(uQueryImpl);
                  }
                  else {
                    Row rowObj = new Row("SDSeqGenState"); // No i18n
                    rowObj.set("SEQNAME", tableName + "." + pkcolumnName); // No i18n
                    rowObj.set("CURRENTBATCHEND", (Long) dObject.getFirstRow(tableName).get(1)); // No i18n
                    rowObj.set("HELPDESKID", helpdeskId); // No i18n
                    dObj.addRow(rowObj);
                  }
                }
                // Only the first generated key column of a table is handled.
                break;
              }
            }
          }
        }
        // New rows are inserted together here; updates were already written one at a time.
        dObj = PersistenceUtil.getPurePersistenceLite().add(dObj);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Gives each owner the "Project Admin" project role; when no such role row exists, nothing is
   * added.
   */
  private void associateProjectRoleForUser(ArrayList<Long> ownerList) throws Exception {
    DataObject roleDO = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles",
                    new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), "Project Admin", QueryConstants.EQUAL)); // No I18N
    if (roleDO.containsTable("ProjectRoles")) {
      Long roleId = (Long)roleDO.getFirstRow("ProjectRoles").get("ROLEID"); // No I18N
      DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
      Row rowObj = null;
      for (Long ownedBy : ownerList) {
        rowObj = new Row("SDUserProjectRoles"); // No I18N
        rowObj.set("USERID", ownedBy); // No I18N
        rowObj.set("PROJECTROLEID", roleId); // No I18N
        dObject.addRow(rowObj);
        }
        PersistenceUtil.getPersistence().add(dObject);
    }
  }

  /**
   * For each department, creates a CI of the Department CIType (under its edited name), rows for
   * each table in its type hierarchy, and a PortalDepartments row linking CIID, DEPTID and the
   * portal. Each department is added in its own call, and exceptions are logged and swallowed.
   */
  private void addPortalDepartmentEntries(Long helpdeskID) throws Exception{
    try {
      Long deptId = null;
      String deptName = null;
      String deptDesc = null;
      Long siteId = null;
      DataObject portalDO = null;
      Map<Long, Long> deptVsPortalDepartmentIds = new HashMap<Long, Long>();
      SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
      query.addSelectColumn( Column.getColumn("DepartmentDefinition", "DEPTID"));
      query.addSelectColumn( Column.getColumn("DepartmentDefinition", "DEPTNAME"));
      query.addSelectColumn( Column.getColumn("DepartmentDefinition", "SITEID"));
      query.addSelectColumn( Column.getColumn("DepartmentDefinition", "DEPTDESC"));
      DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
      if(dObj.containsTable("DepartmentDefinition")){
        Row rowObj = null;
        Iterator it = dObj.getRows("DepartmentDefinition");
        while (it.hasNext()) {
          rowObj = (Row) it.next();
          deptId = (Long) rowObj.get("DEPTID");
          deptName = (String) rowObj.get("DEPTNAME");
          siteId = (Long) rowObj.get("SITEID");
          deptDesc  = (String) rowObj.get("DEPTDESC");
          portalDO = PersistenceUtil.getPurePersistenceLite().constructDataObject();
          // When the CIType cannot be found, addCIDetails returns null and getFirstRow throws; the
          // catch below then ends the loop, so later departments are not added.
          DataObject ciDO = addCIDetails(deptName, deptDesc , this.getCITypeId(this.getEditedCIType("Department")), siteId);

          Row  row = new Row("PortalDepartments");
          row.set("CIID", ciDO.getFirstRow("CI").get("CIID"));
          row.set("DEPTID",deptId );
          row.set("HELPDESKID",helpdeskID);
          portalDO.addRow(row);
          // Merging puts the CI rows and the PortalDepartments row into a single add.
          portalDO.merge(ciDO);
          if(portalDO.containsTable("PortalDepartments")){
            PersistenceUtil.getPurePersistenceLite().add(portalDO);
          }
        }
      }
    }catch(Exception e){
      e.printStackTrace();
      out.log(Level.INFO,"Exception while population departments for the portalid + " + helpdeskID);          // No i18N
    }
  }

    /**
     * Gets the actual CIType name entered by the user, if the user has edited the CIType name.
     * @param ciTypeName
     * @return
     * @throws Exception
     */
    private String getEditedCIType(String ciTypeName) throws Exception
    {
        // Returns null when the name is null or no CIType row joins the internal type.
        if (ciTypeName != null)
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("InternalCIType")); // No I18N
            sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID")); // No I18N
            sql.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME")); // No I18N
            sql.addSelectColumn(Column.getColumn("CIType", "TYPEID")); // No I18N
            sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME")); // No I18N
            sql.addJoin(new Join("InternalCIType", "CIType", new String[] { "TYPEID" }, new String[] { "TYPEID" }, Join.LEFT_JOIN)); // No I18N
            sql.setCriteria(new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), ciTypeName,
                QueryConstants.EQUAL)); // No I18N
            DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
            if (dObj.containsTable("CIType")) { // No I18N
                return (String) dObj.getFirstRow("CIType").get("TYPENAME"); // No I18N
            }

        }
        return null;
    }

    /**
     * Returns the TYPEID of the CIType with that name, or null when the name is null or not found.
     */
    private Long getCITypeId(String ciTypeName) throws Exception {
        if (ciTypeName != null) {
          DataObject ciTypesDO = PersistenceUtil.getPurePersistenceLite()
                .get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), ciTypeName, QueryConstants.EQUAL, false));
          if (ciTypesDO.containsTable("CIType")) { // No I18N
            return (Long) ciTypesDO.getFirstRow("CIType").get("TYPEID"); // No I18N
          }
        }
        return null;
    }

    /**
     * Used to add ciName i.e. DeptName.
     * @param ciName
     * @param ciTypeID
     * @return
     * @throws Exception
     */
    private DataObject addCIDetails(String ciName,String description, Long ciTypeID, Long siteId) throws Exception
    {
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().constructDataObject();
        if (ciTypeID != null) {
            Row rowObj = new Row("CI"); // No I18N
            rowObj.set("CINAME", ciName); // No I18N
            rowObj.set("CITYPEID", ciTypeID); // No I18N
            rowObj.set("SITEID",siteId); // No I18N
            rowObj.set("DESCRIPTION",description); // No I18N
            dObj.addRow(rowObj);
            
            // The CIID held by the unsaved CI row is copied into each hierarchy row, linking them
            // when they are added together. getParentCITypeIds lists the type itself first, then
            // its ancestors.
            Object ciID = rowObj.get("CIID"); // No I18N
            Vector<Long> ciTypeIDs = this.getParentCITypeIds(ciTypeID, null);
            for (int i = 0; i < ciTypeIDs.size(); i++) {
                String tableName = this.getCITypeTableName(ciTypeIDs.get(i));
                rowObj = new Row(tableName);
                rowObj.set("CIID", ciID); // No I18N
                dObj.addRow(rowObj);
            }
            return dObj;
        }
        return null;
    }

    /**
     * Gets the actual table of a ciTypeId from CIType table.
     * @param ciTypeId
     * @return
     * @throws Exception
     */
    private String getCITypeTableName(Long ciTypeId) throws Exception
    {
        if (ciTypeId != null) {
          DataObject ciTypesDO = PersistenceUtil.getPurePersistenceLite()
                              .get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL, false));
          if (ciTypesDO.containsTable("CIType")) { // No I18N
            return (String) ciTypesDO.getFirstRow("CIType").get("TABLENAME"); // No I18N
          }
        }
        return null;
    }

    /**
     * To get the parent hierarchy of CITypes from CITypeHierarchy table.
     * @param ciTypeID
     * @param returnVec
     * @return
     * @throws Exception
     */
    private Vector<Long> getParentCITypeIds(Long ciTypeID, Vector<Long> returnVec) throws Exception
    {
        if (returnVec == null) {
            returnVec = new Vector<Long>();
        }

        DataObject dObject = PersistenceUtil.getPurePersistenceLite()
                            .get("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeID, QueryConstants.EQUAL));// No I18N
        if (dObject.containsTable("CITypeHierarchy")) { // No I18N
            Row ciTypeHierarchyRow = dObject.getFirstRow("CITypeHierarchy"); // No I18N
            Long parentTypeId = (Long)ciTypeHierarchyRow.get("PARENTTYPEID"); // No I18N
            // Each level adds its own id and follows PARENTTYPEID; for example, type 5 with parent
            // 2, where 2 has no hierarchy row, gives [5, 2].
            returnVec.add(ciTypeID);
            return this.getParentCITypeIds(parentTypeId, returnVec);
        }
        returnVec.add(ciTypeID);
        return returnVec;
    }

  /**
   * To replace the custom fields (udf_* format values) in the form customizer rows and in the
   * template custom json by their api name format
   *
   * @param dObject
   * @throws Exception
   * @throws DataAccessException
   */
  private DataObject replaceUdfValuesForForm(DataObject dObject) throws Exception, DataAccessException
  {
    Criteria cri = null;
    // Form_Customizer rows are selected by criteria on FIELD_NAME with "udf_" and on FORM_NAME
    // with "WorkOrder_".
    cri = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_", 10); // No i18N
    cri = cri.and((Column.getColumn("Form_Customizer", "FORM_NAME")), "WorkOrder_", 10); // No i18N
    ArrayList<String> formNameList = new ArrayList<String>();
    Iterator it = dObject.getRows("Form_Customizer", cri);
    if (it.hasNext()) {
      Row rowObj = null;
      String field_name = null;
      String form_name = null;
      while (it.hasNext()) {
        rowObj = (Row)it.next();
        field_name = (String)rowObj.get("FIELD_NAME"); // No i18N
        // substring(4) removes the four characters of "udf_", so "udf_char1" is looked up as alias
        // "char1". The new name is stored only when it contains "udf_".
        field_name = getUDFIDAsString(dObject, field_name.substring(4));
        if (field_name != null && field_name.indexOf("udf_") >= 0) {
          rowObj.set("FIELD_NAME", field_name);
          dObject.updateRow(rowObj);
          form_name = (String)rowObj.get("FORM_NAME");
          // substring(10) drops the ten characters of "WorkOrder_", so "WorkOrder_Default" gives
          // the template name "Default".
          form_name = form_name.substring(10);
          if (!formNameList.contains(form_name)) {
            formNameList.add(form_name);
          }
        }
      }
    }
    if (formNameList.size() > 0) {
      Join jObj = new Join("RequestTemplate_List", "Template_Customization", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN); // No I18N
      String[] arr = new String[formNameList.size()];
      arr = formNameList.toArray(arr);
      cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), arr, 8);
      // Template_Customization rows of those templates, joined through TEMPLATEID, have each
      // "udf_" name in CUSTOM_JSON replaced.
      it = dObject.getRows("Template_Customization", cri, jObj);
      if (it.hasNext()) {
        Row rowObj = null;
        String json = null;
        while (it.hasNext()) {
          rowObj = (Row)it.next();
          json = (String)rowObj.get("CUSTOM_JSON"); // No i18N
          rowObj.set("CUSTOM_JSON", replaceUDF(json, dObject));
          dObject.updateRow(rowObj);
        }
      }
    }
    return dObject;
  }

  /**
   * To get the api name format (fieldtype api name + "_" + COLUMNALIASESID) of the custom field
   * alias passed as the parameter.
   *
   * @param udfDO
   * @param field_name
   * @throws Exception
   */
  private String getUDFIDAsString(DataObject udfDO, String field_name) throws Exception
  {
    // Returns "<api name of FIELD_TYPE>_<COLUMNALIASESID>" for the ColumnAliases row with that
    // ALIASNAME; for example, COLUMNALIASESID 17 gives "<api>_17". Returns null when no row
    // matches.
    String fname = null;
    Criteria cri =
        new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field_name, QueryConstants.EQUAL, false); // No i18N
    Row rowObj = udfDO.getRow("ColumnAliases", cri);
    if (rowObj != null) {
      CustomModuleConstants.CustomFieldType cus_fieldType = CustomModuleConstants.CustomFieldType.getFieldType((String)rowObj.get("FIELD_TYPE"));
      fname = cus_fieldType.getApiName() + "_" + (Long)rowObj.get("COLUMNALIASESID");
    }
    return fname;
  }

  /**
   * To replace the custom fields (udf_* format values) in custom json by their api name format
   *
   * @param json
   * @param udfDO
   * @throws Exception
   */
  private String replaceUDF(String json, DataObject udfDO) throws Exception
  {
    // remaining is not modified, so search positions refer to the original text while json is
    // rewritten. Each "udf_" must be followed by a double quote; otherwise indexOf returns -1 and
    // substring throws. For example, "udf_char1" in {"f":"udf_char1"} is looked up as "char1".
    String remaining = json;
    int i = remaining.indexOf("udf_");
    while (i >= 0) {
      String udfName = remaining.substring(i, remaining.indexOf("\"", i));
      String udfID = getUDFIDAsString(udfDO, udfName.substring(4));
      // Only whole names (up to their closing quote) are replaced, and a name without alias stays.
      if (udfID != null) {
        json = json.replace(udfName + "\"", udfID + "\"");
      }
      i = remaining.indexOf("udf_", i + 4);
    }
    return json;
  }

  /**
   * To get the existing sdadmin list and return them as the mapping of
   * userID vs accountID
   *
   * @param helpdeskId
   * @throws Exception
   */
  public Map<Long, Long> getSDAdminList(Long helpdeskId) throws Exception {
      // Joins AaaUser, AaaLogin, AaaAccount and SDAuthorizedRole, left-joins AaaRole, filters on
      // role "SDAdmin" and the HELPDESKID, and reads across all portals' data. Each account is
      // mapped to its user through LOGIN_ID; a user with several such accounts keeps the last one
      // put.
      Map<Long, Long> sdAdminDetails = new HashMap<Long, Long>();
      SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
      sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
      sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
      sql.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
      sql.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
      sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","SDROLEID"));
      sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"));
      sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID"));
      sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","HELPDESKID"));
      sql.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
      sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
      sql.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
      sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

      Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL, false); // No I18N
      criteria = criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL, false));
      sql.setCriteria(criteria);

      DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
      if (rolesDO.containsTable("SDAuthorizedRole")) // No I18N
      {
          Long accountID = null;
          Long loginID = null;
          Row rowObj = null;
          Criteria cri = null;
          Iterator iter = rolesDO.getRows("AaaAccount"); // No I18N
          while(iter.hasNext()) {
              rowObj = (Row)iter.next();
              accountID = (Long) rowObj.get("ACCOUNT_ID"); // No I18N
              loginID = (Long) rowObj.get("LOGIN_ID"); // No I18N
              cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL); // No I18N
              rowObj = rolesDO.getRow("AaaLogin", cri); // No I18N
              if(rowObj != null) {
                  sdAdminDetails.put((Long) rowObj.get("USER_ID"), accountID); // No I18N
              }
          }
      }
      return sdAdminDetails;
  }

  /**
   * To get the Id from its tables Parent table
   *
   * @param parentTable
   * @param parentStringColumn
   * @param parentBigIntColumn
   * @param criteriaString
   * @throws Exception
   */
  private Long getIDFromParentTable(String parentTable, String parentStringColumn,
          String parentBigIntColumn, String criteriaString) throws Exception {
    // Returns parentBigIntColumn of the first row whose parentStringColumn matches criteriaString,
    // or 0 when none does, logging the miss.
    SelectQuery query = new SelectQueryImpl(new Table(parentTable));
    query.addSelectColumn(new Column(parentTable, parentBigIntColumn)); // No I18N
    Criteria cri = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString,
            2); // No I18N
    query.setCriteria(cri);
    DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
    Long nameNo = 0L;
    if (dObj.containsTable(parentTable)) {
      Row r = dObj.getFirstRow(parentTable);
      nameNo = (Long) r.get(parentBigIntColumn);
    } else {
      out.log(Level.SEVERE, "Data not found for : " + parentTable + "." + parentStringColumn // No I18N
              + " for value " + criteriaString); // No I18N
    }
    return nameNo;
  }

  /**
   * Links the owners to the support queues as technicians. Errors are rethrown, so creation rolls
   * back.
   */
  private void addSupportGroupsEntries( ArrayList<Long> ownerList ) throws Exception{
    try{
      DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("QueueDefinition", (Criteria) null); // No I18N
      if(dObj.containsTable("QueueDefinition")){ // No I18N
        Row row = null;
        DataObject queueTechDO = PersistenceUtil.getPurePersistenceLite().constructDataObject();
        Iterator it = dObj.getRows("QueueDefinition"); // No I18N
        while(it.hasNext()){
          for (Long ownedBy : ownerList) {
            row = new Row("Queue_Technician"); // No I18N
            row.set("QUEUEID",((Row)it.next()).get("QUEUEID")); // No I18N
            row.set("TECHNICIANID",ownedBy); // No I18N
            queueTechDO.addRow(row);
          }
        }
         PersistenceUtil.getPurePersistenceLite().add(queueTechDO);
      }
    }catch(Exception e){
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Records each created portal table with its module in DynamicTables; loadAllDynamicTables and
   * updateArchiveConfiguration read these rows back.
   */
  private void addDynamicTableEntries() throws Exception {
    if ((this.dynamicTableList != null) && (this.dynamicTableList.size() > 0)) {
      DataObject dObject = PersistenceUtil.getPurePersistenceLite().constructDataObject();
      Row rowObj = null;
      for (String tableName : this.dynamicTableList.keySet()) {
        rowObj = new Row("DynamicTables");
        rowObj.set("TABLENAME", tableName);
        rowObj.set("MODULE", this.dynamicTableList.get(tableName));
        dObject.addRow(rowObj);
      }
      PersistenceUtil.getPersistence().add(dObject);
    }
  }
    /**
     *
     * @return  Roles that belong only to the current helpdesk
     * @throws DataAccessException
     */
  private ArrayList<Long> getCustomRoles() throws DataAccessException {
      ArrayList<Long> otherPortalRoles = new ArrayList<Long>();
      ArrayList<Long> currentPortalRoles = new ArrayList<Long>();
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
      sql.addSelectColumn(Column.getColumn("SDRoles", "*"));
      DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sql);
      if (dobj.containsTable("SDRoles")) {
          Iterator it = dobj.getRows("SDRoles");
          int i=0;
          while(it.hasNext()) {
              Row row = (Row)it.next();
              // Needs a thread-local portal. A role also seen with any other HELPDESKID is removed
              // from the result; for example, role 7 used in portals 42 and 1 is excluded when
              // deleting 42.
              if (MDHThreadLocal.getHelpdesk().equals(row.get("HELPDESKID"))) {
                  currentPortalRoles.add((Long) row.get("ROLE_ID"));
              } else {
                  otherPortalRoles.add((Long) row.get("ROLE_ID"));
              }
              i++;
          }
          currentPortalRoles.removeAll(otherPortalRoles);
      }
      return currentPortalRoles;
  }

    /**
     * Deletes the directory's direct entries and then the directory itself. Non-empty
     * subdirectories, and the directory holding them, stay, and failures are only logged; a
     * missing path does nothing.
     */
    private void deleteDirectory(String dirPath) throws Exception {
      boolean isDeleted = false;
      File dir = new File(dirPath);
      if((dir != null) && (dir.exists()) && (dir.isDirectory())) {
        File[] listFiles = dir.listFiles();
        for (File file : listFiles) {
          isDeleted = file.delete();
          if(isDeleted) {
            out.log(Level.INFO, "File : " + file.getAbsolutePath() + " ---> successfully deleted.");
          }
          else {
            out.log(Level.INFO, "File : " + file.getAbsolutePath() + " ---> unable to delete.");
          }
        }
        isDeleted = dir.delete();
        if(isDeleted) {
          out.log(Level.INFO, "File : " + dir.getAbsolutePath() + " ---> successfully deleted.");
        }
        else {
          out.log(Level.INFO, "File : " + dir.getAbsolutePath() + " ---> unable to delete.");
        }
      }
    }

  /**
   * Creates conf/<module>/dynamic_config_files/<id> if needed and returns the same file name
   * inside it; for example, conf/Helpdesk/a.xml with id 42 gives
   * conf/Helpdesk/dynamic_config_files/42/a.xml. mkdir makes one level at a time, hence the two
   * steps. A name without a dot makes substring throw.
   */
  public File getDynamicConfigFile(Long newHelpdeskId, File filePath) throws Exception {
    String fileName = filePath.getName();
    File configDir = new File (filePath.getParent() + this.separator + DYNAMIC_CONFIG_FILES);
    if( !(configDir.exists()) ) {
      configDir.mkdir();
    }
    File portalDir = new File(filePath.getParent() + this.separator + DYNAMIC_CONFIG_FILES + this.separator + newHelpdeskId);
    if( !(portalDir.exists()) ) {
      portalDir.mkdir();
    }
    String extn = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    String newFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "." + extn;
    return (new File(filePath.getParent() + this.separator + DYNAMIC_CONFIG_FILES + this.separator +
                                                           newHelpdeskId + this.separator + newFileName));
  }

  /**
   * Appends newConfigFile's name as a ConfFile entry to conf-files.xml in the same directory,
   * creating the file when missing. The FILEID of every entry is cleared before the file is
   * rewritten.
   */
  private void addToConfFileXmlEntry(File newConfigFile) throws Exception {
    File confFile = new File(newConfigFile.getParent() + File.separator + "conf-files.xml");
    DataObject dObject = null;
    Row rowObj = null;
    if ((confFile != null) && (confFile.exists())) {
      dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
      Iterator it = dObject.getRows("ConfFile"); // No i18N
      while (it.hasNext()) {
        rowObj = (Row) it.next();
        rowObj.set("FILEID", null);
      }
    } else {
      dObject = PersistenceUtil.getPersistence().constructDataObject();
    }
    rowObj = new Row("ConfFile");
    rowObj.set("URL", newConfigFile.getName());
    rowObj.set("FILEID", null);// No i18N
    dObject.addRow(rowObj);
    Do2XmlConverter.transform(dObject, confFile.getAbsolutePath(), true);
  }
}
