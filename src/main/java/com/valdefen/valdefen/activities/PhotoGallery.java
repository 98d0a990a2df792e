/*
 * Shows one trip's pictures in a grid, where the user can open one full screen, select several by
 * long press, and upload, share, add or delete them. onStart reads the trip id from the intent,
 * loads the trip, and calls initializeView, which builds the ImageAdapter and the click listeners
 * from the database. Two action bar modes, DEFAULT and SELECTION, share mSelectedItems.
 * prepareActionbar and switchActionbarToDefault keep the title, the visible actions and the
 * selection in step. Upload, copy and download tasks sit in static fields so they outlive a
 * rotation: onCreate reattaches this activity as their listener and onDestroy detaches it.
 */
package com.valdefen.valdefen.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.objects.TripPictureList;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.valdefen.valdefen.tasks.CopyImagesTask;
import com.valdefen.valdefen.tasks.DownloadImagesTask;
import com.valdefen.valdefen.tasks.UploadPhotosTask;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class PhotoGallery extends AppCompatActivity implements RetroActionbarListener, UploadPhotosTask.UploadImagesListener,
        CopyImagesTask.CopyImagesListener, DownloadImagesTask.DownloadImagesListener {

    /**
     * Only the presence of the mode key matters on restore: onCreate checks containsKey, not the
     * stored boolean, to decide that selection mode was active.
     */
    private static final String SELECTION_MODE_SAVED_KEY = "isSelectionMode";
    private static final String SELECTED_ITEMS_SAVED_KEY = "selected_items";

    /**
     * Request code given to startActivityForResult for the image picker and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_GALLERY = 0;

    RetroActionbar actionbar;
    ActionbarMode mActionbarMode;
    /**
     * Holds adapter positions, not picture ids, so each entry only means something for the list
     * the adapter held when it was selected. switchActionbarToDefault clears it whenever the mode
     * goes back to DEFAULT.
     */
    HashSet<Integer> mSelectedItems;
    GridView mGridView;
    ImageAdapter mGridAdapter;
    /**
     * Non-null only while an upload progress dialog is on screen; onUploadStarted uses the null
     * check so a second dialog is not stacked on the first.
     */
    ProgressDialog mProgressDialog;
    int mTripId;
    /**
     * Static so a running task survives activity recreation; each new instance re-registers itself
     * as listener in onCreate.
     */
    private static UploadPhotosTask uploadPhotosTask;
    private static CopyImagesTask copyImagesTask;
    private static DownloadImagesTask downloadImagesTask;
    Trip mTrip;

    /**
     * Replaced on every onCreate and holds the activity only weakly, so sendMessage always reaches
     * the newest instance.
     */
    private static MessageHandler mMessageHandler;

    private enum ActionbarMode {DEFAULT, SELECTION}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.photo_gallery);

        mSelectedItems = new HashSet<>();

        // Restores selection mode and its selected positions after recreation, for example after a
        // rotation.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTION_MODE_SAVED_KEY)) {
            mActionbarMode = ActionbarMode.SELECTION;
            // Reads back the ArrayList written by onSaveInstanceState; the HashSet cannot be
            // stored in the bundle directly.
            mSelectedItems.addAll(savedInstanceState.getIntegerArrayList(SELECTED_ITEMS_SAVED_KEY));
        } else {
            mActionbarMode = ActionbarMode.DEFAULT;
        }

        actionbar = findViewById(R.id.actionBar);
        actionbar.setListener(this);
        actionbar.setNavigationIconVisible(true);

        // All four actions are registered once. prepareActionbar then shows or hides ADD_PICTURE
        // and SHARE by mode, and setIconsVisibility enables or disables DELETE and UPLOAD.
        actionbar.setActions(
                ActionbarAction.UPLOAD,
                ActionbarAction.SHARE,
                ActionbarAction.ADD_PICTURE,
                ActionbarAction.DELETE);

        // Safe to call before the grid exists because it reads only mActionbarMode and string
        // resources.
        prepareActionbar();

        mGridView = findViewById(R.id.gridView);

        // A task started by a previous instance would otherwise report to the destroyed activity,
        // whose listener was set to null in onDestroy.
        if (uploadPhotosTask != null) {
            uploadPhotosTask.setListener(this);
        }

        if (copyImagesTask != null) {
            copyImagesTask.setListener(this);
        }

        // Unlike the other two tasks, the download task is only reattached while it is running; a
        // finished one stays idle until downloadImage replaces it.
        if (downloadImagesTask != null && downloadImagesTask.isRunning()) {
            downloadImagesTask.setListener(this);
        }

        // Built after the listeners so that sendMessage targets this instance from now on.
        mMessageHandler = new MessageHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without storage permission the activity asks to close, since every picture is read from
        // local files.
        if (!PermissionManager.getSharedPermissionManager().isPermissionGranted(Permission.STORAGE)) {
            finish();
        }

        if (getIntent() != null) {
            // Falls back to -1 when the caller passed no trip id.
            mTripId = getIntent().getIntExtra("trip_id", -1);
            // Reloaded on every start so the trip token and the picture list reflect changes made
            // while the activity was stopped.
            mTrip = Globals.dbHelper.mTripsDao.getTrip(mTripId);
            initializeView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only selection mode is saved. In DEFAULT mode the bundle is cleared before the super
        // call, so onCreate finds no mode key, while the view state that super writes afterwards
        // is kept.
        if (mActionbarMode == ActionbarMode.SELECTION) {
            savedInstanceState.putBoolean(SELECTION_MODE_SAVED_KEY, true);
            savedInstanceState.putIntegerArrayList(SELECTED_ITEMS_SAVED_KEY, new ArrayList<>(mSelectedItems));
        } else {
            savedInstanceState.clear();
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a visible progress dialog so it is not leaked with the window of the destroyed
        // activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (isFinishing()) {
            Logger.logDebug("Exiting from PhotoGallery");
        } else {
            Logger.logDebug("PhotoGallery onDestroy without finish (Rotation)");
        }

        // Each listener is detached so the task stops calling into this instance. The static
        // reference is dropped only when the user is leaving, not on a rotation.
        if (uploadPhotosTask != null) {
            uploadPhotosTask.setListener(null);
            if (isFinishing()) {
                uploadPhotosTask = null;
            }
        }

        if (copyImagesTask != null) {
            copyImagesTask.setListener(null);
            if (isFinishing()) {
                copyImagesTask = null;
            }
        }

        if (downloadImagesTask != null) {
            downloadImagesTask.setListener(null);
            // A download that is still running is kept even when finishing, so a later gallery can
            // queue more images onto it through downloadImage.
            if (isFinishing() && !downloadImagesTask.isRunning()) {
                downloadImagesTask = null;
            }
        }
    }

    private void initializeView() {
        // get pictures from db
        Globals.dbHelper.mTripPicturesDao.removePicturesWithNullName();
        // The false flag passed here is the same one used by every other reload in this class, so
        // all refreshes read the same picture set.
        TripPictureList pictures = Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(mTripId, false);
        // With no pictures, no adapter and no listeners are created. mGridAdapter stays null,
        // setIconsVisibility then disables DELETE and UPLOAD, and onCopyEnded later calls this
        // method again to build the grid.
        if (pictures != null && pictures.getPictures() != null && pictures.getPictures().size() > 0) {
            mGridAdapter = new ImageAdapter(this, pictures);
            mGridView.setAdapter(mGridAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                    // Pictures still waiting for download ignore taps in both modes, because their
                    // local file is not present yet.
                    if (mGridAdapter.getItem(position).getStatus() == TripPictureStatus.DOWNLOAD_REQUIRED) {
                        return;
                    }

                    if (mActionbarMode == ActionbarMode.DEFAULT) {
                        AnalyticsHelper.sendAction(AnalyticsAction.PHOTO_VIEWED_IN_BIG_SIZE);
                        final ImageView imageView = findViewById(R.id.big_gallery_view);
                        // The "file:" prefix makes Picasso read the local path built from the
                        // picture's stored name.
                        String imagePath = "file:" + ImageManager.createLocalLinkFromName(mGridAdapter.getItem(position).getLink());
                        // Resizing to a square of the longer screen side with centerInside lets
                        // the image fit in either orientation. On a 1080x2340 screen the box is
                        // 2340x2340, so the image is scaled to fit inside it without cropping.
                        int longerDims = getLongerDimension();
                        // The memory cache is neither read nor written, so large full-screen
                        // bitmaps are not kept in memory after the overlay closes.
                        Picasso.get().load(imagePath)
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .resize(longerDims, longerDims).centerInside()
                                .into(imageView);
                        imageView.setVisibility(View.VISIBLE);
                        // Tapping the overlay hides it again; the loaded image stays set until the
                        // next picture replaces it.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Toggles the tapped position. The int is boxed, so HashSet.remove(Object)
                        // removes the matching value.
                        if (mSelectedItems.contains(position)) {
                            mSelectedItems.remove(position);
                        } else {
                            mSelectedItems.add(position);
                        }
                        updateActionbarSelectedSubtitle();
                        mGridAdapter.notifyDataSetChanged();
                        // Deselecting the last item leaves selection mode, which also resets the
                        // title and shows ADD_PICTURE again.
                        if (mSelectedItems.size() == 0) {
                            switchActionbarToDefault();
                        }
                    }
                }
            });

            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The long press only switches the mode and does not add the pressed item to
                    // mSelectedItems. Returning false leaves the event unconsumed.
                    if (mActionbarMode == ActionbarMode.DEFAULT) {
                        mActionbarMode = ActionbarMode.SELECTION;
                        prepareActionbar();
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    return false;
                }
            });
        }

        setIconsVisibility();
    }

    private void setIconsVisibility() {
        // A missing adapter counts as empty, so both actions are disabled when the gallery has no
        // pictures.
        boolean atLeastOneItem = mGridAdapter != null && mGridAdapter.getCount() != 0;
        actionbar.setActionEnabled(ActionbarAction.DELETE, atLeastOneItem);
        // Upload also needs the trip token that handleUploadAction later passes to
        // UploadPhotosTask.
        boolean uploadEnabled = mTrip.getToken() != null && atLeastOneItem;
        actionbar.setActionEnabled(ActionbarAction.UPLOAD, uploadEnabled);
    }

    private void updateActionbarSelectedSubtitle() {
        int selectedItemCount = mSelectedItems.size();
        // Zero and two or more selected use the count followed by the plural text, for example 3
        // gives "3 " plus that string. Exactly one selected uses the singular text.
        if (selectedItemCount != 1) {
            actionbar.setActionbarSubtitle(selectedItemCount + " " + getString(R.string.photo_gallery_selection_subtitle_items_selected));
        } else {
            actionbar.setActionbarSubtitle(getString(R.string.photo_gallery_selection_subtitle_one));
        }
    }

    @SuppressWarnings("deprecation")
    private int getLongerDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Returns the larger of height and width, so the result does not depend on the current
        // orientation.
        return height > width ? height : width;
    }

    private void prepareActionbar() {
        if (mActionbarMode == ActionbarMode.DEFAULT) {
            actionbar.setActionbarTitle(getString(R.string.photo_gallery_title));
            // Clears any selection count left from SELECTION mode.
            actionbar.setActionbarSubtitle("");
            actionbar.showAction(ActionbarAction.ADD_PICTURE);
            actionbar.hideAction(ActionbarAction.SHARE);
        } else {
            actionbar.setActionbarTitle(getString(R.string.photo_gallery_selection_title));
            // Starts with the singular subtitle. updateActionbarSelectedSubtitle replaces it as
            // items are toggled.
            actionbar.setActionbarSubtitle(getString(R.string.photo_gallery_selection_subtitle_one));
            actionbar.hideAction(ActionbarAction.ADD_PICTURE);
            actionbar.showAction(ActionbarAction.SHARE);
        }
    }

    private void switchActionbarToDefault() {
        // The selection is cleared before notifyDataSetChanged so that the redraw hides every
        // checkmark.
        mSelectedItems.clear();
        mActionbarMode = ActionbarMode.DEFAULT;
        prepareActionbar();
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * The negative button gets no listener, so it only closes the dialog.
     */
    private void showConfirmationDialog(int title, int message, String negButtonTitle, String posButtonTitle, DialogInterface.OnClickListener positiveButtonOnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(negButtonTitle, null)
                .setPositiveButton(posButtonTitle, positiveButtonOnClickListener);
        builder.create().show();
    }

    private void showDeletePicturesConfirmDialog() {
        // Used in DEFAULT mode, where delete applies to every picture in the grid.
        showConfirmationDialog(R.string.photo_gallery_delete_all_confirmation_title, R.string.dialog_message_info_about_long_press,
                getString(R.string.dialog_button_text_no), getString(R.string.dialog_button_text_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // delete files from storage
                        ImageManager.deletePictures(mGridAdapter.getAllItems());
                        // local pictures are removed from db, synced ones are marked for deletion on the server
                        for (TripPicture picture : mGridAdapter.getAllItems().getPictures()) {
                            // LOCAL pictures exist only on the device, so their rows are deleted.
                            // Every other status is marked DELETED and saved, and a server
                            // deletion is started once for each such picture.
                            if (picture.getStatus() == TripPictureStatus.LOCAL) {
                                Globals.dbHelper.mTripPicturesDao.deleteTripPicture(picture);
                            } else {
                                picture.setStatus(TripPictureStatus.DELETED);
                                Globals.dbHelper.mTripPicturesDao.updateTripPicture(picture);
                                Globals.messageManager.deletePhotosFromServerOnBackgroundThread(getApplicationContext());
                            }
                        }
                        // remove from grid adapter
                        mGridAdapter.clearItems();
                        setIconsVisibility();
                        mGridAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void showDeletePictureConfirmDialog() {
        showConfirmationDialog(R.string.dialog_button_text_delete, R.string.photo_gallery_delete_confirmation_message,
                getString(R.string.dialog_button_text_cancel), getString(R.string.dialog_button_text_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Positions are resolved against the current list, which is not changed
                        // inside the loop, so every position still points at the picture that was
                        // selected.
                        for (int position : mSelectedItems) {
                            TripPicture item = mGridAdapter.getItem(position);
                            ImageManager.deletePicture(item);
                            if (item.getStatus() == TripPictureStatus.LOCAL) {
                                Globals.dbHelper.mTripPicturesDao.deleteTripPicture(item);
                            } else {
                                item.setStatus(TripPictureStatus.DELETED);
                                Globals.dbHelper.mTripPicturesDao.updateTripPicture(item);
                                Globals.messageManager.deletePhotosFromServerOnBackgroundThread(getApplicationContext());
                            }
                        }
                        // After the loop the list is reloaded from the database, where LOCAL rows
                        // are gone, rather than removing entries by position.
                        mGridAdapter.setItems(Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(mTripId, false));
                        setIconsVisibility();
                        mGridAdapter.notifyDataSetChanged();
                        // Also clears the now stale positions in mSelectedItems and returns to
                        // DEFAULT mode.
                        switchActionbarToDefault();
                    }
                });
    }

    private void showYouNeedLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_you_must_be_logged_in)
                .setMessage(R.string.dialog_message_you_must_be_logged_in)
                .setNegativeButton(getString(R.string.dialog_button_text_ok), null);
        builder.create().show();
    }

    private void showYouHaveNothingToUploadAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_uploading_photos)
                .setMessage(R.string.dialog_message_no_photos_to_upload)
                .setNegativeButton(getString(R.string.dialog_button_text_ok), null);
        builder.create().show();
    }

    private void downloadImage(TripPicture pictureToDownload) {
        // Pictures without a remote link are skipped because there is nothing to fetch.
        if (pictureToDownload != null && pictureToDownload.getRemoteLink() != null) {
            // A running task gets the picture queued onto it instead of a second task being
            // started.
            if (downloadImagesTask != null && downloadImagesTask.isRunning()) {
                downloadImagesTask.addImageToTheQueue(mTripId, pictureToDownload);
            } else {
                // Built with the application context, so the static task does not hold on to this
                // activity.
                downloadImagesTask = new DownloadImagesTask(getApplicationContext());
                downloadImagesTask.setListener(this);
                downloadImagesTask.addImageToTheQueue(mTripId, pictureToDownload);
                downloadImagesTask.execute();
            }
        }
    }

    // -------------------------------------------------------------------
    // Actionbar actions

    @Override
    public void actionMenuPressed(ActionbarAction actionMenuItem) {
        // BACK comes from the action bar navigation icon; any action not listed here is ignored.
        switch (actionMenuItem) {
            case ADD_PICTURE:
                handleAddPictureAction();
                break;
            case BACK:
                handleBackAction();
                break;
            case DELETE:
                handleDeleteAction();
                break;
            case SHARE:
                handleShareAction();
                break;
            case UPLOAD:
                handleUploadAction();
                break;
        }
    }

    private void handleUploadAction() {
        // A websiteUserId of -1 is the guest state that the adapter also checks, and guests are
        // only told to log in.
        if (Globals.websiteUserId == -1) {
            showYouNeedLoginAlert();
        } else {
            int titleId;
            int messageId;
            // Only LOCAL pictures are collected. For example, with five pictures of which two are
            // LOCAL, two are uploaded and the three others are skipped.
            final TripPictureList pictures = new TripPictureList();

            if (mActionbarMode == ActionbarMode.DEFAULT) {
                // Upload all images
                for (int i = 0; i < mGridAdapter.getCount(); i++) {
                    if (mGridAdapter.getItem(i).getStatus() == TripPictureStatus.LOCAL) {
                        pictures.addPicture(mGridAdapter.getItem(i));
                    }
                }
                titleId = R.string.dialog_title_uploading_all_photos;
                messageId = R.string.dialog_message_info_about_long_press;
            } else {
                // Upload only selected pictures
                for (int position : mSelectedItems) {
                    if (mGridAdapter.getItem(position).getStatus() == TripPictureStatus.LOCAL) {
                        pictures.addPicture(mGridAdapter.getItem(position));
                    }
                }
                titleId = R.string.dialog_title_uploading_photos;
                messageId = R.string.dialog_message_uploading_photos;
            }

            // Checking if there is any thing to upload
            if (pictures.getPictures() != null && pictures.getPictures().size() > 0) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task is created only when the user confirms, and it uses the trip
                        // token as loaded in onStart.
                        uploadPhotosTask = new UploadPhotosTask(getApplicationContext(), pictures, mTrip.getToken());
                        uploadPhotosTask.setListener(PhotoGallery.this);
                        uploadPhotosTask.execute();
                    }

                };

                showConfirmationDialog(titleId, messageId, getString(R.string.dialog_button_text_cancel), getString(R.string.dialog_button_text_upload), listener);
            } else {
                showYouHaveNothingToUploadAlert();
            }
        }
    }

    private void handleShareAction() {
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (int position : mSelectedItems) {
            // The file path is built the same way as for thumbnails, from the picture's stored
            // name.
            File file = new File(ImageManager.createLocalLinkFromName(mGridAdapter.getItem(position).getLink()));
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws.
            imageUris.add(FileProvider.getUriForFile(this, "com.valdefen.valdefen.provider", file));
        }

        Intent shareIntent = new Intent();
        // One image is sent as a single stream with ACTION_SEND. Any other count, including zero,
        // is sent as a list with ACTION_SEND_MULTIPLE.
        if (imageUris.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        } else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        }
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.photo_gallery_sharing_images_title)));
    }

    private void handleAddPictureAction() {
        // Opens the system image picker on external media. Its chosen URI comes back in
        // onActivityResult under REQUEST_GALLERY.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
    }

    private void handleBackAction() {
        if (mActionbarMode == ActionbarMode.DEFAULT) {
            // RESULT_OK tells the caller that LOCAL pictures remain while automatic uploading is
            // enabled; every other case returns RESULT_CANCELED.
            if (mGridAdapter != null && mGridAdapter.hasLocalPictures() && Globals.isAutoImageUploadingEnabled) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            // In selection mode, back only leaves selection and keeps the activity open.
            switchActionbarToDefault();
        }
    }

    private void handleDeleteAction() {
        // The same button deletes all pictures in DEFAULT mode and only the selected ones in
        // SELECTION mode.
        if (mActionbarMode == ActionbarMode.DEFAULT) {
            showDeletePicturesConfirmDialog();
        } else {
            showDeletePictureConfirmDialog();
        }
    }

    // ------------------------------------------------------
    // Results from other activities

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case REQUEST_GALLERY:
                // A cancelled picker returns no intent, and then nothing is copied.
                if (imageReturnedIntent != null) {
                    Trip currentTrip = Globals.dbHelper.mTripsDao.getTrip(mTripId);
                    // The single returned URI is wrapped in a list because CopyImagesTask takes a
                    // list.
                    copyImagesTask = new CopyImagesTask(getApplicationContext(), new ArrayList<>(Arrays.asList(imageReturnedIntent.getData())));
                    copyImagesTask.setListener(this);
                    // The trip is read again from the database to give the copy task its id.
                    copyImagesTask.setTripId(currentTrip.getId());
                    copyImagesTask.execute();
                }
                break;
        }
    }

    // ------------------------------------------------------
    // Uploading listener

    private void showProgressDialog(int uploadProgress, int maxValue) {
        // A new dialog is built on every call. It is not cancelable, so it stays up until
        // onUploadEnded dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.dialog_title_uploading_photos));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(uploadProgress);
        mProgressDialog.setMax(maxValue);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onUploadStarted(int maxPictures) {
        // Guards against a second dialog if the start is reported again while one is showing.
        if (mProgressDialog == null) {
            showProgressDialog(0, maxPictures);
        }
    }

    @Override
    public void onUploadProgressChanged(int progress, boolean success) {
        if (mProgressDialog != null) {
            // Progress is counted in pictures, against the maximum given in onUploadStarted.
            mProgressDialog.setProgress(progress);
        }
    }

    @Override
    public void onUploadEnded() {
        if (mProgressDialog != null) {
            // The field is reset to null so that the next upload can show a fresh dialog.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mGridAdapter != null) {
            mGridAdapter.notifyDataSetChanged();
        }
        // Selection mode is left after every upload, whether all pictures or only selected ones
        // were sent.
        switchActionbarToDefault();
        showCompleteToast();
    }

    @Override
    public void onUploadError(TripPicture picture, String message) {
        // Each failed picture gets its own short toast, made of the message followed by the
        // picture's link.
        Toast.makeText(getApplicationContext(), message + " " + picture.getLink(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCopyStarted(int maxValue) {
        // nothing here for now.
    }

    @Override
    public void onCopyProgressChanged(int progress) {
        // nothing here for now.
    }

    @Override
    public void onCopyError(Uri uri, String message) {
        // Copy failures show only the message; the URI argument is not used.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCopyEnded() {
        AnalyticsHelper.sendAction(AnalyticsAction.ADD_PHOTO_TO_TRIP);
        if (mGridAdapter != null) {
            // The list is reloaded from the database so that the newly copied picture appears.
            mGridAdapter.setItems(Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(mTripId, false));
            mGridAdapter.notifyDataSetChanged();
        } else {
            // When the gallery was empty no adapter exists yet, so the full view setup builds the
            // grid and its listeners.
            initializeView();
        }
    }

    @Override
    public void onPictureDownloaded(int tripId, TripPicture downloadedPicture) {
        // Downloads reported for another trip are ignored, since the task can serve any trip
        // through its queue.
        if (tripId == mTripId && downloadedPicture != null) {
            mGridAdapter.updateItem(downloadedPicture);
            mGridAdapter.notifyDataSetChanged();
        }
    }

    private void showCompleteToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.toast_message_uploading_photos_completed), Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------
    // User inputs

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key leaves selection mode the same way the action bar back action
        // does, and reports the key as handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mActionbarMode == ActionbarMode.SELECTION)) {
            switchActionbarToDefault();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ------------------------------------------------------
    // Messages

    private static class MessageHandler extends Handler {
        /**
         * The weak reference lets the static handler outlive the activity without keeping it in
         * memory.
         */
        private final WeakReference<PhotoGallery> mTarget;

        public MessageHandler(PhotoGallery target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoGallery target = mTarget.get();
            // The message is dropped if the activity has already been collected.
            if (target == null) {
                return;
            }

            // Reloads only when a grid exists and the activity is not closing.
            if (target.mGridAdapter != null && !target.isFinishing()) {
                target.mGridAdapter.setItems(Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(target.mTripId, false));
                target.mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callable from anywhere without an activity reference. It does nothing until a gallery has
     * been created at least once.
     */
    public static void sendMessage() {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Adapter over a TripPictureList. A position is the index in that list, and the same index is
     * stored in mSelectedItems.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private TripPictureList pictureList;
        private int pixelSize;
        private boolean isCommunicationEnabled;

        public ImageAdapter(Context context, TripPictureList pictureList) {
            this.context = context;
            this.pictureList = pictureList;
            // Thumbnail size of 150dp converted to pixels, used as both width and height.
            pixelSize = Globals.dpToPx(150);
            // The connectivity flag is cached here and refreshed on each notifyDataSetChanged, so
            // every cell of one redraw uses the same value.
            isCommunicationEnabled = NetworkHelper.isCommunicationEnabled(true);
        }

        @Override
        public void notifyDataSetChanged() {
            // Re-reads connectivity before every redraw so that the upload marks and download
            // decisions follow network changes.
            isCommunicationEnabled = NetworkHelper.isCommunicationEnabled(true);
            super.notifyDataSetChanged();
        }

        public void clearItems() {
            // Empties the list object in place, which is the same object getAllItems returns.
            pictureList.getPictures().clear();
        }

        public void setItems(TripPictureList pictures) {
            // Replaces the list reference; a null argument makes getCount return 0.
            pictureList = pictures;
        }

        public void updateItem(TripPicture newPicture) {
            if (pictureList == null) {
                return;
            }
            for (int i = 0; i < pictureList.getPictures().size(); i++) {
                TripPicture picture = pictureList.getPictures().get(i);
                // A picture matches on either its local link or its remote link. Every match is
                // replaced, not only the first.
                if (picture.getLink().equals(newPicture.getLink())
                        || (picture.getRemoteLink() != null && picture.getRemoteLink().equals(newPicture.getRemoteLink()))) {
                    pictureList.getPictures().set(i, newPicture);
                }
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Cell views are inflated only when no recycled view is offered.
                convertView = layoutInflater.inflate(R.layout.gallery_grid_item, null);
            }

            final TripPicture tripPicture = getItem(position);
            String imagePath = "file:" + ImageManager.createLocalLinkFromName(getItem(position).getLink());

            final ProgressBar progressBar = convertView.findViewById(R.id.photo_gallery_item_progressbar);
            final ImageView imageView = convertView.findViewById(R.id.grid_item_image);

            // Thumbnails always load from the local file, center-cropped to a square of pixelSize.
            Picasso.get().load(imagePath)
                    .resize(pixelSize, pixelSize).centerCrop()
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // A successful load of a DOWNLOAD_REQUIRED picture means its file is now
                    // present, so it is marked SYNCED, saved and redrawn.
                    progressBar.setVisibility(View.GONE);
                    if (tripPicture.getStatus() == TripPictureStatus.DOWNLOAD_REQUIRED) {
                        tripPicture.setStatus(TripPictureStatus.SYNCED);
                        Globals.dbHelper.mTripPicturesDao.updateTripPicture(tripPicture);
                        updateItem(tripPicture);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A missing local file clears the cell, so a recycled view does not keep
                    // showing another picture.
                    imageView.setImageBitmap(null);
                    if (Globals.websiteUserId == -1) {
                        // Downloading is skipped for guest users
                        return;
                    }
                    // The spinner is shown only when a download can actually start.
                    if (isCommunicationEnabled) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // The status is written to the database only on the first failure, and later
                    // failures skip the update.
                    if (tripPicture.getStatus() != TripPictureStatus.DOWNLOAD_REQUIRED) {
                        tripPicture.setStatus(TripPictureStatus.DOWNLOAD_REQUIRED);
                        Globals.dbHelper.mTripPicturesDao.updateTripPicture(tripPicture);
                    }
                    if (isCommunicationEnabled) {
                        // Downloads only while communication is enabled; otherwise the picture
                        // stays marked for a later attempt.
                        downloadImage(tripPicture);
                    }
                }
            });

            // Setting up checkmark
            View imageCheckmark = convertView.findViewById(R.id.grid_item_checkmark);
            // INVISIBLE rather than GONE keeps the checkmark's space in the cell layout.
            if (mSelectedItems != null && mSelectedItems.contains(position)) {
                imageCheckmark.setVisibility(View.VISIBLE);
            } else {
                imageCheckmark.setVisibility(View.INVISIBLE);
            }

            // Setting up upload mark
            View uploadImage = convertView.findViewById(R.id.grid_uploaded_image);
            setUploadImageVisibility(uploadImage, tripPicture, isCommunicationEnabled);

            return convertView;
        }

        private void setUploadImageVisibility(View uploadedIcon, TripPicture tripPicture, boolean isCommunicationEnabled) {
            // The uploaded mark appears only for SYNCED pictures while communication is enabled.
            if (tripPicture.getStatus() == TripPictureStatus.SYNCED && isCommunicationEnabled) {
                uploadedIcon.setVisibility(View.VISIBLE);
            } else {
                uploadedIcon.setVisibility(View.GONE);
            }
        }

        public int getCount() {
            // Returns 0 when either the list or its inner pictures are null.
            return pictureList != null && pictureList.getPictures() != null ? pictureList.getPictures().size() : 0;
        }

        public TripPicture getItem(int position) {
            // The position must lie between 0 and getCount() minus 1.
            return pictureList.getPictures().get(position);
        }

        public TripPictureList getAllItems() {
            return pictureList;
        }

        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        public boolean hasLocalPictures() {
            if (pictureList != null && pictureList.getPictures() != null) {
                for (TripPicture picture : pictureList.getPictures()) {
                    // Returns on the first LOCAL picture found; with a null list or no pictures
                    // the result is false.
                    if (picture.getStatus() == TripPictureStatus.LOCAL) {
                        return true;
                    }
                }
            }
            return false;
        }

    }
}
