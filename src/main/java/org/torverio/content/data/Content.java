/*
 * Describes a content table: each public column field is a typed column, and defineColumns adds
 * its constraints, with Page and Section together forming the key.
 */
package org.torverio.content.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class Content extends Table {
    public Column<String> Page;
    public Column<String> Section;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public CurrentTimestamp PublishDate;
    public Column<Short> Status;
    public Column<String> Title;
    public Column<String> Description;
    public Column<String> ContentBody;
    public Column<Integer> AuthorId;
    
    @Override
    public void defineColumns() {
        // Page and Section are both non-null primary-key columns, so a row is identified by the
        // pair; each is capped at 256.
        Page.setLength(256).setAllowNull(false).setPrimaryKey(true);
        Section.setLength(256).setAllowNull(false).setPrimaryKey(true);
        Description.setLength(2048);
        ContentBody.setLength(2048);
        AuthorId.setAllowNull(false);
    }
}
