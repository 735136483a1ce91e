/*
 * Describes the organization table as a Table subclass, with one public field per column and a
 * logical name on each. Organizations form a tree through ParentId, which holds another
 * organization's id. defineColumns dereferences every column field, so the fields must already be
 * set when it is called. There it marks the required columns and sets text lengths.
 */
package org.torverio.admin.organization.data;

import org.torverio.annotations.Alias;
import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("組織テーブル")
@Comment("会社、部署、取引先などの組織を管理するテーブル")
public class Organization extends Table{
	@LogicalName("組織ID")
	@Alias(value="ID")
	public IncrementalKey OrganizationId;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;
	
	@LogicalName("親ID")
	public Column<Integer> ParentId;
	
	@LogicalName("組織名称")
	public Column<String> OrganizationName;
	
	@LogicalName("組織名カナ")
	public Column<String> OrganizationKana;

	@LogicalName("郵便番号")
	public Column<String> Zipcode;
	
	@LogicalName("住所")
	public Column<String> Address;
	
	@LogicalName("TEL")
	public Column<String> Phone;
	
	@LogicalName("FAX")
	public Column<String> Fax;
	
	@LogicalName("ユーザー名")
	public Column<String> UserName;
	
	@LogicalName("Eメール")
	public Column<String> Mail;
	
	@LogicalName("ウェブサイト")
	public Column<String> Website;

	@Override
	public void defineColumns() {
		// The default is given as text, so a row stored without a parent gets -1. SectionNew fills
		// this column from the selected company.
		ParentId.setAllowNull(false).setDefault("-1");
		// These two lines and the three after them are the required text columns. Fax, UserName,
		// Mail and Website may be left empty.
		OrganizationName.setLength(128).setAllowNull(false);
		OrganizationKana.setLength(128).setAllowNull(false);
		Zipcode.setAllowNull(false).setLength(16);
		Address.setAllowNull(false).setLength(128);
		Phone.setAllowNull(false).setLength(16);
		Fax.setLength(16);
		UserName.setLength(128);
		Mail.setLength(128);
		Website.setLength(256);
	}
}
