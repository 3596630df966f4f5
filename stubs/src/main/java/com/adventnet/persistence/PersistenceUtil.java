// Stand-in for outside code: reads a data dictionary file (format: <data-dictionary name> holding
// <table name> elements with <column name type nullable max-size default generator handler ...>, <primary-key name
// columns>, <unique-key name columns> and <foreign-key name master columns master-columns constraint>).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PersistenceUtil {
    private static final List<String> COLUMN_ATTRIBUTES = Arrays.asList("name", "type", "nullable", "max-size",
            "default", "generator", "handler");

    public static DataDictionary getDataDictionary(URL url) throws DataAccessException {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new DataAccessException("Cannot read the data dictionary " + url, e);
        }
        DataDictionary dd = new DataDictionary();
        for (Element t : children(root, "table")) {
            String table = t.getAttribute("name");
            TableDefinition td = new TableDefinition(table);
            for (Element c : children(t, "column")) {
                String maxSize = c.getAttribute("max-size");
                ColumnDefinition cd = new ColumnDefinition(table, c.getAttribute("name"), c.getAttribute("type"),
                        maxSize.isEmpty() ? 0 : Integer.parseInt(maxSize), !"false".equals(c.getAttribute("nullable")));
                if (c.hasAttribute("default")) {
                    cd.setDefaultValue(Xml2DoConverter.toType(c.getAttribute("default"), cd.getDataType()));
                }
                if (!c.getAttribute("generator").isEmpty()) {
                    cd.setUniqueValueGeneration(new UniqueValueGeneration(c.getAttribute("generator")));
                }
                if (!c.getAttribute("handler").isEmpty()) {
                    Properties props = new Properties();
                    NamedNodeMap attributes = c.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Node a = attributes.item(i);
                        if (!COLUMN_ATTRIBUTES.contains(a.getNodeName())) {
                            props.setProperty(a.getNodeName(), a.getNodeValue());
                        }
                    }
                    cd.setDynamicValueHandler(c.getAttribute("handler"), props);
                }
                td.addColumnDefinition(cd);
            }
            for (Element pk : children(t, "primary-key")) {
                td.setPrimaryKey(new PrimaryKeyDefinition(name(pk, table + "_PK"), table, split(pk, "columns")));
            }
            for (Element uk : children(t, "unique-key")) {
                td.addUniqueKey(new UniqueKeyDefinition(name(uk, table + "_UK" + (td.getUniqueKeys().size() + 1)),
                        split(uk, "columns")));
            }
            for (Element fk : children(t, "foreign-key")) {
                td.addForeignKey(new ForeignKeyDefinition(name(fk, table + "_FK" + (td.getForeignKeyList().size() + 1)),
                        table, fk.getAttribute("master"), split(fk, "columns"), split(fk, "master-columns"),
                        fk.getAttribute("constraint").isEmpty() ? null : fk.getAttribute("constraint")));
            }
            dd.addTableDefinition(td);
        }
        return dd;
    }


    private static String name(Element e, String defaultName) {
        return e.getAttribute("name").isEmpty() ? defaultName : e.getAttribute("name");
    }

    private static List<String> split(Element e, String attribute) {
        List<String> list = new ArrayList<String>();
        for (String s : e.getAttribute(attribute).split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
