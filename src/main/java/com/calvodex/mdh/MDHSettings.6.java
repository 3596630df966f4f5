package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Intializes the replicated tables list and adds table definitions
 * into the transaction cache 
 */
public class MDHSettings {

	    private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	    private List<String> mdhtables = null;
	    /**
	     * Values are a single column String or an ArrayList of columns. Insertion order is kept.
	     */
	    private Map<String, Object> referredUserTables = new LinkedHashMap<String, Object>();
	    private Map<String, Object> referredCITables = new LinkedHashMap<String, Object>();
	    private List<String> referredPKUserTables = new ArrayList<String>();
	    private boolean isDynamicTablesLoaded = false;
	    
	    /**
	     * Strips double quotes in place from table names, aliases and the qualified columns of
	     * join conditions. For example "\"WorkOrder\"" becomes WorkOrder.
	     */
	    public Vector<FromTable> removeQuotes(Vector<FromTable> queryTables) {
	    	  try{
	    		for (int iter =0; iter < queryTables.size(); iter++) {
		    		FromTable table = (FromTable) queryTables.get(iter);
	    			Object tableName = table.getTableName();
	    			// A derived table holds a statement, not a name, so it keeps its text.
	    			if(!(tableName instanceof SelectQueryStatement)) {
	    				String name = tableName.toString();
	    				String nameUpperCase = name.toUpperCase();
	    				// Text containing SELECT or FROM, in any case, is treated as an inline
	    				// query and left as is.
	    				if(!nameUpperCase.contains("SELECT") && !nameUpperCase.contains("FROM")) {
	    					table.setTableName(name.replace("\"", ""));
	    				}
	    			}
	    			
	    			String aliasName = table.getAliasName();
	    			if(aliasName != null) {
	    				table.setAliasName(aliasName.replace("\"", ""));
	    			}
	    			
	    			Vector joinExp = table.getJoinExpression();
	    			if (joinExp != null) {
	    				for (int joinExpIter = 0; joinExpIter < joinExp.size(); joinExpIter++) {
							Object temp = joinExp.get(joinExpIter); 
							if (temp instanceof WhereExpression) {
								WhereExpression exp = (WhereExpression) temp;
								Vector items = exp.getWhereItems();
								for (int whereIter = 0; whereIter < items.size(); whereIter++) {
									Object joinItem = items.get(whereIter);
									if (joinItem instanceof WhereItem) {
										WhereItem item = (WhereItem) joinItem;
										// Either side of a condition may be null and is then
										// skipped.
										WhereColumn[] cols = {item.getLeftWhereExp(), item.getRightWhereExp()};
										for (int colIter = 0; colIter < cols.length; colIter++) {
											WhereColumn col = cols[colIter];
											if (col != null) {
												Vector whereExp = col.getColumnExpression();
												for (int whereExpIter = 0; whereExpIter < whereExp.size(); whereExpIter++) {
													Object whereExpObj = whereExp.get(whereExpIter);
													if (whereExpObj instanceof TableColumn) {
														TableColumn tableCol = (TableColumn) whereExpObj;
														String colTableName = tableCol.getTableName();
														String colName = tableCol.getColumnName();
														if (colTableName != null) {
															colTableName = colTableName.replace("\"",""); 
															tableCol.setTableName(colTableName);
														}
														if (colName != null) {
															colName = colName.replace("\"", "");
															tableCol.setColumnName(colName);
														}
													}
												}
											}
										}
									}
								}
							}
						}
	    			}
	    			queryTables.set(iter, table);
	    		}
	    	  }catch(Exception e){
	    		  e.printStackTrace();
	    		  out.log(Level.INFO,"exception occured while removing quotes in the FromTable");
	    	  }
	    	return queryTables;
	    }
	    
