package com.belvemex.onthejob.view;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.etbApplication;
import com.belvemex.onthejob.etbNote;
import com.belvemex.onthejob.items.AbstractJobItemsActivity;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbItemsStripJobItem;
import com.belvemex.onthejob.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background voice-recording service. It owns the {@link MediaRecorder} and
 * {@link MediaPlayer} used for voice recordings.
 *
 * Recording / playback state is modelled as a {@link RecordingSession} keyed
 * by the storage path. Sessions live in the service, so they outlive the
 * views that are bound to it. Only one session records or plays at a time.
 */
public class etbRecorderService extends Service {

    private static final Boolean DEBUG_LOG = false;
    private Context context;

    // Whether a client is currently bound.
    private boolean connected = false;

    // Currently active session's path
    private String activeSessionPath = null;
    // Output file of the active recording
    private String outputFilePath = null;

    private final Binder binder = new LocalBinder();

    private Map<String, RecordingSession> sessions = new ConcurrentHashMap<String, RecordingSession>();

    /**
     * Progress reporting channel. A client registers a listener and receives
     * playback / recording updates.
     */
    public interface RecorderListener {
        /**
         * Playback position progress.
         *
         * @param elapsed  milliseconds played so far
         * @param total    milliseconds of the whole recording
         * @param complete true when playback has finished or is not running
         */
        void onProgress(int elapsed, int total, boolean complete);

        /**
         * Recording amplitude progress.
         *
         * @param amplitude get max amplitude (peak since last calling this method)
         * @param peak maximum amplitude for current recording
         * @param elapsed  milliseconds recorded so far
         * @param notificationUpdate notification update (0 - none, 1 - show recording icon, 2 - show empty icon)
         */
        void onAmplitude(int amplitude, int peak, int elapsed, int notificationUpdate);
    }

    /**
     * A single recording or playback session, keyed by the storage path. It
     * owns its {@link MediaRecorder} / {@link MediaPlayer} plus the timers
     * that drive progress, and dispatches progress to every attached
     * listener.
     */
    public class RecordingSession {
        private MediaRecorder recorder;
        private String[] segmentPaths;
        private int[] segmentDurations;
        private int segmentIndex;
        private int elapsedBase;
        private MediaPlayer player;
        private long startTime;
        private int totalDuration;
        private Handler handler = new Handler();
        private NotificationManager notificationManager = null;

        private String sourceType;
        private String path = null;
        private boolean recording = false;
        private Set<RecorderListener> listeners = new HashSet<RecorderListener>();
        private int peakAmplitude = 15000;
        private int amplitudeStep = 0;

