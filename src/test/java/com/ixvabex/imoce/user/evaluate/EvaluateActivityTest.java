/*
 * Robolectric tests of the car valuation screen and of helpers it uses. The main test walks the
 * whole form. It starts the brand chooser for a result, chains into the model chooser and hands
 * each result back by hand with receiveResult. It then picks areas from the two-tab dialog, types
 * a mileage, sets a registration date and submits, expecting a price range. Other tests check the
 * field checks on submit, the refusal of a future date, BrandChoiceActivity.decode's escape
 * handling, and how Api.asyncInvoke turns replies from a local Canned server into results or
 * errors.
 */
package com.ixvabex.imoce.user.evaluate;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvabex.imoce.Canned;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.Ui;
import com.valrivio.uiparts.layout.DateTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {
    private EvaluateActivity screen;

    @Before
    public void start() {
        Stubs.awaitServers();
        screen = Robolectric.buildActivity(EvaluateActivity.class).setup().get();
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen's clicks go through xUtils, which drops a click within 300 ms of the one before. */
    private void tap(int id) {
        // The 10 ms over the window leaves a margin. An interrupt becomes an AssertionError
        // because the method declares no checked exception.
        try { Thread.sleep(310); } catch (InterruptedException e) { throw new AssertionError(e); }
        screen.findViewById(id).performClick();
    }

    /**
     * Opens the date dialog, sets the picker and taps OK. The dialog is returned so callers can
     * see whether OK closed it, which happens for a past date but not for a future one.
     */
    private Dialog pickDate(Calendar date) {
        tap(R.id.date);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DateTimePicker) dialog.findViewById(R.id.date)).setDate(date);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void valuesTheChosenCar() {
        tap(R.id.model);
        // Robolectric does not run the started activity, so the brand chooser is built here from
        // the intent the screen asked to start for a result.
        ShadowActivity.IntentForResult toBrand = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<BrandChoiceActivity> brandScreen = Robolectric.buildActivity(BrandChoiceActivity.class, toBrand.intent).setup();
        BrandChoiceActivity brands = brandScreen.get();
        AbsListView brandList = brands.findViewById(R.id.brand);
        assertTrue(Stubs.waitFor(() -> brandList.getCount() == 10));
        brandList.performItemClick(null, 6, 0);        // 大众
        AbsListView seriesList = brands.findViewById(R.id.model);
        assertTrue(Stubs.waitFor(() -> seriesList.getCount() == 3));
        seriesList.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toModel = shadowOf(brands).getNextStartedActivityForResult();
        ModelChoiceActivity models = Robolectric.buildActivity(ModelChoiceActivity.class, toModel.intent).setup().get();
        AbsListView modelList = models.findViewById(R.id.models);
        assertTrue(Stubs.waitFor(() -> modelList.getCount() == 1));
        modelList.performItemClick(null, 0, 0);
        // Results are delivered innermost first, the model chooser's to the brand chooser and then
        // the brand chooser's to the screen, so the brand chooser has the model before the screen
        // reads its result.
        shadowOf(brands).receiveResult(toModel.intent, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        shadowOf(screen).receiveResult(toBrand.intent, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
        assertEquals("大众 帕萨特 2019款 330TSI 精英版", shown(R.id.model));
        assertEquals(1, Ui.textWindows());   // the letter overlay goes with the brand screen
        // Removing the overlay window may finish later than destroy returns, hence the wait for
        // zero windows.
        brandScreen.pause().stop().destroy();
        assertTrue(Stubs.waitFor(() -> Ui.textWindows() == 0));

        // the 5 provinces, then the chosen one's cities; a place without cities picked on the
        // first tab is the whole choice
        tap(R.id.area);
        Dialog areas = ShadowDialog.getLatestDialog();
        AbsListView grid = areas.findViewById(R.id.gridView);
        assertTrue(Stubs.waitFor(() -> grid.getCount() == 5));
        grid.performItemClick(null, 0, 0);
        // Picking the first province replaces the grid's contents with its three cities at once.
        assertEquals(3, grid.getCount());
        ((RadioGroup) areas.findViewById(R.id.tabbar)).getChildAt(0).performClick();
        // Position 4 on the provinces tab is a place without cities, so a single tap ends the
        // choice and closes the dialog.
        grid.performItemClick(null, 4, 0);
        assertFalse(areas.isShowing());
        assertEquals("香港特别行政区", shown(R.id.area));
        tap(R.id.area);
        // Two taps at position 0 pick the first province and then its first city, which gives a
        // province-plus-city label.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        assertFalse(areas.isShowing());
        assertEquals("四川省成都市", shown(R.id.area));

        ((TextView) screen.findViewById(R.id.mileage)).setText("3.5");
        tap(R.id.date);
        // Cancelling leaves the date empty, so the submit below stops on the date check.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        tap(R.id.submit);
        assertEquals("请选择上牌时间！", ShadowToast.getTextOfLatestToast());
        // June 2020 is in the past, so OK accepts it, closes the dialog and shows it as
        // year-month.
        assertFalse(pickDate(new GregorianCalendar(2020, Calendar.JUNE, 1)).isShowing());
        assertEquals("2020-06", shown(R.id.date));
        tap(R.id.submit);
        assertTrue(Stubs.waitFor(() -> shown(R.id.price).length() > 0));
        // The range is two numbers with two decimals each, followed by 万元. The shown text doubles
        // as the failure message.
        assertTrue(shown(R.id.price), shown(R.id.price).matches("\\d+\\.\\d\\d - \\d+\\.\\d\\d 万元"));
        assertTrue(Stubs.waitFor(() -> screen.findViewById(R.id.price_panel).getVisibility() == View.VISIBLE));
    }

    @Test
    public void refusesAMissingField() {
        tap(R.id.submit);
        assertEquals("请选择车型！", ShadowToast.getTextOfLatestToast());
        // The missing model is caught before any dialog opens.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusesAFutureDate() {
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // A date one year ahead is refused: the dialog stays open and the field stays empty.
        assertTrue(pickDate(nextYear).isShowing());
        assertEquals("车还未上牌，你就打算卖了？", ShadowToast.getTextOfLatestToast());
        assertEquals("", shown(R.id.date));
    }

    @Test
    public void decodeExpandsEscapesAndKeepsTheRest() {
        assertEquals("宝马 X5", BrandChoiceActivity.decode("\\u5b9D\\u9A6c X5"));
        assertEquals("a\tb\nc\rd\fe", BrandChoiceActivity.decode("a\\tb\\nc\\rd\\fe"));
        // An unknown escape and a trailing backslash are kept as written.
        assertEquals("a\\xb\\", BrandChoiceActivity.decode("a\\xb\\"));
        assertEquals("\\u12zz and \\u12", BrandChoiceActivity.decode("\\u12zz and \\u12"));
    }

    /** The reply's class and text, or "error" and the message. */
    private static String api(String url) {
        // The one-slot array lets the listener's callbacks hand the outcome out. The wait's result
        // is not asserted, so a reply that never comes gives null.
        Object[] outcome = new Object[1];
        Api.asyncInvoke(url, new Api.OnResultListener() {
            public void onResult(Object result) { outcome[0] = result.getClass().getSimpleName() + " " + result; }

            public void onError(String message) { outcome[0] = "error " + message; }
        });
        Stubs.waitFor(() -> outcome[0] != null);
        return (String) outcome[0];
    }

    @Test
    public void mapsCodesToErrorsAndPassesArrays() throws Exception {
        try (Canned server = new Canned(
                "/msg", "{\"code\":2,\"msg\":\"车款不存在\"}",
                "/nomsg", "{\"code\":3}",
                "/array", "[{\"id\":1},{\"id\":2}]",
                "/nocode", "{\"data\":1}")) {
            // A reply whose code is 2 or 3 ends in onError, with its msg as the text or, without a
            // msg, a fixed fallback message.
            assertEquals("error 车款不存在", api(server.url("/msg")));
            assertEquals("error 服务器返回错误信息", api(server.url("/nomsg")));
            // An array reply is passed on as a JSONArray, and an object with no code field as the
            // JSONObject itself.
            assertEquals("JSONArray [{\"id\":1},{\"id\":2}]", api(server.url("/array")));
            assertEquals("JSONObject {\"data\":1}", api(server.url("/nocode")));
        }
    }
}
