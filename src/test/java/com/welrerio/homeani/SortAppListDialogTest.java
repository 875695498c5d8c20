package com.welrerio.homeani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortAppListDialogTest {
    @Test
    public void listsTheThreeOrdersAndReportsTheChosenOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] chosen = new String[2];
        SortAppListDialog dialog = new SortAppListDialog(activity, -1,
                (position, item) -> { chosen[0] = "" + position; chosen[1] = item; });
        dialog.show();

        ListView list = (ListView) dialog.findViewById(R.id.lv_w2);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Name", list.getAdapter().getItem(0));
        assertEquals("Install time", list.getAdapter().getItem(1));
        assertEquals("Frequency", list.getAdapter().getItem(2));

        list.performItemClick(null, 2, 2);
        assertEquals("2", chosen[0]);
        assertEquals("Frequency", chosen[1]);
        assertFalse(dialog.isShowing());
    }
}
