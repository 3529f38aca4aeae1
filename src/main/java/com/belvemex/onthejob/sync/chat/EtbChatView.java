/*
 * Shows the message list of one chat party (a job or group, keyed by type and ID) and an authoring
 * bar for composing text, voice, picture or file messages. setParty must run first: it sets
 * partyType, partyId, the media folders and userEmail, which refreshChat, loadMessages and the
 * media widgets all read. Messages load through LoadMessagesTask, which queries a cursor off the
 * UI thread, counts unviewed rows and then swaps the cursor into MessageAdapter and picks a scroll
 * position. Composing media creates an inactive draft row whose ID (messageId) keys the stored
 * media; sending activates or inserts the row and starts a sync action. The shared contentType and
 * messageId fields drive updateLayout, hasContent and resetInput.
 */
package com.belvemex.onthejob.sync.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvemex.onthejob.ContextMenu2;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.schema.ChatMsgStatusModel;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.etbSyncNotifications;
import com.belvemex.onthejob.sync.etbSyncService;
import com.belvemex.onthejob.view.CursorRecyclerAdapter;
import com.belvemex.onthejob.view.EtbRecyclerView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;

import java.util.ArrayList;

/**
 * Chat view with the message list and an input for text, voice, picture and file messages
 */
public class EtbChatView extends FrameLayout {

    private static String TAG = "EtbChatView";

    /* State */

    private Context context;
    /**
     * Set at the end of init, so a repeated init call returns at once.
     */
    private boolean initialized = false;

    /**
     * A value of 0 or less means no chat group exists yet; sendMessage then creates one before
     * inserting the first message.
     */
    private long partyId;
    private SchemaConstants.ListKind partyType;
    /**
     * Compared with contactKindGroupOrdinal in setParty and refreshChat to decide group behaviour.
     */
    private int partyKind;
    /**
     * Email or mobile of the chat partner; sendMessage adds it to the member list when it has to
     * create the group.
     */
    private String partyLabel;
    /**
     * Set by setParty for job items and group-kind parties; bindMessage shows sender names only
     * when it is true.
     */
    private boolean showNames;

    /**
     * The authoring widgets are rebuilt by showRecorder, showCamera and showFiles, and each is
     * placed into mediaContainer; resetInput clears only the camera reference.
     */
    private etbRecorder recorder;
    private etbCamera camera;
    private etbFiles files;

    /**
     * The three folders are picked by setMediaDirs from the party type and passed to the authoring
     * widgets.
     */
    private String voiceDir;
    private String pictureDir;
    private String fileDir;

    /**
     * Sync account name, read in setParty; refreshChat does nothing while it is null, and
     * bindMessage compares each creator with it to tell sent from received.
     */
    private String userEmail;

    /**
     * Set by queryMessages when any unviewed message exists; the global layout listener clears it
     * after it asks to mark the chat viewed.
     */
    private boolean needsSync = false;
    /**
     * Only consulted when deleting a job item message.
     */
    private boolean editable = true;

    /**
     * While true, bindMessage draws the unread divider; applyMessages sets it after each load and
     * the layout listener may clear it.
     */
    private boolean pendingRefresh = false;

    /**
     * Row ID of the draft message whose media is being composed, 0 when there is none; filled by
     * ensureMessageId.
     */
    private long messageId = 0;
    // Content of the message being written: 0 text, 1 recording, 2 picture, 3 files
    private int contentType = 0;

    /**
     * Expanded state handed to bindFileSet and kept across saveState and restoreState.
     */
    private boolean filesExpanded;

    /**
     * Number of unviewed messages found by the last query, shown in the unread divider.
     */
    private int unreadCount;

    // Keep a reference to every recorder in the chat list for stopping playback
    private ArrayList<etbRecorder> recorders = new ArrayList<>();

    // Media thumbnail cache for the chat list
    protected LruCache<String, Bitmap> thumbCache = new LruCache<>(24);

    /* Views */

    private EtbRecyclerView recyclerView;
    /**
     * applyMessages uses it to find the last visible row and to scroll after a load.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Starts with no cursor; each LoadMessagesTask swaps in a new one.
     */
    private MessageAdapter adapter;

    /**
     * Holds at most the one authoring widget; every show method removes the current children
     * before adding its own.
     */
    private FrameLayout mediaContainer;
    private EditText editText;

    /**
     * In text mode exactly one of iconsContainer and sendButton is visible, chosen by the text
     * being empty or not.
     */
    private ViewGroup iconsContainer;
    private View pictureIcon;
    private View voiceIcon;
    private View fileIcon;

    /**
     * Visible in every media mode through showMediaContainer, together with cancelButton.
     */
    private View sendButton;
    private View cancelButton;

    /* Init */

    public EtbChatView(Context context) {
        super(context);
        init(context);
    }

    public EtbChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EtbChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the chat layout into this FrameLayout, caches the child views, sets up the list
     * with an empty adapter and attaches the input listeners. Every other method depends on the
     * views found here.
     */
    private void init(Context context) {

        if (initialized) return;

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.etb_chat_view, this);

        recyclerView = (EtbRecyclerView) findViewById(R.id.list);

        mediaContainer = (FrameLayout) findViewById(R.id.mediaContainer);
        editText = (EditText) findViewById(R.id.text);

        iconsContainer = (ViewGroup) findViewById(R.id.icons_container);
        pictureIcon = findViewById(R.id.icon_picture);
        voiceIcon = findViewById(R.id.icon_voice);
        fileIcon = findViewById(R.id.icon_file);

