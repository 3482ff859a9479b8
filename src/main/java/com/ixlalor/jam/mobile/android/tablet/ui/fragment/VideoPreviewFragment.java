/*
 * Plays an item's video or audio in the preview screen. newInstance stores the Item under "item",
 * and onCreateView reads it back, wires the CustomMediaController to the VideoView, and picks a
 * source. That source is the saved file, a cached copy that JamUtils accepts, or a download
 * through OperationServiceV2 shown in a cancellable progress dialog. The download in flight is
 * held in runningOperation so that dialog cancel and onDestroyView can stop it. The playback
 * position survives recreation through onSaveInstanceState, and the item callbacks from
 * PreviewFragment call setCurrentItem again to refresh the title.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.CustomMediaController;

import java.io.File;

public class VideoPreviewFragment extends PreviewFragment {

    private VideoView videoView;

    private CustomMediaController mediaController;

    private TextView txtViewTitle;

    /**
     * The download in flight, or null. It is reset to null on finish, on failure, on dialog cancel
     * and in onDestroyView, so each of those paths leaves no operation behind to cancel later.
     */
    private Operation runningOperation;

    /**
     * onCreateView reads the item from the "item" argument set here, so the fragment needs to be
     * built through this method for that lookup to find an Item.
     */
    public static VideoPreviewFragment newInstance(Item item) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();

        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putSerializable("item", item);
        fragment.setArguments(fragmentArgs);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Create and attach the view
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.video_preview, null);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        videoView.setKeepScreenOn(true);
        txtViewTitle = (TextView) rootView.findViewById(R.id.txtViewTitle);
        // Update the view with item info
        final Item item = (Item) getArguments().getSerializable("item");
        // This has to come after txtViewTitle is looked up, because the setCurrentItem override
        // writes the item's name into that view on phones.
        setCurrentItem(item);

        // Layout for audio -> display background and item details
        setupDetailsBox(rootView);

        // A content type such as "audio/mpeg" has no picture for the VideoView to show, so the
        // background and the details box fill the screen instead.
        if (item.getContentType().startsWith("audio")) {
            rootView.findViewById(R.id.player_audio_background).setVisibility(View.VISIBLE);
            showItemDetails(item);
        }
        mediaController = (CustomMediaController) rootView.findViewById(R.id.customMediaPlayer);
        mediaController.setMediaPlayerControl(videoView);
        activity.getSupportActionBar().setTitle(item.getName());

        // -1 marks "no saved position". loadAndPlayVideo seeks only for values above zero, so a
        // fresh start and a saved position of 0 both play from the beginning.
        int oldPosition = -1;
        if (savedInstanceState != null) {
            oldPosition = savedInstanceState.getInt("position");
        }

        // Launch video playing in video view

        if (item.isSavedItem()) {
            // Saved item
            loadAndPlayVideo(new File(item.getPath()), oldPosition);
        } else {
            // This cache path serves two uses: it is played when valid, and otherwise it is handed
            // to downloadVideo as the place the download goes.
            File localFileVersion = JamUtils.getLocalFileForItem(item);
            if (JamUtils.isLocalFileValid(item, localFileVersion)) {
                // File is in cache
                loadAndPlayVideo(localFileVersion, oldPosition);
            } else {
                // We need to download the item
                downloadVideo(localFileVersion);
            }
        }
        // The hardware volume keys adjust the music stream, which is the stream playback uses
        // while this screen is shown.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position stored below under "position" is read back in onCreateView when the
        // fragment is recreated.
        super.onSaveInstanceState(outState);

        // Store state to be able to resume playing
        outState.putInt("position", videoView.getCurrentPosition());
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onDestroyView() {
        // Any pending download is cancelled and forgotten before playback stops, because the view
        // it would play into is being torn down.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        videoView.stopPlayback();
        super.onDestroyView();
    }

    @Override
    void notifyItemsStateChanged() {
    }

    @Override
    void onDeleteItemsFinished(Item[] deletedItems) {
        // With the previewed item deleted there is nothing left to show, so the whole activity
        // closes.
        activity.finish();
    }

    @Override
    void onRenameItemFinished(Item item) {
        setCurrentItem(item);
    }

    @Override
    void onLockItemsFinished(Item[] item) {
        // Lock and unlock keep the same item, and applying it again refreshes what setCurrentItem
        // shows.
        setCurrentItem(getCurrentItem());
    }

    @Override
    void onUnlockItemsFinished(Item[] item) {
        setCurrentItem(getCurrentItem());
    }

    @Override
    void onModifyItemFormFinished(String url, Item item) {
    }

    @Override
    public void setCurrentItem(Item currentItem) {
        super.setCurrentItem(currentItem);

        // Phones show the name in the fragment's own title view and hide the action bar title.
        // Other devices hide the title view and keep the action bar title that onCreateView set.
        if (AndroidUtils.isPhoneDevice(getActivity())) {
            txtViewTitle.setText(currentItem.getName());
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            txtViewTitle.setVisibility(View.GONE);
        }
    }

    private void loadAndPlayVideo(File localFilePath, int oldPosition) {
        videoView.setVideoPath(localFilePath.getAbsolutePath());

        // Only positive positions seek. For example, 12000 resumes 12 seconds in, while -1 or 0
        // start at the beginning.
        if (oldPosition > 0) {
            videoView.seekTo(oldPosition);
        }
        videoView.start();

        // Display media controls
        mediaController.show();
    }

    /**
     * Receives the cache File computed in onCreateView. The download result is played from the
     * File the listener returns.
     */
    private void downloadVideo(File destinationFolder) {

        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(getString(R.string.DOWNLOADING));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // Progress is counted in KiB so that byte counts fit an int. For example, 5,242,880 bytes
        // gives a max of 5120, and operationPostProgress divides by 1024 the same way so both use
        // one scale.
        progressDialog.setMax((int) (getCurrentItem().getSize() / 1024));
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.cancel();
                    }
                });

        // Both the back key (the dialog is cancelable) and the negative button, which calls
        // cancel(), end up in this listener.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel current operation from service
                if (runningOperation != null) {
                    OperationServiceV2.getInstance().cancelOperation(runningOperation);
                    runningOperation = null;
                }

                // Clean up fragment UI
                FragmentManager fm = getFragmentManager();
                // If the preview was pushed onto the back stack, popping returns to the previous
                // fragment. Otherwise the preview is the activity's only content and the activity
                // finishes.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    activity.finish();
                }
            }
        });

        progressDialog.show();

        // The dialog is also handed to BaseOperationResultListener. Each override below calls
        // super first and then does its own work.
        runningOperation = OperationServiceV2.getInstance().downloadItem(getCurrentItem(), destinationFolder,
                new BaseOperationResultListener<File>(activity, progressDialog) {
                    @Override
                    public void operationFinished(final Operation operation, final File result) {
                        super.operationFinished(operation, result);
                        runningOperation = null;

                        // Display interface when video has loaded
                        activity.showInterface();

                        // A freshly downloaded file always starts from position 0, whatever was
                        // saved before.
                        loadAndPlayVideo(result, 0);
                    }

                    @Override
                    public void operationFailed(final Operation operation, final OperationException operationException) {
                        super.operationFailed(operation, operationException);
                        runningOperation = null;
                    }

                    @Override
                    public void operationPostProgress(final Operation operation, Long arg) {
                        super.operationPostProgress(operation, arg);
                        // arg is the byte count so far, divided by 1024 as in setMax so the bar
                        // ends at the item's size in KiB.
                        progressDialog.setProgress((int) (arg / 1024));
                    }
                });
    }

    @Override
    public void showPreviewInterface() {
        super.showPreviewInterface();
        // Showing the interface also brings back the playback controls, and on phones the title
        // view.
        mediaController.show();

        if (AndroidUtils.isPhoneDevice(getActivity())) {
            txtViewTitle.setVisibility(View.VISIBLE);
        } else {
            txtViewTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isTouchOverUI(int x, int y) {
        // A touch inside the media controller counts as over the interface, in addition to
        // anything the parent class already reports.
        return super.isTouchOverUI(x, y) || UiUtils.isPointInsideView(x, y, mediaController);
    }

    @Override
    public void hidePreviewInterface() {
        super.hidePreviewInterface();

        mediaController.hide();
        txtViewTitle.setVisibility(View.GONE);
    }
}
