/*
 * Declares trading accounts owned by organizations, each with a required name and the common
 * stamp, modification date and disable columns.
 */
package org.torverio.plugin.trade.data;

import java.sql.Timestamp;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;

@LogicalName("取引口座")
@Comment("組織が所有できる口座。勘定科目のAccountsとは区別すること。")
public class TradingAccount extends Table {

	@LogicalName("組織ID")
	public Column<Integer> OrganizationId;
	@LogicalName("取引口座ID")
	public Column<Integer> TradingAccountId;
	public Column<Timestamp> Stamp;
	public Column<Timestamp> Mdate;
	public Column<Short> Disable;
	public Column<String> AccountName;

	@Override
	public void defineColumns() {
		// Both OrganizationId and TradingAccountId are primary key columns, so an account id only
		// has to be unique within its organization.
		OrganizationId.setAllowNull(false).setPrimaryKey(true);
		TradingAccountId.setAllowNull(false).setPrimaryKey(true);
		Stamp.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Mdate.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Disable.setAllowNull(false).setDefault("0");
		// Names may be up to 256 characters.
		AccountName.setAllowNull(false).setLength(256);
	}

}
