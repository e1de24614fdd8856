/*
 * Opens the technician detail screen for two seeded people and checks the fields it fills from the
 * server. The second open replaces root, so the later assertions read the second screen.
 */
package com.ixvabex.imoce.engineer;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Waits until the experience text is non-empty, taken as the sign that the detail data has
     * arrived. The other fields are read straight after.
     */
    private View open(int engineer) {
        Stubs.awaitServers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("engineerId", engineer);
        View root = Robolectric.buildActivity(DetailActivity.class, intent).setup().get().getWindow().getDecorView();
        assertTrue(Stubs.waitFor(() -> Ui.text(root, R.id.year).length() > 0));
        return root;
    }

    @Test
    public void detailShowsTechnician() {
        View root = open(103);
        assertEquals("王技师", Ui.text(root, R.id.name));
        // The city is shown in square brackets.
        assertEquals("[成都市]", Ui.text(root, R.id.city));
        // Compared with a tolerance of 0.01 because the rating bar holds a float.
        assertEquals(4.7f, ((RatingBar) root.findViewById(R.id.rating)).getRating(), 0.01f);
        assertEquals(View.VISIBLE, root.findViewById(R.id.realnamed).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.credentials).getVisibility());
        assertEquals("汽修技师", Ui.text(root, R.id.typeName));
        assertEquals("15年经验", Ui.text(root, R.id.year));
        assertEquals("一汽-大众奥迪成都锦江4S店 成都市锦江区东大街下东大街段199号", Ui.text(root, R.id.station));
        assertEquals(View.VISIBLE, root.findViewById(R.id.brand3).getVisibility());

        root = open(105);
        assertEquals("刘顾问", Ui.text(root, R.id.name));
        assertEquals(View.VISIBLE, root.findViewById(R.id.realnamed).getVisibility());
        // For this person the real-name mark shows while the credentials mark is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.credentials).getVisibility());
        assertEquals("交易顾问", Ui.text(root, R.id.typeName));
        assertEquals("华晨宝马成都武侯4S店 成都市武侯区武侯大道顺江段77号", Ui.text(root, R.id.station));
    }
}