        /**
         * Creates a session for a single source type and storage path, with a
         * first listener.
         *
         * @param sourceType source type ("recorder_input_call" records the call)
         * @param path       storage path
         * @param listener   first listener
         */
        RecordingSession(String sourceType, String path, RecorderListener listener) {
            this.sourceType = sourceType;
            this.path = path;
            this.addListener(listener);
            notificationManager = (NotificationManager)etbRecorderService.this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * Adds a listener.
         *
         * @param listener a listener implementing RecorderListener
         */
        public void addListener(RecorderListener listener) {
            this.listeners.add(listener);
        }

        /**
         * Removes a listener.
         *
         * @param listener a listener implementing RecorderListener
         */
        public void removeListener(RecorderListener listener) {
            this.listeners.remove(listener);
        }

        /**
         * Checks if a recording is currently in progress.
         *
         * @return true if recording, false otherwise
         */
        public boolean isRecording() {
            return recording;
        }

        /**
         * Starts a new recording.
         */
        public void startRecording() {
            // Only one session may record or play at a time, so whatever is active, in this
            // session or another, is stopped first.
            if (etbRecorderService.this.activeSessionPath != null)
                etbRecorderService.this.stopActive();
            releaseRecorder();

            // The active path and the application tag are set before prepare(). On failure the
            // catch block clears both again, together with outputFilePath.
            etbRecorderService.this.activeSessionPath = this.path;
            ((etbApplication)etbRecorderService.this.getApplication()).setCurrentTag(etbRecorderService.this.activeSessionPath);
            amplitudeStep = 0;
            etbRecorderService.this.outputFilePath = nextOutputPath();
            recorder = new MediaRecorder();
            if ("recorder_input_call".equals(sourceType)) {
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            } else {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(etbRecorderService.this.outputFilePath);
            try {
                recorder.prepare();
                recorder.start();
                startTime = System.currentTimeMillis();
                // The first amplitude tick runs at once, so the notification appears as soon as
                // recording starts. The tick then repeats every 200 ms.
                handler.postDelayed(amplitudeRunnable, 0);
                recording = true;
            } catch (Exception ex) {
                Toast.makeText(etbRecorderService.this.context, "4W cannot record. "
                        + "Device is busy or SD Card is not available.",
                        Toast.LENGTH_LONG).show();
                releaseRecorder();
                etbRecorderService.this.activeSessionPath = null;
                ((etbApplication)etbRecorderService.this.getApplication()).setCurrentTag(null);
                etbRecorderService.this.outputFilePath = null;
                recording = false;
                return;
            }
        }

        /**
         * Stops recording.
         */
        public void stopRecording() {
            recording = false;
            if (recorder != null) {
                try {
                    recorder.stop();
                    handler.removeCallbacks(amplitudeRunnable);

                    // Reload durations so that listeners can be notified
                    int previousTotal = totalDuration;
                    loadDurations();
                    dispatchProgress(previousTotal, totalDuration, true);

                } catch (Exception ex) {
                    ;
                } finally {
                    releaseRecorder();
                    etbRecorderService.this.activeSessionPath = null;
                    ((etbApplication)etbRecorderService.this.getApplication()).setCurrentTag(null);
                    etbRecorderService.this.outputFilePath = null;
                }
            }
        }

        private void releaseRecorder() {
            if (recorder != null) {
                try {
                    // stop() throws when the recorder never started. The exception is ignored so
                    // that release() in finally still runs.
                    recorder.stop();

                } catch (Exception ex) {
                    ;
                } finally {
                    recorder.release();
                    recorder = null;
                }
            }
            if (notificationManager != null) {
                try {
                    // Cancels the recording notification, which uses R.string.Recorder_label as
                    // its id, the same id passed to notify().
                    notificationManager.cancel(R.string.Recorder_label);
                } catch (Exception ex) {
                    ;
                }
            }
        }

        /**
         * Starts playback.
         *
         * @param playElapsed start position in milliseconds of whole recording
         */
        public void startPlayback(int playElapsed) {
            if (etbRecorderService.this.activeSessionPath != null)
                etbRecorderService.this.stopActive();
            releasePlayer();

            etbRecorderService.this.activeSessionPath = this.path;
            ((etbApplication)etbRecorderService.this.getApplication()).setCurrentTag(etbRecorderService.this.activeSessionPath);
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Moves to the next segment when one finishes. The finished segment's duration
                    // is added to elapsedBase so that reported progress keeps counting across
                    // segment boundaries.
                    segmentIndex++;
                    if (segmentIndex < segmentPaths.length) {
                        elapsedBase += player.getDuration();
                        player.reset();
                        try {
                            player.setDataSource(segmentPaths[segmentIndex]);
                            player.prepare();
                            player.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Restarts the ticker, which stops posting itself once isPlaying() turned
                        // false at the end of the previous segment.
                        handler.postDelayed(playbackRunnable, 400);

                    } else {
                        // End of playback
                        dispatchProgress(totalDuration, totalDuration, true);
                        stopPlayback();
                    }
                }
            });

            if (prepareSegment(playElapsed)) {
                player.start();
                handler.postDelayed(playbackRunnable, 500);
            } else {
                releasePlayer();
                etbRecorderService.this.activeSessionPath = null;
                ((etbApplication)etbRecorderService.this.getApplication()).setCurrentTag(null);
            }
        }

        /**
         * Stops playback.
         */
        public void stopPlayback() {
            handler.removeCallbacks(playbackRunnable);
            releasePlayer();
            etbRecorderService.this.activeSessionPath = null;
            ((etbApplication)etbRecorderService.this.getApplication()).setCurrentTag(null);
        }

