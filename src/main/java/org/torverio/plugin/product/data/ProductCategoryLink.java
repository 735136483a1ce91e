/*
 * Links products to category attributes: ProductId refers to Product and ProductAttributeTypeId to
 * ProductCategory, with no nullability or key settings made here.
 */
package org.torverio.plugin.product.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class ProductCategoryLink extends Table {

	public Column<Integer> ProductId;
	public Column<Integer> ProductAttributeTypeId;
	// 日付関連
	public CurrentTimestamp Stamp;
	public CurrentTimestamp Mdate;
	public ShortFlagZero Disable;
	
	@Override
	public void defineColumns() {

		ProductId
			.addRelationWith(Product.class);
		
		ProductAttributeTypeId
			.addRelationWith(ProductCategory.class);
		
	}

}
