/*
 * Declares the lookup table of order states, each with an auto-incremented id, a name and the
 * common stamp, modification date and disable columns.
 */
package org.torverio.plugin.trade.data;

import java.sql.Timestamp;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;

/**
 * 注文の状態定義
 *
 */
public class OrderState extends Table {

	public Column<Integer> OrderStateId; // PK
	public Column<Timestamp> Stamp;
	public Column<Timestamp> Mdate;
	public Column<Short> Disable;
	public Column<String> OrderStateName;

	@Override
	public void defineColumns() {
		OrderStateId.setPrimaryKey(true).setAllowNull(false).setAutoIncrement(true);
		Stamp.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Mdate.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Disable.setAllowNull(false).setDefault("0");
		// Only the name's length is limited here, to 32 characters.
		OrderStateName.setLength(32);
	}

}
