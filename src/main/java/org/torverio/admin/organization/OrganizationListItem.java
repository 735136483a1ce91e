/*
 * Serializable record of an organization's id, name and parent id, whose text form is only its
 * name.
 */
package org.torverio.admin.organization;

import java.io.Serializable;

public class OrganizationListItem implements Serializable{
	public int OrganizationId;
	public String OrganizationName;
	public int ParentId;
	@Override
	public String toString(){
		return OrganizationName;
	}
}