	    private void checkForOtherPortalFields(SelectQueryStatement queryObj) throws Exception {
	    	FromClause fromClause = queryObj.getFromClause();
	    	if(fromClause != null) {
	    		Vector tablesList = removeQuotes(fromClause.getFromItemList());
	    		HashMap<String, String> aliasList = new HashMap<String, String>(2);
	    		boolean hasPortalTable = false;
	    		for(Object obj : tablesList) {
	    			if(obj instanceof FromTable) {
	    				FromTable fromTable = (FromTable)obj;
	    				String tableName = fromTable.getTableName().toString().trim();
	    				if(tableName.equalsIgnoreCase("UserAdditionalFields")) {
	    					hasPortalTable = true;
	    					String aliasName = fromTable.getAliasName();
	    					if(aliasName == null) {
	    						// Columns are tied to UserAdditionalFields only through aliasList,
	    						// so an unaliased table could not be checked.
	    						throw new Exception("Please use alias for UserAdditionFields table");
	    					}
	    					aliasList.put(aliasName.trim(), tableName);
	    				}
	    			}
	    		}
	    		// Queries without UserAdditionalFields skip the check and the database read
	    		// entirely.
	    		if(!hasPortalTable) {
	    			return;
	    		}
				CacheRepository cache = CacheManager.getCacheRepository();
				// The mapping list is cached per helpdesk, so each helpdesk keeps its own list of
				// custom fields.
				ArrayList<String> relnMappings = cache!=null?(ArrayList)cache.getFromCache("CurrentPortalUDF"+MDHThreadLocal.getHelpdesk()):null;
				if(relnMappings == null) {
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomFieldDefinition"));
					sqi.addSelectColumn(Column.getColumn("CustomFieldDefinition", "FIELDID"));
					sqi.addSelectColumn(Column.getColumn("CustomFieldDefinition", "RELATIONAL_MAPPING"));
					sqi.setCriteria(new Criteria(Column.getColumn("CustomFieldDefinition","RELATIONAL_MAPPING"),"UserAdditionalFields", 10));
					DataObject do1 = PersistenceUtil.getPurePersistenceLite().get(sqi);
					relnMappings = new ArrayList<String>();
					Iterator<Row> iter = do1.getRows("CustomFieldDefinition");
					while(iter.hasNext()) {
						Row row = iter.next();
						// Example: "UserAdditionalFields.UDF_CHAR1" is stored as "udf_char1".
						// isThisPortalField lowercases its input, so the match ignores case.
						relnMappings.add(row.get("RELATIONAL_MAPPING").toString().replaceAll("(?i)UserAdditionalFields.","").toLowerCase());
					}
					// Without a cache repository the list is read from the database on every call.
					if(cache!=null)
					cache.addToCache("CurrentPortalUDF"+MDHThreadLocal.getHelpdesk(), relnMappings, Collections.singletonList("CustomFieldDefinition"));
				}
				
				// Only the select list is checked.
				Vector columns = queryObj.getSelectStatement().getSelectItemList();
				for(Object obj : columns) {
					columnCheck(obj, aliasList, relnMappings);
				}
	    	}
	    }
	    
	    /**
	     * Recurses through nested select columns and function arguments. It throws on the first
	     * column that fails, so a query passes only if every column does.
	     */
	    private void columnCheck(Object colObj, HashMap<String, String> aliasList, List relnMappings) throws Exception {
		    if(colObj instanceof SelectColumn) {
		    	SelectColumn column = (SelectColumn) colObj;
		    	Vector colVector = column.getColumnExpression();
		    	for(Object innerCol : colVector) {
		    		if(innerCol instanceof TableColumn) {
		    			TableColumn tableColumn = (TableColumn) innerCol;
		    			String tableName = aliasList.get(tableColumn.getTableName());
		    			String colName = tableColumn.getColumnName();
		    			// A udf_ column whose qualifier is not a UserAdditionalFields alias is
		    			// rejected, including unqualified ones.
		    			if(tableName == null && colName.toLowerCase().startsWith("udf_")) {
		    				throw new Exception("Please use alias for UserAdditionalFields table");
		    			}
		    			if("UserAdditionalFields".equalsIgnoreCase(tableName)) {
		    				isThisPortalField(colName,relnMappings);
		    			}
		    		} 
		    		else if(innerCol instanceof SelectColumn) {
		    			columnCheck(innerCol, aliasList, relnMappings);
		    		}
		    		else if(innerCol.equals("*") || innerCol.equals(".*")) {
		    			isThisPortalField(innerCol.toString(),relnMappings);
		    		}
		    	}
		   } else if(colObj instanceof FunctionCalls) {
			   FunctionCalls functionCall = (FunctionCalls) colObj;
			   Vector colVector = functionCall.getFunctionArguments();
			   for(Object innerCol : colVector) {
				   columnCheck(innerCol, aliasList, relnMappings);
			   }
		   }
	   }
	    
