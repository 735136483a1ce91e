/*
 * Describes the shared product list, where each row names a product and its sales unit. ProductId
 * is linked to the category, search-key and tax link tables, and each of those tables points back
 * to Product through its own ProductId.
 */
package org.torverio.plugin.product.data;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("商品リスト")
@Comment("すべてのユーザーで使用する商品名のリスト")
public class Product extends Table {
	
	@LogicalName("商品ID")
	@Comment("自動インクリメント")
	public IncrementalKey ProductId;
	
	@LogicalName("作成日")
	@Comment("レコードが生成されたときに記録される日時。初期値はサーバの時刻")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	@Comment("レコードが更新されたときに記録される日時。初期値はサーバの時刻")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	@Comment("初期値:0, 1=無効")
	public ShortFlagZero Disable;
	
	@LogicalName("プロダクト親ID")
	public Column<Integer> ParentProductId;
	
	@LogicalName("商品名")
	@Comment("商品の名称を格納する。")
	public Column<String> ProductName;
	
	@LogicalName("商品名補助")
	@Comment("商品名を補助するもの。(色、サイズ違い、入数の情報など、販売単位を見分けるもの)")
	public Column<String> ProductSubName;
	
	@LogicalName("入数")
	@Comment("販売ユニットに含まれる商品の数")
	public Column<Integer> ItemCount;

	@Override
	public void defineColumns() {
		// Relations are declared here from the key side and again from each link table's
		// ProductId, so both ends name each other.
		ProductId
			.addRelationWith(ProductCategoryLink.class)
			.addRelationWith(ProductSearchKey.class)
			.addRelationWith(ProductTaxLink.class)
			;
		
		// CURRENT_TIMESTAMP is written bare, not quoted like a date literal, so the database fills
		// in its own time when the row is created.
		Stamp
			.setAllowNull(false)
			.setDefault("CURRENT_TIMESTAMP");
		
		Mdate
			.setAllowNull(false)
			.setDefault("CURRENT_TIMESTAMP");
		
		Disable
			.setAllowNull(false)
			.setDefault("0");
		
		ProductName
			.setAllowNull(false)
			.setLength(256)
			;
		// The column is non-null but has a default, so an insert may leave the sub-name out;
		// ParentProductId and ItemCount get no settings here.
		ProductSubName
			.setAllowNull(false)
			.setLength(256)
			.setDefault("")
			;
		
	}

}
