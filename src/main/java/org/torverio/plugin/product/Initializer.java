/*
 * Sets up the product plugin's database tables by handing each data entity this initializer in a
 * fixed sequence; the other lifecycle hooks take no action.
 */
package org.torverio.plugin.product;

import org.torverio.InitializerBase;
import org.torverio.plugin.product.data.Price;
import org.torverio.plugin.product.data.Product;
import org.torverio.plugin.product.data.ProductCategory;
import org.torverio.plugin.product.data.ProductCategoryLink;
import org.torverio.plugin.product.data.ProductCategoryType;
import org.torverio.plugin.product.data.ProductSearchKey;
import org.torverio.plugin.product.data.ProductTaxLink;
import org.torverio.plugin.product.data.Tax;

public class Initializer extends InitializerBase {

	@Override
	public String getVersion() {
		return "0.0.0";
	}

	@Override
	public void initDb() {
		// Each link table comes after both tables its name pairs, and categories come after
		// category types, so those earlier tables have already been altered or created when a link
		// table is.
		Product product = new Product();
		product.alterOrCreateTable(this);
		Price price = new Price();
		price.alterOrCreateTable(this);
		ProductSearchKey productSearchKey = new ProductSearchKey();
		productSearchKey.alterOrCreateTable(this);
		Tax tax = new Tax();
		tax.alterOrCreateTable(this);
		ProductTaxLink productTaxLink = new ProductTaxLink();
		productTaxLink.alterOrCreateTable(this);
		ProductCategoryType productCategoryType = new ProductCategoryType();
		productCategoryType.alterOrCreateTable(this);
		ProductCategory productCategory = new ProductCategory();
		productCategory.alterOrCreateTable(this);
		ProductCategoryLink productCategoryLink = new ProductCategoryLink();
		productCategoryLink.alterOrCreateTable(this);
	}

	/**
	 * No tables are dropped here, and the hooks below add no data or menus either.
	 */
	@Override
	public void removeDb() {

	}

	@Override
	public void mergeInitialData() {

	}

	@Override
	public void registMenus() {

	}

	@Override
	public void removeMenus() {

	}

}