        sendButton = findViewById(R.id.etbButtonSend);
        cancelButton = findViewById(R.id.etbButtonCancel);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // The list is told its size does not come from its items, which matches setHasFixedSize
        // below.
        layoutManager.setAutoMeasureEnabled(false);
        recyclerView.setMaintainBottomPosition(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // A null cursor gives an empty list until loadMessages delivers data.
        adapter = new MessageAdapter(null);
        recyclerView.setAdapter(adapter);

        // Handle events
        editText.addTextChangedListener(textWatcher);
        pictureIcon.setOnClickListener(pictureClickListener);
        voiceIcon.setOnClickListener(voiceClickListener);
        fileIcon.setOnClickListener(fileClickListener);
        sendButton.setOnClickListener(sendClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // If messages were loaded asynchronously,
        // mark them as viewed when the view's position has actually been rendered
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Runs on every layout pass, so it returns at once unless a load left work to do.
                if (!needsSync && !pendingRefresh) return;

                // The 400 ms delay lets the new rows render before the view's visibility and the
                // activity state are checked again.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (needsSync) {
                            // When the chat is hidden or the activity is not resumed, needsSync
                            // stays true and a later layout pass tries again.
                            if (!ChatUtils.isViewVisible(EtbChatView.this) || !isResumed()) return;
                            // Mark all messages as viewed
                            ChatDataStore.markChatViewedAsync(
                                    context, getHandler(), partyType, partyId);
                            // Cleared only after the request is issued, so a skipped pass does not
                            // lose the sync.
                            needsSync = false;
                        }
                        else if (pendingRefresh) {
                            // This branch runs only when no sync is pending; when the view is
                            // hidden or not resumed it clears the flag and rebinds every row so
                            // bindMessage drops the unread dividers.
                            if (!ChatUtils.isViewVisible(EtbChatView.this) || !isResumed()) {
                                pendingRefresh = false;
                                // Rebind the list to drop the unread markers
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                }, 400);
            }
        });

        initialized = true;
    }

    /**
     * Reads the nested bundle written by saveState and rebuilds the matching authoring widget.
     * pictureDir and fileDir come from setParty, so setParty should run before this.
     */
    public void restoreState(Bundle savedState) {
        if (savedState == null) return;
        Bundle state = savedState.getBundle("EtbChatViewState");
        if (state != null) {
            partyId = state.getLong("mPartyId");
            messageId = state.getLong("mWorkChatMsgId");
            contentType = state.getInt("mContentType");
            filesExpanded = state.getBoolean("mIsFilesExpanded");

            editText.setText(state.getString("mText"));

            // A saved draft that still reads as text is classed by the media stored for its ID:
            // pictures are checked first, then files.
            if (messageId > 0 && contentType == 0) {
                if (etbCamera.hasPictureFiles(pictureDir, messageId, context))
                    contentType = 2;
                else if (etbFiles.hasExternalFiles(fileDir, messageId, context))
                    contentType = 3;
            }

            // Voice first creates the recorder and then points it at the draft's recording;
            // pictures and files only rebuild their widget, which reuses the restored messageId.
            switch (contentType) {
                case 1:
                    showRecorder();
                    startRecorderPlayback();
                    break;
                case 2:
                    showCamera();
                    break;
                case 3:
                    showFiles();
                    break;
                default:
                    break;
            }
            // Shows the controls that match the restored contentType.
            updateLayout();
            requestLayout();
        }
    }

    /**
     * Cleanup runs only when called with true: all list playback stops, the authoring recorder is
     * reset and any draft row is deleted.
     */
    public void onVisibilityChanged(boolean visibility) {
        if (!visibility) return;
        // Stop playing any recordings
        stopAllRecorders();
        // Discard and reset the current recorder
        stopRecorder();
        // Discard an allocated draft message
        if (messageId > 0) {
            // resetInput(false) clears the text and widgets but leaves the keyboard alone.
            discardChatData();
            resetInput(false);
        }
    }

    public void saveState(Bundle savedState) {
        saveState(savedState, false);
    }

    /**
     * Keys in the nested bundle must match those read in restoreState; the draft ID is saved so
     * its media can be found again.
     */
    public void saveState(Bundle savedState, boolean saveForSelf) {
        Bundle state = new Bundle();
        state.putLong("mPartyId", partyId);
        state.putLong("mWorkChatMsgId", messageId);
        state.putInt("mContentType", contentType);
        state.putBoolean("mIsFilesExpanded", filesExpanded);
        state.putString("mText", editText.getText().toString());
        savedState.putBundle("EtbChatViewState", state);
    }

    /**
     * Handles results of the camera and file activities, forwarded here from the parent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The codes match those passed to camera.initPictures and files.bindFileSet; when the
        // widget no longer exists the show method rebuilds it, which also makes sure a draft ID
        // exists.
        switch (requestCode) {
            case 62102:
                if (camera == null) showCamera(); // Ensure camera is created
                camera.reload();
                // Switches to picture mode only once the reloaded camera holds a picture.
                if (contentType != 2 && camera.hasPictures()) {
                    contentType = 2;
                    updateLayout();
                }
                break;
            case 62103:
                if (files == null) showFiles(); // Ensure files view is created
                files.attachFromIntent(data);
                break;
            default:
                break;
        }
    }

    /**
     * Switches the chat to the party with the specified type and ID
     * @param type type of the party (job or group)
     * @param id party ID
     * @param kind party kind (if type is group and the kind is "group",
     *             chat looks and works as group chat, otherwise as 1-to-1 chat)
     * @param emailsOrMobile email or mobile of the chat partner
     */
    public void setParty(SchemaConstants.ListKind type, long id, int kind, String emailsOrMobile) {
        // Sets the party fields, media folders and account name that loading and sending depend
        // on. Example: a GROUP party whose kind is contactKindGroupOrdinal shows names; a GROUP
        // party of another kind is treated as 1-to-1 and hides them.
        partyType = type;
        partyId = id;
        partyKind = kind;
        partyLabel = emailsOrMobile;
        showNames = type == SchemaConstants.ListKind.JOB_ITEM || kind == SchemaConstants.contactKindGroupOrdinal;

        // The ordinal is compared with listKindJobItemOrdinal to choose the job item or chat
        // folders.
        setMediaDirs(partyType.ordinal());
        userEmail = SyncUtil.getSyncAccountName(context);
        updateLayout();
    }

    public void setPartyByOrdinal(int type, long id, int kind, String emailsOrMobile) {
        // Indexes ListKind.values(), so an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        setParty(SchemaConstants.ListKind.values()[type], id, kind, emailsOrMobile);
    }

    public void setPartyAndRefresh(SchemaConstants.ListKind type, long id, int kind, String emailsOrMobile) {
        setParty(type, id, kind, emailsOrMobile);
        refreshChat();
    }

    /**
     * Sets status of the child conversation to be editable or not
     * @param editable if true, items in the conversation are editable
     */
    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Reloads the messages and updates the authoring controls.
     */
    public void refreshChat() {

        // Nothing happens until setParty has found a sync account.
        if (userEmail == null) return;

        // Remove the messages from the notification, if the chat is not stopped
        if (!isStopped()) {
            // Alerts are cleared only while the activity is not stopped; isStopped counts any
            // context other than a BaseActivity as stopped, so such hosts never clear them here.
            boolean cleared = ChatDataStore.clearPendingAlerts(context, partyType, partyId);
            if (cleared) etbSyncNotifications.showPendingAlerts(context);
        }

        // Starts the background load and returns; the membership check below runs on the UI thread
        // before the list is filled.
        loadMessages();

        // The member test looks for this user's email as a whole entry of the stored dash-joined
        // members string.
        if (partyType == SchemaConstants.ListKind.GROUP && partyKind == SchemaConstants.contactKindGroupOrdinal) {
            // Determine if this user is a member of the group
            SQLiteDatabase db = JobQueries.getDatabase(context);
            // The group's member list is read as one stored string for this party ID.
            String members = JobQueries.queryStringById(db, "tbtChatGroups",
                    "tbcgMembers", partyId);
            boolean isMember = ChatUtils.containsEntry(userEmail, members);

            // Only true group chats toggle the authoring bar; other parties leave both views as
            // they are.
            findViewById(R.id.authoringContainer).setVisibility(isMember ? VISIBLE : GONE);
            findViewById(R.id.notInGroupMsg).setVisibility(!isMember ? VISIBLE : GONE);
        }
    }

    /**
     * Counts and returns the number of unviewed new messages for the given list party
     * @param type list type
     * @param id unique record ID of the parent job, group, etc
     */
    public int countUnviewed(int type, long id) {
        // Returns 0 while the user is looking at the chat, otherwise asks ChatUtils for the stored
        // count.
        if (ChatUtils.isViewVisible(this) && isResumed()) return 0;
        return ChatUtils.countUnviewedForParty(context, type, id);
    }

    /**
     * Gets the text from the input box
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Sets the text into the input box
     */
    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Clears the pending alerts of this chat party and returns the result
     */
    public boolean hasChatMessages() {
        // Returns the result of clearing the party's pending alerts, and clears them as it does
        // so.
        return ChatDataStore.clearPendingAlerts(context, partyType, partyId);
    }

    /* Callbacks */

    public interface ChatActionsListener {
        void onAction();
    }

    /**
     * Static, so one listener serves every chat view; it is called after each send click.
     */
    private static ChatActionsListener actionsListener;

    public static void setChatActionsListener(ChatActionsListener listener) {
        actionsListener = listener;
    }

    /* Input and send */

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // In media modes showMediaContainer already shows the send button, so caption edits
            // must not swap controls.
            if (contentType != 0) return;

            // Matches text going from empty to non-empty in one change. Example: typing "a" into
            // an empty box gives length 1, start 0, before 0, count 1, so the icons give way to
            // send; typing a second letter has start 1 and changes nothing.
            if (s.length() > 0 && start == 0 && before == 0 && s.length() == count) {
                AppUtils.swapViewsAnimated(iconsContainer, sendButton, null);
            }
            else if (s.length() == 0 && before > 0) {
                AppUtils.swapViewsAnimated(sendButton, iconsContainer, null);
            }
        }
    };

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The authoring recorder is reset and unbound before the content check.
            stopRecorder();

            // Only non-empty content is stored; refreshChat then reloads the list so the new row
            // shows.
            if (hasContent()) {
                sendMessage();
                refreshChat();
            }

            // The keyboard is hidden only after sending media; after a text message it stays up
            // for the next one.
            resetInput(contentType != 0);

            if (actionsListener != null) actionsListener.onAction();
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletes the draft row and its stored data, then clears the input and hides the
            // keyboard.
            stopRecorder();
            discardChatData();
            resetInput(true);
        }
    };

    /* Media */

    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Hide keyboard
            AppUtils.hideKeyboard(context, editText);

            // showCamera creates the widget and the draft ID before the picture is requested,
            // since pictures are stored under that ID.
            showCamera();
            camera.takePicture();
        }
    };

    com.belvemex.onthejob.view.OnTakePictureListener takePictureListener = new com.belvemex.onthejob.view.OnTakePictureListener() {
        @Override
        public void onBeforeTakePicture() {

        }
        @Override
        public void onPictureDeleted() {
            // Deleting the last picture makes onMediaResult delete the draft and return to text
            // mode.
            boolean hasPictures = camera.hasPictures();
            onMediaResult(hasPictures);
        }
    };

    View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Hide keyboard
            AppUtils.hideKeyboard(context, editText);

            // Creates the recorder and ensures a draft ID before the container opens.
            showRecorder();

            // INVISIBLE keeps the text box's space, so the bar does not change height while cancel
            // fades in.
            editText.setVisibility(INVISIBLE);
            cancelButton.setVisibility(VISIBLE);
            cancelButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));

            AppUtils.swapViewsAnimated(iconsContainer, sendButton, new Runnable() {
                @Override
                public void run() {
                }
            });

            // After the expand animation, the recorder is pointed at the draft's path and then
            // told to record; contentType becomes 1 only here, so until then the text watcher
            // still treats the bar as text mode.
            AppUtils.expandView(mediaContainer, new Runnable() {
                @Override
                public void run() {
                    startRecorderPlayback();
                    recorder.startRecordIfInitialized();
                    contentType = 1;
                }
            });
        }
    };

    com.belvemex.onthejob.view.etbRecorder.RecordListener recordListener = new com.belvemex.onthejob.view.etbRecorder.RecordListener() {
        @Override
        public void onRecordStarted() {

        }
        @Override
        public void onRecordStopped() {

        }
        @Override
        public void onSegmentDeleted() {
            // When a segment is deleted and the recorder is not recording, the draft is dropped
            // and the bar reset.
            onMediaResult(recorder.isRecording());
        }
    };

    View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Hide keyboard
            AppUtils.hideKeyboard(context, editText);

            // Set before showFiles so bindFileSet opens the file list expanded.
            filesExpanded = true;
            showFiles();
            files.refreshIfInitialized();
        }
    };

    com.belvemex.onthejob.view.etbFiles.FileAttachListener fileAttachListener = new com.belvemex.onthejob.view.etbFiles.FileAttachListener() {
        @Override
        public void onExpandedChanged(long rowId, boolean isExpanded) {
            // Ignores repeats of the current state; the files widget may not exist yet.
            if (filesExpanded == isExpanded) return;
            filesExpanded = isExpanded;
            if (files != null) files.setExpanded(isExpanded);
        }
        @Override
        public void onFilesUpdated() {
            if (files != null) {
                files.refresh();
                // The first attached file switches the bar into file mode.
                if (contentType != 3 && files.hasFiles()) {
                    contentType = 3;
                    updateLayout();
                }
            }
        }
        @Override
        public boolean canAttachFiles() {
            onMediaResult(files.hasFiles());
            return true;
        }
        @Override public void onAttachRequested() { }
    };

    ContextMenu2.ActionListener menuListener = new ContextMenu2.ActionListener() {
        @Override
        public void onItemSelected(Context context,
               int action, long firstId, long secondId, long thirdId, String data) {
            // Hands the chosen action to onMenuItemSelected; the menu's context argument is not
            // used.
            onMenuItemSelected(action, firstId, secondId, thirdId, data);
        }
    };

    /**
     * Job item parties use the job item folders; every other party kind uses the chat folders.
     */
    private void setMediaDirs(int type) {
        if (type == SchemaConstants.listKindJobItemOrdinal) {
            voiceDir = ChatDataStore.jobItemsVoiceDir;
            pictureDir = ChatDataStore.jobItemsPictureDir;
            fileDir = ChatDataStore.jobItemsFileDir;
        }
        else {
            voiceDir = ChatDataStore.chatVoiceDir;
            pictureDir = ChatDataStore.chatPictureDir;
            fileDir = ChatDataStore.chatFileDir;
        }
    }

    /**
     * Maps contentType to visible controls: 2 keeps the text box as a caption field, 1 and 3 hide
     * it behind the media, and 0 picks icons or send from the current text as the watcher does.
     * Other values change nothing.
     */
    private void updateLayout() {
        switch (contentType) {
            case 2:
                showMediaContainer();
                editText.setHint("Set caption");
                break;
            case 1:
            case 3:
                showMediaContainer();
                editText.setVisibility(INVISIBLE);
                break;
            case 0:
                editText.setVisibility(VISIBLE);
                mediaContainer.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                if (editText.getText().length() > 0) {
                    iconsContainer.setVisibility(GONE);
                    sendButton.setVisibility(VISIBLE);
                }
                else {
                    iconsContainer.setVisibility(VISIBLE);
                    sendButton.setVisibility(GONE);
                }
                editText.setHint("Type a message");
                break;
        }
    }

    /**
     * Every media mode shows send and cancel and hides the media icons.
     */
    private void showMediaContainer() {
        mediaContainer.setVisibility(VISIBLE);
        cancelButton.setVisibility(VISIBLE);
        iconsContainer.setVisibility(GONE);
        sendButton.setVisibility(VISIBLE);
    }

    /**
     * Returns the bar to empty text mode. messageId is zeroed without deleting the row, so callers
     * that abandon a draft call discardChatData first.
     */
    private void resetInput(boolean hideKeyboard) {

        // The text is cleared while contentType still holds the old mode, so after media the
        // watcher ignores it; updateLayout then picks icons or send from the empty text.
        setText(null);
        mediaContainer.removeAllViews();
        camera = null;
        messageId = 0;
        contentType = 0;
        updateLayout();

        if (hideKeyboard) AppUtils.hideKeyboard(context, editText);
    }

    /**
     * Decides whether send stores anything. Example: text of three spaces trims to length 0, so
     * nothing is sent and the input is only reset.
     */
    private boolean hasContent() {
        switch (contentType) {
            case 0: {
                String text = getText();
                return (text != null && text.trim().length() > 0);
            }
            case 1:
                return recorder != null && recorder.isRecording();
            case 2:
                return camera != null && camera.hasPictures();
            case 3:
                return files != null && files.hasFiles();
            default:
                return false;
        }
    }

    /* Load and display data */

    /**
     * Loads the messages in the background and applies them to the adapter
     */
    public void loadMessages() {
        // The task runs on the shared thread pool, so the query stays off the UI thread.
        new LoadMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only for a BaseActivity in POST_RESUMED; any other context counts as not resumed.
     */
    private boolean isResumed() {
        return (context instanceof BaseActivity) ?
                (
                    ((BaseActivity) context).lifecycleState ==
                        BaseActivity.LifecycleState.POST_RESUMED
                ) : false;
    }

    /**
     * Any context that is not a BaseActivity counts as stopped.
     */
    private boolean isStopped() {
        return (context instanceof BaseActivity) ?
                (
                    ((BaseActivity) context).lifecycleState ==
                            BaseActivity.LifecycleState.STOPPED
                ) : true;
    }

    /**
     * Binds each cursor row to one item view; bindMessage also reads the row before it to group
     * messages and place dividers.
     */
    public class MessageAdapter extends CursorRecyclerAdapter {

        public class MessageViewHolder extends RecyclerView.ViewHolder {

            public View root;
            public LinearLayout unreadDivider;
            public TextView unreadText;
            public LinearLayout dateDivider;
            public TextView dateText;

            public LinearLayout msgContainer;
            public TextView nameText;
            public View nameDivider;

            public FrameLayout mediaContainer;
            public View mediaWaiting;
            public View mediaWaitingPicture;
            public TextView messageText;
            public TextView timeText;
            public ImageView statusIcon;

            public MessageViewHolder(View view) {
                super(view);
                root = view;

                unreadDivider = (LinearLayout) root.findViewById(R.id.unreadDivider);
                unreadText = (TextView) root.findViewById(R.id.unread);
                dateDivider = (LinearLayout) root.findViewById(R.id.dateDivider);
                dateText = (TextView) root.findViewById(R.id.date);

                msgContainer = (LinearLayout) root.findViewById(R.id.msgContainer);
                nameText = (TextView) root.findViewById(R.id.name);
                nameDivider = root.findViewById(R.id.nameDivider);

                mediaContainer = (FrameLayout) root.findViewById(R.id.mediaContainer);
                mediaWaiting = root.findViewById(R.id.mediaWaiting);
                mediaWaitingPicture = root.findViewById(R.id.mediaWaitingPicture);

                messageText = (TextView) root.findViewById(R.id.text);
                timeText = (TextView) root.findViewById(R.id.time);
                statusIcon = (ImageView) root.findViewById(R.id.statusIcon);
            }
        }

        int width;
        /**
         * 60 dp margin on the far side of a non-system bubble, set in the constructor.
         */
        int indent;
        int blueColor;

        ColorStateList accentTint;
        ColorStateList greyTint;
        ColorStateList blueTint;

        /**
         * Stays -1 until the first item is inflated, then holds the layout's default top padding
         * so bindMessage can restore it after zeroing.
         */
        int topPadding = -1;

        public MessageAdapter(Cursor cursor) {
            super(cursor);
            indent = AppUtils.dpToPx(EtbChatView.this.context, 60);
            blueColor = ContextCompat.getColor(context, R.color.etbColorBlue);

            // Each tint list has one empty state set, which matches every state, so it acts as a
            // single colour.
            accentTint = new ColorStateList(new int[][] { new int[0] },
                    new int[]{ContextCompat.getColor(context, R.color.etbColorAccent100)});
            greyTint = new ColorStateList(new int[][] { new int[0] },
                    new int[]{ContextCompat.getColor(context, R.color.etbColorBlueGrey50)});
            blueTint = new ColorStateList(new int[][] { new int[0] },
                    new int[]{ContextCompat.getColor(context, R.color.etbColorBlue200)});
        }

        @Override
        protected void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
            bindMessage((MessageViewHolder) holder, position, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public MessageViewHolder newViewHolder(ViewGroup parent, int viewType) {

            width = parent.getWidth();

            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.etb_chat_view_item, parent, false);

            // Only the first inflated item sets this, since all items share one layout.
            if (topPadding < 0) topPadding = root.getPaddingTop();

            return new MessageViewHolder(root);
        }

        protected void bindMessage(MessageViewHolder holder, int position, Cursor cursor) {

            // getColumnIndexOrThrow makes a cursor without an _id column fail here.
            long id = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

            // The root is tagged with the message ID of the row it shows.
            holder.root.setTag(R.id.id, id);

            // Extract message properties
            String creator = cursor.getString(cursor.getColumnIndex("tbcmCreatorEmail"));
            // A row counts as received when its creator differs from this account, including a
            // null creator.
            boolean isReceived = !userEmail.equals(creator);
            String creatorName = cursor.getString(cursor.getColumnIndex("tbcnAndroidDisplayName"));
            // Falls back to a contact lookup by email when the join gave no display name.
            if (creatorName == null) creatorName = ChatUtils.lookupContactNameByEmail(context, creator);

            int partyType = cursor.getInt(cursor.getColumnIndex("tbcmPartyType"));
            int messageType = cursor.getInt(cursor.getColumnIndex("tbcmMessageType"));
            // Any non-zero message type is drawn as a centred system message.
            boolean isSystem = messageType != 0;
            int contentType = cursor.getInt(cursor.getColumnIndex("tbcmContentType"));
            boolean isViewed = cursor.getInt(
                    cursor.getColumnIndexOrThrow("tbcmViewed")) != 0;
            String actOnEmail = cursor.getString(cursor.getColumnIndex("tbcmActOnEmail"));
            String text = cursor.getString(cursor.getColumnIndex("tbcmText"));
            long timeMillis = cursor.getLong(cursor.getColumnIndex("tbcmTime"));
            String dayLabel = (String) ChatUtils.formatDateLabel(context, timeMillis);
            String timeLabel = (String) ChatUtils.formatDateTime(context, timeMillis);
            // The summary, 0 to 3, picks the status icon below.
            int statusSummary = ChatMsgStatusModel.StatusSummary.statusOf(
                    cursor.getString(cursor.getColumnIndex("tbcmStatus")));

            // These defaults hold for the first row, which has no previous row: the day divider
            // and bubble are shown and the unread divider depends only on this row.
            boolean showUnreadDivider = pendingRefresh & isReceived & !isViewed;
            boolean showTimeStamp = !isReceived;
            boolean showName = isReceived && !isSystem;
            boolean showDayDivider = true;
            boolean showBubble = true;

            // If there is a previous message, examine it for grouping properties, before jumping back
            if (cursor.moveToPrevious()) {

                String prevCreator = cursor.getString(cursor.getColumnIndex("tbcmCreatorEmail"));
                boolean prevIsReceived = !userEmail.equals(prevCreator);
                boolean prevIsSystem = cursor.getInt(cursor.getColumnIndex("tbcmMessageType")) != 0;
                boolean prevIsViewed = cursor.getInt(
                        cursor.getColumnIndexOrThrow("tbcmViewed")) != 0;
                long prevTimeMillis = cursor.getLong(cursor.getColumnIndex("tbcmTime"));
                String prevDayLabel = (String)
                        ChatUtils.formatDateLabel(context, prevTimeMillis);
                String prevTimeLabel = (String) ChatUtils.formatDateTime(context, prevTimeMillis);

                // Message is grouped with the previous one, if both have the same direction and kind
                boolean grouped = (prevIsReceived == isReceived) && (prevIsSystem == isSystem);

                // The unread divider marks only the boundary where a viewed row is followed by an
                // unviewed received one.
                showUnreadDivider = pendingRefresh & isReceived && !isViewed && prevIsViewed;
                showDayDivider = !TextUtils.equals(prevDayLabel, dayLabel);
                // A name appears at the start of a received run or when the sender changes inside
                // it.
                showName = isReceived && !isSystem && (!grouped || !TextUtils.equals(creator, prevCreator));
                // Only grouped received messages can hide the time. Example: two received messages
                // both formatted as the same time show it on the first only; sent messages show
                // every time.
                showTimeStamp = !(isReceived && grouped && TextUtils.equals(prevTimeLabel, timeLabel));
                // The full bubble background starts a visual run; other rows use the continuation
                // drawable.
                showBubble = showUnreadDivider || showDayDivider || showName || !grouped;

                cursor.moveToNext();
            }

            ((LinearLayout) holder.root).setGravity(isReceived ? Gravity.LEFT : Gravity.RIGHT);

            // -- Background and alignment --

            // Reset to defaults, since recycled views keep their previous styling
            holder.msgContainer.setBackgroundDrawable(
                    ResourcesCompat.getDrawable(context.getResources(),
                            isSystem ? R.drawable.shape_frame_chat_sys_msg :
                            !isReceived ?
                                    (showBubble ? R.drawable.message_sent : R.drawable.message_sent_next) :
                                    (showBubble ? R.drawable.message_received : R.drawable.message_received_next),
                        null).mutate());

            // Recycled views keep earlier margins and gravity, so they are reset before this row's
            // style is applied.
            LinearLayout.LayoutParams containerLp =
                    (LinearLayout.LayoutParams) holder.msgContainer.getLayoutParams();

            containerLp.setMargins(0, containerLp.topMargin, 0, containerLp.bottomMargin);
            containerLp.gravity = Gravity.NO_GRAVITY;
            holder.msgContainer.setGravity(Gravity.NO_GRAVITY);

            // Restores the default top padding that a grouped row may have set to 0.
            holder.root.setPadding(holder.root.getPaddingLeft(), topPadding, holder.root.getPaddingRight(),
                    holder.root.getPaddingBottom());

            // User messages get the grey or accent tint (API 21 and up), the indent on the far
            // side, and zero top padding when neither name nor time is shown, so grouped rows sit
            // tight.
            if (!isSystem) {
                if (Build.VERSION.SDK_INT >= 21) {
                    holder.msgContainer.setBackgroundTintList(isReceived ? greyTint : accentTint);
                }
                // Example: a received message gets left margin 0 and right margin indent; a sent
                // one the reverse.
                containerLp.setMargins(isReceived ? 0 : indent, containerLp.topMargin, isReceived ? indent : 0, containerLp.bottomMargin);
                containerLp.gravity = isReceived ? Gravity.LEFT : Gravity.RIGHT;
                holder.root.setPadding(holder.root.getPaddingLeft(),
                        (!showName && !showTimeStamp) ? 0 : topPadding, holder.root.getPaddingRight(),
                        holder.root.getPaddingBottom());
            }
            else {
                if (Build.VERSION.SDK_INT >= 21) {
                    holder.msgContainer.setBackgroundTintList(blueTint);
                }
                // System messages are centred with no indent.
                containerLp.gravity = Gravity.CENTER_HORIZONTAL;
            }

            // -- Unread divider and day divider --

            // Set or hide unread divider
            if (showUnreadDivider) {
                // Example: unreadCount 1 gives "1 UNREAD MESSAGE" and 3 gives "3 UNREAD MESSAGES".
                String unreadText = unreadCount + " UNREAD MESSAGE" + (unreadCount == 1 ? "" : "S");
                holder.unreadText.setText(unreadText);
                holder.unreadDivider.setVisibility(View.VISIBLE);
            } else {
                holder.unreadDivider.setVisibility(View.GONE);
            }

            // Set or hide day divider
            if (showDayDivider) {
                holder.dateText.setText(dayLabel);
                holder.dateDivider.setVisibility(View.VISIBLE);
            } else {
                holder.dateDivider.setVisibility(View.GONE);
            }

            // -- Name section --

            // Set or hide received name
            if (showNames && showName && creatorName != null && creatorName.trim().length() > 0) {
                // Names need showNames, a received non-system run start, and a non-blank name.
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameDivider.setVisibility(View.VISIBLE);
                holder.nameText.setText(creatorName);
            } else {
                holder.nameText.setVisibility(View.GONE);
                holder.nameDivider.setVisibility(View.GONE);
            }

            // Release any recorder when rebinding a recycled view
            if (holder.mediaContainer.getChildCount() > 0 &&
                    holder.mediaContainer.getChildAt(0) instanceof etbRecorder) {
                // A recycled view may still hold a voice view; it is unbound and removed from the
                // list so stopAllRecorders no longer reaches it.
                etbRecorder recorder = (etbRecorder) holder.mediaContainer.getChildAt(0);
                recorder.unbindRecorder();
                recorders.remove(recorder);
            }

            // -- Media section --

            // Show or hide content container
            holder.mediaContainer.setVisibility(
                    (contentType != 0) ? View.VISIBLE : View.GONE);
            // Old media views are dropped before a new one is created for this row.
            holder.mediaContainer.removeAllViews();

            // Reset waiting backgrounds
            holder.mediaWaiting.setVisibility(View.GONE);
            // Both waiting backgrounds start hidden and each media case turns on its own.
            holder.mediaWaitingPicture.setVisibility(View.GONE);

            // Create embedded content views
            switch (contentType) {
                case 1: {

                    // A new voice view is made on every bind, using the folder of the row's own
                    // party type; starting playback resets every recorder kept in the list.
                    etbRecorder voiceView = new etbRecorder(context, true);
                    String path = (partyType == SchemaConstants.listKindJobItemOrdinal) ?
                            ChatDataStore.jobItemsVoiceDir : ChatDataStore.chatVoiceDir;
                    voiceView.setRecordingPathAndState(path, id, false, true);
                    voiceView.setItemActionsView(holder.msgContainer);
                    voiceView.setOnPlayListener(new com.belvemex.onthejob.view.etbRecorder.PlayListener() {
                        @Override
                        public void onPlay() {
                            resetAllRecorders();
                        }
                    });

                    holder.mediaContainer.addView(voiceView);
                    recorders.add(voiceView);
                    // The waiting background shows while no recording is stored for this message
                    // ID.
                    boolean isLoading = !etbRecorder.hasFilesFor(path, id, context);
                    holder.mediaWaiting.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    break;
                }
                case 2: {

                    etbCamera pictureView = new etbCamera(context, true, 200, false);
                    String filePath = (partyType == SchemaConstants.listKindJobItemOrdinal) ?
                            ChatDataStore.jobItemsPictureDir : ChatDataStore.chatPictureDir;
                    // loadPictures reports whether the pictures loaded; until they do, both
                    // waiting backgrounds show.
                    boolean loaded = pictureView.loadPictures(filePath, id, thumbCache, true, true);
                    pictureView.setItemActionsView(holder.msgContainer);

                    holder.mediaContainer.addView(pictureView);
                    holder.mediaWaiting.setVisibility(loaded ? View.GONE : View.VISIBLE);
                    holder.mediaWaitingPicture.setVisibility(loaded ? View.GONE : View.VISIBLE);
                    break;
                }
                case 3: {

                    etbFiles filesView = new etbFiles(context);
                    filesView.setItemActionsView(holder.msgContainer);
                    String filesPath = (partyType == SchemaConstants.listKindJobItemOrdinal) ?
                            ChatDataStore.jobItemsFileDir : ChatDataStore.chatFileDir;
                    // Files are bound by folder, table and message ID; the waiting background
                    // shows while no external files exist for the ID.
                    filesView.bindWithFlags(
                            filesPath, "tbtChatMessages", id,
                            true,
                            true);
                    holder.mediaContainer.addView(filesView);
                    boolean hasFiles = etbFiles.hasExternalFiles(filesPath, id, context);
                    holder.mediaWaiting.setVisibility(hasFiles ? View.GONE : View.VISIBLE);
                    break;
                }
            }

            // Set or hide message text
            String displayText = ChatUtils.formatChatMessageText(context, userEmail,
                    messageType, creator, creatorName, text, actOnEmail, false);
            // Rows whose formatted text is empty, such as media without a caption, hide the text
            // view.
            if (TextUtils.isEmpty(displayText)) {
                holder.messageText.setVisibility(View.GONE);
            } else {
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText(displayText);
            }

            // Set or hide time stamp
            if (showTimeStamp) {
                holder.timeText.setText(timeLabel);
                holder.timeText.setVisibility(View.VISIBLE);
            }
            else {
                holder.timeText.setVisibility(View.GONE);
            }

            // Received rows hide the status icon; a status of 0 keeps its space; 1 shows one tick,
            // 2 two ticks, and 3 two ticks tinted blue.
            if (isReceived) {
                holder.statusIcon.setVisibility(View.GONE);
            }
            else if (statusSummary == 0) {
                holder.statusIcon.setVisibility(View.INVISIBLE);
            }
            else {
                holder.statusIcon.setVisibility(View.VISIBLE);

                if (statusSummary == 1) {
                    holder.statusIcon.setImageResource(R.drawable.ic_done_grey600_18dp);
                }
                else if (statusSummary == 2) {
                    holder.statusIcon.setImageResource(R.drawable.ic_done_all_grey600_18dp);
                }
                else if (statusSummary == 3) {
                    Drawable icon = ResourcesCompat.getDrawable(context.getResources(),
                            R.drawable.ic_done_all_grey600_18dp, null);
                    // mutate gives this drawable its own state, so the blue filter does not spread
                    // to other users of the same resource.
                    icon.mutate().setColorFilter(blueColor, PorterDuff.Mode.SRC_ATOP);
                    holder.statusIcon.setImageDrawable(icon);
                }
            }

            // The tags carry what the long-click handler needs; system messages get no menu.
            if (!isSystem) {
                holder.msgContainer.setTag(R.id.id, id);
                holder.msgContainer.setTag(R.id.party_type, partyType);
                holder.msgContainer.setTag(R.id.text, text); // used to copy the text
                holder.msgContainer.setTag(R.id.is_received, isReceived);
                holder.msgContainer.setOnLongClickListener(longClickListener);
            }
            else {
                holder.msgContainer.setOnLongClickListener(null);
                holder.msgContainer.setLongClickable(false);
            }
        }

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Reads back the tags set in bindMessage for this message.
                long id = (Long) view.getTag(R.id.id);
                int partyType = (Integer) view.getTag(R.id.party_type);
                String text = (String) view.getTag(R.id.text);
                boolean isReceived = (Boolean) view.getTag(R.id.is_received);

                showMessageMenu(id, partyType, text, isReceived);

                return true;
            }
        };
    }

    /**
     * Action codes given to ContextMenu2 and matched in onMenuItemSelected.
     */
    private static final int MSG_ACTION_DELETE = 10003;
    private static final int MSG_ACTION_INFO = 10001;
    private static final int MSG_ACTION_COPY = 10002;

    /**
     * Builds the message menu: info only for own messages, copy only for non-blank text, and
     * delete for all; the item with ID 0, an empty label and icon -1 sits before delete. The party
     * type travels as the second ID.
     */
    private void showMessageMenu(long id, int type, String text, boolean isReceived) {

        ContextMenu2 dialog = new ContextMenu2(context, menuListener);

        dialog.setTitle("Message");
        dialog.setFirstId(id);
        dialog.setSecondId(type);

        if (!isReceived)
            dialog.addItem(MSG_ACTION_INFO, 0, "Message info", R.drawable.information);
        if (text != null && text.trim().length() > 0) {
            dialog.setActionData(text);
            dialog.addItem(MSG_ACTION_COPY, 0, "Copy text", R.drawable.comment_white);
        }
        dialog.addItem(0, 0, "", -1);
        dialog.addItem(MSG_ACTION_DELETE, 0, "Delete message", R.drawable.comment_delete);

        dialog.show();

    }

    /**
     * Returns true for the three message actions and false for any other code.
     */
    public boolean onMenuItemSelected(int action, long firstId, long secondId, long thirdId, String data) {

        switch (action) {
            case MSG_ACTION_INFO: {
                Intent intent = new Intent(context, EtbChatMsgInfo.class);
                // The info screen receives the message ID under this extra key.
                intent.putExtra("etb_extra_chat_message_id", firstId);
                context.startActivity(intent);
                return true;
            }
            case MSG_ACTION_COPY: {
                // Copy text
                ClipboardManager cm = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                // data is the text set with setActionData, copied as plain text without a label.
                cm.setPrimaryClip(ClipData.newPlainText(null, data));
                return true;
            }
            case MSG_ACTION_DELETE: {
                // Delete message
                int type = (int) secondId;
                // Job item messages can only be deleted while the chat is editable; otherwise a
                // toast shows and nothing changes.
                if (type == SchemaConstants.listKindJobItemOrdinal && !editable) {
                    AppUtils.showNoChangesToast(context);
                } else {
                    ChatDataStore.deleteChatData(context, type, firstId, true);
                    refreshChat();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the messages cursor and applies it to the adapter
     */
    private class LoadMessagesTask extends AsyncTask {

        /**
         * Filled by queryMessages on the background thread and read by applyMessages on the UI
         * thread.
         */
        boolean hadItems;
        boolean wasResumed;
        int prevCount;
        private int firstUnreadPos;
        private boolean tailFromSelf;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sampled on the UI thread before the query starts; applyMessages uses it for
            // scrolling and the chime.
            wasResumed = isResumed();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            return queryMessages(objects);
        }

        protected Cursor queryMessages(Object... objects) {
            // Reload cursor content based on current data

            SQLiteDatabase db = JobQueries.getDatabase(context);
            // Only active rows of the current party are listed, so inactive drafts stay out of the
            // list.
            String selection = "tbcmActive = 1 AND tbcmPartyType = " + partyType.ordinal()
                    + " AND tbcmPartyId = " + partyId;
            // The joins add the creator's display name from contacts; ORDER BY _id lists messages
            // oldest first.
            Cursor cursor = db.rawQuery(
                    "SELECT tbtChatMessages.*, tbcnAndroidDisplayName FROM tbtChatMessages " +
                            "LEFT JOIN tbvMySyncContactSetupRecords           ON " +
                            "tbssContactEmail = tbcmCreatorEmail AND tbssActive = 1 " +
                            "LEFT JOIN tbtContacts ON tbtContacts._id = tbssContactId " +
                            "WHERE " + selection + " ORDER BY _id",
                    null);

            // Query current adapter state
            hadItems = adapter != null && adapter.getCursor() != null;
            // The old row count separates new rows from rows already shown.
            prevCount = hadItems ? adapter.getCursor().getCount() : 0;
            tailFromSelf = true;
            firstUnreadPos = 0;
            // Get column indexes
            int idxViewed = cursor.getColumnIndexOrThrow("tbcmViewed");
            int idxCreator = cursor.getColumnIndexOrThrow("tbcmCreatorEmail");

            // Count the unviewed messages and check whether the new ones are all from self
            int unviewedCount = 0;
            boolean wasViewed = false;
            // Example: viewed flags 1, 1, 0, 0 give unviewedCount 2 and firstUnreadPos 1, the
            // viewed row just before the first unviewed one.
            while (cursor.moveToNext()) {
                if (cursor.getInt(idxViewed) == 0) {
                    unviewedCount++;
                    if (wasViewed && firstUnreadPos == 0) { // position before the first unviewed one
                        firstUnreadPos = cursor.getPosition() - 1;
                    }
                    wasViewed = false;
                }
                else {
                    wasViewed = true;
                }
                // tailFromSelf stays true only while every row past the old count was written by
                // this account; once false it stays false, and with no new rows it stays true.
                if (tailFromSelf && cursor.getPosition() >= prevCount) {
                    tailFromSelf = userEmail.equals(cursor.getString(idxCreator));
                }
            }
            // With nothing unviewed the target is the last row, or -1 for an empty result.
            if (unviewedCount == 0) firstUnreadPos = cursor.getCount() - 1;

            // Sync if there exist any messages that weren't viewed
            needsSync = unviewedCount > 0;
            // Read by bindMessage for the unread divider text.
            unreadCount = unviewedCount;

            return cursor;
        }

        protected void applyMessages(Cursor cursor) {

            try {

                // A finishing activity gets no new cursor; it is closed here instead.
                if (context instanceof Activity && (((Activity) context).isFinishing())) {
                    if (cursor != null) cursor.close();
                    return;
                }

                // Check whether the list was scrolled to the end before the change
                int lastViewablePos = layoutManager.findLastVisibleItemPosition();
                // Compares the last visible row with the end of the old list.
                boolean wasScrolledToEnd = lastViewablePos == prevCount - 1;
                boolean hasNewMsgs = cursor.getCount() > prevCount;
                boolean isViewable = ChatUtils.isViewVisible(EtbChatView.this);

                // Calculate scroll position
                int scrollTo = 0;
                // First load scrolls to just before the first unread row and keeps unread markers;
                // own new messages jump to the end and clear them; other new messages jump to the
                // end only when the list was already there.
                if (!hadItems) {
                    scrollTo = firstUnreadPos;
                    pendingRefresh = true;
                } else if (hasNewMsgs && tailFromSelf) {
                    scrollTo = cursor.getCount() - 1;
                    pendingRefresh = false;
                }
                else if (hasNewMsgs && wasScrolledToEnd) {
                    scrollTo = cursor.getCount() - 1;
                    pendingRefresh = !isViewable || !wasResumed;
                }
                else {
                    // Markers stay while the chat is hidden, not resumed or not scrolled to the
                    // end.
                    pendingRefresh = !isViewable || !wasResumed || !wasScrolledToEnd;
                }

                adapter.changeCursor(cursor);

                // A target of 0 or out of range skips scrolling; otherwise the list scrolls now
                // and again after 100 ms, leaving a 30 dp offset.
                if (scrollTo > 0 && scrollTo < cursor.getCount()) {
                    // Scroll now and once more after a short delay
                    final int finalScrollTo = scrollTo;
                    final int scrollOffset = AppUtils.dpToPx(context, 30);
                    Runnable scrollRunnable = new Runnable() {
                        @Override public void run() {
                            layoutManager.scrollToPositionWithOffset(finalScrollTo, scrollOffset);
                        }
                    };
                    scrollRunnable.run();
                    postDelayed(scrollRunnable, 100);
                }

                // For incoming item (from other), play a chime
                if (this.hadItems && hasNewMsgs && !tailFromSelf && wasResumed) {
                    AssetFileDescriptor afd = context.getAssets()
                            .openFd("you-wouldnt-believe.mp3");
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Each player releases itself when the sound ends.
                            mp.release();
                        }
                    });
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }

            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with the cursor from doInBackground.
            applyMessages((Cursor) result);
        }
    }

    /**
     * Stores the composed message for the current party and starts sending it through sync.
     */
    private void sendMessage() {

        SQLiteDatabase db = JobQueries.getDatabase(context);

        // Check if this is the first message to start with
        if (partyId <= 0) {
            ArrayList<String> selected = new ArrayList<>();
            selected.add(userEmail);

            // Create a chat party item if one doesn't exist
            ArrayList<String> emails = new ArrayList<>(selected);
            emails.add(partyLabel);
            partyId = ChatDataStore.createChatGroupWithUuid(context, SchemaConstants.contactKindContactOrdinal,
                    null, emails, selected, userEmail, partyLabel);
        }

        if (partyId > 0) {
            // Add this message
            ContentValues values = new ContentValues();
            values.put("tbcmPartyType", partyType.ordinal());
            values.put("tbcmPartyId", partyId);
            values.put("tbcmMessageType", 0);
            values.put("tbcmContentType", contentType);
            values.put("tbcmCreatorEmail", userEmail);
            values.put("tbcmText", getText());
            values.put("tbcmTime", System.currentTimeMillis());
            // Own messages are saved as viewed, so they never count as unread.
            values.put("tbcmViewed", 1);
            values.put("tbcmAlertState", 3);

            // If this message was previously already in the database, just set it to active
            if (messageId > 0) {
                values.put("tbcmActive", 1);
                String selection = "_id = " + messageId;
                SyncDatabase.updateSynced(context, db, "tbtChatMessages",
                        values, selection, null, true, false, false);
            }
            // Otherwise insert a new message
            else {
                String listId = null;
                SyncDatabase.insertSynced(context, db, "tbtChatMessages", listId,
                        values, true, false, false);
            }

            // Initiate sync action for sending this chat message
            etbSyncService.startSyncAction(context, "etb_extra_sync_action_chat_send");
        }
    }

    private void discardChatData() {
        // Deletes only when a draft exists; callers reset messageId afterwards through resetInput.
        if (messageId > 0)
            ChatDataStore.deleteChatData(context, partyType.ordinal(), messageId, false);
    }

    /**
     * Inserts an inactive row for the party and account and returns its row ID; the list query
     * skips it until sendMessage activates it.
     */
    private long createDraftMessage() {

        SQLiteDatabase db = JobQueries.getDatabase(context);

        ContentValues values = new ContentValues();
        values.put("tbcmPartyType", partyType.ordinal());
        values.put("tbcmPartyId", partyId);
        values.put("tbcmCreatorEmail", userEmail);
        values.put("tbcmActive", 0);

        String listId = null;
        return SyncDatabase.insertSynced(context, db, "tbtChatMessages",
                listId, values, false, false, false);
    }

    /**
     * A new camera widget replaces the container's content; the draft ID must exist before
     * initPictures, since pictures are stored under it, and 62102 comes back through
     * onActivityResult.
     */
    private void showCamera() {
        camera = new etbCamera(context, false, 200);
        camera.setOnTakePictureListener(takePictureListener);
        mediaContainer.removeAllViews();
        mediaContainer.addView(camera);
        ensureMessageId();
        camera.initPictures(pictureDir, messageId, thumbCache, true, 62102);
        camera.setConfirmItemDelete(false);
    }

    private void showRecorder() {
        // The recording path is set later by startRecorderPlayback, once messageId is known.
        recorder = new etbRecorder(context, false);
        recorder.setOnRecordListener(recordListener);
        recorder.setConfirmItemDelete(false);
        mediaContainer.removeAllViews();
        mediaContainer.addView(recorder);
        ensureMessageId();
    }

    private void startRecorderPlayback() {
        // Needs a recorder from showRecorder and the draft ID.
        recorder.setRecordingPath(voiceDir, messageId, true);
    }

    private void stopRecorder() {
        // Safe before any recorder exists.
        if (recorder != null) {
            recorder.resetRecording();
            recorder.unbindRecorder();
        }
    }

    private void stopAllRecorders() {
        for (etbRecorder recorder : recorders) {
            recorder.resetRecording();
            recorder.unbindRecorder();
        }
    }

    /**
     * Resets playback state of every list recorder but keeps them bound.
     */
    private void resetAllRecorders() {
        for (etbRecorder recorder : recorders) {
            recorder.resetRecording();
        }
    }

    private void showFiles() {
        files = new etbFiles(context);
        files.setOnAttachFileListener(fileAttachListener);
        mediaContainer.removeAllViews();
        mediaContainer.addView(files);
        ensureMessageId();
        SQLiteDatabase db = JobQueries.getDatabase(context);

        // Only GROUP parties look up the group's UUID; other parties pass null.
        String groupUuid = partyType == SchemaConstants.ListKind.GROUP ?
                JobQueries.queryString(db, "tbtChatGroups",
                        "tbcgUuid",
                        "_id=" + partyId) : null;
        // 62103 is the request code that onActivityResult routes to attachFromIntent.
        files.bindFileSet(fileDir, "tbtChatMessages",
                "" + partyType.ordinal(), messageId, groupUuid,
                filesExpanded, false,
                62103);
        files.setConfirmItemDelete(false);
    }

    /**
     * Creates an inactive draft message, if no message ID is assigned yet
     */
    private void ensureMessageId() {
        // Creates the draft only once per composition; resetInput sets messageId back to 0.
        if (messageId <= 0) {
            messageId = createDraftMessage();
        }
    }

    private void onMediaResult(boolean hasItems) {
        // When no media item remains, the draft row is deleted and the bar returns to text mode.
        if (!hasItems) {
            discardChatData();
            resetInput(true);
        }
    }

}