	    private void isThisPortalField(String fieldName, List relnMappings) throws Exception {
	    	if("*".equals(fieldName) || ".*".equals(fieldName)) {
	    		throw new Exception("All columns (*) not allowed when UserAdditionalFields table is used");
	    	}
	    	else if(!relnMappings.contains(fieldName.toLowerCase())) {
	    		throw new Exception("Column not found: "+fieldName);
	    	}
	    }
	    /**
	     * Update the join table relationship. The base table of the join is
	     * mapped to its parent table in joinRelationshipObj, and whether a
	     * relationship exists between the joined columns is stored in
	     * tableRelationshipObj under "parent_base".
	     * 
	     * @param fromTable FromTable
	     * @param joinRelationshipObj Map
	     * @param tableRelationshipObj Map
	     * @param aliasMap Map
	     * @throws Exception 
	     */
	    private void updateJoinRelationshipForNativeSQL(FromTable fromTable, Map joinRelationshipObj, Map tableRelationshipObj, Map aliasMap) throws Exception {
	        out.log(Level.FINE, "updateJoinRelationshipForNativeSQL() method called. FromTable: {0}", fromTable.toString());
	        Vector joinExpression = fromTable.getJoinExpression();
	        if (joinExpression != null) {
	            Object where = joinExpression.get(0);
	            if (where instanceof WhereExpression) {
	                WhereExpression whereExpression = (WhereExpression) where;
	                Object whereItem = (Object) whereExpression.getWhereItem().get(0);
	                if (whereItem instanceof WhereItem) {
	                    WhereItem onCondition = (WhereItem) whereItem;
	                    WhereColumn leftCondition = onCondition.getLeftWhereExp();
	                    WhereColumn rightCondition = onCondition.getRightWhereExp();
	                    
	                    Object leftColumnExpression = (Object) leftCondition.getColumnExpression().get(0);
	                    Object rightColumnExpression = (Object) rightCondition.getColumnExpression().get(0);
	                    
	                    if (leftColumnExpression instanceof TableColumn && rightColumnExpression instanceof TableColumn) {
	                        TableColumn leftTableColumn = (TableColumn) leftColumnExpression;
	                        TableColumn rightTableColumn = (TableColumn) rightColumnExpression;
	                        
	                        TableColumn[] tableColumns = {leftTableColumn, rightTableColumn};
	                        String tableName = "", parentTableName = "";
	                        String aliasName = "";
	                        String[] tableNames = new String[2];
	                        String[] columnNames = new String[2];
	                        String baseTableOfJoinQuery = getDefinedTableName(fromTable.getTableName().toString());
	                        for (int i=0; i<2; i++) {
	                            aliasName = tableColumns[i].getTableName();// Handles four cases:
	                            // 1. select * from workorder wo inner join request on wo.requestid = request.requestid
	                            // 2. select * from workorder inner join request on wo.requestid = request.requestid
	                            // 3. select * from workorder wo inner join request on workorder.requestid = request.requestid
	                            // 4. select * from workorder inner join request on workorder.requestid = request.requestid
	                            if (aliasName == null)
	                            {
	                                out.log(Level.FINE, "No alias name in the condition, so returning");
	                                // An unqualified column in the ON condition leaves both maps
	                                // untouched.
	                                return;
	                            }
	                            aliasName = aliasName.replace("\"", "");
	                            // A known alias resolves to its table. Otherwise the qualifier is
	                            // taken as the table name itself, as in cases 3 and 4.
	                            Object name = aliasMap.get(aliasName);
	                            if (name instanceof String) {
	                                tableName = (String)name;
	                                tableNames[i] = getDefinedTableName(tableName);
	                            }
	                            else {
	                                tableNames[i] = getDefinedTableName(aliasName);
	                            }
	                            
	                            columnNames[i] = tableColumns[i].getColumnName().replace("\"", "");
	                            
	                        }
	                        
	                        // Whichever side is not the base table becomes the parent. If the
	                        // first side is the base, the second side is the parent.
	                        if (tableNames[0].equals(baseTableOfJoinQuery)) {
	                            parentTableName = tableNames[1];
	                        }
	                        else {
	                            parentTableName = tableNames[0];
	                        }
	                        
	                        boolean hasRelationShipColumn = true;
	                            if (!hasRelationshipBetweenTables(tableNames[0], tableNames[1], columnNames[0], columnNames[1])) {
	                                hasRelationShipColumn = false;
	                            }
	                        
	                        out.log(Level.INFO,"Putting entry in joinRelationshipObj and tableRelationshipObj maps. Base table: {0}, Parent table: {1}, hasRelationship: {2}", new Object[]{baseTableOfJoinQuery,parentTableName, hasRelationShipColumn});
	                        // A later join with the same base table replaces this entry.
	                        joinRelationshipObj.put(baseTableOfJoinQuery, parentTableName);
	                        tableRelationshipObj.put(parentTableName+"_"+baseTableOfJoinQuery, hasRelationShipColumn);
	                    }
	                }
	            }
	        }
	    }
	    
	    
	    /**
	     * Matching is case sensitive, and subquery entries never match. Every entry must be a
	     * FromTable.
	     */
	    private boolean isTableAlreadyJoined(Vector tableObjs, String tableName) {
	        for (int i=0; i<tableObjs.size(); i++) {
	            FromTable fromTable = (FromTable) tableObjs.get(i);
	            if (fromTable.getTableName() instanceof String) {
	                if (((String)fromTable.getTableName()).equals(tableName)) {
	                    return true;
	                }
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * Returns, with defined spellings, the base tables whose recorded parent equals tableName,
	     * ignoring case, followed by tableName itself. On an exception the partial list is
	     * returned.
	     */
	    private List getReferencedJoinTables(Map<String, String> joinRelationshipObj, String tableName) {
	        List<String> referencedJoinTables = new ArrayList<String>();
	        try {
	        for (Map.Entry<String, String> entry : joinRelationshipObj.entrySet()) {
	            if (tableName.equalsIgnoreCase(entry.getValue())) {
	                referencedJoinTables.add(getDefinedTableName(entry.getKey()));
	            }
	        }
	        referencedJoinTables.add(getDefinedTableName(tableName));
	    } catch (Exception e) {
			e.printStackTrace();
		}
	        
	        return referencedJoinTables;
	    }
	    /**
	     * Returns the table name as defined in the referred MDH tables or the
	     * referred PK user tables, matched case insensitively with the given
	     * tableName parameter. If the specified tableName is not present in
	     * either list then the given tableName itself will be returned
	     * 
	     * @param tableName String
	     * @return String
	     * @throws Exception
	     */
	    private String getDefinedTableName(String tableName) throws Exception {
	        for (Object mdhTable : getReferredMDHTables()) {
	            if (mdhTable.toString().equalsIgnoreCase(tableName)) {
	                return mdhTable.toString();
	            }
	        }
	        for (String userTable: referredPKUserTables) {
	           if (userTable.equalsIgnoreCase(tableName)) {
	               return userTable;
	           } 
	        }
	        return tableName;
	    }
	    
	    /**
	     * Walks child tables whose foreign key points at a primary-key column of tableName,
	     * skipping PortalUsers and PortalTechnicians. A child seen for the first time gets its
	     * relationship columns stored, then its own children are walked. A child already in the
	     * map only has new columns merged in, so cycles in the foreign keys end here instead of
	     * recursing forever.
	     */
	    private void loadReferredTables(String tableName, Map referredTableObj) throws Exception {
	        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
	        if (referringTables != null && referringTables.size() > 0) {
	            for (ForeignKeyDefinition fkd : referringTables) {
	            	TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
	        	 	List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
		          	 //PortalUsers and PortalTechnicians tables are skipped
	        	 	if(pkColumns.contains(fkd.parentColumnNames().get(0)) && !"PortalUsers".equals(fkd.getSlaveTableName()) && !"PortalTechnicians".equals(fkd.getSlaveTableName())) {
		                if(!referredTableObj.containsKey(fkd.getSlaveTableName())) {
		                    Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), false);
		                    referredTableObj.put(fkd.getSlaveTableName(), relationshipColumns.get(fkd.getSlaveTableName()));
		                    //Get referred tables
		                    List<ForeignKeyDefinition> fkdReferringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkd.getSlaveTableName());
                            if (fkdReferringTables != null && fkdReferringTables.size() > 0) {
                                for (ForeignKeyDefinition fkdReferringTable: fkdReferringTables) {
                                    Map<String, String> fkdRelationshipColumns = getRelationshipColumns(fkd.getSlaveTableName(), fkdReferringTable.getSlaveTableName(), false);
                                    /*
                                     * Two tables maintain only one relationship. 
                                     * In case there is multiple relationship between two table, this portion will break.
                                     */
                                    if (relationshipColumns.get(fkd.getSlaveTableName()).equals(fkdRelationshipColumns.get(fkd.getSlaveTableName()))) {
                                        loadReferredTables(fkd.getSlaveTableName(), referredTableObj);
                                        // The child is descended into at most once, even when
                                        // several of its referring keys match.
                                        break;
                                    }
                                }
                            }
		                }
		                else {
		                    ArrayList columnNames = new ArrayList();
		                    // A map value is either a single String or an ArrayList of columns. A
		                    // String is wrapped into a list before merging, and columns already
		                    // present are not added twice.
		                    if (referredTableObj.get(fkd.getSlaveTableName()) instanceof String) {
		                        columnNames.add(referredTableObj.get(fkd.getSlaveTableName()));
		                    }
		                    else {
		                        columnNames = (ArrayList) referredTableObj.get(fkd.getSlaveTableName());
		                    }
		                    Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), true);
		                    Iterator iterator = ((ArrayList) relationshipColumns.get(fkd.getSlaveTableName())).iterator();
		                    while (iterator.hasNext()) {
		                        String fkColumnName = (String) iterator.next();
		                        if (!columnNames.contains(fkColumnName)) {
		                            columnNames.add(fkColumnName);
		                        }
		                    }
		                    referredTableObj.put(fkd.getSlaveTableName(), columnNames);
		                }
	        	 	}
	            }
	        }
	    }
	    
	    /**
	     * The table and column must match exactly, including case.
	     */
	    protected boolean isColumnReferringUserTable(String tableName, String columnName) {
	        if (referredUserTables.containsKey(tableName)) {
	            Object referredColumnObj = referredUserTables.get(tableName);
	            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) ||
	                    referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName)){
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    protected boolean isColumnReferringCITable(String tableName, String columnName) {
	        if (referredCITables.containsKey(tableName)) {
	            Object referredColumnObj = referredCITables.get(tableName);
	            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) ||
	                    referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName)){
	                return true;
	            }
	        }
	        return false;
	    }
	    
	    /**
	     * Records tables whose primary key holds the column that refers to userTableName.
	     * mdhtables must be loaded first or this throws. Only SDUser is followed further. It is
	     * added to the list before the recursive call, so the contains check stops a second visit.
	     */
	    private void loadUserReferredTables(String userTableName) throws Exception {
	        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(userTableName);
	        if (referringTables != null && referringTables.size() > 0) {
	            for (ForeignKeyDefinition fkd : referringTables) {
	                Map<String, String> relationshipColumns = getRelationshipColumns(userTableName, fkd.getSlaveTableName(), false);
	            	TableDefinition childTableObj = MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
	                List<String> childPkColumns = childTableObj.getPrimaryKey().getColumnList();
	                if (!referredPKUserTables.contains(fkd.getSlaveTableName()) && !mdhtables.contains(fkd.getSlaveTableName()) && childPkColumns.contains(relationshipColumns.get(fkd.getSlaveTableName()))) {
	                    referredPKUserTables.add(fkd.getSlaveTableName());
	                    if ("SDUser".equals(fkd.getSlaveTableName())) {
	                        loadUserReferredTables(fkd.getSlaveTableName());
	                    }
	                    
	                }
	            }
	        }
	    }
	    
	    /**
	     * Appends "_HD_<id>" for a non-default helpdesk. Example: "RequestView" with helpdesk 5
	     * becomes "RequestView_HD_5". A name already ending in "_HD_5" is returned unchanged.
	     */
	    public String getPortalViewName(String viewName) {
	        try {
		    Long helpdeskId = MDHThreadLocal.isOrgAdminOperationEnabled().booleanValue()?getDefaultHelpdeskId():MDHThreadLocal.getHelpdesk();
		    Long origViewHelpdeskId = null;
		    if(viewName==null || helpdeskId==null){
			if(helpdeskId == null){
			    // This exception is caught below, so a null helpdesk still returns the name
			    // unchanged.
			    throw new Exception("Servicedesk instance ID cannot be NULL.");//NO I18N
			}
			return viewName;
		    }
		    
		    if(viewName.lastIndexOf("_HD_")>0)
		    {
                    try{
		        // A suffix that is not a number leaves the name unchanged. A suffix at position 0
		        // is not parsed.
		        origViewHelpdeskId = Long.valueOf(viewName.substring(viewName.lastIndexOf("_HD_")+4,viewName.length()));
		    }catch(NumberFormatException num){
		        return viewName;
		    }
		    }
		    // Names containing RelView, and ChooserListTypeInline and Changes, are never suffixed.
		    if (!viewName.contains("RelView") && !viewName.equals("ChooserListTypeInline") && !viewName.equals("Changes") && 
			    (!isDefaultHelpdesk(helpdeskId) && !helpdeskId.equals(origViewHelpdeskId)))
		    {
		        viewName = viewName + "_HD_" + helpdeskId;
		    }
		    return viewName;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return viewName;
	    }
	    
	    /**
	     * Checks whether the dynamic tables are available in the cache.
	     *
	     * @return true if the dynamic tables are loaded
	     */
	    private boolean hasDynamicTableCache() {
	        try {
	            Object cacheRepositoryObj = CacheManager.getCacheRepository();
	            SDPCacheRepositoryImpl cacheRepository = null;
	            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
	                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
	            }
	            if (cacheRepository != null) {
			if (isDynamicTablesLoaded
				&& !cacheRepository.getCachingStatus()){
			    return true;
			}
	                List tables = new ArrayList();
	                tables.add("DynamicTables");
	                String dynamicData = (String) cacheRepository.getFromCommonCache("DYNAMIC_TABLES",tables,true);
	                if (!Boolean.valueOf(dynamicData)) {
	                    return false;
	                }
	                return true;
	            }
		    else if(isMigrationOperationInvoked()) {
			return isDynamicTablesLoaded;
		    }
	        }
	        catch (Exception e) {
	            out.log(Level.INFO, "Error while fetching dynamic table details from cache.");//No I18N
	            return false;
	        }
	        return false;
	    }

   
}
