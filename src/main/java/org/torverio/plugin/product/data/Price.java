/*
 * Describes the product price table as column fields and, in defineColumns, makes the
 * organization, product, currency and price-type columns non-null and links three of them to
 * Organization, Product and CurrencyType. Defaults mean a row written with only those keys still
 * gets an entry number, an amount and a validity range.
 */
package org.torverio.plugin.product.data;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.torverio.admin.l10n.data.CurrencyType;
import org.torverio.admin.organization.data.Organization;
import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("商品価格")
public class Price extends Table {
	
	public static final int PRICE_TYPE_SALE = 0; //売上
	public static final int PRICE_TYPE_PURCHASE = 1; //仕入れ
	public static final int PRICE_TYPE_UNKNOWN = -1;
	
	
	@LogicalName("商品価格ID")
	public IncrementalKey PriceId;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;
	
	@LogicalName("組織ID")
	public Column<Integer> OrganizationId;
	
	@LogicalName("商品ID")
	public Column<Integer> ProductId;
	
	@LogicalName("枝番")
	public Column<Integer> EntryNumber;
	
	@LogicalName("価格開始日")
	public Column<Timestamp> PriceDateFrom;
	
	@LogicalName("終了日開始日")
	public Column<Timestamp> PriceDateTo;

	@LogicalName("価格種別")
	@Comment("0は売価,1は原価")
	public Column<Short> PriceType;
	
	@LogicalName("通貨種別")
	public Column<Integer> CurrecyTypeId;
	
	@LogicalName("価格")
	public Column<BigDecimal> Price;
	
	@LogicalName("備考")
	public Column<String> Memo;

	@Override
	public void defineColumns() {
		
		OrganizationId
			.setAllowNull(false)
			.addRelationWith(Organization.class)
			;
		
		ProductId
			.setAllowNull(false)
			.addRelationWith(Product.class)
			;
		
		// String.valueOf(PRICE_TYPE_PURCHASE) gives "1", so a row that omits the type is taken as
		// a purchase price.
		PriceType
			.setAllowNull(false)
			.setDefault(String.valueOf(PRICE_TYPE_PURCHASE))
			;
		
		EntryNumber
			.setAllowNull(false)
			.setDefault("0")
			;
		
		CurrecyTypeId
			.setAllowNull(false)
			.addRelationWith(CurrencyType.class)
			;
		
		// Read as precision and scale, (18, 9) leaves 18 − 9 = 9 digits before the point, e.g.
		// 123456789.123456789.
		Price
			.setLength(18,9)
			.setAllowNull(false)
			.setDefault("0.0")
			;
		
		Memo
			.setAllowNull(true);
		
		// Defaults are written as SQL literal text, so the dates carry their own single quotes;
		// together the two give a range from 1900-01-01 to the end of 9999.
		PriceDateFrom
			.setAllowNull(false)
			.setDefault("'1900-01-01 00:00:00'");
		
		PriceDateTo
			.setAllowNull(false)
			.setDefault("'9999-12-31 23:59:59'");
		
	}

}
