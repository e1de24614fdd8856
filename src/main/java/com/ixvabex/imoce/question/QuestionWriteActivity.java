/*
 * Lets the user write a question about a car model, attach images and submit it to the service.
 * The model comes from one of three places: the user's default model, fetched on start; the model
 * picker's result; or, in trade mode, it is fixed at -1. Images come from the gallery or the
 * camera through onActivityResult, are scaled in zoomPhoto and kept in mImages, which the grid
 * adapter shows with an extra "add" cell at the end. Submitting first uploads each image in its
 * own task and collects the returned URLs in mImageUrls. Only when the current attempt has one URL
 * per image does it call submitQuestion, which posts a QuestionEvent and finishes on success.
 */
package com.ixvabex.imoce.question;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.ixvabex.imoce.BaseActivity;
import com.ixvabex.imoce.R;
import com.ixvabex.imoce.api.JsonInvoke;
import com.ixvabex.imoce.api.Service;
import com.ixvabex.imoce.common.ChoiceModelActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionWriteActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and model-picker
     * results apart; they must stay distinct.
     */
    private final static int REQUEST_PICK_IMAGE = 1;
    private final static int REQUEST_TAKE_PHOTO = 2;
    private final static int REQUEST_PICK_MODEL = 3;

    /**
     * A model id of 0 means no model has been chosen, and doRight and submitQuestion refuse to
     * submit while it is 0. Trade mode sets both ids to -1, so that check passes.
     */
    private int mBrandId = 0;
    private int mModelId = 0;
    private String mModelName = "";
    private boolean mForTrade = false;

    private GridView mGridView = null;
    private BaseAdapter mAdapter = null;
    /**
     * Images attached so far, in display order; the grid adapter and the upload count both read
     * this list.
     */
    private ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();
    /**
     * Filled with one URL per successful upload reply, in the order the replies arrive, which may
     * differ from the order of mImages; it is cleared at the start of each submit.
     */
    private ArrayList<String> mImageUrls = new ArrayList<String>();

    /**
     * Non-null only while an image upload batch is running. Its identity marks which submit
     * attempt a reply belongs to, and setting it to null makes any later replies from that attempt
     * be ignored.
     */
    private Dialog mUploadWaiting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_write, R.layout.layout_titlebar_question_detail);

        setTitle("提问详情", true, "提交");

        // Trade mode shows a fixed label instead of a model, disables model input and skips
        // loading the default model.
        mForTrade = getIntent().getBooleanExtra("forTrade", false);
        if (mForTrade) {
            Sketch.set_tv(this, R.id.modelNameLabel,
                    "二手车交易咨询(由示例科技专业团队回答)");
            Sketch.set_visible(this, R.id.modelName, false);
            Sketch.set_enable(this, R.id.modelNameInput, false);
            ((TextView) findViewById(R.id.modelNameLabel)).setTextSize(14);
            mBrandId = -1;
            mModelId = -1;
        } else {
            loadDefaultModel();
        }

        initGridView();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_IMAGE && data != null) {
                Uri selectedImage = data.getData();
                zoomPhoto(selectedImage);
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
                if (file.exists()) {
                    zoomPhoto(Uri.fromFile(file));
                }
            } else if (requestCode == REQUEST_PICK_MODEL && data != null) {
                mBrandId = data.getIntExtra("brandId", 0);
                mModelId = data.getIntExtra("modelId", 0);
                mModelName = data.getStringExtra("modelName");
                Sketch.set_tv(this, R.id.modelName, mModelName);
            }
        }
    }

    /**
     * Sets up the grid; a click on the trailing cell opens the image source chooser, and clicks on
     * image cells do nothing.
     */
    private void initGridView() {
        mGridView = (GridView) findViewById(R.id.images);
        mAdapter = new BaseAdapter() {

            private LayoutInflater mInflater = LayoutInflater.from(QuestionWriteActivity.this);

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                if (convertView == null) {
                    // The delete listener is attached only when a view is first inflated, so it
                    // reads the position from the button's tag at click time rather than capturing
                    // it. A recycled view therefore deletes whatever image it currently shows.
                    convertView = mInflater.inflate(R.layout.griditem_question_writer_image, null);

                    Sketch.set_click(convertView, R.id.deleteIt, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                int position = (Integer) v.getTag();
                                // Guards against a stale tag after the list has shrunk, for
                                // example a second quick tap on a cell that was just removed.
                                if (position < mImages.size()) {
                                    mImages.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                if (position < mImages.size()) {
                    Sketch.set_iv(convertView, R.id.image, mImages.get(position));
                    Sketch.set_visible(convertView, R.id.deleteIt, true);
                    // The tag is refreshed on every bind, so that the shared click listener above
                    // sees the current position.
                    Sketch.set_tag(convertView, R.id.deleteIt, position);
                    Sketch.set_bg(convertView, R.drawable.shape_ffffff);
                } else {
                    // trailing cell acts as the "add image" button
                    Sketch.set_iv(convertView, R.id.image, R.drawable.question_write_add_image);
                    Sketch.set_visible(convertView, R.id.deleteIt, false);
                    Sketch.set_bg(convertView, R.drawable.selector_ffffff_eeeeee_round_4dp);
                }

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0; no code here uses item ids.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                // Returns null for the trailing add cell, whose position equals mImages.size().
                // With two images, position 2 gives null and onItemClick treats that as a request
                // to add an image.
                return position > mImages.size() - 1 ? null : mImages.get(position);
            }

            @Override
            public int getCount() {
                // Always one more than the image count, for the trailing add cell; with no images
                // the grid shows just the add cell.
                return mImages.size() + 1;
            }
        };
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bitmap image = (Bitmap) parent.getAdapter().getItem(position);
                if (image == null) {
                    addImage();
                }
            }
        });
    }

    /**
     * Shows a full-width bottom dialog offering album, camera or cancel; each choice dismisses the
     * dialog before acting.
     */
    private void addImage() {
        final Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_choice_image);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickImage();
            }
        });
        dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takePhoto();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        wl.x = 0;
        // Sets the window's y offset to the screen height, so the dialog sits against the bottom
        // edge and slides in with the bottom animation.
        wl.y = Utility.getScreenHeight(this);

        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setWindowAnimations(R.style.DialogBottomAnimate);
        dialog.onWindowAttributesChanged(wl);

        dialog.show();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a fixed image.jpg in external storage. onActivityResult reads the
        // same path, so the two must match, and each new photo overwrites the previous one.
        Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Loads the bitmap for the URI, scales it and appends it to mImages. Any load failure is only
     * logged, and then no image is added.
     */
    private void zoomPhoto(Uri uri) {
        Bitmap photo = null;
        try {
            if (uri != null) {
                photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            }
            if (photo != null) {
                Dialog wait = Utility.showWait(this);
                int width = photo.getWidth();
                int height = photo.getHeight();
                // scale large images down to a width of 512
                if (width > 512 && height > 512) {
                    float scale = 512.0f / (float) width;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    photo = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);
                }
                saveImage(photo);
                wait.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends the image and refreshes the grid, which moves the add cell one place along.
     */
    private void saveImage(Bitmap photo) {
        mImages.add(photo);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the model picker; in trade mode it does nothing, because the model is fixed there.
     */
    public void doModel(View v) {
        if (!mForTrade) {
            Intent intent = new Intent(this, ChoiceModelActivity.class);
            intent.putExtra("showMyModel", true);
            startActivityForResult(intent, REQUEST_PICK_MODEL);
        }
    }

    private void loadDefaultModel() {

        // Clears the label first, so nothing stale shows while the request runs or if no default
        // model is found.
        Sketch.set_tv(this, R.id.modelName, "");

        // Picks the first entry whose def field is non-zero. If the request fails or no entry is
        // marked as default, the ids stay 0, so submitting asks the user to pick a model.
        Service.myModels(this, new JsonInvoke.OnResultListener() {

            @Override
            public void onOK(JSONObject result, Object tag) {
                try {
                    JSONArray datas = result.getJSONArray("data");
                    for (int i = 0; i < datas.length(); ++i) {
                        JSONObject data = datas.getJSONObject(i);
                        boolean isDefault = data.getInt("def") != 0;
                        if (isDefault) {
                            mBrandId = data.getInt("brandId");
                            mModelId = data.getInt("carId");
                            mModelName = data.getString("carName");
                            Sketch.set_tv(QuestionWriteActivity.this, R.id.modelName, mModelName);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNG(int errCode, String reason) {

            }
        });
    }

    /**
     * Validates the model and the content, then disables the submit button so it cannot be pressed
     * twice. With images it starts one upload per image; without images it submits directly.
     */
    @Override
    public void doRight(View v) {
        if (mModelId == 0) {
            ToastEx.makeText(this, "请选择问题车型！", Toast.LENGTH_SHORT).show();
        } else {
            String content = Sketch.get_tv(this, R.id.content).trim();
            // The length is measured after trimming, so "  abc  " counts as 3 characters and is
            // rejected.
            if (content.length() < 10) {
                ToastEx.makeText(this, "问题内容不得少于10个字！", Toast.LENGTH_SHORT).show();
            } else {
                Sketch.set_enable(this, R.id.titlebar_right_btn, false);
                if (mImages.size() > 0) {
                    // Clearing here keeps URLs from an earlier failed attempt out of the count
                    // that afterUploadImage compares against mImages.size().
                    mImageUrls.clear();
                    mUploadWaiting = Utility.showWait(this, "正在上传图片...");
                    for (Bitmap image : mImages) {
                        uploadImage(image);
                    }
                } else {
                    submitQuestion();
                }
            }
        }
    }

    /**
     * The checks are repeated because this is also reached after the uploads finish. Each failure
     * path re-enables the submit button that doRight disabled.
     */
    private void submitQuestion() {
        if (mModelId == 0) {
            ToastEx.makeText(this, "请选择问题车型！", Toast.LENGTH_SHORT).show();
            Sketch.set_enable(this, R.id.titlebar_right_btn, true);
        } else {
            String content = Sketch.get_tv(this, R.id.content).trim();
            if (content.length() < 10) {
                ToastEx.makeText(this, "问题内容不得少于10个字！", Toast.LENGTH_SHORT).show();
                Sketch.set_enable(this, R.id.titlebar_right_btn, true);
            } else {
                // Sends the URLs collected for this attempt together with the current model ids
                // and name.
                Service.addQuestion(content, mImageUrls, mBrandId, mModelId, mModelName,
                        this, new JsonInvoke.OnResultListener() {

                            @Override
                            public void onOK(JSONObject result, Object tag) {
                                ToastEx.makeText(QuestionWriteActivity.this, "提交问题成功！", Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new QuestionEvent(QuestionEvent.EventReason.NewQuestion));
                                setResult(Activity.RESULT_OK);
                                QuestionWriteActivity.this.finish();
                                Sketch.set_enable(QuestionWriteActivity.this, R.id.titlebar_right_btn, true);
                            }

                            @Override
                            public void onNG(int errCode, String reason) {
                                ToastEx.makeText(QuestionWriteActivity.this, reason, Toast.LENGTH_SHORT).show();
                                Sketch.set_enable(QuestionWriteActivity.this, R.id.titlebar_right_btn, true);
                            }
                        });
            }
        }
    }

    /**
     * Dismissing and clearing mUploadWaiting before submitting means any further upload replies
     * for this attempt fail the identity check and are dropped.
     */
    private void succeedUploadImage() {
        if (mUploadWaiting != null) {
            mUploadWaiting.dismiss();
            mUploadWaiting = null;
            submitQuestion();
        }
    }

    /**
     * Ends the attempt on the first failed upload. Since mUploadWaiting is then null, later
     * success or failure replies from the same batch are ignored and cannot trigger a submit.
     */
    private void failedUploadImage(String reason) {
        if (mUploadWaiting != null) {
            mUploadWaiting.dismiss();
            mUploadWaiting = null;
            ToastEx.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submits once the number of URLs reaches the number of images. With three images, the third
     * successful reply, in whatever order they arrive, triggers the submit.
     */
    private void afterUploadImage(String url) {
        mImageUrls.add(url);
        // submit once every image has been uploaded
        if (mImageUrls.size() >= mImages.size()) {
            succeedUploadImage();
        }
    }

    /**
     * Encodes the bitmap to PNG bytes on a background thread, then uploads them with its width and
     * height from onPostExecute, on the main thread.
     */
    private void uploadImage(Bitmap bitmap) {
        // Replies are counted only for the submit attempt that sent them, which owns this dialog.
        final Dialog attempt = mUploadWaiting;
        new AsyncTask<Bitmap, Void, byte[]>() {

            private Bitmap mPhoto = null;

            @Override
            protected byte[] doInBackground(Bitmap... params) {
                // Stored so that onPostExecute can report the bitmap's dimensions with the upload.
                mPhoto = params[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mPhoto.compress(Bitmap.CompressFormat.PNG, 60, stream);
                return stream.toByteArray();
            }

            @Override
            protected void onPostExecute(final byte[] result) {
                JsonInvoke.uploadImage(QuestionWriteActivity.this,
                        mPhoto.getWidth(), mPhoto.getHeight(), result,
                        new JsonInvoke.OnResultListener() {

                            @Override
                            public void onOK(JSONObject result, Object tag) {
                                try {
                                    String data = result.getString("url");
                                    // A reply counts only if this attempt's dialog is still the
                                    // current one; replies from an ended attempt are dropped.
                                    if (attempt == mUploadWaiting) afterUploadImage(data);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onNG(int errCode, String reason) {
                                // Stale failures are ignored, so they neither end a newer attempt
                                // nor re-enable its button.
                                if (attempt != mUploadWaiting) return;
                                failedUploadImage(reason);
                                Sketch.set_enable(QuestionWriteActivity.this, R.id.titlebar_right_btn, true);
                            }
                        });
            }

        }.execute(bitmap);
    }

}
