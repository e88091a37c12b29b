/*
 * Mutable record of one store item: id, price, display text and icon, plus flags controlling
 * visibility and purchase.
 */
package game.syronor.billing;

import android.graphics.drawable.Drawable;

public class ProductItem {

	public String productId;
    public double price;
    public String priceText;
    public String title;
    public String description;
    public String imageUrl;
    public Drawable icon;
    //販売・購入制限
    public boolean visible = true;
    public boolean purchasable = true;
    public int purchaseLimit;
	
}
