/*
 * Describes a category row holding an attribute value under an attribute type. defineColumns makes
 * both the row key and the type column non-null and links each of them to ProductCategoryType.
 */
package org.torverio.plugin.product.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("商品カテゴリ")
public class ProductCategory extends Table {
	
	@LogicalName("商品属性ID")
	public IncrementalKey ProductCategoryId;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("作成日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;
	
	@LogicalName("商品属性種別ID")
	public Column<Integer> ProductAttributeTypeId;
	
	@LogicalName("商品属性")
	public Column<String> ProductAttrbuteValue;
	
	@Override
	public void defineColumns() {

		// The row key is linked to ProductCategoryType, and that table links its own key back to
		// ProductCategory.
		ProductCategoryId
			.setAllowNull(false)
			.addRelationWith(ProductCategoryType .class);
		
		ProductAttributeTypeId
			.setAllowNull(false)
			.addRelationWith(ProductCategoryType.class);
		
	}

}
