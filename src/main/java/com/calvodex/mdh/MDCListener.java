/*
 * Keeps MDH bookkeeping in step with database metadata changes: the table caches in MDHSettings
 * and the sequence-name set in LongSequenceGenerator. Creating a table (operation type 1)
 * registers its primary-key sequence. Dropping a table (type 3) removes it from the three caches.
 * Altering a table (type 2) looks only at foreign-key additions (alter type 6) and marks the table
 * as referring to HelpDeskDetails directly or through another MDH table. Drop and alter events are
 * handled only while MDHSettings reports a migration operation as invoked, and any exception is
 * printed instead of reaching the caller.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.List;

public class MDCListener implements MetaDataChangeListener
{
	@Override
	public void metaDataChanged(MetaDataChangeEvent event)
	{
		try
		{
			String tableName = null;
			String masterTableName = null;
			ForeignKeyDefinition fkDefObj = null;
			//DDL Creation - Start
			if(1 == event.getOperationType())
			{
				// For creation the event object is turned into a name with toString. If no
				// definition is found under that name, nothing is registered.
				tableName = event.getObject().toString();
				TableDefinition tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
				if(tableDefObj != null)
				{
					addSequenceName(tableDefObj);
				}
			}
			//DDL Creation - End
			//DDL Deletion - Start
			else if(3 == event.getOperationType() && MDHSettings.getInstance().isMigrationOperationInvoked())
			{
				// For a drop the event object is cast to a TableDefinition. Each cache is checked
				// on its own, so a table held in several caches is removed from all of them.
				tableName = ((TableDefinition)event.getObject()).getTableName();
				if(MDHSettings.getInstance().isReferredNullableMDHTable(tableName)) 
        {
          MDHSettings.getInstance().removeReferredNullableMDHTableFromCache(tableName);
        }
        if(MDHSettings.getInstance().isMDHTable(tableName))
        {
          MDHSettings.getInstance().removeReferredMDHTableFromCache(tableName);
        }
        if(MDHSettings.getInstance().isDirectMDHTable(tableName))
        {
          MDHSettings.getInstance().removeDirectMDHTableFromCache(tableName);
        }
			}
			//DDL Deletion - End
			//DDL Alteration - Start (only foreign key additions are handled here)
			else if(2 == event.getOperationType() && MDHSettings.getInstance().isMigrationOperationInvoked())
			{
				AlterTableQuery alterTableQuery = (AlterTableQuery) event.getObject();
				for (AlterOperation alterOperation : alterTableQuery.getAlterOperations())
				{
					if(6 == alterOperation.getOperationType())
					{
						// The cast relies on alter type 6 carrying a ForeignKeyDefinition. The
						// sequence is registered before the caches are updated, so addSequenceName
						// sees the caches as they stood before this foreign key.
						fkDefObj = (ForeignKeyDefinition) alterOperation.getAlterObject();
						tableName = alterTableQuery.getTableName();
						addSequenceName(MetaDataUtil.getTableDefinitionByName(tableName));
						//--------------fk relation directly pointing to HelpDeskDetails.ID--------------------
						masterTableName = fkDefObj.getMasterTableName();
						// Example: table T with a foreign key to HelpDeskDetails.ID goes into both
						// the direct and referred caches. A later table U with a foreign key to T
						// then matches the else branch and becomes referred only.
						if("HelpDeskDetails".equals(masterTableName) && fkDefObj.getFkRefColumns().contains("ID")) 
						{
							MDHSettings.getInstance().addDirectMDHTableToCache(tableName);
							MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
						}
						//----------------fk relation pointing to an already referred MDH table-------------
						else if(MDHSettings.getInstance().getReferredMDHTables().contains(masterTableName))
						{
							MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
						}
					}
				}
			}
			//DDL Alteration - End
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void preMetaDataChange(MetaDataPreChangeEvent event)
	{
		;
	}
	
	/**
	 * Looks at each primary-key column that has a unique value generator. It records that
	 * generator's name if any master table is HelpDeskDetails or an MDH table. The break ends the
	 * master-table scan for that column only, so the remaining key columns are still checked.
	 */
	private void addSequenceName(TableDefinition tableDefObj) throws Exception
	{
		List<String> pkColumnList = tableDefObj.getPrimaryKey().getColumnList();
		UniqueValueGeneration uvg = null;
		String seqname = null;
		for(String columnName : pkColumnList)
		{
			uvg = tableDefObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration();
			if(uvg != null)
			{
				List<String> masterTableNames = MetaDataUtil.getMasterTableNames(tableDefObj.getTableName());
				for(String masterTable : masterTableNames)
				{
					if("HelpDeskDetails".equals(masterTable) || MDHSettings.getInstance().isMDHTable(masterTable))
					{
						seqname = uvg.getGeneratorName();
						LongSequenceGenerator.seqNamesOfMDHTables.add(seqname);
						break;
					}
				}
			}
		}
	}
}
