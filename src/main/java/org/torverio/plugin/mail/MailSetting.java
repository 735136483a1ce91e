/*
 * Key-value settings table in which Key is the primary key and Value holds up to 64 characters.
 * getParameter reads the value for one key.
 */
package org.torverio.plugin.mail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Condition;
import org.torverio.datawrapper.Table;

public class MailSetting extends Table{
    public Column<String> Key;
    public Column<Timestamp> Stamp;
    public Column<Timestamp> Mdate;
    public Column<Short> Disable;
    public Column<String> Value;
    
    @Override
    public void defineColumns() {
        Key.setPrimaryKey(true).setAllowNull(false);
        // The defaults are SQL literals, so the database fills the timestamps and the disable flag
        // on insert.
        Stamp.setDefault("CURRENT_TIMESTAMP").setAllowNull(false);
        Mdate.setDefault("CURRENT_TIMESTAMP").setAllowNull(false);
        Disable.setDefault("0").setAllowNull(false);
        Value.setLength(64).setAllowNull(false);
    }
    
    public String getParameter(String key){
        // An empty string is returned both when no row matches and when the query fails, so a
        // caller cannot tell a missing key from a stored empty value.
        String rvalue = "";
        try {
            selectAllColumn();
            // Filters on Key equal to the argument and marks Value as selectable for the result.
            ResultSet rs=select(new Condition[]{
                    Key.sameValueOf(key),
                    Value.setSelectable(true)
            });
            // Because Key is the primary key, at most one row can match, and only that row is
            // read.
            if(rs.next()){
                rvalue=rs.getString(Value.getName());
            }
        } catch (SQLException ex) {
            Logger.getLogger(MailSetting.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
}
