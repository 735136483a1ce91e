/*
 * Holds one result row as a Hashtable from column label to string value. It is built either from
 * ready-made Field pairs or from the current row of a JDBC ResultSet, and read back by key or by a
 * Column's alias or name.
 */
package org.torverio.components.tableview;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Column;

public class Record extends Hashtable<String, String> implements Serializable {

    private static final long serialVersionUID = 1L;

    public Record(Field[] recorddata) {
        setFields(recorddata);
    }

    public Record(ResultSet rs) {
        try {
            ResultSetMetaData rsMeta = rs.getMetaData();
            int fieldCount = rsMeta.getColumnCount();
            Field[] fields = new Field[fieldCount];
            for (int i = 1; i <= fieldCount; i++) {
                String value = rs.getString(i);
                // SQL NULL becomes an empty string, since a Hashtable refuses null values.
                if(value == null){
                    value = "";
                }
                fields[i - 1] = new Field(rsMeta.getColumnLabel(i), value);
            }
            // Fields are stored only after every column has been read, so a SQLException leaves
            // the record empty; a repeated label keeps the last column's value.
            setFields(fields);
        } catch (SQLException ex) {
            Logger.getLogger(Record.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void setFields(Field[] recorddata) {

        for (Field field : recorddata) {
            put(field.getKey(), field.getValue());
        }
    }

    public String getField(String key) {
        return get(key);
    }

    /**
     * Uses the alias when the column has one, otherwise its name; returns null when no field has
     * that key.
     */
    public String getField(Column column) {
        String key = "";
        if (column.hasAlias()) {
            key = column.getAlias();
        } else {
            key = column.getName();
        }
        return get(key);
    }
}
