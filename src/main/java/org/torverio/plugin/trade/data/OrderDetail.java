/*
 * Declares order line items: each row belongs to one order and one product and carries the price,
 * quantity, subtotal, tax and a memo.
 */
package org.torverio.plugin.trade.data;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;
import org.torverio.plugin.product.data.Product;

/**
 * Orderに対して取引品目は複数ある（明細)
 */
public class OrderDetail extends Table {

	public Column<Integer> OrganizationId; // FK
	public Column<char[]> OrderKey; // FK
	public Column<Timestamp> Stamp;
	public Column<Timestamp> Mdate;
	public Column<Short> Disable;
	public Column<Integer> ItemId;	// FK
	public Column<Integer> PriceId;
	public Column<BigDecimal> PriceAt;
	public Column<BigDecimal> ItemCount;
	public Column<BigDecimal> SubTotal;
	public Column<BigDecimal> Tax;
	public Column<String> Memo;

	@Override
	public void defineColumns() {
		// Order's key is the pair OrganizationId and OrderKey.
		OrganizationId.setAllowNull(false).addRelationWith(Order.class, OrganizationId);
		// The length of 32 matches OrderKey in Order.
		OrderKey.setAllowNull(false).setLength(32).addRelationWith(Order.class, OrderKey);
		Stamp.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Mdate.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Disable.setAllowNull(false).setDefault("0");
		// Each line's item must reference a Product row through ItemId.
		ItemId.setAllowNull(false).addRelationWith(Product.class, ItemId);
		PriceId.setAllowNull(false);
		ItemCount.setAllowNull(false).setDefault("0");
		// SubTotal is required and has no default, while PriceAt, Tax and Memo get no settings
		// here.
		SubTotal.setAllowNull(false);
	}
}
