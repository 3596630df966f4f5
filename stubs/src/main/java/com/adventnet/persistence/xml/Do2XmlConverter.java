// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a DataObject as a data file (the format Xml2DoConverter reads): a root element holding
 * one element per row, named after the table, with the non-null columns as attributes; master
 * tables come before the tables that refer to them.
 */
public class Do2XmlConverter {

	private Do2XmlConverter() {
	}

	/**
	 * "TABLE_NAME:COLUMN_NAME:GENVALUES" -&gt; PATTERN for each pattern recorded for the file fileId
	 * (UVHValues). The map may be added to.
	 */
	public static Map getUVHMap(Long fileId) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		DataObject rows = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, 0));
		Iterator<Row> it = rows.getRows("UVHValues");
		while (it.hasNext()) {
			Row row = it.next();
			map.put(row.get("TABLE_NAME") + ":" + row.get("COLUMN_NAME") + ":" + row.get("GENVALUES"), row.get("PATTERN"));
		}
		return map;
	}

	/** Writes the rows of dataObject to the file path. The flag does not change the output. */
	public static void transform(DataObject dataObject, String path, boolean flag) throws Exception {
		transform(dataObject, path, flag, null, false);
	}

	/**
	 * Writes the rows of dataObject to the file path, with the pattern in place of each value that
	 * uvhMap ("TABLE:COLUMN:value" -&gt; pattern, see getUVHMap) names for the column, or for the
	 * generated column it refers to. uvhMap may be null. The flags do not change the output.
	 */
	public static void transform(DataObject dataObject, String path, boolean flag, Map uvhMap, boolean flag2) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("data");
		doc.appendChild(root);
		// masters (created earlier) before the tables that refer to them
		List<String> tables = new ArrayList<String>(dataObject.getTableNames());
		tables.sort(Comparator.comparingLong(Do2XmlConverter::tableId));
		for (String table : tables) {
			Iterator<Row> rows = dataObject.getRows(table);
			while (rows.hasNext()) {
				Row row = rows.next();
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getOriginalTableName());
				Element element = doc.createElement(row.getOriginalTableName());
				for (String column : row.getColumns()) {
					Object value = row.get(column);
					if (value instanceof String || value instanceof Number || value instanceof Boolean) {
						Object pattern = uvhMap == null || td == null ? null : pattern(uvhMap, td, column, value);
						element.setAttribute(column, pattern != null ? pattern.toString() : value.toString());
					}
				}
				root.appendChild(element);
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	private static long tableId(String table) {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		return td == null ? Long.MAX_VALUE : td.getTableID();
	}

	/** The pattern of value in td.column, or in the column it refers to through foreign keys. */
	private static Object pattern(Map uvhMap, TableDefinition td, String column, Object value) {
		Object pattern = uvhMap.get(td.getTableName() + ":" + column + ":" + value);
		if (pattern != null) {
			return pattern;
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
			for (int i = 0; i < fk.childColumnNames().size(); i++) {
				String parentColumn = fk.parentColumnNames().get(i);
				TableDefinition master = MetaDataUtil.getTableDefinitionByName(fk.parentTableName());
				if (fk.childColumnNames().get(i).equalsIgnoreCase(column) && master != null
						&& !(master == td && parentColumn.equalsIgnoreCase(column))) {
					pattern = pattern(uvhMap, master, parentColumn, value);
					if (pattern != null) {
						return pattern;
					}
				}
			}
		}
		return null;
	}
}
