// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a data file into a DataObject (one row per child element of the root; the element names
 * the table, the attributes are columns). In a generated column, or in a column referring to one,
 * a value that is not a number is a pattern: its first occurrence in the file gets a generated
 * value (left as the generator's placeholder until the DataObject is added or filled) and every
 * other occurrence (of the same generated column, directly or through foreign keys) refers to the
 * same value. A column with a dynamic value handler gets its value
 * from the handler.
 */
public class Xml2DoConverter {

	private Xml2DoConverter() {
	}

	public static DataObject transform(String path) throws Exception {
		return transform(new File(path).toURI().toURL(), false);
	}

	/** With withPatterns, the result also holds one UVHValues row per pattern of the file. */
	public static DataObject transform(URL url, boolean withPatterns) throws Exception {
		return transform(url, withPatterns, null);
	}

	/**
	 * patternValues maps a pattern to the value it already stands for (as getPatternVsValue gives
	 * it); such patterns take that value instead of a new one. May be null.
	 */
	public static DataObject transform(URL url, boolean withPatterns, Map patternValues) throws Exception {
		return transform(new InputSource(url.toString()), url, withPatterns, patternValues);
	}

	/** Reads the data file from source; url only names it. */
	public static DataObject transform(InputSource source, URL url, boolean withPatterns, Map patternValues) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(source);
		DataObject result = DataAccess.constructDataObject();
		Map<String, Object> values = new HashMap<String, Object>();
		Map<String, Row> uvhRows = new LinkedHashMap<String, Row>();
		Map<String, SQLDynamicValueHandler> handlers = new HashMap<String, SQLDynamicValueHandler>();
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) node;
			String table = element.getTagName();
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
			if (td == null) {
				throw new DataAccessException("Unknown table " + table + " in " + url);
			}
			Row row = new Row(table);
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				ColumnDefinition cd = td.getColumnDefinitionByName(attribute.getName());
				if (cd == null) {
					throw new DataAccessException("Unknown column " + table + "." + attribute.getName() + " in " + url);
				}
				String text = attribute.getValue();
				Object value;
				if (cd.getDynamicValueHandler() != null) {
					value = handler(handlers, cd.getDynamicValueHandler()).getColumnValue(table, cd.getColumnName(),
							cd.getDynamicValueHandlerProperties(), text);
				} else {
					String[] generated = generatedColumn(td, cd.getColumnName());
					if (generated != null && text.length() > 0 && !isNumber(text)) {
						String key = generated[0] + "." + generated[1] + ":" + text;
						value = values.get(key);
						if (value == null) {
							if (patternValues != null && patternValues.get(text) != null) {
								value = toType(patternValues.get(text).toString(), "BIGINT");
							} else if (generated[0].equals(table) && generated[1].equalsIgnoreCase(cd.getColumnName())) {
								value = row.get(cd.getColumnName());
							} else {
								value = new Row(generated[0]).get(generated[1]);
							}
							values.put(key, value);
							Row uvh = new Row("UVHValues");
							uvh.set("TABLE_NAME", generated[0]);
							uvh.set("COLUMN_NAME", generated[1]);
							uvh.set("PATTERN", text);
							uvh.set("GENVALUES", value);
							uvhRows.put(key, uvh);
						}
					} else {
						value = toType(text, cd.getDataType());
					}
				}
				row.set(cd.getColumnName(), value);
			}
			result.addRow(row);
		}
		if (withPatterns) {
			for (Row uvh : uvhRows.values()) {
				result.addRow(uvh);
			}
		}
		return result;
	}

	/** Pattern -&gt; generated value of each pattern recorded for the file fileId (UVHValues). */
	public static Map getPatternVsValue(Long fileId) throws Exception {
		Map<String, Object> patterns = new HashMap<String, Object>();
		DataObject rows = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, 0));
		Iterator<Row> it = rows.getRows("UVHValues");
		while (it.hasNext()) {
			Row row = it.next();
			patterns.put((String) row.get("PATTERN"), toType(String.valueOf(row.get("GENVALUES")), "BIGINT"));
		}
		return patterns;
	}

	/**
	 * {table, column} of the generated column that the given column is, or refers to through
	 * foreign keys; null when it is neither.
	 */
	static String[] generatedColumn(TableDefinition td, String column) {
		ColumnDefinition cd = td.getColumnDefinitionByName(column);
		if (cd == null) {
			return null;
		}
		if (cd.getUniqueValueGeneration() != null) {
			return new String[] {td.getTableName(), cd.getColumnName()};
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
			for (int i = 0; i < fk.childColumnNames().size(); i++) {
				if (fk.childColumnNames().get(i).equalsIgnoreCase(column)) {
					TableDefinition master = MetaDataUtil.getTableDefinitionByName(fk.parentTableName());
					if (master != null && !(master == td && fk.parentColumnNames().get(i).equalsIgnoreCase(column))) {
						String[] generated = generatedColumn(master, fk.parentColumnNames().get(i));
						if (generated != null) {
							return generated;
						}
					}
				}
			}
		}
		return null;
	}

	private static boolean isNumber(String text) {
		try {
			Long.parseLong(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The attribute text as a value of the column's type; an empty text is null except for CHAR. */
	public static Object toType(String text, String type) {
		if ("CHAR".equals(type)) {
			return text;
		}
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		text = text.trim();
		switch (type) {
		case "BIGINT":
			return Long.valueOf(text);
		case "INTEGER":
			return Integer.valueOf(text);
		case "BOOLEAN":
			return Boolean.valueOf(text);
		case "DOUBLE":
			return Double.valueOf(text);
		default:
			return text;
		}
	}

	private static SQLDynamicValueHandler handler(Map<String, SQLDynamicValueHandler> handlers, String className) throws Exception {
		SQLDynamicValueHandler handler = handlers.get(className);
		if (handler == null) {
			handler = (SQLDynamicValueHandler) Class.forName(className).getDeclaredConstructor().newInstance();
			handlers.put(className, handler);
		}
		return handler;
	}
}
