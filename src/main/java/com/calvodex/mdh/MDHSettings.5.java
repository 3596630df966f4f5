package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class MDHSettings {
    private Boolean isAssetBuild = null;
    private List<String> mdhtables = null;
    private List<String> commonMDHTables = new ArrayList<>();
    private List<String> readEnabledMDHTables = new ArrayList<>();
    /**
     * These tables are filtered by portal-user membership instead of by key or helpdesk.
     */
    private List<String> referredPKUserTables = new ArrayList<>();

    // Walks a parsed report query and adds the current helpdesk's criteria to every statement, sub query and join.
    private Object updateHelpdeskCriteriaForReport(Object object) throws Exception {
        // Only function arguments, scalar sub queries and CASE expressions inside a select column
        // are walked, and plain columns are kept as they are.
        if (object instanceof SelectColumn) {
            SelectColumn column = (SelectColumn) object;
            Vector columnExpression = column.getColumnExpression();
            for (int i = 0; i < columnExpression.size(); i++) {
                Object expressionItem = columnExpression.get(i);
                if (expressionItem instanceof FunctionCalls) {
                    FunctionCalls functionCall = (FunctionCalls) expressionItem;
                    Vector functionArguments = functionCall.getFunctionArguments();
                    for (int j = 0; j < functionArguments.size(); j++) {
                        functionArguments.set(j, updateHelpdeskCriteriaForReport(functionArguments.get(j)));
                    }
                } else if (expressionItem instanceof SelectQueryStatement) {
                    columnExpression.set(i, updateHelpdeskCriteriaForReport(expressionItem));
                } else if (expressionItem instanceof CaseStatement) {
                    columnExpression.set(i, updateHelpdeskCriteriaForReport(expressionItem));
                }
            }
            return column;
        }
        // A standalone table gets its criteria in its own join condition.
        if (object instanceof FromTable) {
            return updateHelpdeskCriteriaForReport((FromTable) object, null);
        }
        if (object instanceof CaseStatement) {
            CaseStatement caseStmt = (CaseStatement) object;
            caseStmt.setCaseCondition((WhereExpression) updateHelpdeskCriteriaForReport(caseStmt.getCaseCondition()));
            caseStmt.setWhenStatementList((Vector) updateHelpdeskCriteriaForReport(caseStmt.getWhenClauseList()));
        } else if (object instanceof WhenStatement) {
            WhenStatement whenStmt = (WhenStatement) object;
            whenStmt.setWhenCondition((WhereExpression) updateHelpdeskCriteriaForReport(whenStmt.getWhenCondition()));
            whenStmt.setThenStatement((SelectColumn) updateHelpdeskCriteriaForReport(whenStmt.getThenStatement()));
        } else {
            if (object instanceof SelectQueryStatement) {
                SelectQueryStatement selectQuery = (SelectQueryStatement) object;
                checkForOtherPortalFields(selectQuery);
                // Each side of a set operation such as UNION is filtered separately.
                SetOperatorClause setOperatorClause = selectQuery.getSetOperatorClause();
                if (setOperatorClause != null) {
                    setOperatorClause.setSelectQueryStatement((SelectQueryStatement) updateHelpdeskCriteriaForReport(setOperatorClause.getSelectQueryStatement()));
                }
                Vector selectItemList = selectQuery.getSelectStatement().getSelectItemList();
                for (int i = 0; i < selectItemList.size(); i++) {
                    Object selectItem = selectItemList.get(i);
                    selectItemList.set(i, updateHelpdeskCriteriaForReport(selectItem));
                }
                FromClause clause = selectQuery.getFromClause();
                if (clause != null) {
                    Vector fromItemList = clause.getFromItemList();
                    for (int i = 0; i < fromItemList.size(); i++) {
                        Object fromItem = fromItemList.get(i);
                        if (fromItem instanceof FromTable) {
                            FromTable fromTable = (FromTable) fromItem;
                            Object tableNameObj = fromTable.getTableName();
                            if (tableNameObj instanceof SelectQueryStatement) {
                                // The rewritten sub query is stored as parenthesised text, so
                                // later steps see this derived table as a String name.
                                fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableNameObj) + ")");
                                fromItemList.set(i, fromTable);
                            } else if (tableNameObj instanceof String) {
                                String tableNameStr = (String) tableNameObj;
                                String upperTableNameStr = tableNameStr.toUpperCase();
                                // a derived table given as plain SQL text
                                if (upperTableNameStr.contains("SELECT") && upperTableNameStr.contains("FROM")) {
                                    fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableNameStr) + ")");
                                    fromItemList.set(i, fromTable);
                                }
                            }
                        }
                    }
                    clause.setFromItemList(fromItemList);
                    LinkedHashMap<String, String> joinRelationshipObj = new LinkedHashMap<>();
                    LinkedHashMap<String, Boolean> tableRelationshipObj = new LinkedHashMap<>();
                    Vector tableObjs = removeQuotes(clause.getFromItemList());
                    // This must run before the base-table and join handling below. It rewrites
                    // each table name to its resolved name and fills the maps read there. Those
                    // maps are keyed by table name and by joinedTable + "_" + tableName.
                    updateJoinRelationshipForNativeSQL(tableObjs, joinRelationshipObj, tableRelationshipObj);
                    WhereExpression whrExpression = selectQuery.getWhereExpression();
                    // Existing criteria are wrapped in braces so that appended AND items bind to
                    // the whole original condition. For example, "a OR b" becomes "(a OR b) AND
                    // HD.ID = 5", not "a OR (b AND HD.ID = 5)".
                    if (whrExpression == null) {
                        whrExpression = new WhereExpression();
                    } else {
                        // keep the existing criteria together inside braces
                        Vector wrappedItems = new Vector();
                        whrExpression.addOpenBrace("(");
                        whrExpression.addCloseBrace(")");
                        wrappedItems.add(whrExpression);
                        WhereExpression wrappedExpression = new WhereExpression();
                        wrappedExpression.setWhereItem(wrappedItems);
                        whrExpression = wrappedExpression;
                    }
                    // The first FROM item is the base table, whose criteria go into WHERE. The
                    // list is expected to hold at least one item.
                    Object baseTableObj = tableObjs.get(0);
                    // If the first item is not a FromTable, the query's WHERE is left as it was.
                    if (baseTableObj instanceof FromTable) {
                        FromTable baseTable = (FromTable) baseTableObj;
                        String baseTableName = baseTable.getTableName().toString();
                        String baseTableAlias = baseTable.getAliasName();
                        baseTableAlias = baseTableAlias == null ? baseTableName : baseTableAlias;
                        // HelpDeskDetails is filtered by its own ID, since it is the helpdesk
                        // table itself.
                        if ("HelpDeskDetails".equalsIgnoreCase(baseTableName)) {
                            // AND is added only after existing items, so the expression never
                            // starts with an operator.
                            if (whrExpression.getWhereItems().size() != 0) {
                                whrExpression.addOperator("AND");
                            }
                            whrExpression.addWhereItem(constructWhereItem(baseTableAlias, "ID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
                        } else {
                            // AaaUser as the base table skips the key and helpdesk restriction and
                            // receives only the user filter.
                            boolean isAaaUserBaseTable = "AaaUser".equalsIgnoreCase(baseTableName);
                            if (!isAaaUserBaseTable) {
                                updateHelpdeskCriteriaForReport(baseTable, whrExpression);
                            }
                            if (referredPKUserTables.contains(baseTableName) || isAaaUserBaseTable) {
                                if (whrExpression.getWhereItems().size() != 0) {
                                    whrExpression.addOperator("AND");
                                }
                                whrExpression.addWhereExpression(getUserWhereExpression(baseTableName, baseTableAlias, tableObjs));
                            }
                        }
                        selectQuery.setWhereExpression(whrExpression);
                    }
                    // Index 0 was handled as the base table, so joined tables start at 1.
                    for (int i = 1; i < tableObjs.size(); i++) {
                        Object tableObj = tableObjs.get(i);
                        if (tableObj instanceof FromTable) {
                            FromTable fromTable = (FromTable) tableObj;
                            String tableName = fromTable.getTableName().toString();
                            String joinedTable = joinRelationshipObj.get(tableName);
                            String currentTableAlias = fromTable.getAliasName();
                            currentTableAlias = currentTableAlias != null ? currentTableAlias : tableName;
                            // A table joined to a non-MDH table gets its own helpdesk restriction.
                            // A table joined to another MDH table is restricted only under the
                            // condition further down.
                            boolean isJoinedTableMDH = getReferredMDHTables().contains(joinedTable);
                            boolean isTableMDH = getReferredMDHTables().contains(tableName);
                            boolean isJoinedTableUser = referredPKUserTables.contains(joinedTable);
                            if (!isJoinedTableMDH) {
                                if (isTableMDH) {
                                    // CI and BaseElement joined to a user-keyed table are left
                                    // unrestricted.
                                    if (("CI".equals(tableName) || "BaseElement".equals(tableName)) && isJoinedTableUser) {
                                        continue;
                                    }
                                    fromTable = (FromTable) updateHelpdeskCriteriaForReport(fromTable);
                                } else if (!isJoinedTableUser && referredPKUserTables.contains(tableName)) {
                                    WhereExpression userExpression = getUserWhereExpression(tableName, currentTableAlias, tableObjs);
                                    Vector joinExpressions = fromTable.getJoinExpression();
                                    if (joinExpressions == null) {
                                        joinExpressions = new Vector(1);
                                    }
                                    for (Object o : joinExpressions) {
                                        if (o instanceof WhereExpression) {
                                            WhereExpression joinExpression = (WhereExpression) o;
                                            joinExpression.addWhereExpression(userExpression);
                                            joinExpression.addOperator("AND");
                                            userExpression.addOpenBrace("(");
                                            userExpression.addCloseBrace(")");
                                        }
                                    }
                                }
                            } else if (isTableMDH) {
                                TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName(tableName);
                                // && binds tighter than ||, so this reads (in mdhtables AND
                                // HELPDESKID nullable) OR relationship flag false. The flag must
                                // exist for the joinedTable_tableName pair, because unboxing a
                                // missing entry throws.
                                if (mdhtables.contains(tableName)
                                        && tableDefn.getColumnDefinitionByName("HELPDESKID").isNullable()
                                        || !tableRelationshipObj.get(joinedTable + "_" + tableName).booleanValue()) {
                                    fromTable = (FromTable) updateHelpdeskCriteriaForReport(fromTable);
                                }
                            }
                            tableObjs.set(i, fromTable);
                        }
                    }
                    clause.setFromItemList(tableObjs);
                    selectQuery.setFromClause(clause);
                }
                return selectQuery;
            }
            // Vectors such as WHEN lists and function arguments are rewritten element by element
            // in place.
            if (object instanceof Vector) {
                Vector items = (Vector) object;
                for (int i = 0; i < items.size(); i++) {
                    items.set(i, updateHelpdeskCriteriaForReport(items.get(i)));
                }
            }
        }
        return object;
    }

    private FromTable updateHelpdeskCriteriaForReport(FromTable fromTable, WhereExpression joinExpressionObj) throws Exception {
        // If the table has join expressions, the last WhereExpression among them receives the
        // criteria and replaces the one passed in. The caller's expression is used only for a
        // table with no join condition, such as the base table.
        Vector expression = fromTable.getJoinExpression();
        if (expression != null) {
            for (Object o : expression) {
                if (o instanceof WhereExpression) {
                    joinExpressionObj = (WhereExpression) o;
                }
            }
        }
        if (joinExpressionObj == null) {
            joinExpressionObj = new WhereExpression();
        }
        String tableName = fromTable.getTableName().toString();
        String aliasName = fromTable.getAliasName();
        aliasName = aliasName == null ? tableName : aliasName;
        TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName(tableName);
        // Tables without a metadata definition are returned unchanged.
        if (tableDefn != null) {
            WhereItem mdhItem = null;
            WhereItem nullItem = null;
            WhereItem rangeItem = null;
            // Asset builds, read-enabled MDH tables and common MDH tables get no restriction.
            // isAssetBuild is unboxed here, so it must be set before any table is processed.
            if (!isAssetBuild && !readEnabledMDHTables.contains(tableName) && !commonMDHTables.contains(tableName)) {
                List<String> primaryKeys = tableDefn.getPrimaryKey().getColumnList();
                // Each restricted key column adds its own braced group, so a composite key yields
                // several groups joined by AND.
                for (String primaryKey : primaryKeys) {
                    boolean isMDHTable = mdhtables.contains(tableDefn.getTableName());
                    // only generated keys, keys referring MDH tables and MDH tables are restricted
                    if (tableDefn.getColumnDefinitionByName(primaryKey).getUniqueValueGeneration() == null
                            && !isReferringMDHTable(tableDefn, primaryKey) && !isMDHTable) {
                        continue;
                    }
                    if (isMDHTable) {
                        // In common-only or org-admin mode only shared rows (HELPDESKID IS NULL)
                        // are visible. Otherwise rows of the current helpdesk are visible, plus
                        // shared rows when the column is nullable. For helpdesk 5 that gives
                        // (t.HELPDESKID = 5 OR t.HELPDESKID IS NULL).
                        if (!MDHThreadLocal.isOnlyCommonDataToBeFetched() && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            Long helpdeskId = MDHThreadLocal.getHelpdesk();
                            mdhItem = constructWhereItem(aliasName, "HELPDESKID", String.valueOf(helpdeskId), "=");
                            if (tableDefn.getColumnDefinitionByName("HELPDESKID").isNullable()) {
                                nullItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                            }
                        } else {
                            mdhItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                        }
                    } else {
                        // Non-MDH tables are limited by a key range, and that is refused outright
                        // in org-admin mode.
                        if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page: " + tableName);
                        }
                        rangeItem = getRangeWhereItem(aliasName, primaryKey);
                    }
                    if (joinExpressionObj.getWhereItems().size() != 0) {
                        joinExpressionObj.addOperator("AND");
                    }
                    // Each group is braced so its OR cannot escape into the surrounding join. For
                    // example, "a.ID = b.ID AND (b.HELPDESKID = 5 OR b.HELPDESKID IS NULL)".
                    WhereExpression newJoinExpression = new WhereExpression();
                    if (rangeItem != null) {
                        newJoinExpression.addWhereItem(rangeItem);
                    } else {
                        newJoinExpression.addWhereItem(mdhItem);
                        if (nullItem != null) {
                            newJoinExpression.addOperator("OR");
                            newJoinExpression.addWhereItem(nullItem);
                        }
                    }
                    joinExpressionObj.addWhereExpression(newJoinExpression);
                    newJoinExpression.addOpenBrace("(");
                    newJoinExpression.addCloseBrace(")");
                }
            }
        }
        return fromTable;
    }

    /**
     * This builds "alias.key BETWEEN lower AND upper" from the bounds in getAllowedRange(). For
     * example, bounds 1000 and 1999 give "t.ID BETWEEN 1000 AND 1999".
     */
    private WhereItem getRangeWhereItem(String tableName, String columnName) throws Exception {
        WhereItem item = new WhereItem();
        TableColumn tableColumn = new TableColumn();
        tableColumn.setTableName(tableName);
        tableColumn.setColumnName(columnName);
        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        WhereColumn whereColumn = new WhereColumn();
        whereColumn.setColumnExpression(columnExpression);
        item.setLeftWhereExp(whereColumn);
        Map<Long, Long> limitMap = getAllowedRange();
        Set<Long> limits = limitMap.keySet();
        for (Long lowerLimit : limits) {
            Vector rightField = new Vector(3);
            rightField.add(String.valueOf(lowerLimit));
            rightField.add("AND");
            rightField.add(String.valueOf(limitMap.get(lowerLimit)));
            WhereColumn rightWhereColumn = new WhereColumn();
            rightWhereColumn.setColumnExpression(rightField);
            item.setLeftWhereExp(whereColumn);
            item.setRightWhereExp(rightWhereColumn);
            item.setOperator("BETWEEN");
        }
        return item;
    }

    private void addNewWhereItem(String leftTableName, String leftColumnName, String value, String operator, WhereExpression joinExpression,String booleanOperator) {
        addNewWhereItem(leftTableName, leftColumnName, "NULL", value, operator, joinExpression,booleanOperator);
    }

    private void addNewWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator, WhereExpression joinExpression, String whereOperator) {
        WhereItem item = constructWhereItem(leftTableName, leftColumnName, rightTableName, rightColumnName, operator);
        joinExpression.addWhereItem(item);
        joinExpression.addOperator(whereOperator);
    }

    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String value, String operator) {
        return constructWhereItem(leftTableName, leftColumnName, null, value, operator);
    }

    /**
     * A null table name puts the bare text on that side, and otherwise a table-qualified column.
     * Values are inserted as raw text, so "NULL" with "IS" renders as "HELPDESKID IS NULL".
     */
    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator) {
        WhereItem item = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        WhereColumn rightWhereColumn = new WhereColumn();
        Vector leftfield = new Vector(1);
        TableColumn tableColumn;
        if (leftTableName == null) {
            leftfield.add(leftColumnName);
        } else {
            tableColumn = new TableColumn();
            tableColumn.setTableName(leftTableName);
            tableColumn.setColumnName(leftColumnName);
            leftfield.add(tableColumn);
        }
        leftWhereColumn.setColumnExpression(leftfield);
        item.setOperator(operator);
        Vector rightfield = new Vector(1);
        if (rightTableName == null) {
            rightfield.add(rightColumnName);
        } else {
            tableColumn = new TableColumn();
            tableColumn.setTableName(rightTableName);
            tableColumn.setColumnName(rightColumnName);
            rightfield.add(tableColumn);
        }
        rightWhereColumn.setColumnExpression(rightfield);
        item.setLeftWhereExp(leftWhereColumn);
        item.setRightWhereExp(rightWhereColumn);
        return item;
    }

    private WhereExpression getUserWhereExpression(String currentTable, String currentTableAlias, Vector tableObjs) throws Exception {
        MetaDataUtil.getTableDefinitionByName(currentTable);
        String relationColumn = null;
        // The SDUser relationship column is preferred, and AaaUser is consulted only when SDUser
        // yields no columns.
        Map serviceDeskRelCols = getRelationshipColumns("SDUser", currentTable, false);
        if (serviceDeskRelCols.size() > 0) {
            relationColumn = (String) serviceDeskRelCols.get(currentTable);
        } else {
            Map assetRelCols = getRelationshipColumns("AaaUser", currentTable, false);
            relationColumn = (String) assetRelCols.get(currentTable);
        }
        WhereItem item1 = new WhereItem();
        WhereColumn whereColumnLeft = new WhereColumn();

        TableColumn tableColumn = new TableColumn();
        tableColumn.setTableName(currentTableAlias);
        tableColumn.setColumnName(relationColumn);

        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        whereColumnLeft.setColumnExpression(columnExpression);
        item1.setLeftWhereExp(whereColumnLeft);
        item1.setOperator("IN");
        SelectQueryStatement selectQuery = new SelectQueryStatement();
        TableColumn tBleCol = new TableColumn();
        tBleCol.setColumnName("USERID");
        Vector columnExp = new Vector(1);
        columnExp.add(tBleCol);
        SelectColumn sleColumn = new SelectColumn();
        sleColumn.setColumnExpression(columnExp);
        Vector selectItemList = new Vector(1);
        selectItemList.add(sleColumn);
        SelectStatement selectStmt = new SelectStatement();
        selectStmt.setSelectClause("SELECT");
        selectStmt.setSelectItemList(selectItemList);
        selectQuery.setSelectStatement(selectStmt);
        FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalUsers");
        Vector fromItemList = new Vector(1);
        fromItemList.add(fromTable);
        FromClause clause = new FromClause();
        clause.setFromClause("FROM");
        clause.setFromItemList(fromItemList);
        selectQuery.setFromClause(clause);
        WhereExpression whrExpression = new WhereExpression();

        // The column is left unqualified because PortalUsers is the only table in this sub query.
        whrExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));

        selectQuery.setWhereExpression(whrExpression);
        item1.setRightWhereSubQuery(selectQuery);
        WhereExpression w1 = new WhereExpression();
        w1.addWhereItem(item1);
        // The system-user alternative is added only when neither PortalUsers nor PortalTechnicians
        // already appears in the FROM list. The result is then "col IN (SELECT USERID FROM
        // PortalUsers WHERE HELPDESKID = 5) OR col = <system user>".
        if (!isTableAlreadyJoined(tableObjs, "PortalUsers") && !isTableAlreadyJoined(tableObjs, "PortalTechnicians")) {
            w1.addOperator("OR");
            WhereItem item2 = constructWhereItem(currentTableAlias, relationColumn, String.valueOf(MDHUsers.getInstance().getSystemUser()), "=");
            w1.addWhereItem(item2);
        }
        return w1;
    }

    private void updateJoinRelationshipForNativeSQL(Vector tableObjs, LinkedHashMap<String, String> joinRelationshipObj, LinkedHashMap<String, Boolean> tableRelationshipObj) throws Exception {
        // Aliases are matched regardless of case.
        TreeMap<String, String> aliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Object o : tableObjs) {
            FromTable fromTable = null;
            if (o instanceof FromTable) {
                fromTable = (FromTable) o;
                Object tableNameObj = fromTable.getTableName();
                // Only plain-name entries are resolved, and the resolved name is written back into
                // the FromTable.
                if (tableNameObj instanceof String) {
                    String tableName = (String) tableNameObj;
                    tableName = tableName.trim();
                    String templateTableName = getDefinedTableName(tableName);
                    tableName = getDynamicTableName(templateTableName);
                    fromTable.setTableName(tableName);
                    String currentTableAlias = fromTable.getAliasName();
                    if (currentTableAlias != null)
                        aliasMap.put(currentTableAlias, fromTable.getTableName().toString());
                    updateJoinRelationshipForNativeSQL(fromTable, joinRelationshipObj, tableRelationshipObj, aliasMap);
                }
            }
        }
    }
}
