/*
 * Defines the theme table: a sequential key, creation and update stamps, a disable flag, a name, a
 * base directory and a flag for the selected theme. defineColumns sets only the two text columns.
 */
package org.torverio.admin.theme.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * テーマ情報
 */
public class Theme extends Table{
   /**
    * シーケンシャルキー
    */
   public IncrementalKey ThemeId;
   /**
    * レコード作成日
    */
   public CurrentTimestamp Stamp;
   /**
    * 更新日
    */
   public CurrentTimestamp Mdate;
   /**
    * 無効フラグ
    */
   public ShortFlagZero Disable;
   /**
    * テーマ名
    */
   public Column<String> ThemeName;
   /**
    * テーマが配置されているひとつてきなベースディレクとり
    */
   public Column<String> ThemeBasedir;
   /**
    * 現在選択されているテーマのフラグ
    */
   public ShortFlagZero Current;
   /**
    * テーブルカラムを設定する
    */
   @Override
   public void defineColumns()  {
      // Both text columns are required; the name is capped at 128 characters and the directory at
      // 256.
      this
         .ThemeName
         .setAllowNull(false)
         .setLength(128);
      this
         .ThemeBasedir
         .setAllowNull(false)
         .setLength(256);
   }
   
}
