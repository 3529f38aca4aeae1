/*
 * A FrameLayout control that records and plays back audio by binding to etbRecorderService and
 * driving one session per recording directory. After the connection arrives and a path is set,
 * getRecorder attaches to the path's existing session or creates a new one, passing
 * recorderListener. Progress and amplitude callbacks from that listener update the seek bar, time
 * text, volume meter and buttons. Click handlers lead to requestRecording, stopRecording,
 * playRecording, pauseRecording, a go-to-start handler and the delete confirmation, and each
 * returns early while no session client exists. Detaching from the window unbinds the service, and
 * reattaching binds it again on a posted runnable.
 */
package com.belvemex.onthejob.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.permissions.Permissions;

import java.io.File;

/**
 * Only the (Context, AttributeSet) and (Context, boolean) constructors call initViews; with the
 * other two, the views, listeners and binding stay unset.
 */
public class etbRecorder extends FrameLayout {

    private static String TAG = "etbRecorder";

    /**
     * Used to inflate, bind, unbind and show toasts; onServiceConnected casts it to Activity, so
     * it must be an Activity context.
     */
    private Context context = null;
    private boolean playOnly;
    private ImageView recordButton = null;
    private ImageView recordInactiveButton = null;
    private ImageView recordContButton = null;
    private ImageView recordContInactiveButton = null;
    private ImageView recordPauseButton = null;
    private ImageView playButton = null;
    private ImageView playInactiveButton = null;
    private ImageView playPauseButton = null;
    private ImageView gotoStartButton = null;
    private ImageView gotoStartInactiveButton = null;
    private ImageView deleteSegmentButton = null;
    private View deleteSegmentContainer = null;
    private SeekBar seekBar = null;
    private TextView timeText = null;
    private View volumeMeter = null;
    /**
     * Set at the end of initViews so the view is never inflated or bound twice; getRecorder also
     * reads it.
     */
    private boolean initialized = false;
    protected RecordListener recordListener = null;
    protected PlayListener playListener = null;
    private View itemActionsView = null;
    private boolean confirmItemDelete = true;
    /**
     * Directory built by AppUtils.getRecordDirPath, and the key the service uses to find or create
     * the session.
     */
    private String path = null;
    private etbRecorderService service = null;
    /**
     * Null until the service is connected and a path is set; nearly every action returns early
     * while it is null.
     */
    private com.belvemex.onthejob.view.etbRecorderService.RecordingSession recorderClient = null;
    private boolean editable = true;
    /**
     * Set by startRecording when no client exists yet; getRecorder consumes it only when attaching
     * to an existing session, calling reload then.
     */
    private boolean pendingPlay = false;
    /**
     * Set in onDetachedFromWindow so a connection that completes afterwards releases itself
     * instead of attaching.
     */
    private boolean detached = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The view was detached before the connection completed; release the binding.
            if (detached) {
                // The unbind is posted to run after this callback returns, on the view's message
                // queue.
                post(new Runnable() {
                    public void run() {
                        try {
                           context.unbindService(serviceConnection);
                        } catch (Exception e) {}
                    }
                });
                return;
            }
            // The cast to LocalBinder requires the service to run in this process.
            service = ((com.belvemex.onthejob.view.etbRecorderService.LocalBinder)binder).getService();
            ((etbApplication) ((Activity) context).getApplication()).setRecorderService(service);
            // A path set before the connection arrived is attached here; otherwise attachment
            // waits for setRecordingPath with reload set.
            if (path != null) {
                getRecorder();
            } else {
                recorderClient = null;
            }
        }

        // Clearing both makes every guard treat the control as having no session.
        public void onServiceDisconnected(ComponentName className) {
            recorderClient = null;
            service = null;
        }
    };

    private enum VoiceButtonState {IDLE, RECORDING, PLAYING};

    /**
     * Callbacks from the session; they drive all UI updates during playback and recording.
     */
    private com.belvemex.onthejob.view.etbRecorderService.RecorderListener recorderListener = new com.belvemex.onthejob.view.etbRecorderService.RecorderListener() {

        @Override
        public void onProgress(int progress, int total, boolean completed) {
            // A position past the total is shown as zero.
            if (progress > total) progress = 0;
            double temp = progress;
            // Computed in double to avoid integer truncation; for example progress 1500 of total
            // 6000 gives 0.25, so the seek bar (max 10000) is set to 2500.
            temp = temp / total;
            seekBar.setProgress((int)( temp * seekBar.getMax()));
            String s = AppUtils.formatDuration(progress) + " / " + AppUtils.formatDuration(total);
            timeText.setText(s);
            // A finished playback returns the buttons to IDLE, while an ongoing one keeps them in
            // PLAYING.
            if (completed) setVoiceButtonsAvailability(VoiceButtonState.IDLE);
            else setVoiceButtonsAvailability(VoiceButtonState.PLAYING);
            volumeMeter.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAmplitude(int amplitude, int maxAmplitude,
                int time, int total) {
            ViewGroup.LayoutParams params = volumeMeter.getLayoutParams();
            // Multiplying before dividing keeps the fraction from truncating to zero; the height
            // runs from 6 to 44, for example amplitude 16384 of 32768 gives 6 + 19 = 25.
            params.height = 6 + (38 * amplitude / maxAmplitude);
            volumeMeter.setLayoutParams(params);
            // While recording, only the elapsed time is shown, without a total.
            String s = AppUtils.formatDuration(time);
            timeText.setText(s);
            setVoiceButtonsAvailability(VoiceButtonState.RECORDING);
            volumeMeter.setVisibility(View.VISIBLE);
        }
    };

    public etbRecorder(Context context) {
        super(context);
    }

    public etbRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, false);
    }

    public etbRecorder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public etbRecorder(Context context, boolean playOnly) {
        super(context);
        initViews(context, playOnly);
    }

    private void initViews(Context context, boolean playOnly) {
        if (initialized) return;

        this.context = context;
        this.playOnly = playOnly;
        // Play-only mode uses its own layout and hides the go-to-start and record containers, so
        // only playback controls remain.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.playOnly) {
            inflater.inflate(R.layout.etb_recorder_play_only, this);
            findViewById(R.id.btnGotoStartContainer).setVisibility(View.GONE);
            findViewById(R.id.btnRecordContainer).setVisibility(View.GONE);
        } else {
            inflater.inflate(R.layout.etb_recorder, this);
        }

        recordButton = (ImageView) findViewById(R.id.btnRecord);
        recordInactiveButton= (ImageView) findViewById(R.id.btnRecordInactive);
        recordContButton = (ImageView) findViewById(R.id.btnRecordCont);
        recordContInactiveButton = (ImageView) findViewById(R.id.btnRecordContInactive);
        recordPauseButton = (ImageView) findViewById(R.id.btnRecordPause);
        playButton = (ImageView) findViewById(R.id.btnPlay);
        playInactiveButton = (ImageView) findViewById(R.id.btnPlayInactive);
        playPauseButton = (ImageView) findViewById(R.id.btnPlayPause);
        gotoStartButton = (ImageView) findViewById(R.id.btnGotoStart);
        gotoStartInactiveButton= (ImageView) findViewById(R.id.btnGotoStartInactive);
        deleteSegmentButton = (ImageView) findViewById(R.id.btnDeleteSegment);
        deleteSegmentContainer = findViewById(R.id.btnDeleteSegmentContainer);
        seekBar = (SeekBar) findViewById(R.id.SeekBar);
        timeText = (TextView) findViewById(R.id.vTime);
        volumeMeter = findViewById(R.id.VolumeMeter);

        if (playOnly) {
            // Give it a Card look.
            GradientDrawable drawable = (GradientDrawable) (findViewById(R.id.etbClipData)).getBackground().mutate();
            drawable.setStroke(1, 0xFF404040);
        }

        recordButton.setOnClickListener(recordClickListener);
        recordContButton.setOnClickListener(recordClickListener);
        recordPauseButton.setOnClickListener(stopClickListener);
        playButton.setOnClickListener(playClickListener);
        playPauseButton.setOnClickListener(pauseClickListener);
        gotoStartButton.setOnClickListener(gotoStartClickListener);
        // In play-only mode the delete button gets no listener, and setVoiceButtonsAvailability
        // leaves its container alone.
        if (!playOnly) {
            deleteSegmentButton.setOnClickListener(deleteClickListener);
        }
        seekBar.setOnSeekBarChangeListener(seekListener);
        // A maximum of 10000 gives 0.01% steps; every conversion between seek position and
        // milliseconds divides by getMax().
        seekBar.setMax(10000);

        // Binding starts here, but the connection arrives later, so service and recorderClient are
        // still null when this method returns.
        bindRecorderService();
        initialized = true;
    }

    /**
     * Unbinds first, then sets detached, so a connection that arrives later undoes its own
     * binding.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbindRecorder();
        detached = true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebinds only after a detach; the first attach relies on the binding made in initViews.
        if (detached) {
            detached = false;
            post(new Runnable() {
                public void run() {
                    bindRecorderService();
                }
            });
        }
    }

    public void setOnRecordListener(RecordListener r) {
        recordListener = r;
    }

    public void setOnPlayListener(PlayListener r) {
        playListener = r;
    }

    /**
     * Long clicks anywhere in this control are forwarded to the given view; passing null clears
     * them through setLongClickListenerRecursive.
     */
    public void setItemActionsView(View v) {
        itemActionsView = v;

        AppUtils.setLongClickListenerRecursive(this, itemActionsView == null ? null : new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemActionsView != null) {
                    itemActionsView.performLongClick();
                    return true;
                }
                return false;
            }
        });
    }

    public void setConfirmItemDelete(boolean b) {
        confirmItemDelete = b;
    }

    /**
     * Returns the session's hasContent result, and false while no client exists.
     */
    public boolean isRecording() {
        return recorderClient == null ? false : recorderClient.hasContent();
    }

    /**
     * When the control is not editable, only a toast is shown; otherwise the deletion either waits
     * for a positive dialog answer or happens at once with a confirming toast.
     */
    public void confirmDeleteLastSegment() {
        if (!editable) {
            AppUtils.showNoChangesToast(context);
        } else if (confirmItemDelete) {
            AppUtils.showYesNoDialog(context,
                    "Delete last recorded segment",
                    "Are you sure?",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) removeLastSegment();
                }
            });
        } else {
            removeLastSegment();
            Toast.makeText(context, "Last recorded segment deleted",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void removeLastSegment() {
        // Nothing is deleted until a client is attached. It is reached only through the delete
        // controls.
        if (recorderClient == null) return;
        // resetState then reads the new total duration, so the time text and buttons reflect the
        // remaining segments before the listener is told.
        recorderClient.deleteRecording();
        resetState();
        if (recordListener != null) recordListener.onSegmentDeleted();
    }

    /**
     * Detaches recorderListener for the current path so the session stops calling this view, then
     * unbinds; errors from either call are ignored.
     */
    public void unbindRecorder() {
        if (service != null) {
            try {
                if (path != null) service.detachListener(path, recorderListener);
            } catch (Exception e) {
                // Ignore if the call fails
            }
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops playback first, then recording, using the same steps as the pause and stop buttons.
     */
    public void resetRecording() {
        if (recorderClient != null) {
            pauseRecording();
            stopRecording();
        }
    }

    /**
     * Reloads the session now, or marks the reload to happen when getRecorder next attaches to an
     * existing session.
     */
    public void startRecording() {
        if (recorderClient != null) {
            recorderClient.reload();
        } else {
            pendingPlay = true;
        }
    }

    public final void setEditable(boolean b) {
        editable = b;
    }

    /**
     * Same check as hasFiles, applied to the directory built from path and id.
     */
    public static final boolean hasFilesFor(String path, Long id, Context context) {
        return hasFiles(AppUtils.getRecordDirPath(path, id), context);
    }

    public static final boolean hasFiles(String path, Context context) {
        // Without storage permission, this reports no files and does not look at the directory.
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) return false;

        // File.list() returns null when the path is not a readable directory, so both that and an
        // empty directory give false.
        String[] list = new File(path).list();
        return list != null && list.length > 0 ? true : false;
    }

    public void startRecordIfInitialized() {
        if (initialized) {
            requestRecording();
        }
    }

    private void bindRecorderService() {
        // The service is started as well as bound, so it keeps running after this view unbinds;
        // bind and unbind both go through the same context.
        Context ctx = context.getApplicationContext();
        try {
            Intent srv = new Intent(ctx, etbRecorderService.class);
            ctx.startService(srv);
        } catch (Exception e) {
        }
        context.bindService(new Intent(ctx, etbRecorderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void getRecorder() {
        try {
            if (initialized && service == null) {
                // The path is already stored, so the service connection attaches the session
                // once it arrives.
                return;
            }

            // An existing session for the path is reused, keeping its recording and playback
            // state, and the UI is refreshed through notifyProgress.
            if (service.hasSession(path)) {
                recorderClient = service.attachListener(path, recorderListener);
                if (pendingPlay) {
                    pendingPlay = false;
                    recorderClient.reload();
                }
                recorderClient.notifyProgress();
            } else {
                // A new session is created with the microphone input name, and the UI is reset to
                // zero against its total.
                recorderClient = service.createSession("recorder_input_mic", path, recorderListener);
                resetState();
            }
        } catch (Exception e) {
            // Any failure leaves the control with no client, so its actions do nothing until the
            // next getRecorder.
            recorderClient = null;
            Log.e("etbServiceConnection", "Failed to registerClient()", e);
        }
    }

    public void setRecordingPath(String path, Long id, boolean reload) {
        setRecordingPathAndState(path, id, reload, false);
    }

    /**
     * The path is always stored; setState refreshes the buttons, and reload tries to attach right
     * away, which only happens if the service is already connected.
     */
    public void setRecordingPathAndState(String path, Long id, boolean reload, boolean setState) {
        this.path = AppUtils.getRecordDirPath(path, id);
        if (setState) setVoiceButtonsAvailability(VoiceButtonState.IDLE);
        if (reload) getRecorder();
    }

    /**
     * Checks run in order: editable, emulator, microphone feature; only then does beginRecording
     * run.
     */
    private void requestRecording() {
        if (!editable) {
            AppUtils.showNoChangesToast(context);
            return;
        }

        PackageManager  pm = context.getPackageManager();
        if(AppUtils.isEmulator()){
            Toast.makeText(context,"Cannot record when using AndroVM",
                    Toast.LENGTH_LONG).show();
        } else if (!pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            Toast.makeText(context, "Cannot record. Device has no microphone.",
                    Toast.LENGTH_LONG).show();
        } else {
            beginRecording();
        }
    }


    private void beginRecording() {
        // When record-audio permission is missing, the permission request is started and this
        // returns, so recording begins only on a later tap.
        if (!AppUtils.isExternalStorageMounted(context, true)) return;

        if (!Permissions.hasTopicPermissions(context, "perm_topic_record_audio")) {
            Permissions.checkTopic(context, "perm_topic_record_audio", null, null);
            return;
        }

        if (recorderClient == null) return;

        // The seek bar resets and the listener is told before the session starts recording.
        seekBar.setProgress(0);
        if (recordListener != null) recordListener.onRecordStarted();
        recorderClient.startRecording();
        setVoiceButtonsAvailability(VoiceButtonState.RECORDING);
        volumeMeter.setVisibility(View.VISIBLE);
    }

    public void stopRecording() {
        if (recorderClient == null) return;

        // Read before stopRecording changes it, so onRecordStopped fires only if a recording was
        // actually in progress.
        boolean written = recorderClient.isRecording();

        recorderClient.stopRecording();
        setVoiceButtonsAvailability(VoiceButtonState.IDLE);
        volumeMeter.setVisibility(View.INVISIBLE);
        if (written && recordListener != null) {
            recordListener.onRecordStopped();
        }
    }

    private void playRecording() {
        // Does nothing with no client or an empty recording.
        if (recorderClient == null || recorderClient.getTotalDuration() <= 0) return; // Ignore if no files

        if (playListener != null) {
            playListener.onPlay();
        }

        int total = recorderClient.getTotalDuration();
        int startTimeMs = 0;
        // A seek position strictly between 0 and max is used as the start; for example total 8000
        // ms at progress 2500 starts at 2000 ms. At 0 or at max, playback starts from the
        // beginning and the UI resets.
        if (seekBar.getProgress() > 0 && seekBar.getProgress() < seekBar.getMax()) {
            double temp = total;
            temp = temp * seekBar.getProgress();
            temp = temp / seekBar.getMax();
            startTimeMs = (int)temp;
        } else {
            seekBar.setProgress(startTimeMs);
            String s = AppUtils.formatDuration(startTimeMs) + " / " + AppUtils.formatDuration(total);
            timeText.setText(s);
        }
        setVoiceButtonsAvailability(VoiceButtonState.PLAYING);
        recorderClient.startPlayback(startTimeMs);
    }

    /**
     * Returns the session's segmentsChanged result, and false while no client exists.
     */
    public boolean isPlaying() {
        return recorderClient == null ? false : recorderClient.segmentsChanged();
    }

    /**
     * Stops only playback, then shows the IDLE buttons.
     */
    private void pauseRecording() {
        if (recorderClient == null) return;
        recorderClient.stopPlayback();
        setVoiceButtonsAvailability(VoiceButtonState.IDLE);
    }

    /**
     * Only user drags are handled, because setProgress calls from the code would otherwise restart
     * playback.
     */
    SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Ignore programmatic changes to the progress
                    if (!fromUser || recorderClient == null) return;

                    int total = recorderClient.getTotalDuration();
                    // long keeps total times progress from overflowing int; for example total
                    // 60000 ms at progress 5000 gives 30000 ms.
                    long temp = total;
                    temp = temp * progress;
                    temp = temp / seekBar.getMax();
                    int duration = (int)temp;

                    StringBuilder sb = new StringBuilder();
                    sb.append(AppUtils.formatDuration(duration));
                    sb.append(" / ");
                    sb.append(AppUtils.formatDuration(total));
                    timeText.setText(sb.toString());
                    // During playback the session restarts at the new position; otherwise only the
                    // text changes, and playRecording reads the seek bar later.
                    if (recorderClient.isPlaying()) {
                        recorderClient.stopPlayback();
                        recorderClient.startPlayback(duration);
                    }
                }

                public void onStartTrackingTouch(SeekBar arg0) {}
                public void onStopTrackingTouch(SeekBar arg0) {}
            };

    OnClickListener playClickListener = new OnClickListener() {
        public void onClick(View v) {
            etbRecorder.this.playRecording();
        }
    };

    OnClickListener pauseClickListener = new OnClickListener() {
        public void onClick(View v) {
            etbRecorder.this.pauseRecording();
        }
    };

    OnClickListener stopClickListener = new OnClickListener() {
        public void onClick(View v) {
            etbRecorder.this.stopRecording();
        }
    };

    OnClickListener gotoStartClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (recorderClient == null) return;

            int total = recorderClient.getTotalDuration();
            // Both branches rewind the seek bar and time text; only a running playback is
            // restarted from zero.
            if (recorderClient.isPlaying()) {
                recorderClient.stopPlayback();
                String s = AppUtils.formatDuration(0) + " / " + AppUtils.formatDuration(total);
                timeText.setText(s);
                seekBar.setProgress(0);
                recorderClient.startPlayback(0);
            } else {
                String s = AppUtils.formatDuration(0) + " / " + AppUtils.formatDuration(total);
                timeText.setText(s);
                seekBar.setProgress(0);
            }
        }
    };

    OnClickListener recordClickListener = new OnClickListener() {
        public void onClick(View v) {
            etbRecorder.this.requestRecording();
        }
    };

    OnClickListener deleteClickListener = new OnClickListener() {
        public void onClick(View v) {
            etbRecorder.this.confirmDeleteLastSegment();
        }
    };

    /**
     * Requires a non-null recorderClient; both callers make sure of this before calling.
     */
    private void resetState() {
        int total = recorderClient.getTotalDuration();
        String s = AppUtils.formatDuration(0) + " / " + AppUtils.formatDuration(total);
        timeText.setText(s);
        seekBar.setProgress(0);
        setVoiceButtonsAvailability(VoiceButtonState.IDLE);
    }

    private void setVoiceButtonsAvailability(VoiceButtonState state) {
        // With no client, existing content is judged from the files in the directory; with a
        // client, it is judged from a positive total duration.
        boolean hasFiles = recorderClient == null ?
                hasFiles(path, context) : recorderClient.getTotalDuration() > 0;

        // IDLE shows record when there is no content, or record-continue, play, go-to-start and
        // delete when there is. PLAYING shows play-pause and the inactive record variant.
        // RECORDING shows record-pause and the inactive play and go-to-start buttons.
        recordButton.setVisibility(
                state == VoiceButtonState.IDLE && !hasFiles ?
                        View.VISIBLE : View.INVISIBLE);
        recordInactiveButton.setVisibility(
                state == VoiceButtonState.PLAYING && !hasFiles ?
                        View.VISIBLE : View.INVISIBLE);
        recordContButton.setVisibility(
                state == VoiceButtonState.IDLE && hasFiles ?
                        View.VISIBLE : View.INVISIBLE);
        recordContInactiveButton.setVisibility(
                state == VoiceButtonState.PLAYING && hasFiles ?
                        View.VISIBLE : View.INVISIBLE);
        recordPauseButton.setVisibility(
                state == VoiceButtonState.RECORDING ?
                        View.VISIBLE : View.INVISIBLE);

        gotoStartButton.setVisibility(
                (state != VoiceButtonState.RECORDING && hasFiles) ?
                        View.VISIBLE : View.INVISIBLE);
        gotoStartInactiveButton.setVisibility(
                (state == VoiceButtonState.RECORDING || !hasFiles) ?
                        View.VISIBLE : View.INVISIBLE);
        playButton.setVisibility(
                state == VoiceButtonState.IDLE && hasFiles ?
                        View.VISIBLE : View.INVISIBLE);
        playInactiveButton.setVisibility(
                (state == VoiceButtonState.RECORDING || !hasFiles) ?
                        View.VISIBLE : View.INVISIBLE);
        playPauseButton.setVisibility(
                state == VoiceButtonState.PLAYING ?
                        View.VISIBLE : View.INVISIBLE);
        if (!playOnly) {
            deleteSegmentContainer.setVisibility(
                    state == VoiceButtonState.IDLE && hasFiles ?
                            View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Told when recording starts, when a recording that was running stops, and after the last
     * segment is removed.
     */
    public interface RecordListener {
        void onRecordStarted();
        void onRecordStopped();
        void onSegmentDeleted();
    }

    /**
     * Told just before playback starts, and only when there is content to play.
     */
    public interface PlayListener {
        void onPlay();
    }
}