        /**
         * Finds the segment holding the position "elapsed" and seeks into it. With segment
         * durations 3000, 2000 and 4000 ms and elapsed 4500, the first segment is skipped
         * (elapsedBase becomes 3000) and the second is chosen at position 1500. Returns false
         * without a player or with no segments, so the caller can undo the active state.
         */
        public boolean prepareSegment(int elapsed) {
            if (player == null || segmentPaths == null || segmentPaths.length == 0)
                return false;

            elapsedBase = 0;
            // A segment is skipped only when elapsed reaches its end. A position exactly on a
            // boundary therefore starts the next segment at 0.
            for (segmentIndex = 0; segmentIndex < segmentPaths.length; segmentIndex++) {
                if (elapsed >= elapsedBase + segmentDurations[segmentIndex])
                    elapsedBase += segmentDurations[segmentIndex];
                else
                    break;
            }
            // This is the offset inside the chosen segment, not inside the whole recording.
            // elapsedBase keeps the sum of the skipped segments so progress can be reported
            // against the whole recording.
            int position = elapsed - elapsedBase;
            try {
                player.setDataSource(segmentPaths[segmentIndex]);
                player.prepare();
                player.seekTo(position);
                return true;

            } catch (Exception ex) {
                Toast.makeText(etbRecorderService.this.context, "etb cannot play. "
                        + "Device is busy",
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Releases resources allocated by {@link android.media.MediaPlayer}
         * for playing recorded audio.
         */
        private void releasePlayer() {
            if (player != null) {
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    player = null;

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
        }

        /**
         * Recomputes segmentPaths, segmentDurations and totalDuration from the files on disk. A
         * single MediaPlayer is reset between files and released in finally. If a file fails to
         * prepare, the totals reflect only the segments read before it.
         */
        private void loadDurations() {
            totalDuration = 0;
            MediaPlayer tmpPlayer = new MediaPlayer();
            try {
                segmentDurations = null;
                segmentPaths = listSegmentPaths();
                if (segmentPaths != null) {
                    segmentDurations = new int[segmentPaths.length];
                    for (int i = 0; i < segmentPaths.length; i++) {
                        tmpPlayer.setDataSource(segmentPaths[i]);
                        tmpPlayer.prepare();
                        totalDuration += tmpPlayer.getDuration();
                        // segmentDurations stays parallel to segmentPaths. prepareSegment relies
                        // on both arrays having the same length.
                        segmentDurations[i] = tmpPlayer.getDuration();
                        tmpPlayer.reset();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                tmpPlayer.release();
            }
        }

        /**
         * Checks if recording segments changed (compares segment file paths,
         * ignoring the file currently being recorded)
         */
        public boolean segmentsChanged() {
            String[] currentFiles = listSegmentPaths();
            // The file being recorded is left out of the comparison because segmentPaths does not
            // contain it until loadDurations runs after stopRecording. Without this, an ongoing
            // recording would always count as a change.
            if (etbRecorderService.this.outputFilePath != null &&
                currentFiles != null && currentFiles.length > 0) {
                List<String> list = new ArrayList<String>();
                list.addAll(Arrays.asList(currentFiles));
                list.remove(etbRecorderService.this.outputFilePath);
                currentFiles = list.toArray(new String[0]);
            }
            // Arrays.equals treats two nulls as equal, so a section that is still missing, or
            // lacks the storage permission, reports no change.
            return !Arrays.equals(currentFiles, segmentPaths);
        }

        /**
         * Reloads recording from files
         */
        public void reload() {
            // Playback or recording of this section is stopped before its segment list is replaced
            // underneath it.
            etbRecorderService.this.stopIfActive(path);

            int previousTotal = totalDuration;
            loadDurations();

            dispatchProgress(previousTotal, totalDuration, true);
        }

        /**
         * Gets the complete, total duration of the recording (ie. the sum of
         * its segments).
         *
         * @return total in milliseconds
         */
        public int getTotalDuration() {
            return totalDuration;
        }

        /**
         * Whether this section has any recording or a recording in progress.
         *
         * @return true when a non-empty recording exists, false otherwise
         */
        public boolean hasContent() {
            // A recording in progress counts as content even while totalDuration is still 0.
            return totalDuration > 0 || recorder != null;
        }

        /**
         * Whether audio is currently playing.
         *
         * @return true if playing, false otherwise
         */
        public boolean isPlaying() {
            return player != null && player.isPlaying();
        }

        /**
         * Deletes the last recorded segment from file system.
         */
        public void deleteRecording() {
            etbRecorderService.this.stopIfActive(path);
            if (segmentPaths != null) {
                releaseRecorder();
                releasePlayer();
                // The last path in numeric order is the newest segment. The recorder and player
                // are released first so that neither holds the file.
                File deleteFile = new File(segmentPaths[segmentPaths.length - 1]);
                AppUtils.deleteFileAndAttachment(etbRecorderService.this.context, deleteFile, true);
                loadDurations();
                dispatchProgress(0, totalDuration, true);
            }
        }

        public void notifyProgress() {
            if (player != null && player.isPlaying())
                dispatchProgress(elapsedBase + player.getCurrentPosition(), totalDuration, false);
            else
                dispatchProgress(0, totalDuration, true);
        }

        /**
         * Dispatches progress to all listeners. A listener that throws is
         * detached.
         */
        private void dispatchProgress(int elapsed, int total, boolean complete) {
            for (RecorderListener listener : new ArrayList<RecorderListener>(listeners)) {
                try {
                    listener.onProgress(elapsed, total, complete);

                } catch (Exception ex) {
                    removeListener(listener);
                }
            }
        }

        /**
         * Dispatches amplitude to all listeners and updates the notification.
         * A listener that throws is detached.
         */
        private void dispatchAmplitude(int amplitude, int peak, int elapsed, int notificationUpdate) {
            for (RecorderListener listener : new ArrayList<RecorderListener>(listeners)) {
                try {
                    listener.onAmplitude(amplitude, peak, elapsed, notificationUpdate);

                } catch (Exception ex) {
                    removeListener(listener);
                }
            }
            updateNotification(notificationManager, etbRecorderService.this.context, elapsed, notificationUpdate);
        }

        /**
         * Updates the recording notification.
         */
        private void updateNotification(NotificationManager notificationManager,
                                        Context context,
                                        int elapsed, int notificationUpdate) {
            if (notificationUpdate != 0) {
                CharSequence title = context.getText(R.string.Recorder_label);
                CharSequence summary = context.getText(R.string.Recorder_started);
                // Set the intent to be launched when the user clicks
                // on the notification
                Intent intent = new Intent();
                // The id is parsed from the path, and its directory prefix decides whether tapping
                // the notification opens a note or a job item. If the id is not positive, an empty
                // intent is used.
                Long id = AppUtils.parseRecordId(this.path);
                if (id > 0) {
                    SQLiteDatabase database = JobQueries.getDatabase(etbRecorderService.this.context);
                    if (this.path.startsWith(etbNote.voiceNotesDir)) {
                        // open existing note in edit mode
                        intent.setClass(context, etbNote.class);
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.putExtra("etb_extra_job_id", JobQueries.getJobIdForNote(database, id));
                        intent.putExtra("etb_extra_note_id", id);

                    } else if (this.path.startsWith(AbstractJobItemsActivity.VOICE_DIR)) {
                        // open existing item in edit mode
                        Long jobId = JobQueries.getJobIdForItem(database, id);
                        // Local job items and other job items are edited in different activities.
                        if (AppUtils.isJobItemLocal(database, id))
                            intent.setClass(context, etbItemsStripJob.class);
                        else
                            intent.setClass(context, etbItemsStripJobItem.class);
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.putExtra("etb_extra_job_id", jobId);
                        intent.putExtra("etb_extra_job_item_id", id);
                        intent.putExtra("etb_extra_edit_view", true);
                        intent.putExtra("etb_extra_job_item_goto_section", "Job");
                    }
                    intent.addFlags(PendingIntent.FLAG_CANCEL_CURRENT);
                }
                // FLAG_ACTIVITY_NEW_TASK is needed with FLAG_CANCEL_CURRENT
                PendingIntent contentIntent = PendingIntent.getActivity(context,
                        0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Show the new notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Other")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.tower))
                        .setContentTitle(title)
                        .setContentText(summary)
                        .setTicker(summary)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent);
                if (notificationUpdate == 1) {
                    notificationBuilder.setSmallIcon(R.drawable.stat_record_red);
                    notificationBuilder.setLights(Color.RED, 3000, 1);
                } else if (notificationUpdate == 2) {
                    notificationBuilder.setSmallIcon(R.drawable.stat_empty);
                }
                notificationManager.notify(R.string.Recorder_label, notificationBuilder.build());
            }
        }

        /**
         * Progress-update ticker. While recording, every tick dispatches
         * amplitude progress to all attached listeners on the UI messageQueue.
         */
        private Runnable amplitudeRunnable = new Runnable() {
            public void run() {
                int notificationUpdate = 0;
                int maxAmplitude = 0;
                if (recorder != null) {
                    maxAmplitude = recorder.getMaxAmplitude();
                    // peakAmplitude starts at 15000 and only grows, so quiet input is never scaled
                    // against a tiny peak. It is not reset between recordings of the same session.
                    if (maxAmplitude > peakAmplitude) {
                        peakAmplitude = maxAmplitude;
                    }
                    // Ticks come every 200 ms, and amplitudeStep runs 0, 200 … 1400 before going
                    // back to 0, a cycle of 8 ticks (1.6 s). Step 0 sends update 1 (red icon) and
                    // step 600 sends update 2 (empty icon), so the notification icon blinks about
                    // 800 ms on and 800 ms off. All other ticks send 0, which leaves the
                    // notification untouched.
                    if (amplitudeStep == 0) {
                        notificationUpdate = 1;
                        amplitudeStep += 200;
                    } else if (amplitudeStep < 800 && amplitudeStep + 200 >= 800) {
                        notificationUpdate = 2;
                        amplitudeStep += 200;
                    } else if (amplitudeStep + 200 >= 1600) {
                        amplitudeStep = 0;
                    } else {
                        amplitudeStep += 200;
                    }
                    dispatchAmplitude(maxAmplitude, peakAmplitude,
                            (int)(System.currentTimeMillis() - startTime),
                            notificationUpdate);
                }
                handler.postDelayed(amplitudeRunnable, 200);
            }
        };

        /**
         * Progress-update ticker. Every tick dispatches playback progress to
         * all attached listeners on the UI messageQueue.
         */
        private Runnable playbackRunnable = new Runnable() {
            public void run() {
                // The ticker stops posting itself once playback stops. Every start or segment
                // change must post it again.
                if (player != null && player.isPlaying()) {
                    dispatchProgress(elapsedBase + player.getCurrentPosition(),
                            totalDuration, false);
                    handler.postDelayed(playbackRunnable, 400);
                }
            }
        };

        private String[] listSegmentFiles() {
            // Without the storage permission this returns null, and callers treat that the same as
            // no recording.
            if (!Permissions.hasTopicPermissions(etbRecorderService.this.context,
                    "perm_topic_external_storage"))
                return null;

            String[] segmentFiles = null;
            if (this.path != null) {
                File dir = new File(this.path);
                if (dir.isDirectory()) {
                    segmentFiles = dir.list();
                }
            }
            return segmentFiles;
        }

        private String[] listSegmentPaths() {
            String[] segmentFiles = listSegmentFiles();
            if (segmentFiles == null)
                return null;
            // Create Integer array to sort in integer order
            Integer[] segmentNames = new Integer[segmentFiles.length];
            for (int i = 0; i < segmentFiles.length; i++) {
                // Segment files are named by plain integers. A name that is not a number throws
                // NumberFormatException out of this method.
                segmentNames[i] = Integer.parseInt(segmentFiles[i]);
            }
            // Sort array using integer order
            Arrays.sort(segmentNames);
            // Concatenate strings in integer order
            String segmentPaths[] = new String[segmentNames.length];
            for (int i = 0; i < segmentNames.length; i++) {
                segmentPaths[i] = this.path + "/" + segmentNames[i].toString();
            }
            return segmentPaths;
        }

        /**
         * The next segment is one past the highest existing number, not past the count. With files
         * 1, 2 and 5 it returns ".../6", and with an empty directory it returns ".../1".
         */
        private String nextOutputPath() {
            Integer nextIndex = 0;
            String[] segmentFiles = listSegmentFiles();
            if (segmentFiles == null) {
                // No segments listed: make sure the directory exists
                new File(this.path).mkdirs();
            } else {
                for (String segmentFile : segmentFiles) {
                    Integer currentIndex = Integer.parseInt(segmentFile);
                    if (nextIndex < currentIndex)
                        nextIndex = currentIndex;
                }
            }
            String outputFilePath = this.path + "/" + Integer.valueOf(nextIndex + 1).toString();
            return outputFilePath;
        }
    }

    /**
     * Class for clients to access. Because we know this service always runs in
     * the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public etbRecorderService getService() {
            return etbRecorderService.this;
        }
    }

    /**
     * Creates a session for a storage path, registers it and loads the
     * durations of its recorded segments.
     */
    public RecordingSession createSession(String sourceType, String path, RecorderListener listener) {
        // A later session for the same path replaces the earlier one in the map.
        RecordingSession session = new RecordingSession(sourceType, path, listener);
        sessions.put(path, session);
        session.loadDurations();
        return session;
    }

    /**
     * Adds listener to requested session (no session creation at this point).
     *
     * @param path storage path (may be null)
     * @param listener listener to be added to the session
     * @return matched session
     */
    public RecordingSession attachListener(String path, RecorderListener listener) {
        // Returns null when there is no session for the path. A session is never created here.
        if (hasSession(path)) {
            RecordingSession session = getSession(path);
            session.addListener(listener);
            return session;
        } else
            return null;
    }

    /**
     * Removes listener from session. An inactive session without listeners
     * is dropped.
     *
     * @param path storage path (may be null)
     * @param listener listener to be removed
     */
    public void detachListener(String path, RecorderListener listener) {
        if (DEBUG_LOG)
            Log.e("Service.dropClient", "&&&&&&&&&&&&&&&&&&&  Service.dropClient()");
        if (hasSession(path)) {
            RecordingSession session = getSession(path);
            session.removeListener(listener);

            // The active session is kept even without listeners so that recording or playback
            // continues. A null path is never removed here.
            if (path != null && !path.equals(this.activeSessionPath) &&
                    session.listeners.isEmpty()) {
                sessions.remove(path);
            }
        }
    }

    public RecordingSession getSession(String path) {
        if (sessions.containsKey(path))
            return sessions.get(path);
        else
            return null;
    }

    public boolean hasSession(String path) {
        return sessions.containsKey(path);
    }

    // Stops active session's recorder or player
    private void stopActive() {
        // Whether to stop recording or playback is decided by which of recorder and player exists,
        // not by the isRecording flag.
        RecordingSession activeSession = getSession(this.activeSessionPath);
        if (activeSession != null) {
            if (activeSession.recorder != null) {
                activeSession.stopRecording();
            }
            if (activeSession.player != null) {
                activeSession.stopPlayback();
            }
        }
    }

    /**
     * Stops the recorder or player if they belong to the given section.
     *
     * @param path path identifying a voice-recording section
     */
    public void stopIfActive(String path) {
        // Only stops when the path matches the active session. A null path never matches.
        if (path != null && path.equals(this.activeSessionPath)) {
            stopActive();
        }
    }

    public String getActiveSessionPath() {
        return this.activeSessionPath;
    }

    @Override
    public void onCreate() {
        this.context = this;
        ((etbApplication)this.getApplication()).setRecorderService(this);
        ((etbApplication)this.getApplication()).setCurrentTag((String)null);

        // The first cleanup pass runs two minutes after the service is created.
        handler.postDelayed(cleanupRunnable, 2 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        ((etbApplication)this.getApplication()).setRecorderService((etbRecorderService)null);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        connected = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        // Returning false means onRebind is not called. A later bind goes through onBind again and
        // sets connected once more.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed. Sessions are
        // held only in memory and are not restored.
        return START_STICKY;
    }

    private Handler handler = new Handler(); // handler that will host our timer
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            // The service stops itself only when no client is bound and nothing records or plays.
            if (!connected && activeSessionPath == null) {
                handler.removeCallbacks(cleanupRunnable);
                stopSelf();
            } else {
                // While the service is idle, sessions without listeners are dropped. The
                // ConcurrentHashMap allows removal during this iteration.
                if (activeSessionPath == null) {
                    for (RecordingSession session : sessions.values()) {
                        if (session.listeners.isEmpty()) {
                            sessions.remove(session.path);
                        }
                    }
                }
                // repeat every 2 min
                handler.postDelayed(cleanupRunnable, 2 * 60 * 1000);
            }
        }
    };
}
