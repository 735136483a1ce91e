/*
 * Links organizations to users with a composite primary key made of both ids.
 */
package org.torverio.admin.organization.data;

import org.torverio.admin.users.data.User;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("組織ユーザーリンク")
public class OrganizationUserLink extends Table{
	@LogicalName("組織ID")
	public Column<Integer> OrganizationId;
	
	@LogicalName("ユーザーID")
	public Column<Integer> UserId;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;

	@Override
	public void defineColumns() {
		// Each id is tied to its own table. Together the two ids form the key, so a user can join
		// many organizations but each pair is stored once.
		OrganizationId.setAllowNull(false).setPrimaryKey(true).addRelationWith(Organization.class);
		UserId.setAllowNull(false).setPrimaryKey(true).addRelationWith(User.class);
	}
}
