/*
 * Declares the order table, which records each order with its source and destination organization
 * and trading account, the ordering user, the trade date, the state and the currency.
 */
package org.torverio.plugin.trade.data;

import java.sql.Timestamp;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;

@LogicalName("注文")
@Comment("すべての注文内容を記録する。"
		+ "会社ごとに区別するためOrganizationIdを持つ。")
public class Order extends Table {

	public Column<Integer> OrganizationId;
	public Column<char[]> OrderKey; // 32char
	public Column<Timestamp> Stamp;
	public Column<Timestamp> Mdate;
	public Column<Short> Disable;
	public Column<Timestamp> TradeDate;
	public Column<Integer> UserId;
	public Column<Integer> OrgIdFrom;
	public Column<Integer> TradingAccountIdFrom;
	public Column<Integer> OrgIdTo;
	public Column<Integer> TradingAccountIdTo;
	public Column<Integer> OrderState;
	public Column<Integer> CurrencyTypeId;

	@Override
	public void defineColumns() {
		// OrganizationId and OrderKey together form the primary key, so an order key only has to
		// be unique within one organization.
		OrganizationId.setPrimaryKey(true).setAllowNull(false);
		OrderKey.setLength(32).setPrimaryKey(true).setAllowNull(false);
		Stamp.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Mdate.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Disable.setAllowNull(false).setDefault("0");
		// UserId is required and has no default, so inserts must supply it.
		UserId.setAllowNull(false);
		TradeDate.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		OrgIdFrom.setAllowNull(false);
		// Both account ids and OrderState default to -1 when not given.
		TradingAccountIdFrom.setAllowNull(false).setDefault("-1");
		OrgIdTo.setAllowNull(false);
		TradingAccountIdTo.setAllowNull(false).setDefault("-1");
		OrderState.setAllowNull(false).setDefault("-1");
	}

}
