package com.welrerio.homeani;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomMenuTest {
    @Test
    public void holdsFourOptionsWithTheGivenListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<Integer>();
        PopupWindow menu = CustomMenu.getMenu(activity, v -> clicked.add(v.getId()), null, null);

        int[] options = { R.id.custom_option_add, R.id.custom_option_preferences,
                R.id.custom_option_setting, R.id.custom_option_theme };
        for (int id : options) {
            menu.getContentView().findViewById(id).performClick();
        }
        assertEquals(4, clicked.size());
        for (int i = 0; i < options.length; i++) {
            assertEquals(options[i], (int) clicked.get(i));
        }
    }
}
