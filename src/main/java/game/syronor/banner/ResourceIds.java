/*
 * Holds fixed integer ids for banner drawables, grouped in one nested class.
 */
package game.syronor.banner;

public final class ResourceIds {
	// Drawable resource ids
	public static final class DrawableIds {
		/**
		 * The nine news icon ids run consecutively from 0x7f070094 to 0x7f07009c.
		 */
		public static final int close_tab = 0x7f070062, kemcobanner = 0x7f07008c,
				kemcobanner_en = 0x7f07008d, news_icon_01_1 = 0x7f070094,
				news_icon_01_2 = 0x7f070095, news_icon_01_3 = 0x7f070096,
				news_icon_01_4 = 0x7f070097, news_icon_01_5 = 0x7f070098,
				news_icon_01_6 = 0x7f070099, news_icon_01_7 = 0x7f07009a,
				news_icon_01_8 = 0x7f07009b, news_icon_01_9 = 0x7f07009c;
	}
}
