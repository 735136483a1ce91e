/*
 * Describes the table that records plugins as a Table subclass. Each public column field carries a
 * display name. defineColumns gives the text columns their key, nullability, default and length.
 * The timestamp and flag columns are left with the settings of their own wrapper types.
 */
package org.torverio.admin.plugin.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * Pluginにインストールするアプリケーションプログラムの管理データ
 */
@LogicalName("プラグイン管理テーブル")
public class Plugin extends Table{
   /**
    * プラグイン名
    */
   @LogicalName("プラグイン名")
   public Column<String> PluginName;
   /**
    * 作成日
    */
   @LogicalName("作成日")
   public CurrentTimestamp Stamp;
   /**
    * 更新日
    */
   @LogicalName("更新日")
   public CurrentTimestamp Mdate;
   /**
    * 無効フラグ
    */
   @LogicalName("無効フラグ")
   public ShortFlagZero Disable;
   
   /**
    * プラグインバージョン
    */
   @LogicalName("プラグインバージョン")
   public Column<String> PluginVersion;

   /**
    * プラグインパッケージ名
    */
   @LogicalName("プラグインパッケージ名")
   public Column<String> PluginPackage;
   /**
    * 説明文
    */
   @LogicalName("説明文")
   public Column<String> Description;
   /**
    * 外部プラグインフラグ
    */
   @LogicalName("外部プラグイン")
   public ShortFlagZero External;
   
   /**
    * テーブル定義
    */
   @Override
   public void defineColumns() {
      // The plugin name is the primary key, so there is one row per name; it may not be null and
      // can be up to 512 characters.
      this.PluginName.setLength(512).setPrimaryKey(true).setAllowNull(false);
      // The default keeps its own single quotes, as an SQL string literal needs, so a row inserted
      // without a version gets 0.0.0.
      this
         .PluginVersion.setAllowNull(false).setDefault("'0.0.0'").setLength(64);
      this
         .PluginPackage.setAllowNull(false).setLength(512);
      // Description is the only text column here that is left nullable, with room for 2048
      // characters.
      this
         .Description.setLength(2048);
   }
   
}
