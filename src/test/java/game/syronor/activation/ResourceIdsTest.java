/*
 * Checks that the string and drawable ids pinned in the activation and banner ResourceIds classes
 * equal the generated R ids, that a pinned string resolves to its expected text, and that a pinned
 * drawable decodes.
 */
package game.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.BitmapFactory;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syronor.hitpoint.mateki.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void pinnedIdsMatchTheBuiltResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.ka_mailbody, ResourceIds.StringIds.ka_mailbody);
        assertEquals(R.string.ka_tstore_auth_error, ResourceIds.StringIds.ka_tstore_auth_error);
        assertEquals(R.drawable.close_tab, game.syronor.banner.ResourceIds.DrawableIds.close_tab);
        assertEquals(R.drawable.news_icon_01_9, game.syronor.banner.ResourceIds.DrawableIds.news_icon_01_9);
        assertEquals("Activation report", context.getString(ResourceIds.StringIds.ka_mailtitle));
        // decodeResource returns null when an id does not decode as an image, so a non-null bitmap
        // shows the pinned id points at a real image.
        assertNotNull(BitmapFactory.decodeResource(context.getResources(),
                game.syronor.banner.ResourceIds.DrawableIds.kemcobanner));
    }
}
