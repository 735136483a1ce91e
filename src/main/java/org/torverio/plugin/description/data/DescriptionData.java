/*
 * Declares the description-text table: an IncrementalKey id, two CurrentTimestamp stamps, a
 * ShortFlagZero disable flag, and a text key with its description value, whose constraints are set
 * in defineColumns.
 */
package org.torverio.plugin.description.data;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * 説明文を格納するテーブル
 */
@LogicalName("説明文")
@Comment("各画面の説明文を格納するテーブル")
public class DescriptionData extends Table {
    
    @LogicalName("説明ID")
    public IncrementalKey DescriptionDataId;
    
    @LogicalName("作成日")
    public CurrentTimestamp Stamp;
    
    @LogicalName("更新日")
    public CurrentTimestamp Mdate;
    
    @LogicalName("無効フラグ")
    public ShortFlagZero Disable;
    
    @LogicalName("検索キー")
    public Column<String> TextKey;
    
    @LogicalName("説明文")
    public Column<String> Value;

    @Override
    public void defineColumns() {
        // TextKey, not DescriptionDataId, is made the primary key, so each key string can hold
        // only one description; both text columns are capped at 1024 and may not be null.
        this.TextKey.setPrimaryKey(true).setLength(1024).setAllowNull(false);
        this.Value.setLength(1024).setAllowNull(false);
    }
}
