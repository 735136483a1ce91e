/*
 * Describes the contact table with an incremental ContactId key, timestamps, a disable flag and
 * contact and address columns, whose constraints defineColumns sets.
 */
package org.torverio.plugin.contact.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class Contact extends Table {

    public IncrementalKey ContactId;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<Integer> GroupId;
    public Column<Integer> ContactType;
    public Column<String> Name;
    public Column<String> email;
    public Column<String> Country;
    public Column<String> ZipCode;
    public Column<String> Address;
    public Column<String> Phone;
    public Column<String> Fax;

    /**
     * GroupId and Name are the only columns made non-nullable here; lengths cap the text columns,
     * e.g. Phone and Fax at 16 characters.
     */
    @Override
    public void defineColumns() {
        GroupId.setAllowNull(false);
        ContactType.setDefault("0");
        Name.setLength(256).setAllowNull(false);
        email.setLength(256);
        Country.setDefault("-1");
        ZipCode.setLength(16);
        Address.setLength(1024);
        Phone.setLength(16);
        Fax.setLength(16);
    }
}
