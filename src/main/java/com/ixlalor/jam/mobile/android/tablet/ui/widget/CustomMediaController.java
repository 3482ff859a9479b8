package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls placed in a layout, under a VideoView: a play/pause button, the elapsed time,
 * a seek bar and the duration. It builds its own children, so it is declared empty in the layout.
 * While shown, the time and the seek bar follow the playback; {@link #hide()} makes it invisible
 * but keeps its room in the layout.
 */
public class CustomMediaController extends LinearLayout {

    /** Interval between two refreshes of the time and the seek bar, in milliseconds. */
    private static final int PROGRESS_REFRESH_DELAY = 500;

    /** Resolution of the seek bar. */
    private static final int SEEK_MAX = 1000;

    private MediaController.MediaPlayerControl player;

    private final ImageButton btnPlayPause;
    private final TextView txtViewCurrentTime;
    private final SeekBar seekBar;
    private final TextView txtViewDuration;

    private boolean showing;
    private boolean dragging;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (showing && !dragging) {
                postDelayed(this, PROGRESS_REFRESH_DELAY);
            }
        }
    };

    public CustomMediaController(final Context context) {
        this(context, null);
    }

    public CustomMediaController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(0x99000000);
        }
        final int padding = dp(8);

        btnPlayPause = new ImageButton(context);
        btnPlayPause.setBackgroundColor(Color.TRANSPARENT);
        btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                togglePlayPause();
            }
        });
        addView(btnPlayPause, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        txtViewCurrentTime = createTimeView(context, padding);
        addView(txtViewCurrentTime, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                if (fromUser && player != null) {
                    final int duration = player.getDuration();
                    if (duration > 0) {
                        final int position = (int) ((long) duration * progress / SEEK_MAX);
                        player.seekTo(position);
                        txtViewCurrentTime.setText(formatTime(position));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
                // The refresh is stopped so that it does not move the thumb under the finger.
                dragging = true;
                removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
                dragging = false;
                if (showing) {
                    removeCallbacks(progressRunnable);
                    post(progressRunnable);
                }
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        txtViewDuration = createTimeView(context, padding);
        addView(txtViewDuration, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The player the controls act on, a VideoView for instance.
     */
    public void setMediaPlayerControl(final MediaController.MediaPlayerControl player) {
        this.player = player;
        updateProgress();
    }

    /** Shows the controls and follows the playback until {@link #hide()}. */
    public void show() {
        showing = true;
        setVisibility(View.VISIBLE);
        removeCallbacks(progressRunnable);
        post(progressRunnable);
    }

    /** Hides the controls; they keep their room in the layout. */
    public void hide() {
        showing = false;
        removeCallbacks(progressRunnable);
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(progressRunnable);
        super.onDetachedFromWindow();
    }

    private void togglePlayPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            if (player.canPause()) {
                player.pause();
            }
        } else {
            player.start();
        }
        updateProgress();
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        btnPlayPause.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());

        final int duration = player.getDuration();
        final int position = player.getCurrentPosition();
        if (duration > 0) {
            seekBar.setProgress((int) ((long) SEEK_MAX * position / duration));
            txtViewDuration.setText(formatTime(duration));
        } else {
            // Not prepared yet: the duration is unknown.
            seekBar.setProgress(0);
            txtViewDuration.setText(formatTime(0));
        }
        seekBar.setSecondaryProgress(player.getBufferPercentage() * SEEK_MAX / 100);
        txtViewCurrentTime.setText(formatTime(Math.max(0, position)));
    }

    private TextView createTimeView(final Context context, final int padding) {
        final TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setPadding(padding, 0, padding, 0);
        view.setText(formatTime(0));
        return view;
    }

    private int dp(final int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
                .getDisplayMetrics());
    }

    /** "m:ss", or "h:mm:ss" from one hour. */
    private static String formatTime(final int millis) {
        final int totalSeconds = millis / 1000;
        final int seconds = totalSeconds % 60;
        final int minutes = (totalSeconds / 60) % 60;
        final int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
