/*
 * Holds named tax rates, with the rate non-null and defaulting to 0.0; TaxId is related to
 * ProductTaxLink, whose TaxId points back here.
 */
package org.torverio.plugin.product.data;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;

@LogicalName("税金")
@Comment("税金を格納する")
public class Tax extends Table {

	@LogicalName("税金ID")
	public Column<Integer> TaxId;
	
	/**
	 * Unlike the other tables, the dates and the flag are plain Column types with no settings in
	 * defineColumns, so this class gives them no CURRENT_TIMESTAMP or zero default.
	 */
	@LogicalName("作成日")
	public Column<Timestamp> Stamp;
	
	@LogicalName("更新日")
	public Column<Timestamp> Mdate;
	
	@LogicalName("無効フラグ")
	public Column<Short> Disable;
	
	@LogicalName("税名称")
	public Column<String> TaxName;
	
	@LogicalName("税率")
	public Column<BigDecimal> TaxRate;

	@Override
	public void defineColumns() {
	
		TaxId
			.addRelationWith(ProductTaxLink.class)
			;
		
		TaxName
			.setAllowNull(false)
			.setLength(256);
		
		TaxRate
			.setAllowNull(false)
			.setDefault("0.0");
		
	}
	
}
