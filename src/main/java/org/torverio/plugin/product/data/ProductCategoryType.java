/*
 * Names a category attribute type in up to 128 characters, never null. Its key is related to
 * ProductCategory, whose key and type columns both point back here.
 */
package org.torverio.plugin.product.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class ProductCategoryType extends Table {

	public IncrementalKey ProductCategoryTypeId;
	
	// 日付関連
	public CurrentTimestamp Stamp;
	public CurrentTimestamp Mdate;
	public ShortFlagZero Disable;
	
	public Column<String> ProductAttributeTypeName;
	
	@Override
	public void defineColumns() {

		ProductCategoryTypeId
			.addRelationWith(ProductCategory.class);
		
		ProductAttributeTypeName
			.setLength(128)
			.setAllowNull(false);
		
	}

}
