/*
 * Maps the per-user permission relation, which links a user id and a plugin name to an auth id.
 * defineColumns ties UserId to User and PluginName to Plugin. getPermissionId selects on both
 * values and reads AuthId from the first matching row.
 */
package org.torverio.admin.plugin.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.admin.users.data.User;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * ユーザ単位での権限リレーションシップ
 */
public class UserPermission extends Table{
   public Column<Integer>UserId;
   public Column<String>PluginName;
   public ShortFlagZero Disable;
   public Column<Integer>AuthId;
   public CurrentTimestamp Stamp;
   public CurrentTimestamp Mdate;
   /**
    * テーブル定義
    */
   @Override
   public void defineColumns(){
      this.UserId.setAllowNull(false).addRelationWith(User.class);
      this.PluginName.setAllowNull(false).setLength(512).addRelationWith(Plugin.class);
      this.AuthId.setAllowNull(false);
   }
   
   /**
    * Returns -1 when no row matches, when select returns null, or when reading the row throws; if
    * several rows match, only the first is read.
    */
   public int getPermissionId(int userId,String plugin){
      int rvalue = -1;
      ResultSet rs = this.select(this.UserId.sameValueOf(String.valueOf(userId))
                                ,this.PluginName.sameValueOf(plugin));
      if(rs != null){
         // try-with-resources on the existing ResultSet closes it whether reading succeeds or
         // fails.
         try(rs){
            if(rs.next()){
               rvalue = this.AuthId.of(rs);
            }
         }catch (SQLException ex){ 
            Logger.getLogger(UserPermission.class.getName())
                  .log(Level.SEVERE, null, ex);
         }
      }
      return rvalue;
   }
}
