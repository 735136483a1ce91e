/*
 * Links products to taxes: both columns are non-null, ProductId refers to Product and TaxId to
 * Tax. No key is set here, so nothing in this definition limits a product to one tax.
 */
package org.torverio.plugin.product.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("商品税リンク")
public class ProductTaxLink extends Table {
	
	@LogicalName("商品ID")
	public Column<Integer> ProductId;
	
	@LogicalName("税ID")
	public Column<Integer> TaxId;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;
	
	@Override
	public void defineColumns() {

		ProductId
			.setAllowNull(false)
			.addRelationWith(Product.class);
		
		TaxId
			.setAllowNull(false)
			.addRelationWith(Tax.class);
		
	}
	
}
