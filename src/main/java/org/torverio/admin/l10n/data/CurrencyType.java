/*
 * Table mapping for currency types. It has an incremental id, two current-timestamp columns, a
 * short disable flag, and name and short-name text columns, and defineColumns marks both text
 * columns as not nullable.
 */
package org.torverio.admin.l10n.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("通貨種別")
public class CurrencyType extends Table{
    public IncrementalKey CurrencyTypeId;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> CurrecyName;
    public Column<String> CurrencyShortName;
    
    @Override
    public void defineColumns() {
        CurrecyName.setAllowNull(false);
        CurrencyShortName.setAllowNull(false);
    }
    
}
