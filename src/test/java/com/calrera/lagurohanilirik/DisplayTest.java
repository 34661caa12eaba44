/*
 * Runs three checks under Robolectric: the w320dp-h470dp-mdpi configuration counts as small and
 * not tall, w320dp-h640dp-mdpi counts as tall and not small, and replacing a view with an inflated
 * layout puts the new view at the old view's index in its parent and detaches the old one.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void shortActivityDisplayIsSmall() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertFalse(DisplayUtils.isTallDisplay(activity));
        assertTrue(ScreenUtils.isSmallScreen(activity));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    public void tallActivityDisplayIsNotSmall() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertTrue(DisplayUtils.isTallDisplay(activity));
        assertFalse(ScreenUtils.isSmallScreen(activity));
        // A null activity is also reported as tall, so a caller without an activity gets the tall
        // result.
        assertTrue(DisplayUtils.isTallDisplay(null));
    }

    @Test
    public void replacedViewTakesTheOldSlot() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout parent = new LinearLayout(activity);
        View first = new View(activity);
        View second = new View(activity);
        View third = new View(activity);
        parent.addView(first);
        parent.addView(second);
        parent.addView(third);

        // simple_list_item_1 inflates to a TextView, and the middle child is the one replaced, so
        // a wrong index would show up on either side.
        View replacement = ViewReplacer.replaceViewWithLayout(second, android.R.layout.simple_list_item_1);

        assertTrue(replacement instanceof TextView);
        assertEquals(3, parent.getChildCount());
        assertSame(first, parent.getChildAt(0));
        assertSame(replacement, parent.getChildAt(1));
        assertSame(third, parent.getChildAt(2));
        // The replaced view is detached from the parent, not left beside its replacement.
        assertEquals(null, second.getParent());
    }
}
