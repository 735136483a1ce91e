/*
 * Setup hook for the organization module whose initDb creates or alters the Organization,
 * OrganizationBizHours and OrganizationUserLink tables in that sequence. The version stays fixed
 * at "0.0.0" and every other hook is empty.
 */
package org.torverio.admin.organization;

import org.torverio.InitializerBase;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationBizHours;
import org.torverio.admin.organization.data.OrganizationUserLink;

public class Initializer extends InitializerBase {

    public Initializer() {
    }

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public void initDb() {
        // Each data object is built just to run its own table's create-or-alter step, with this
        // initializer handed in.
        Organization organization = new Organization();
        organization.alterOrCreateTable( this );

        OrganizationBizHours organizationBizHours = new OrganizationBizHours();
        organizationBizHours.alterOrCreateTable( this );

        OrganizationUserLink organizationUserLink = new OrganizationUserLink();
        organizationUserLink.alterOrCreateTable( this );

    }

    @Override
    public void mergeInitialData() {

    }

    @Override
    public void removeDb() {

    }

    @Override
    public void registMenus() {

    }

    @Override
    public void removeMenus() {

    }

}
