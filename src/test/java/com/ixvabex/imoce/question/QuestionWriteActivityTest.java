/*
 * Tests the question-writing screen: choosing the car model through the model picker, adding
 * pictures from the album or the camera, and submitting to the test server. Each test logs in a
 * fresh user and reads the saved question back through Service.myQuestions to check what was sent.
 * The pickers are driven through Robolectric, which takes each started intent and feeds a result
 * back to the screen.
 */
package com.ixvabex.imoce.question;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvabex.imoce.R;
import com.ixvabex.imoce.Stubs;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.common.ChoiceModelActivity;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionWriteActivityTest {

    @Before
    public void user() throws Exception {
        Stubs.login(Stubs.newPhone());
    }

    /**
     * forTrade switches the screen to trade mode, where no car model is needed.
     */
    private static QuestionWriteActivity open(boolean forTrade) {
        Intent intent = new Intent(Ask.ctx(), QuestionWriteActivity.class).putExtra("forTrade", forTrade);
        return Robolectric.buildActivity(QuestionWriteActivity.class, intent).setup().get();
    }

    /**
     * The picker's result carries the brand id, model id and model name as extras, and the screen
     * takes them over.
     */
    private static void pickModel(QuestionWriteActivity a, int brandId, int modelId, String name) {
        a.findViewById(R.id.modelNameInput).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ChoiceModelActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("brandId", brandId).putExtra("modelId", modelId).putExtra("modelName", name));
    }

    private static void openAddCell(QuestionWriteActivity a, int choice) {
        GridView grid = a.findViewById(R.id.images);
        // The add cell is the grid's last item and comes after any pictures already added.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(Ask.row(grid, last), last, 0);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    private static void addImage(QuestionWriteActivity a, String uri) {
        openAddCell(a, R.id.album);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private static void addPhoto(QuestionWriteActivity a) throws Exception {
        openAddCell(a, R.id.camera);
        Intent shot = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The screen chooses the output file itself. Since no camera runs, the test writes an 8x8
        // PNG there, and the result carries no data, so the screen has to read the file it chose.
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
    }

    private static void submit(Activity a, String content) {
        ShadowToast.reset();
        ((TextView) a.findViewById(R.id.content)).setText(content);
        a.findViewById(R.id.titlebar_right_btn).performClick();
    }

    /**
     * Takes the first item of page 1 with a page size of 10, which relies on the list giving the
     * newest question first.
     */
    private static JSONObject myNewestQuestion() throws Exception {
        Stubs.Reply r = new Stubs.Reply();
        Service.myQuestions(1, 10, Ask.ctx(), r);
        return r.ok().getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void askWithPresetModelPickedModelAndImages() throws Exception {
        // Registers two models and makes the second the default. Its id comes from the data object
        // of its add reply.
        Stubs.Reply r = new Stubs.Reply(), r2 = new Stubs.Reply(), r3 = new Stubs.Reply();
        Service.addMyModel(4, "本田", 401, "雅阁", "", Ask.ctx(), r);
        r.ok();
        Service.addMyModel(1, "奥迪", 102, "Q5L", "", Ask.ctx(), r2);
        Service.setMyDefaultModel(r2.ok().getJSONObject("data").getInt("id"), Ask.ctx(), r3);
        r3.ok();

        QuestionWriteActivity a = open(false);
        // The screen preloads the default model's name before any model is picked.
        assertTrue("default model", Stubs.waitFor(() -> Ask.text(a, R.id.modelName).equals("Q5L")));
        // The picked model replaces the default, so the saved question carries model id 402.
        pickModel(a, 4, 402, "思域");
        addImage(a, "content://media/external/images/media/1");
        addImage(a, "content://media/external/images/media/2");
        addPhoto(a);
        assertEquals("two album pictures, one photo and the add cell", 4, ((GridView) a.findViewById(R.id.images)).getAdapter().getCount());

        submit(a, "Steering wheel shakes at idle");
        assertTrue("submitted", Stubs.waitFor(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject q = myNewestQuestion();
        assertEquals("Steering wheel shakes at idle", q.getString("content"));
        assertEquals(402, q.getInt("carId"));
        JSONArray imgs = q.getJSONArray("img");
        assertEquals(3, imgs.length());
        // Each of the three pictures is stored as a URL under the server's upload prefix.
        for (int i = 0; i < 3; i++) assertTrue(imgs.getString(i).startsWith("http://m.server.example/img/up_"));
    }

    @Test
    public void noModelOrShortTextRefused() {
        QuestionWriteActivity a = open(false);
        // No model has been chosen yet, so the text is refused for that reason first, even though
        // it is long enough.
        submit(a, "Brakes squeal when cold");
        assertEquals("请选择问题车型！", ShadowToast.getTextOfLatestToast());
        pickModel(a, 4, 401, "雅阁");
        // The input is ten characters with its padding but six once trimmed. The refusal shows
        // that trimming happens before the minimum-length check of ten.
        submit(a, "  squeal  ");
        assertEquals("问题内容不得少于10个字！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void tradeModeNeedsNoModel() throws Exception {
        QuestionWriteActivity a = open(true);
        a.findViewById(R.id.modelNameInput).performClick();
        // In trade mode the model field opens no picker.
        assertNull(shadowOf(a).getNextStartedActivity());
        submit(a, "What is my used car worth?");
        assertTrue("submitted", Stubs.waitFor(a::isFinishing));
        JSONObject q = myNewestQuestion();
        // The question is saved with model id -1 and a fixed consultation name in place of a
        // model.
        assertEquals(-1, q.getInt("carId"));
        assertEquals("二手车交易咨询", q.getString("carName"));
    }
}
