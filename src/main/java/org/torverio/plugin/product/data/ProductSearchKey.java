/*
 * Stores searchable keys for products, several per product. Rows are told apart by a key type code
 * and an entry number, which form the primary key together with ProductId.
 */
package org.torverio.plugin.product.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("商品検索キー")
public class ProductSearchKey extends Table {
	
	/**
	 * Key type codes 1 to 5 for the KeyType column; KeyType gets no default in defineColumns.
	 */
	public static final int KEYTYPE_JAN = 1;
	public static final int KEYTYPE_HOT13 = 2;
	public static final int KEYTYPE_YJCODE = 3;
	public static final int KEYTYPE_KANA = 4;
	public static final int KEYTYPE_NAME = 5;
	
	@LogicalName("商品ID")
	public Column<Integer> ProductId;
	
	@LogicalName("キー種別")
	public Column<Integer> KeyType;
	
	@LogicalName("枝番号")
	public Column<Integer> EntryNum;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("削除フラグ")
	public ShortFlagZero Disable;
	
	@LogicalName("検索キー")
	public Column<String> ProductSearchKey;
	
	@Override
	public void defineColumns() {
		
		ProductId
			.setPrimaryKey(true)
			.addRelationWith(Product.class)
			;
		
		KeyType
			.setPrimaryKey(true)
			;
		
		// With the default -1, a product holds one key of a given type unless callers set distinct
		// entry numbers, e.g. (10, 1, -1) and (10, 1, 0).
		EntryNum
			.setPrimaryKey(true)
			.setDefault("-1")
			;
		
		ProductSearchKey
			.setAllowNull(false)
			.setLength(256);
		
	}

}
