/*
 * Runs the reading screen. It plays a book's single audio track one sentence at a time and shows
 * the text as either one sentence in a WebView or the whole book in two scrolling SyEditText
 * panes. onCreate wires every button, restores state from the "MainActivity" preferences and
 * builds the full-text spannables. onPostCreate starts preparing the MediaPlayer, and onPrepared
 * draws the first sentence. Sentence bounds come from the shared GlobalBook cursor: each move goes
 * through gotoSentence, then showContent, which sets mAudioBeginTime/mAudioEndTime, and only then
 * seekTo. While audio plays, PlayerHandler polls every 50 ms and, at each sentence end, chooses to
 * pause, replay, jump or stop.
 */
package tw.com.renberio.mebookgeneric;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;
import tw.com.ralvotra.utility.SyTextSegment;
import tw.com.ralvotra.utility.SydWrapper;
import tw.com.ralvotra.utility.Util;

public class MainActivity extends AppCompatActivity implements SyEditText.ClickTextSegment {

    /**
     * Log tag; the only logging in this class is the trace in showContent.
     */
    private final static String TAG = "MainActivity";
    /**
     * Intent extra holding the sentence to open. A value of -1 means resume from
     * LAST_SENTENCE_KEY, and a missing extra opens sentence 0.
     */
    static final String SENTENCE_INDEX = "SentenceIndex";
    /**
     * Intent extra that switches on the limited mode, which caps navigation and duration. The same
     * key forwards the flag to SearchActivity.
     */
    static final String LITE_KEY = "LiteKey";
    /**
     * Preferences counter, raised once per onCreate, that decides when an interstitial is loaded.
     */
    static final String INTERSTITIAL_AD_COUNTER = "IntersititialCount";

    /**
     * The keys below live in the private "MainActivity" preferences file, not in the default
     * preferences that the settings screen writes.
     */
    private static final String FULLTEXT_KEY = "IsFullText";
    private static final String FONT_INDEX_KEY = "FontIndex";
    /**
     * Written in both onPause and onDestroy, and read back in onCreate when SENTENCE_INDEX is -1.
     */
    private static final String LAST_SENTENCE_KEY = "LastSentence";
    /**
     * Stores mWordLevelType, one of the WORD_LEVEL_* values 0 to 3.
     */
    private static final String LAST_WORD_LEVEL_TYPE = "LastWordLevelType";
    /**
     * Stores whether the word level panel is open; it defaults to open.
     */
    private static final String WORD_LEVEL_SHOWHIDE_KEY = "WordLevelShowHide";
    /**
     * Each WORD_LEVEL_*n_KEY holds one level's highlight toggle. onCreate reads level 1 of every
     * scheme as off by default and all other levels as on.
     */
    private static final String WORD_LEVEL_WF1_KEY = "WordLevelWF1";
    private static final String WORD_LEVEL_WF2_KEY = "WordLevelWF2";
    private static final String WORD_LEVEL_WF3_KEY = "WordLevelWF3";
    private static final String WORD_LEVEL_WF4_KEY = "WordLevelWF4";
    private static final String WORD_LEVEL_WF5_KEY = "WordLevelWF5";
    private static final String WORD_LEVEL_WF6_KEY = "WordLevelWF6";
    private static final String WORD_LEVEL_WF7_KEY = "WordLevelWF7";
    private static final String WORD_LEVEL_WF8_KEY = "WordLevelWF8";
    private static final String WORD_LEVEL_GEPT1_KEY = "WordLevelGept1";
    private static final String WORD_LEVEL_GEPT2_KEY = "WordLevelGept2";
    private static final String WORD_LEVEL_GEPT3_KEY = "WordLevelGept3";
    private static final String WORD_LEVEL_CEEC1_KEY = "WordLevelCeec1";
    private static final String WORD_LEVEL_CEEC2_KEY = "WordLevelCeec2";
    private static final String WORD_LEVEL_CEEC3_KEY = "WordLevelCeec3";
    private static final String WORD_LEVEL_CEEC4_KEY = "WordLevelCeec4";
    private static final String WORD_LEVEL_CEEC5_KEY = "WordLevelCeec5";
    private static final String WORD_LEVEL_CEEC6_KEY = "WordLevelCeec6";
    private static final String WORD_LEVEL_TOEIC1_KEY = "WordLevelToeic1";

    /**
     * Request codes that tell results apart in onActivityResult. Only BOOKMARK and SEARCH carry a
     * sentence index back; the others just decide whether to resume audio.
     */
    private static final int REQUESTCODE_BOOKMARK = 1001;
    private static final int REQUESTCODE_SEARCH = 1002;
    private static final int REQUESTCODE_SETTINGS = 1003;
    private static final int REQUESTCODE_EXPLAIN = 1004;
    private static final int REQUESTCODE_NOS = 1005;

    /**
     * Compile-time switch; when true, the full-text button is wired in onCreate.
     */
    private static final boolean ALLOW_FULLTEXT = true;
    private static final boolean IS_ENGLISH = true;
    private static final boolean DISABLE_WORD_LEVEL_FEATURE = false;
    private static final boolean DISABLE_WORD_LOOKUP_FEATURE = false;


    /**
     * Milliseconds taken off the audio duration to give the last sentence, which has no following
     * sentence start, an end time. Used by showContent and by the A-B range check in
     * PlayerHandler.
     */
    private static final int LAST_SENTENCE_OFFSET = 200;



    /**
     * Font sizes in tenths of an sp, divided by 10 before use. Index 0..4 gives 16, 18, 20, 22 or
     * 24 sp.
     */
    private static final int _fontSize[] = new int[] {160, 180, 200, 220, 240};
    /**
     * Index into _fontSize. It is persisted under FONT_INDEX_KEY, and the default and fallback of
     * 1 gives 18 sp.
     */
    private int mCrrFontIndex = 1;

    /**
     * Limited mode from LITE_KEY. Navigation stops at book.getLiteVersionLastSentence() and the
     * duration becomes book.getLiteVersionEndingTime().
     */
    private boolean mIsLiteVersion;
    /**
     * Dictionary database helper. Created in onCreate, opened and closed around each word lookup,
     * and closed again in onDestroy.
     */
    private RenberioWordDatabaseHelper mDbHelper;

    // Word Level
    private static final int WORD_LEVEL_WF = 0;
    /**
     * Word level scheme values. They match the item order of R.array.word_level_types (0..3) in
     * the type dialog and are stored as ints under LAST_WORD_LEVEL_TYPE.
     */
    private static final int WORD_LEVEL_GEPT = 1;
    private static final int WORD_LEVEL_CEEC = 2;
    private static final int WORD_LEVEL_TOEIC = 3;

    /**
     * One bit per WF level 1..8 in the highlight mask that showContent builds from the toggles.
     * For example, levels 2 and 5 on gives 0x02|0x10 = 0x12.
     */
    private final static int WF8_BIT = 0x80;
    private final static int WF7_BIT = 0x40;
    private final static int WF6_BIT = 0x20;
    private final static int WF5_BIT = 0x10;
    private final static int WF4_BIT = 0x08;
    private final static int WF3_BIT = 0x04;
    private final static int WF2_BIT = 0x02;
    private final static int WF1_BIT = 0x01;

    /**
     * GEPT levels 1..3 as bits of the highlight mask, tested against the level decoded from a
     * word's mask.
     */
    private final static int GEPT3_BIT = 0x04;
    private final static int GEPT2_BIT = 0x02;
    private final static int GEPT1_BIT = 0x01;

    /**
     * CEEC levels 1..6 as bits of the highlight mask.
     */
    private final static int CEEC6_BIT = 0x20;
    private final static int CEEC5_BIT = 0x10;
    private final static int CEEC4_BIT = 0x08;
    private final static int CEEC3_BIT = 0x04;
    private final static int CEEC2_BIT = 0x02;
    private final static int CEEC1_BIT = 0x01;

    /**
     * The single TOEIC level bit.
     */
    private final static int TOEIC1_BIT = 0x01;

    /**
     * A word's level field packs four 4-bit numbers: WF in bits 0-3, TOEIC in bits 4-7, CEEC in
     * bits 8-11 and GEPT in bits 12-15. For example, 0x2301 holds GEPT 2, CEEC 3, TOEIC 0 and WF
     * 1.
     */
    private static final int PART_LEVEL_WF_MASK = 0x0F;
    private static final int PART_LEVEL_GEPT_MASK = 0xF000;

    private static final int PART_LEVEL_CEEC_MASK = 0xF00;
    private static final int PART_LEVEL_TOEIC_MASK = 0xF0;

    /**
     * Scheme currently used for highlighting and for the visible sublayout of the level panel.
     */
    private int mWordLevelType = WORD_LEVEL_WF;

    /**
     * Whether the level panel is open. showContent only adds word highlights while this is true,
     * and it is forced false when switching to full text.
     */
    private boolean mShowWordLevelFlag = false;
    /**
     * Show toggles for original text, translation and picture; each redraws through showContent
     * when flipped.
     */
    private boolean mShowOrg = true;
    private boolean mShowTrl = true;
    private boolean mShowPic = true;
    /**
     * Cached BookmarkHelper state for the current sentence. onResume and showContent refresh it,
     * and the bookmark button flips it after adding or removing.
     */
    private boolean mIsBookmarked = false;
    /**
     * true shows the two full-text panes; false shows the one-sentence WebView. A book with
     * pictures always starts false.
     */
    private boolean mIsFullText = false;
    /**
     * Set on the first full-text showContent, after which the panes keep their text and later
     * calls only move the highlight span.
     */
    private boolean mIsAlreadySetFullText = false;
    /**
     * true only after both markers are set (AB_TYPE_B), and cleared when the markers are removed.
     * PlayerHandler and the tap zones read it before any A-B jump.
     */
    private boolean mIsSentenceABMarked = false;

    private SeekBar mSeekBar;
    private TextView mTextOfAudioTime;
    private ImageButton mBtnPlayStop;
    private ImageButton mBtnFullText;
    private ImageButton mBtnBookmark;
    private ImageButton mBtnExplain;
    private RelativeLayout mLayoutPanelWordLevel;
    private LinearLayout mSublayoutLevelWF;
    private LinearLayout mSublayoutLevelGept;
    private LinearLayout mSublayoutLevelCeec;
    private LinearLayout mSublayoutLevelToeic;
    private RelativeLayout mLayoutPanelAB;
    private ImageButton mBtnMarkAB;
    private ImageView mPlayRangeIndicator;
    /**
     * One-sentence HTML view. Its selection drives word lookup, and its taps drive previous/next
     * navigation.
     */
    private WebView mContentView;
    private RelativeLayout mTextSeparator;
    /**
     * Full-text panes for original and translation. They need setupContentView to have run before
     * any use.
     */
    private SyEditText metOrg;
    private SyEditText metTrl;
    private ImageView mImageBookmark;

    /**
     * Whole-book text built once by createSpannableFullText. The segment lists map sentence
     * indices to character ranges in them.
     */
    private SpannableStringBuilder mSpannableOrgFullText;
    private SpannableStringBuilder mSpannableTrlFullText;

    private ImageButton mBtnWordLevelWF1;
    private ImageButton mBtnWordLevelWF2;
    private ImageButton mBtnWordLevelWF3;
    private ImageButton mBtnWordLevelWF4;
    private ImageButton mBtnWordLevelWF5;
    private ImageButton mBtnWordLevelWF6;
    private ImageButton mBtnWordLevelWF7;
    private ImageButton mBtnWordLevelWF8;
    private ImageButton mBtnWordLevelGept1;
    private ImageButton mBtnWordLevelGept2;
    private ImageButton mBtnWordLevelGept3;

    private ImageButton mBtnWordLevelCeec1;
    private ImageButton mBtnWordLevelCeec2;
    private ImageButton mBtnWordLevelCeec3;
    private ImageButton mBtnWordLevelCeec4;
    private ImageButton mBtnWordLevelCeec5;
    private ImageButton mBtnWordLevelCeec6;
    private ImageButton mBtnWordLevelToeic1;

    /**
     * Per-level highlight toggles loaded in onCreate, flipped by initWordLevelButtons and combined
     * into a bit mask in showContent.
     */
    private boolean mShowWordLevelWF1;
    private boolean mShowWordLevelWF2;
    private boolean mShowWordLevelWF3;
    private boolean mShowWordLevelWF4;
    private boolean mShowWordLevelWF5;
    private boolean mShowWordLevelWF6;
    private boolean mShowWordLevelWF7;
    private boolean mShowWordLevelWF8;
    private boolean mShowWordLevelGept1;
    private boolean mShowWordLevelGept2;
    private boolean mShowWordLevelGept3;

    private boolean mShowWordLevelCeec1;
    private boolean mShowWordLevelCeec2;
    private boolean mShowWordLevelCeec3;
    private boolean mShowWordLevelCeec4;
    private boolean mShowWordLevelCeec5;
    private boolean mShowWordLevelCeec6;
    private boolean mShowWordLevelToeic1;

    /**
     * States of the single A-B button, cycled NONE → A → B → NONE.
     */
    private enum AB_TYPE {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B,
    };

    /**
     * Playback range. It controls what PlayerHandler does at a sentence end and what the left and
     * right tap zones do.
     */
    private enum RANGE_TYPE {
        RANGE_ALL,
        RANGE_AB,
        RANGE_BOOKMARK,
    };

    /**
     * Sentence indices of the markers. Once B is set they are swapped if needed, so A <= B.
     */
    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;

    /**
     * Set in onPrepared; until then onPlayStop refuses to start.
     */
    private boolean mAudioInitialized = false;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Play state shown on the button. It is cleared during an interval pause even though the
     * player will resume.
     */
    private boolean mIsPlayingAudio = false;
    /**
     * Set when a button opens another screen while audio plays; onActivityResult restarts playback
     * for SEARCH, SETTINGS, EXPLAIN and NOS.
     */
    private boolean mShouldResumeAudio = false;
    /**
     * Repeat mode: at each sentence end PlayerHandler seeks back to mAudioBeginTime and plays the
     * same sentence again.
     */
    private boolean mIsRepeatOn = false;
    /**
     * Bounds of the current sentence in milliseconds, set by showContent. The end is the next
     * sentence's start, or the duration minus LAST_SENTENCE_OFFSET for the last one.
     */
    private int mAudioBeginTime = 0;
    private int mAudioEndTime = 0;
    private AB_TYPE mABType = AB_TYPE.AB_TYPE_NONE;
    /**
     * Chosen play range; it goes back to RANGE_ALL when the A-B markers are cleared.
     */
    private RANGE_TYPE mPlayRange = RANGE_TYPE.RANGE_ALL;
    /**
     * Extra plays per sentence and pause seconds between plays, from the default preferences; 0
     * means none.
     */
    private int mPlayTimesValue;
    private int mPlayIntervalSeconds;
    /**
     * Whether playback wraps from the last sentence to sentence 0 instead of stopping.
     */
    private boolean mShouldAutoLooping;

    /**
     * Working copies of mPlayTimesValue and mPlayIntervalSeconds. They are reloaded on every start
     * and every sentence change, then counted down by PlayerHandler.
     */
    private int mPlayTimesCounter;
    private int mPlayIntervalCounter;

    /**
     * Poll period in milliseconds for PLAYER_TIME_QUERY while audio plays.
     */
    private static final long TIME_QUERY_INTERVAL = 50;
    /**
     * Message codes: a periodic position check, and the end of an interval pause.
     */
    private static final int PLAYER_TIME_QUERY = 201;
    private static final int PLAYER_IDLE = 202;
    /**
     * true while the player is paused for a play interval. Navigation methods and onPlayStop check
     * it to restart the player and drop the pending PLAYER_IDLE.
     */
    private boolean mIsPlayerIdling;
    /**
     * true while the user drags the seek bar. onProgressChanged only acts then, because the
     * handler also sets progress.
     */
    private boolean mIsUserSeek;
    /**
     * Marks a pause made by autoPause, so autoResume restarts only playback that it stopped
     * itself.
     */
    private boolean mIsAutoPaused;

    /**
     * The selection action mode in progress. The lookup item is added only when this is null, so
     * one mode gets at most one item.
     */
    private ActionMode mActionMode = null;

    /**
     * Segment lists built by createSpannableFullText. A sentence whose text is empty gets no
     * entry, so list positions can drift from sentence indices.
     */
    private ArrayList<SyTextSegment> mArrayOfOrgTextSegments = new ArrayList<>();
    private ArrayList<SyTextSegment> mArrayOfTrlTextSegments = new ArrayList<>();

    /**
     * Touch-down position and time for tap detection on the WebView. The fields are static and
     * shared by all instances of this activity.
     */
    private static float mTouchDownX = 0;
    private static float mTouchDownY = 0;
    private static long mTouchEventTime = 0;
    /**
     * Pixel distance on either axis beyond which a touch is no longer a tap.
     */
    private static float mTouchSlop = 15;

    /**
     * A single span object reused for the current-sentence colour. Removing it and setting it
     * again moves the highlight rather than adding a second one.
     */
    private ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(Color.BLUE);

    // For interstitial ad.
    private InterstitialAd mInterstitial;

    /**
     * Runs player polling and interval messages on the main thread; onDestroy and exit remove its
     * pending messages.
     */
    private final PlayerHandler mHandler = new PlayerHandler(this);

    /**
     * Holds the activity through a WeakReference, so queued delayed messages do not keep it
     * reachable. Messages that arrive after it is collected do nothing.
     */
    private static class PlayerHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public PlayerHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity is gone, get() returns null and the message is dropped.
            MainActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // A poll does work only while the player is playing. Each branch either posts
                    // the next poll, posts PLAYER_IDLE or stops, so a poll that finds the player
                    // paused ends the chain.
                    case PLAYER_TIME_QUERY: {
                        if (activity.mMediaPlayer.isPlaying()) {
                            // Step 1: Show the progress bar according to the current time
                            // and total duration.
                            int totalTime = activity.getAudioDuration();
                            int currentTime = activity.mMediaPlayer.getCurrentPosition();
                            if (totalTime > 0) {
                                // Progress runs from 0 to 100. For example, 30000 ms of a 120000
                                // ms total gives 25.
                                int nProgress = (int)(currentTime * 100.0 / totalTime);
                                activity.mSeekBar.setProgress(nProgress);
                            }

                            // Step 2: Show time information.
                            activity.showCurrentTime(currentTime / 1000.0f);

                            // isWithinSentence turns false once the position reaches mAudioEndTime, the
                            // start of the next sentence. The checks below then run in a fixed
                            // order, and the first one that applies wins: interval pause, repeat
                            // count, repeat mode, A-B range, bookmark range, next sentence, loop
                            // to the first sentence, and finally stop.
                            if (activity.isWithinSentence(currentTime)) {  // Still within the sentence...
                                // Still inside the sentence: schedule the next check 50 ms later.
                                sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                            } else {  // Reach the end of current sentence...
                                // Step 1: Pause if Intervals exists.
                                if (activity.mPlayIntervalCounter > 0) {
                                    if (activity.mIsPlayingAudio) {
                                        activity.mIsPlayingAudio = false;
                                    }
                                    activity.mMediaPlayer.pause();
                                    activity.mIsPlayerIdling = true;

                                    // Resumes after mPlayIntervalCounter seconds, for example 3
                                    // gives 3000 ms.
                                    sendMessageDelayed(
                                            obtainMessage(PLAYER_IDLE),
                                            activity.mPlayIntervalCounter * 1000);
                                    activity.mPlayIntervalCounter = 0;
                                    break;
                                }

                                // Step 2: Restart if auto-repeat.
                                // Note that both counters could be non-zero alternatively.

                                // Step 2.1: Reset the Interval counter.
                                if (activity.mPlayIntervalSeconds > 0) {
                                    // Re-arms the pause so that one follows every play. With
                                    // times=2 and interval=3, a sentence plays three times and
                                    // each play is followed by a 3 s pause before the next play or
                                    // the next sentence.
                                    activity.mPlayIntervalCounter = activity.mPlayIntervalSeconds;
                                }

                                // Step 2.2: Restart playback as per playback times in settings.
                                if (activity.mPlayTimesCounter > 0) {
                                    // One extra play is used up: seek back to the sentence start
                                    // and poll again at once.
                                    --activity.mPlayTimesCounter;
                                    activity.mMediaPlayer.pause();
                                    activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                    activity.mMediaPlayer.start();
                                    activity.mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                                    break;
                                }

                                // Step 2.3: Restart playback as per repeat mode.
                                if (activity.mIsRepeatOn) {
                                    activity.mMediaPlayer.pause();
                                    activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                    activity.mMediaPlayer.start();
                                    activity.mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
                                    break;
                                } else if (RANGE_TYPE.RANGE_AB == activity.mPlayRange && activity.mIsSentenceABMarked) {
                                    // If the AB marker does not exist yet, this block will be skipped.
                                    if (activity.mSentenceOfMarkerB >= activity.mSentenceOfMarkerA) {
                                        GlobalBook book = GlobalBook.getSharedInstance();

                                        // Step 1: Compute Begin Time.
                                        int beginTime = 0;
                                        // Range start is the begin time of sentence A, or 0 if A
                                        // has no info.
                                        TagInfo tagInfo = book.getSentenceInfo(activity.mSentenceOfMarkerA);
                                        if (tagInfo != null) {
                                            beginTime = (int) (tagInfo.sentenceBeginTime * 1000);
                                        }

                                        // Step 2: Compute End Time.
                                        int endTime;
                                        // Range end is the start of the sentence after B. When B
                                        // is the last sentence, it is the duration minus
                                        // LAST_SENTENCE_OFFSET.
                                        tagInfo = book.getSentenceInfo(activity.mSentenceOfMarkerB + 1);
                                        if (tagInfo != null) {
                                            endTime = (int) (tagInfo.sentenceBeginTime * 1000);
                                        } else {
                                            endTime = activity.getAudioDuration() - LAST_SENTENCE_OFFSET;
                                        }

                                        // Step 3: Replay if the current time is not inside the time range.
                                        if (currentTime < beginTime || currentTime >= endTime) {
                                            // gotoSentence runs showContent, which resets
                                            // mAudioBeginTime/mAudioEndTime to sentence A before
                                            // the seek and before the next poll tests the new
                                            // bounds.
                                            activity.gotoSentence(activity.mSentenceOfMarkerA);
                                            tagInfo = book.getCrrSentenceInfo();
                                            activity.mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                            activity.showCurrentTime(tagInfo.sentenceBeginTime);
                                            activity.refreshSeekBar();
                                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                                            break;
                                        }
                                    }
                                } else if (RANGE_TYPE.RANGE_BOOKMARK == activity.mPlayRange) {
                                    // Bookmark range: jump to the next bookmarked sentence. A
                                    // negative index falls through to the plain next sentence.
                                    GlobalBook book = GlobalBook.getSharedInstance();
                                    int nNextBookmarkSentence = book.getNextBookmarkSentenceIndex();
                                    if (nNextBookmarkSentence >= 0) {
                                        activity.gotoSentence(nNextBookmarkSentence);
                                        TagInfo tagInfo = book.getCrrSentenceInfo();
                                        activity.mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                        activity.showCurrentTime(tagInfo.sentenceBeginTime);
                                        activity.refreshSeekBar();
                                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                                        break;
                                    }
                                }

                                // gotoNextSentence fails at the book's end or at the limited-mode
                                // last sentence, which leads to the loop-or-stop steps.
                                if (activity.gotoNextSentence()) {
                                    sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                                    break;
                                }

                                GlobalBook book = GlobalBook.getSharedInstance();
                                int sentenceIndex = book.getCrrSentenceIndex();
                                // Only the last sentence wraps to sentence 0, and only with auto
                                // looping on.
                                if (activity.isLastSentence(sentenceIndex) && activity.mShouldAutoLooping) {
                                    activity.gotoSentence(0);
                                    TagInfo tagInfo = book.getCrrSentenceInfo();
                                    activity.mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                    activity.showCurrentTime(tagInfo.sentenceBeginTime);
                                    activity.refreshSeekBar();
                                    sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                                    break;
                                }

                                // Final case: pause without posting another poll, which ends the
                                // polling chain, and show the play icon.
                                activity.mMediaPlayer.pause();
                                if (activity.mIsPlayingAudio) {
                                    activity.mIsPlayingAudio = false;
                                    activity.mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
                                }
                            }
                        }
                        break;
                    }
                    // End of an interval pause. It restarts only if nothing set mIsPlayingAudio in
                    // the meantime; onPlayStop and the navigation methods remove this message when
                    // they restart playback themselves.
                    case PLAYER_IDLE: {
                        activity.mIsPlayerIdling = false;
                        if (!activity.mIsPlayingAudio) {
                            activity.mIsPlayingAudio = true;
                            activity.mMediaPlayer.start();
                            sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole screen. The current sentence is chosen and play settings are loaded
        // before views are wired, because listeners and showContent read them. setupContentView
        // must run before the panes' movement methods are set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Limited mode comes only from the launching intent.
        mIsLiteVersion = getIntent().getBooleanExtra(LITE_KEY, false);

        SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        // A missing extra opens sentence 0. Only an explicit -1 resumes the saved last sentence.
        int nSentenceIndex = getIntent().getIntExtra(SENTENCE_INDEX, 0);
        GlobalBook book = GlobalBook.getSharedInstance();
        if (-1 == nSentenceIndex) {
            nSentenceIndex = sharedPref.getInt(LAST_SENTENCE_KEY, 0);
        }
        // The book is moved directly, not through this activity's gotoSentence: the MediaPlayer
        // does not exist until onPostCreate, and gotoSentence calls mMediaPlayer.isPlaying().
        book.gotoSentence(nSentenceIndex);

        loadPlaySettings();

        // A stored index outside 0..4, for example 7, falls back to 1 (18 sp).
        mCrrFontIndex = sharedPref.getInt(FONT_INDEX_KEY, 1);
        if (mCrrFontIndex < 0 || mCrrFontIndex >= _fontSize.length) {
            mCrrFontIndex = 1;
        }

        // Create play/stop button.
        mBtnPlayStop = findViewById(R.id.btn_play);
        // Play/stop toggles through onPlayStop, which refuses to start before the audio is
        // prepared.
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPlayStop();
            }
        });

        mBtnExplain = findViewById(R.id.btn_explain);
        // If audio is playing, it is paused and marked to resume when ExplainActivity returns with
        // REQUESTCODE_EXPLAIN.
        mBtnExplain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mIsPlayingAudio) {
                    onPlayStop();
                    mShouldResumeAudio = true;
                }
                Intent intent = new Intent(MainActivity.this, ExplainActivity.class);
                startActivityForResult(intent, REQUESTCODE_EXPLAIN);
            }
        });

        mTextOfAudioTime = findViewById(R.id.textview_current_time);
        mSeekBar = findViewById(R.id.seekbar_play_time);
        // Dragging snaps playback to the start of the sentence under the thumb, not to the exact
        // time.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress updates from the handler are ignored; only a user drag
                // moves playback.
                if (null == mMediaPlayer || !mIsUserSeek) {
                    return;
                }
                int nProgress = mSeekBar.getProgress();
                int nDuration = getAudioDuration();
                // Progress maps to milliseconds, then to seconds for findSentence. For example,
                // progress 50 of a 120000 ms duration gives 60000 ms, which looks up the sentence
                // at 60.0 s.
                int nCurrentTime = nProgress * nDuration / 100;
                GlobalBook book = GlobalBook.getSharedInstance();
                int nSentenceIndex = book.findSentence(nCurrentTime / 1000.0f);
                // On success the book, the text and mAudioBeginTime already point at the new
                // sentence, so seeking to its begin time lines audio and text up.
                if (gotoSentence(nSentenceIndex)) {
                    TagInfo tagInfo = book.getCrrSentenceInfo();
                    mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                    showCurrentTime(tagInfo.sentenceBeginTime);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsUserSeek = true;
                autoPause();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsUserSeek = false;
                autoResume();
            }
        });

        // Create back button.
        ImageButton btnBack = findViewById(R.id.btn_back);
        // The back button and the back key both go through exit.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    exit();
                }
            });
        }

        // Create original button.
        final ImageButton btnOrg = findViewById(R.id.btn_org);
        // Each content toggle swaps its icon between the "01" and "01a" drawables and redraws
        // through showContent.
        if (btnOrg != null) {
            btnOrg.setBackgroundResource(R.drawable.main_bt_org01);
            btnOrg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowOrg = !mShowOrg;
                    if (mShowOrg) {
                        btnOrg.setBackgroundResource(R.drawable.main_bt_org01);
                    } else {
                        btnOrg.setBackgroundResource(R.drawable.main_bt_org01a);
                    }
                    showContent();
                }
            });
        }

        // Create translation button.
        final ImageButton btnTrl = findViewById(R.id.btn_trl);
        if (btnTrl != null) {
            btnTrl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowTrl = !mShowTrl;
                    if (mShowTrl) {
                        btnTrl.setBackgroundResource(R.drawable.main_bt_trl01);
                    } else {
                        btnTrl.setBackgroundResource(R.drawable.main_bt_trl01a);
                    }
                    showContent();
                }
            });
        }

        // Create picture button.
        final ImageButton btnPic = findViewById(R.id.btn_pic);
        // A book with no pictures hides the picture button and removes the picture view from
        // layout (GONE); otherwise pictures start shown.
        int nPictureCount = SydWrapper.getSharedInstance().getPictureCount();
        if (nPictureCount > 0) {
            mShowPic = true;
            if (btnPic != null) {
                btnPic.setVisibility(View.VISIBLE);
            }

            ImageView imagePicture = findViewById(R.id.image_picture_view);
            if (imagePicture != null) {
                imagePicture.setVisibility(View.VISIBLE);
            }
        } else {
            mShowPic = false;
            if (btnPic != null) {
                btnPic.setVisibility(View.INVISIBLE);
            }

            ImageView imagePicture = findViewById(R.id.image_picture_view);
            if (imagePicture != null) {
                imagePicture.setVisibility(View.GONE);
            }
        }

        if (btnPic != null) {
            btnPic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowPic = !mShowPic;

                    ImageView imagePicture = findViewById(R.id.image_picture_view);
                    if (mShowPic) {
                        btnPic.setBackgroundResource(R.drawable.main_bt_pic01);
                        if (null != imagePicture) {
                            imagePicture.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnPic.setBackgroundResource(R.drawable.main_bt_pic01a);
                        if (null != imagePicture) {
                            imagePicture.setVisibility(View.GONE);
                        }
                    }
                    showContent();
                }
            });
        }

        // Create fulltext button.
        // Large and extra-large screens default to full text mode.
        final int nScreenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean bDefaultFullTextMode;
        if (Configuration.SCREENLAYOUT_SIZE_LARGE == nScreenSize
                || Configuration.SCREENLAYOUT_SIZE_XLARGE == nScreenSize) {
            bDefaultFullTextMode = true;
        } else {
            bDefaultFullTextMode = false;
        }
        // The saved choice wins over the screen-size default. The line below still forces
        // one-sentence mode for books with pictures, without changing the saved value.
        mIsFullText = sharedPref.getBoolean(FULLTEXT_KEY, bDefaultFullTextMode);
        mBtnFullText = findViewById(R.id.btn_fulltext);
        // Books with pictures always start in one-sentence mode, and the full-text button is
        // hidden.
        if (mShowPic) {
            mIsFullText = false;
            if (null != mBtnFullText) {
                mBtnFullText.setVisibility(View.INVISIBLE);
            }
        }

        if (ALLOW_FULLTEXT && mBtnFullText != null) {
            if (mIsFullText) {
                mBtnFullText.setBackgroundResource(R.drawable.main_bt_fulltext01);
            } else {
                mBtnFullText.setBackgroundResource(R.drawable.main_bt_fulltext02);
            }
            // Switching persists the mode at once. Full text disables the word level button and
            // closes the open panel, since highlights are only drawn in one-sentence mode.
            mBtnFullText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mIsFullText = !mIsFullText;
                    if (mIsFullText) {
                        mBtnFullText.setBackgroundResource(R.drawable.main_bt_fulltext01);
                    } else {
                        mBtnFullText.setBackgroundResource(R.drawable.main_bt_fulltext02);
                    }

                    SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(FULLTEXT_KEY, mIsFullText);
                    editor.apply();

                    ImageButton btnShowWordLevel = findViewById(R.id.btn_word_level);
                    if (null != btnShowWordLevel) {
                        if (mIsFullText) {
                            btnShowWordLevel.setEnabled(false);
                        } else {
                            btnShowWordLevel.setEnabled(true);
                        }
                    }

                    // The panel is closed only if it was open. The saved WORD_LEVEL_SHOWHIDE_KEY
                    // is left as it was.
                    if (mIsFullText && mLayoutPanelWordLevel != null && mShowWordLevelFlag) {
                        mShowWordLevelFlag = false;
                        mLayoutPanelWordLevel.setVisibility(View.GONE);
                        if (null != btnShowWordLevel) {
                            btnShowWordLevel.setBackgroundResource(R.drawable.main_bt_level);
                        }
                    }

                    showContent();
                }
            });
        }

        // Word level panel.
        mLayoutPanelWordLevel = findViewById(R.id.panel_word_level);
        mSublayoutLevelWF = findViewById(R.id.sublayout_level_wf);
        mSublayoutLevelGept = findViewById(R.id.sublayout_level_gept);
        mSublayoutLevelCeec = findViewById(R.id.sublayout_level_ceec);
        mSublayoutLevelToeic = findViewById(R.id.sublayout_level_toeic);
        initWordLevelButtons();
        // The level panel defaults to open on first launch.
        mShowWordLevelFlag = sharedPref.getBoolean(WORD_LEVEL_SHOWHIDE_KEY, true);
        if (null != mLayoutPanelWordLevel) {
            mLayoutPanelWordLevel.setVisibility(mShowWordLevelFlag ? View.VISIBLE : View.GONE);
        }

        // Create word level show/hide button.
        final ImageButton btnShowWordLevel = findViewById(R.id.btn_word_level);
        if (null != btnShowWordLevel) {
            btnShowWordLevel.setBackgroundResource(mShowWordLevelFlag ? R.drawable.main_bt_level_close : R.drawable.main_bt_level);
            btnShowWordLevel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Toggling the panel persists the state and redraws, since highlights are only
                    // added while the panel is open.
                    mShowWordLevelFlag = !mShowWordLevelFlag;
                    if (mShowWordLevelFlag) {
                        btnShowWordLevel.setBackgroundResource(R.drawable.main_bt_level_close);
                        if (null != mLayoutPanelWordLevel) {
                            mLayoutPanelWordLevel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnShowWordLevel.setBackgroundResource(R.drawable.main_bt_level);
                        if (null != mLayoutPanelWordLevel) {
                            mLayoutPanelWordLevel.setVisibility(View.GONE);
                        }
                    }

                    // Save show/hide state.
                    SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_SHOWHIDE_KEY, mShowWordLevelFlag);
                    editor.apply();

                    showContent();
                }
            });
            // The panel button works only in one-sentence mode.
            btnShowWordLevel.setEnabled(mIsFullText ? false : true);
        }

        // A saved value outside 0..3 matches none of the branches below, so no sublayout or icon
        // is chosen.
        mWordLevelType = sharedPref.getInt(LAST_WORD_LEVEL_TYPE, WORD_LEVEL_WF);

        // Level 1 of each scheme starts off and every other level starts on, until the user
        // changes them.
        mShowWordLevelWF1 = sharedPref.getBoolean(WORD_LEVEL_WF1_KEY, false);
        mShowWordLevelWF2 = sharedPref.getBoolean(WORD_LEVEL_WF2_KEY, true);
        mShowWordLevelWF3 = sharedPref.getBoolean(WORD_LEVEL_WF3_KEY, true);
        mShowWordLevelWF4 = sharedPref.getBoolean(WORD_LEVEL_WF4_KEY, true);
        mShowWordLevelWF5 = sharedPref.getBoolean(WORD_LEVEL_WF5_KEY, true);
        mShowWordLevelWF6 = sharedPref.getBoolean(WORD_LEVEL_WF6_KEY, true);
        mShowWordLevelWF7 = sharedPref.getBoolean(WORD_LEVEL_WF7_KEY, true);
        mShowWordLevelWF8 = sharedPref.getBoolean(WORD_LEVEL_WF8_KEY, true);

        mShowWordLevelGept1 = sharedPref.getBoolean(WORD_LEVEL_GEPT1_KEY, false);
        mShowWordLevelGept2 = sharedPref.getBoolean(WORD_LEVEL_GEPT2_KEY, true);
        mShowWordLevelGept3 = sharedPref.getBoolean(WORD_LEVEL_GEPT3_KEY, true);

        mShowWordLevelCeec1 = sharedPref.getBoolean(WORD_LEVEL_CEEC1_KEY, false);
        mShowWordLevelCeec2 = sharedPref.getBoolean(WORD_LEVEL_CEEC2_KEY, true);
        mShowWordLevelCeec3 = sharedPref.getBoolean(WORD_LEVEL_CEEC3_KEY, true);
        mShowWordLevelCeec4 = sharedPref.getBoolean(WORD_LEVEL_CEEC4_KEY, true);
        mShowWordLevelCeec5 = sharedPref.getBoolean(WORD_LEVEL_CEEC5_KEY, true);
        mShowWordLevelCeec6 = sharedPref.getBoolean(WORD_LEVEL_CEEC6_KEY, true);

        mShowWordLevelToeic1 = sharedPref.getBoolean(WORD_LEVEL_TOEIC1_KEY, true);

        // Create word level type selection.
        final ImageButton btnSelectLevelType = findViewById(R.id.level_bt_type);
        // The type icon and the visible sublayout follow the saved type.
        if (null != btnSelectLevelType) {
            if (WORD_LEVEL_WF == mWordLevelType) {
                btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_freq);
            } else if (WORD_LEVEL_GEPT == mWordLevelType) {
                btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_gept);
            } else if (WORD_LEVEL_CEEC == mWordLevelType) {
                btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_ceec);
            } else if (WORD_LEVEL_TOEIC == mWordLevelType) {
                btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_toeic);
            }

            // Runs after the toggles are loaded, so initWordLevelButtons' buttons get icons that
            // match the saved flags.
            refreshWordLevelSublayout();

            // Show dialog to let user select the word level type.
            btnSelectLevelType.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.word_level_select_type);
                    // The item index 0..3 maps to WF, GEPT, CEEC and TOEIC. Choosing the current
                    // type returns early without saving or redrawing.
                    builder.setItems(R.array.word_level_types,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {  // Frequency.
                                if (WORD_LEVEL_WF == mWordLevelType) {
                                    return;  // Do nothing since the same.
                                } else {
                                    mWordLevelType = WORD_LEVEL_WF;
                                    btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_freq);
                                }
                            } else if (1 == which) {  // GEPT.
                                if (WORD_LEVEL_GEPT == mWordLevelType) {
                                    return;  // Do nothing since the same.
                                } else {
                                    mWordLevelType = WORD_LEVEL_GEPT;
                                    btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_gept);
                                }
                            } else if (2 == which) {
                                if (WORD_LEVEL_CEEC == mWordLevelType) {
                                    return;  // Do nothing since the same.
                                } else {
                                    mWordLevelType = WORD_LEVEL_CEEC;
                                    btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_ceec);
                                }
                            } else if (3 == which) {
                                if (WORD_LEVEL_TOEIC == mWordLevelType) {
                                    return;  // Do nothing since the same.
                                } else {
                                    mWordLevelType = WORD_LEVEL_TOEIC;
                                    btnSelectLevelType.setBackgroundResource(R.drawable.level_bt_toeic);
                                }
                            }

                            // Show the new scheme's sublayout, persist the type, then redraw so
                            // highlights use the new scheme.
                            refreshWordLevelSublayout();

                            // Save last selected word level type.
                            SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt(LAST_WORD_LEVEL_TYPE, mWordLevelType);
                            editor.apply();

                            showContent();

                            // Done.
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // Create repeat play button.
        final ImageButton btnRepeat = findViewById(R.id.btn_play_repeat);
        if (btnRepeat != null) {
            // This only flips mIsRepeatOn and the indicator; PlayerHandler reads the flag at the
            // next sentence end.
            btnRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ImageView imageRepeat = findViewById(R.id.image_repeat_indicator);
                    mIsRepeatOn = !mIsRepeatOn;
                    if (mIsRepeatOn) {
                        btnRepeat.setBackgroundResource(R.drawable.main_bt_repeat_off);
                        if (imageRepeat != null) {
                            imageRepeat.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnRepeat.setBackgroundResource(R.drawable.main_bt_repeat);
                        if (imageRepeat != null) {
                            imageRepeat.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }

        // Create add-bookmark button.
        mBtnBookmark = findViewById(R.id.btn_add_bookmark);
        // Adds or removes the bookmark for the book's current sentence, writes the bookmark file
        // right away, then flips the cached flag and both bookmark visuals.
        mBtnBookmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
                GlobalBook book = GlobalBook.getSharedInstance();
                int nSentenceIndex = book.getCrrSentenceIndex();
                if (mIsBookmarked) {
                    bookmarkHelper.removeBookmark(nSentenceIndex);
                } else {
                    bookmarkHelper.addBookmark(nSentenceIndex);
                }
                bookmarkHelper.saveBookmarksToFile();
                mIsBookmarked = !mIsBookmarked;
                if (mIsBookmarked) {
                    mBtnBookmark.setBackgroundResource(R.drawable.main_bt_del_bookmark);
                    if (null != mImageBookmark) {
                        mImageBookmark.setVisibility(View.VISIBLE);
                    }
                } else {
                    mBtnBookmark.setBackgroundResource(R.drawable.main_bt_add_bookmark);
                    if (null != mImageBookmark) {
                        mImageBookmark.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mImageBookmark = findViewById(R.id.image_bookmark);

        // Create bookmark index.
        final ImageButton btnShowBookmark = findViewById(R.id.btn_bookmark_index);
        // Playback stops here without setting mShouldResumeAudio, so the REQUESTCODE_BOOKMARK
        // result does not restart audio.
        if (null != btnShowBookmark) {
            btnShowBookmark.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    Intent intent = new Intent(MainActivity.this, BookmarkActivity.class);
                    startActivityForResult(intent, REQUESTCODE_BOOKMARK);
                }
            });
        }

        // Create font change button.
        ImageButton btnFont = findViewById(R.id.btn_change_font);
        if (btnFont != null) {
            btnFont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Cycles 0→1→2→3→4→0. For example, going from index 4 wraps to 0 and 16 sp.
                    // The index is saved and applied to both panes and the WebView.
                    mCrrFontIndex++;
                    if (mCrrFontIndex == _fontSize.length) {
                        mCrrFontIndex = 0;
                    }
                    // Save it.
                    SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(FONT_INDEX_KEY, mCrrFontIndex);
                    editor.apply();
                    // Apply it.
                    int nFontSizeSp = (_fontSize[mCrrFontIndex] / 10);
                    metOrg.setTextSize(TypedValue.COMPLEX_UNIT_SP, nFontSizeSp);
                    metTrl.setTextSize(TypedValue.COMPLEX_UNIT_SP, nFontSizeSp);
                    if (mContentView != null) {
                        mContentView.getSettings().setDefaultFontSize(nFontSizeSp);
                    }
                    // Display.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showContent();
                        }
                    }, 100);
                }
            });
        }

        // Create search button.
        ImageButton btnSearch = findViewById(R.id.btn_search);
        if (btnSearch != null) {
            // Search pauses playback, marks it to resume, and passes the limited-mode flag to
            // SearchActivity.
            btnSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }
                    Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(LITE_KEY, mIsLiteVersion);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUESTCODE_SEARCH);
                }
            });
        }

        // Create AB repeat button.
        mLayoutPanelAB = findViewById(R.id.panel_ab);
        mBtnMarkAB = findViewById(R.id.btn_mark_ab);
        // The first press marks A at the current sentence. The second marks B and orders the pair;
        // for example, A at 8 then B at 3 becomes A=3, B=8. The third clears both and returns the
        // range to RANGE_ALL.
        mBtnMarkAB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GlobalBook book = GlobalBook.getSharedInstance();
                int sentenceIndex = book.getCrrSentenceIndex();
                if (AB_TYPE.AB_TYPE_NONE == mABType) {
                    mABType = AB_TYPE.AB_TYPE_A;
                    mBtnMarkAB.setBackgroundResource(R.drawable.main_bt_mark_b);
                    mSentenceOfMarkerA = sentenceIndex;
                    refreshTimeOfMarkerAB();
                    mLayoutPanelAB.setVisibility(View.VISIBLE);
                } else if (AB_TYPE.AB_TYPE_A == mABType) {
                    mBtnMarkAB.setBackgroundResource(R.drawable.main_bt_unmark_ab);
                    mABType = AB_TYPE.AB_TYPE_B;
                    mSentenceOfMarkerB = sentenceIndex;
                    // The swap keeps A <= B, which the A-B code in PlayerHandler and
                    // refreshTimeOfMarkerAB relies on.
                    if (mSentenceOfMarkerB < mSentenceOfMarkerA) {
                        int temp = mSentenceOfMarkerA;
                        mSentenceOfMarkerA = mSentenceOfMarkerB;
                        mSentenceOfMarkerB = temp;
                    }
                    refreshTimeOfMarkerAB();
                    mLayoutPanelAB.setVisibility(View.VISIBLE);
                    mIsSentenceABMarked = true;
                } else if (AB_TYPE.AB_TYPE_B == mABType) {
                    mABType = AB_TYPE.AB_TYPE_NONE;
                    mBtnMarkAB.setBackgroundResource(R.drawable.main_bt_mark_a);
                    mSentenceOfMarkerA = 0;
                    mSentenceOfMarkerB = 0;
                    refreshTimeOfMarkerAB();

                    // Reset range to RANGE_ALL;
                    mPlayRange = RANGE_TYPE.RANGE_ALL;
                    mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue05);
                    mLayoutPanelAB.setVisibility(View.GONE);
                    mIsSentenceABMarked = false;
                }
            }
        });

        // Create play range indicator and selector.
        mPlayRangeIndicator = findViewById(R.id.image_range_indicator);
        ImageButton btnPlayRange = findViewById(R.id.btn_range);
        if (null != btnPlayRange) {
            // A-B is offered only once both markers exist, and bookmark range only when at least
            // one bookmark exists; otherwise an alert explains why.
            btnPlayRange.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.msg_choose_play_range);
                    builder.setItems(R.array.play_range_options,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {  // All
                                mPlayRange = RANGE_TYPE.RANGE_ALL;
                                mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue05);
                                mLayoutPanelAB.setVisibility(View.GONE);
                            } else if (1 == which) {  // A-B
                                if (mIsSentenceABMarked) {
                                    mPlayRange = RANGE_TYPE.RANGE_AB;
                                    mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue06);
                                    mLayoutPanelAB.setVisibility(View.VISIBLE);
                                } else {
                                    showAlertMessage(R.string.msg_cannot_play_by_ab);
                                }
                            } else if (2 == which) {  // Bookmarks
                                BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
                                if (bookmarkHelper.getNumberOfBookmarks() == 0) {
                                    showAlertMessage(R.string.msg_cannot_play_by_bookmark);
                                } else {
                                    mPlayRange = RANGE_TYPE.RANGE_BOOKMARK;
                                    mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue07);
                                    mLayoutPanelAB.setVisibility(View.GONE);
                                }
                            }

                            // Done.
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // Create settings button.
        ImageButton btnSettings = findViewById(R.id.btn_settings);
        // Settings pauses playback. On return, REQUESTCODE_SETTINGS re-reads the play counts and
        // looping from the default preferences.
        if (btnSettings != null) {
            btnSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    startActivityForResult(intent, REQUESTCODE_SETTINGS);
                }
            });
        }

        // Settup player content view.
        setupContentView();
        // Builds the whole-book text once; the panes receive it on the first full-text
        // showContent.
        createSpannableFullText();
        metOrg.setMovementMethod(new ScrollingMovementMethod());
        metTrl.setMovementMethod(new ScrollingMovementMethod());

        // A failure in createDataBase is only logged. Each lookup still calls openDataBase and
        // returns if that gives null.
        mDbHelper = new RenberioWordDatabaseHelper(this);
        try {
            mDbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Bookmarks load from "bookmark.ser" under the app's external storage path into the shared
        // BookmarkHelper.
        String bookmarkArchiveFilename = String.format("%s/bookmark.ser", FileUtility.getExternalStoragePath(this));
        BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
        bookmarkHelper.loadBookmarksFromFile(bookmarkArchiveFilename);

        final ImageView imageAdCover = findViewById(R.id.image_ad_cover);
        // The counter rises on every onCreate, and an ad is loaded when count % 3 == 1, so on the
        // 1st, 4th, 7th… launch. Otherwise the ad cover image is hidden at once.
        int nInterstitialCount = sharedPref.getInt(INTERSTITIAL_AD_COUNTER, 0);
        ++nInterstitialCount;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(INTERSTITIAL_AD_COUNTER, nInterstitialCount);
        editor.apply();
        if (1 == nInterstitialCount % 3) {  // Show interstitial ad every three times.
            mInterstitial = new InterstitialAd(this);
            mInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            // The cover image stays over the screen until the ad closes or fails to load.
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    imageAdCover.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (mInterstitial != null) {
                        if (mInterstitial.isLoaded()) {
                            mInterstitial.show();
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    imageAdCover.setVisibility(View.GONE);
                }
            });

            AdRequest.Builder builder = new AdRequest.Builder();
            // Registers a test device ID with the ad request.
            builder.addTestDevice("285CC73978D61AA1392996DDD0CE16CF");
            AdRequest adRequest = builder.build();

            mInterstitial.loadAd(adRequest);
        } else {
            imageAdCover.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The player is created after onCreate and prepared asynchronously; playback can start
        // only after its onPrepared callback.
        super.onPostCreate(savedInstanceState);

        initAudioPlayer();
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the player, drops pending handler messages, closes the dictionary and
        // saves the current sentence with a synchronous commit.
        super.onDestroy();

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                // Poll messages are removed only when playback was running, but pending interval
                // resumes are always removed before release.
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
            mHandler.removeMessages(PLAYER_IDLE);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (null != mDbHelper) {
            mDbHelper.close();
            mDbHelper = null;
        }

        // Save last viewed sentence.
        GlobalBook book = GlobalBook.getSharedInstance();
        SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(LAST_SENTENCE_KEY, book.getCrrSentenceIndex());
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalBook book = GlobalBook.getSharedInstance();
        int nSentenceIndex = book.getCrrSentenceIndex();

        BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
        mIsBookmarked = bookmarkHelper.isBookmarkExist(nSentenceIndex);
        if (mIsBookmarked) {
            mBtnBookmark.setBackgroundResource(R.drawable.main_bt_del_bookmark);
            if (null != mImageBookmark) {
                mImageBookmark.setVisibility(View.VISIBLE);
            }
        } else {
            mBtnBookmark.setBackgroundResource(R.drawable.main_bt_add_bookmark);
            if (null != mImageBookmark) {
                mImageBookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the current sentence and, if any sentence was newly marked read, the read-flag
        // file.
        super.onPause();
        GlobalBook book = GlobalBook.getSharedInstance();

        // Save last viewed sentence.
        SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(LAST_SENTENCE_KEY, book.getCrrSentenceIndex());
        editor.commit();

        if (book.isAnyReadFlagChanged()) {
            book.saveReadFlagFile();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            bResult = true;
        } else {
            bResult = super.onKeyDown(keyCode, event);
        }
        return bResult;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Clearing the field lets the next selection mode get its own lookup item.
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted (ActionMode mode) {
        if (mActionMode == null) {
            mActionMode = mode;
            Menu menu = mode.getMenu();
            if (menu != null) {
                if (mContentView != null && mContentView.getVisibility() == View.VISIBLE) {
                    MenuItem mi = menu.add(Menu.FIRST, R.id.item_lookup, 0, R.string.word_lookup);
                    if (mi != null) {
                        mi.setIcon(android.R.drawable.ic_menu_search);
                        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (R.id.item_lookup == menuItem.getItemId()) {
                                    if (mActionMode != null) {
                                        onWebViewWordLookup();
                                        mActionMode.finish();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        }
        super.onActionModeStarted(mode);
    }

    /**
     * Reads the WebView selection through JavaScript, then looks it up in the dictionary in three
     * steps: an exact Wordlist match, the Form table's base word, then suffix-stripping rules. It
     * shows the first hit, or a not-found message.
     */
    private void onWebViewWordLookup() {
        if (mContentView == null) {
            return;
        }

        if (mContentView.getVisibility() != View.VISIBLE) {
            return;
        }

        // evaluateJavascript needs JavaScript, which setupContentView enables. The value arrives
        // JSON-encoded, so a selection Hello comes back as "Hello" with quotes.
        mContentView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String input) {
                        // Remove the quotes.
                        String szOrg = input.replace("\"", "").trim();
                        // Lowercasing matches the LOWER(Entry) comparisons in the queries. szOrg
                        // keeps the user's casing for the not-found message.
                        String szWord = szOrg.toLowerCase();

                        if (mDbHelper == null) {
                            return;
                        }
                        // An empty selection does nothing.
                        if (szWord == null || szWord.length() <= 0) {
                            return;
                        }
                        SQLiteDatabase db = mDbHelper.openDataBase();
                        if (null == db) {
                            return;
                        }

                        String szEntry = null;
                        String szTextInfo = null;

                        int geptLevel = 0;
                        int ceecLevel = 0;
                        int toeicLevel = 0;
                        int wfLevel = 0;

                        String szQueryArgs[] = new String[1];
                        szQueryArgs[0] = szWord;
                        Cursor cursor = null;

                        try {
                            // Parameterized query on the lowercased word; on duplicates only the
                            // first row in Entry order is used.
                            cursor = db.rawQuery("SELECT Entry, KK, Explain, IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE " +
                                    "LOWER(Entry) = ? ORDER BY Entry", szQueryArgs);
                            if (cursor.moveToFirst()) {
                                szEntry = cursor.getString(0);

                                String szSyllable = cursor.getString(1);
                                String szExplain = cursor.getString(2);
                                String szIpa = cursor.getString(3);

                                geptLevel = cursor.getInt(4);
                                ceecLevel = cursor.getInt(5);
                                toeicLevel = cursor.getInt(6);
                                wfLevel = cursor.getInt(7);

                                // Builds KK, IPA and explanation lines, each only when non-empty.
                                // If all three are empty, szTextInfo stays "" and the Form and
                                // suffix steps still run.
                                szTextInfo = "";
                                if (szSyllable != null && szSyllable.length() > 0) {
                                    szTextInfo += String.format("\r\nKK [%s]", szSyllable);
                                }
                                if (szIpa != null && szIpa.length() > 0) {
                                    szTextInfo += String.format("\r\nIPA [%s]", szIpa);
                                }
                                if (szExplain != null && szExplain.length() > 0) {
                                    szTextInfo += String.format("\r\n\r\n%s", szExplain);
                                }
                            } else {
                                // Step 1: Try to use the original word form table.
                                cursor.close();
                                // The Form table maps an inflected spelling to a base word, which
                                // is looked up again in Wordlist.
                                cursor = db.rawQuery("SELECT Derivative, Original FROM Form WHERE " +
                                        "LOWER(Derivative) = ? ORDER BY Derivative", szQueryArgs);
                                // The Form table maps an inflected form to a base word, which is
                                // then looked up again in Wordlist. szQueryArgs is reused for that second
                                // query.
                                if (cursor.moveToFirst()) {
                                    String szOrgWord = cursor.getString(1);
                                    if (szOrgWord != null && szOrgWord.length() > 0) {
                                        szQueryArgs[0] = szOrgWord;
                                        cursor.close();
                                        cursor = db.rawQuery("SELECT Entry, KK, Explain, IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE " +
                                                "LOWER(Entry) = ? ORDER BY Entry", szQueryArgs);
                                        if (cursor.moveToFirst()) {
                                            szEntry = cursor.getString(0);

                                            String szSyllable = cursor.getString(1);
                                            String szExplain = cursor.getString(2);
                                            String szIpa = cursor.getString(3);

                                            geptLevel = cursor.getInt(4);
                                            ceecLevel = cursor.getInt(5);
                                            toeicLevel = cursor.getInt(6);
                                            wfLevel = cursor.getInt(7);

                                            szTextInfo = "";
                                            if (szSyllable != null && szSyllable.length() > 0) {
                                                szTextInfo += String.format("\r\nKK [%s]", szSyllable);
                                            }
                                            if (szIpa != null && szIpa.length() > 0) {
                                                szTextInfo += String.format("\r\nIPA [%s]", szIpa);
                                            }
                                            if (szExplain != null && szExplain.length() > 0) {
                                                szTextInfo += String.format("\r\n\r\n%s", szExplain);
                                            }
                                        }
                                    }
                                }
                            }

                            cursor.close();

                            // Any Wordlist hit from the steps above is shown, and the method
                            // returns without trying suffixes.
                            if (szTextInfo != null && szTextInfo.length() > 0) {
                                showDicInfo(szEntry, szTextInfo, geptLevel, ceecLevel, toeicLevel, wfLevel);
                                return;
                            }

                            // Step 2: Try stripping common inflections.
                            int nSuffixRules[] = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, -1};
                            for (int i = 0; i < nSuffixRules.length; ++i) {
                                // Reaching the -1 sentinel means no rule matched, so the not-found
                                // message shows the original selection.
                                if (nSuffixRules[i] < 0) {
                                    // Display not found message.
                                    showDicInfo("", String.format(getResources().getString(R.string.msg_word_not_in_dictionary), szOrg), 0, 0, 0, 0);
                                    return;
                                }
                                String szOriginalForm = getOriginalFormOfWord(szWord, nSuffixRules[i]);
                                // null means the rule does not apply to this word; move on to the
                                // next rule.
                                if (szOriginalForm == null) {
                                    continue;
                                }

                                szQueryArgs[0] = szOriginalForm;
                                cursor = db.rawQuery("SELECT Entry, KK, Explain, IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist WHERE " +
                                        "LOWER(Entry) = ? ORDER BY Entry", szQueryArgs);
                                if (cursor.moveToFirst()) {
                                    szEntry = cursor.getString(0);

                                    String szSyllable = cursor.getString(1);
                                    String szExplain = cursor.getString(2);
                                    String szIpa = cursor.getString(3);

                                    geptLevel = cursor.getInt(4);
                                    ceecLevel = cursor.getInt(5);
                                    toeicLevel = cursor.getInt(6);
                                    wfLevel = cursor.getInt(7);

                                    szTextInfo = "";
                                    if (szSyllable != null && szSyllable.length() > 0) {
                                        szTextInfo += String.format("\r\nKK [%s]", szSyllable);
                                    }
                                    if (szIpa != null && szIpa.length() > 0) {
                                        szTextInfo += String.format("\r\nIPA [%s]", szIpa);
                                    }
                                    if (szExplain != null && szExplain.length() > 0) {
                                        szTextInfo += String.format("\r\n\r\n%s", szExplain);
                                    }

                                    cursor.close();
                                    showDicInfo(szEntry, szTextInfo, geptLevel, ceecLevel, toeicLevel, wfLevel);
                                    return;
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every path, including the early returns inside the try, so
                            // the database is closed after each lookup.
                            mDbHelper.close();
                        }
                    }
                });
    }

    /**
     * Returns a candidate base form for one suffix rule, or null when the rule does not apply.
     * Words of 3 characters or fewer are never changed, which also keeps every substring(nWordLen
     * - 3) below within range.
     */
    private String getOriginalFormOfWord(final String word, int nRule) {
        String result = null;

        if (word == null) {
            return result;
        }

        int nWordLen = word.length();
        if (nWordLen <= 3) {  // Too short.
            return result;
        }

        switch (nRule) {
            case 0x01:  // S-genitive.
                // For example, "cat's" becomes "cat".
                if (word.substring(nWordLen - 2).compareToIgnoreCase("'s") == 0) {
                    result = word.substring(0, nWordLen - 2);
                }
                break;
            case 0x02:  // S-genitive.
                // For example, "cats'" becomes "cats".
                if (word.substring(nWordLen - 2).compareToIgnoreCase("s'") == 0) {
                    result = word.substring(0, nWordLen - 2);
                }
                break;
            case 0x03:  // N-Plural Nouns.
                // For example, "books" becomes "book".
                if (word.substring(nWordLen - 1).compareToIgnoreCase("s") == 0) {
                    result = word.substring(0, nWordLen - 1);
                }
                break;
            case 0x04:  // N-Plural Nouns.
                // For example, "boxes" becomes "box"; rule 0x03 has already tried "boxe".
                if (word.substring(nWordLen - 2).compareToIgnoreCase("es") == 0) {
                    result = word.substring(0, nWordLen - 2);
                }
                break;
            case 0x05:  // N-Plural Nouns.
                // For example, "cities" becomes "city".
                if (word.substring(nWordLen - 3).compareToIgnoreCase("ies") == 0) {
                    result = word.substring(0, nWordLen - 3);
                    result += "y";
                }
                break;
            case 0x06:  // P-Present participle.
                // For example, "walking" becomes "walk".
                if (word.substring(nWordLen - 3).compareToIgnoreCase("ing") == 0) {
                    result = word.substring(0, nWordLen - 3);
                }
                break;
            case 0x07:  // P-Present participle.
                // A doubled consonant before "ing" is dropped once. For example, "running" (7
                // letters) has 'n','n' before "ing" and gives "run". Only words longer than 5
                // letters are tested.
                if (word.substring(nWordLen - 3).compareToIgnoreCase("ing") == 0 && nWordLen > 5) {
                    char ch1 = word.charAt(nWordLen - 4);
                    char ch2 = word.charAt(nWordLen - 5);
                    if (ch1 == ch2 && !isVowel(ch1)) {
                        result = word.substring(0, nWordLen - 4);
                    }
                }
                break;
            case 0x08:  // P-Present participle.
                // For example, "making" becomes "make".
                if (word.substring(nWordLen - 3).compareToIgnoreCase("ing") == 0) {
                    result = word.substring(0, nWordLen - 3);
                    result += "e";
                }
                break;
            case 0x09:  // V-Past tense.
                // For example, "liked" becomes "like".
                if (word.substring(nWordLen - 2).compareToIgnoreCase("ed") == 0) {
                    result = word.substring(0, nWordLen - 2);
                    result += "e";
                }
                break;
            case 0x0A:  // V-Past tense.
                // For example, "walked" becomes "walk".
                if (word.substring(nWordLen - 2).compareToIgnoreCase("ed") == 0) {
                    result = word.substring(0, nWordLen - 2);
                }
                break;
            case 0x0B:  // V-Past tense.
                // A doubled consonant before "ed" is dropped once. For example, "stopped" has
                // 'p','p' and gives "stop". Only words longer than 4 letters are tested.
                if (word.substring(nWordLen - 2).compareToIgnoreCase("ed") == 0 && nWordLen > 4) {
                    char ch1 = word.charAt(nWordLen - 3);
                    char ch2 = word.charAt(nWordLen - 4);
                    if (ch1 == ch2 && !isVowel(ch1)) {
                        result = word.substring(0, nWordLen - 3);
                    }
                }
                break;
            case 0x0C:  // V-Past tense.
                // For example, "carried" becomes "carry".
                if (word.substring(nWordLen - 3).compareToIgnoreCase("ied") == 0) {
                    result = word.substring(0, nWordLen - 3);
                    result += "y";
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Lowercase only; the lookup passes an already lowercased word.
     */
    private boolean isVowel(char ch) {
        return 'a' == ch
                || 'e' == ch
                || 'i' == ch
                || 'o' == ch
                || 'u' == ch;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_BOOKMARK:
                {
                    if (RESULT_OK == resultCode && data != null) {
                        int nSentenceIndex = data.getIntExtra(BookmarkActivity.BOOKMARK_SENTENCE, 0);
                        if (gotoSentence(nSentenceIndex)) {
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            showCurrentTime(mAudioBeginTime / 1000.0f);
                            refreshSeekBar();
                        }
                    }
                }
                break;
            case REQUESTCODE_SEARCH:
                {
                    if (RESULT_OK == resultCode && data != null) {
                        int nSentenceIndex = data.getIntExtra(SearchActivity.SEARCH_SENTENCE, 0);
                        if (gotoSentence(nSentenceIndex)) {
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            showCurrentTime(mAudioBeginTime / 1000.0f);
                            refreshSeekBar();
                        }
                    }
                    // Resume only if search was opened during playback and nothing has restarted
                    // it since.
                    if (mShouldResumeAudio) {
                        mShouldResumeAudio = false;
                        if (!mIsPlayingAudio) {
                            onPlayStop();
                        }
                    }
                }
                break;
            case REQUESTCODE_SETTINGS:
                {
                    // A non-numeric setting leaves its count at 0. Unlike the cancelled-dialog
                    // cases, this branch runs whatever the result code.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
                    String szPlayCount = prefs.getString("repeat_play_times", "0");
                    String szPlayInterval = prefs.getString("repeat_play_interval", "0");

                    int nPlayCount = 0;
                    try {
                        nPlayCount = Integer.parseInt(szPlayCount);
                    } catch (NumberFormatException e) {
                    }
                    int nPlayInterval = 0;
                    try {
                        nPlayInterval = Integer.parseInt(szPlayInterval);
                    } catch (NumberFormatException e) {
                    }
                    boolean bAutoLooping = prefs.getBoolean("auto_looping", true);
                    // Changes take effect at the next start or sentence change, where the counters
                    // are reloaded from these values.
                    if (nPlayCount != mPlayTimesValue) {
                        mPlayTimesValue = nPlayCount;
                    }
                    if (nPlayInterval != mPlayIntervalSeconds) {
                        mPlayIntervalSeconds = nPlayInterval;
                    }
                    if (bAutoLooping != mShouldAutoLooping) {
                        mShouldAutoLooping = bAutoLooping;
                    }
                    if (mShouldResumeAudio) {
                        mShouldResumeAudio = false;
                        if (!mIsPlayingAudio) {
                            onPlayStop();
                        }
                    }
                }
                break;
            case REQUESTCODE_EXPLAIN:
            case REQUESTCODE_NOS:
                {
                    if (mShouldResumeAudio) {
                        mShouldResumeAudio = false;
                        if (!mIsPlayingAudio) {
                            onPlayStop();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops playback and finishes; releasing the player is left to onDestroy.
     */
    private void exit() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        }
        finish();
    }

    /**
     * Each level button flips its flag, saves it, swaps its icon ("a" for on, "b" for off) and
     * redraws. Buttons missing from the layout are skipped. Initial icons are set by
     * refreshWordLevelSublayout, not here.
     */
    private void initWordLevelButtons() {
        final SharedPreferences sharedPref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        mBtnWordLevelWF1 = findViewById(R.id.level_icon_wf1);
        if (null != mBtnWordLevelWF1) {
            mBtnWordLevelWF1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF1 = !mShowWordLevelWF1;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF1_KEY, mShowWordLevelWF1);
                    editor.apply();
                    mBtnWordLevelWF1.setBackgroundResource(mShowWordLevelWF1 ? R.drawable.level_icon_freq1a : R.drawable.level_icon_freq1b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF2 = findViewById(R.id.level_icon_wf2);
        if (null != mBtnWordLevelWF2) {
            mBtnWordLevelWF2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF2 = !mShowWordLevelWF2;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF2_KEY, mShowWordLevelWF2);
                    editor.apply();
                    mBtnWordLevelWF2.setBackgroundResource(mShowWordLevelWF2 ? R.drawable.level_icon_freq2a : R.drawable.level_icon_freq2b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF3 = findViewById(R.id.level_icon_wf3);
        if (null != mBtnWordLevelWF3) {
            mBtnWordLevelWF3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF3 = !mShowWordLevelWF3;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF3_KEY, mShowWordLevelWF3);
                    editor.apply();
                    mBtnWordLevelWF3.setBackgroundResource(mShowWordLevelWF3 ? R.drawable.level_icon_freq3a : R.drawable.level_icon_freq3b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF4 = findViewById(R.id.level_icon_wf4);
        if (null != mBtnWordLevelWF4) {
            mBtnWordLevelWF4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF4 = !mShowWordLevelWF4;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF4_KEY, mShowWordLevelWF4);
                    editor.apply();
                    mBtnWordLevelWF4.setBackgroundResource(mShowWordLevelWF4 ? R.drawable.level_icon_freq4a : R.drawable.level_icon_freq4b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF5 = findViewById(R.id.level_icon_wf5);
        if (null != mBtnWordLevelWF5) {
            mBtnWordLevelWF5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF5 = !mShowWordLevelWF5;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF5_KEY, mShowWordLevelWF5);
                    editor.apply();
                    mBtnWordLevelWF5.setBackgroundResource(mShowWordLevelWF5 ? R.drawable.level_icon_freq5a : R.drawable.level_icon_freq5b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF6 = findViewById(R.id.level_icon_wf6);
        if (null != mBtnWordLevelWF6) {
            mBtnWordLevelWF6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF6 = !mShowWordLevelWF6;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF6_KEY, mShowWordLevelWF6);
                    editor.apply();
                    mBtnWordLevelWF6.setBackgroundResource(mShowWordLevelWF6 ? R.drawable.level_icon_freq6a : R.drawable.level_icon_freq6b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF7 = findViewById(R.id.level_icon_wf7);
        if (null != mBtnWordLevelWF7) {
            mBtnWordLevelWF7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF7 = !mShowWordLevelWF7;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF7_KEY, mShowWordLevelWF7);
                    editor.apply();
                    mBtnWordLevelWF7.setBackgroundResource(mShowWordLevelWF7 ? R.drawable.level_icon_freq7a : R.drawable.level_icon_freq7b);
                    showContent();
                }
            });
        }

        mBtnWordLevelWF8 = findViewById(R.id.level_icon_wf8);
        if (null != mBtnWordLevelWF8) {
            mBtnWordLevelWF8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelWF8 = !mShowWordLevelWF8;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_WF8_KEY, mShowWordLevelWF8);
                    editor.apply();
                    mBtnWordLevelWF8.setBackgroundResource(mShowWordLevelWF8 ? R.drawable.level_icon_freq8a : R.drawable.level_icon_freq8b);
                    showContent();
                }
            });
        }

        mBtnWordLevelGept1 = findViewById(R.id.level_icon_gept1);
        if (null != mBtnWordLevelGept1) {
            mBtnWordLevelGept1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelGept1 = !mShowWordLevelGept1;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_GEPT1_KEY, mShowWordLevelGept1);
                    editor.apply();
                    mBtnWordLevelGept1.setBackgroundResource(mShowWordLevelGept1 ? R.drawable.level_icon_gept1a : R.drawable.level_icon_gept1b);
                    showContent();
                }
            });
        }

        mBtnWordLevelGept2 = findViewById(R.id.level_icon_gept2);
        if (null != mBtnWordLevelGept2) {
            mBtnWordLevelGept2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelGept2 = !mShowWordLevelGept2;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_GEPT2_KEY, mShowWordLevelGept2);
                    editor.apply();
                    mBtnWordLevelGept2.setBackgroundResource(mShowWordLevelGept2 ? R.drawable.level_icon_gept2a : R.drawable.level_icon_gept2b);
                    showContent();
                }
            });
        }

        mBtnWordLevelGept3 = findViewById(R.id.level_icon_gept3);
        if (null != mBtnWordLevelGept3) {
            mBtnWordLevelGept3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelGept3 = !mShowWordLevelGept3;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_GEPT3_KEY, mShowWordLevelGept3);
                    editor.apply();
                    mBtnWordLevelGept3.setBackgroundResource(mShowWordLevelGept3 ? R.drawable.level_icon_gept3a : R.drawable.level_icon_gept3b);
                    showContent();
                }
            });
        }

        mBtnWordLevelCeec1 = findViewById(R.id.level_icon_ceec1);
        if (null != mBtnWordLevelCeec1) {
            mBtnWordLevelCeec1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelCeec1 = !mShowWordLevelCeec1;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_CEEC1_KEY, mShowWordLevelCeec1);
                    editor.apply();
                    mBtnWordLevelCeec1.setBackgroundResource(mShowWordLevelCeec1 ? R.drawable.level_icon_ceec1a : R.drawable.level_icon_ceec1b);
                    showContent();
                }
            });
        }

        mBtnWordLevelCeec2 = findViewById(R.id.level_icon_ceec2);
        if (null != mBtnWordLevelCeec2) {
            mBtnWordLevelCeec2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelCeec2 = !mShowWordLevelCeec2;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_CEEC2_KEY, mShowWordLevelCeec2);
                    editor.apply();
                    mBtnWordLevelCeec2.setBackgroundResource(mShowWordLevelCeec2 ? R.drawable.level_icon_ceec2a : R.drawable.level_icon_ceec2b);
                    showContent();
                }
            });
        }
        mBtnWordLevelCeec3 = findViewById(R.id.level_icon_ceec3);
        if (null != mBtnWordLevelCeec3) {
            mBtnWordLevelCeec3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelCeec3 = !mShowWordLevelCeec3;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_CEEC3_KEY, mShowWordLevelCeec3);
                    editor.apply();
                    mBtnWordLevelCeec3.setBackgroundResource(mShowWordLevelCeec3 ? R.drawable.level_icon_ceec3a : R.drawable.level_icon_ceec3b);
                    showContent();
                }
            });
        }

        mBtnWordLevelCeec4 = findViewById(R.id.level_icon_ceec4);
        if (null != mBtnWordLevelCeec4) {
            mBtnWordLevelCeec4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelCeec4 = !mShowWordLevelCeec4;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_CEEC4_KEY, mShowWordLevelCeec4);
                    editor.apply();
                    mBtnWordLevelCeec4.setBackgroundResource(mShowWordLevelCeec4 ? R.drawable.level_icon_ceec4a : R.drawable.level_icon_ceec4b);
                    showContent();
                }
            });
        }

        mBtnWordLevelCeec5 = findViewById(R.id.level_icon_ceec5);
        if (null != mBtnWordLevelCeec5) {
            mBtnWordLevelCeec5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelCeec5 = !mShowWordLevelCeec5;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_CEEC5_KEY, mShowWordLevelCeec5);
                    editor.apply();
                    mBtnWordLevelCeec5.setBackgroundResource(mShowWordLevelCeec5 ? R.drawable.level_icon_ceec5a : R.drawable.level_icon_ceec5b);
                    showContent();
                }
            });
        }

        mBtnWordLevelCeec6 = findViewById(R.id.level_icon_ceec6);
        if (null != mBtnWordLevelCeec6) {
            mBtnWordLevelCeec6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelCeec6 = !mShowWordLevelCeec6;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_CEEC6_KEY, mShowWordLevelCeec6);
                    editor.apply();
                    mBtnWordLevelCeec6.setBackgroundResource(mShowWordLevelCeec6 ? R.drawable.level_icon_ceec6a : R.drawable.level_icon_ceec6b);
                    showContent();
                }
            });
        }

        mBtnWordLevelToeic1 = findViewById(R.id.level_icon_toeic1);
        if (null != mBtnWordLevelToeic1) {
            mBtnWordLevelToeic1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mShowWordLevelToeic1 = !mShowWordLevelToeic1;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(WORD_LEVEL_TOEIC1_KEY, mShowWordLevelToeic1);
                    editor.apply();
                    mBtnWordLevelToeic1.setBackgroundResource(mShowWordLevelToeic1 ? R.drawable.level_icon_toeica : R.drawable.level_icon_toeicb);
                    showContent();
                }
            });
        }
    }

    /**
     * Shows the sublayout for mWordLevelType and sets its button icons from the flags. The others
     * become INVISIBLE, so they keep their space. Nothing happens if any of the four sublayouts is
     * missing.
     */
    private void refreshWordLevelSublayout() {
        if (null == mSublayoutLevelWF
                || null == mSublayoutLevelGept
                || null == mSublayoutLevelCeec
                || null == mSublayoutLevelToeic) {
            return;
        }

        if (WORD_LEVEL_WF == mWordLevelType) {
            mSublayoutLevelWF.setVisibility(View.VISIBLE);
            mSublayoutLevelGept.setVisibility(View.INVISIBLE);
            mSublayoutLevelCeec.setVisibility(View.INVISIBLE);
            mSublayoutLevelToeic.setVisibility(View.INVISIBLE);

            if (null != mBtnWordLevelWF1) {
                mBtnWordLevelWF1.setBackgroundResource(mShowWordLevelWF1 ? R.drawable.level_icon_freq1a : R.drawable.level_icon_freq1b);
            }
            if (null != mBtnWordLevelWF2) {
                mBtnWordLevelWF2.setBackgroundResource(mShowWordLevelWF2 ? R.drawable.level_icon_freq2a : R.drawable.level_icon_freq2b);
            }
            if (null != mBtnWordLevelWF3) {
                mBtnWordLevelWF3.setBackgroundResource(mShowWordLevelWF3 ? R.drawable.level_icon_freq3a : R.drawable.level_icon_freq3b);
            }
            if (null != mBtnWordLevelWF4) {
                mBtnWordLevelWF4.setBackgroundResource(mShowWordLevelWF4 ? R.drawable.level_icon_freq4a : R.drawable.level_icon_freq4b);
            }
            if (null != mBtnWordLevelWF5) {
                mBtnWordLevelWF5.setBackgroundResource(mShowWordLevelWF5 ? R.drawable.level_icon_freq5a : R.drawable.level_icon_freq5b);
            }
            if (null != mBtnWordLevelWF6) {
                mBtnWordLevelWF6.setBackgroundResource(mShowWordLevelWF6 ? R.drawable.level_icon_freq6a : R.drawable.level_icon_freq6b);
            }
            if (null != mBtnWordLevelWF7) {
                mBtnWordLevelWF7.setBackgroundResource(mShowWordLevelWF7 ? R.drawable.level_icon_freq7a : R.drawable.level_icon_freq7b);
            }
            if (null != mBtnWordLevelWF8) {
                mBtnWordLevelWF8.setBackgroundResource(mShowWordLevelWF8 ? R.drawable.level_icon_freq8a : R.drawable.level_icon_freq8b);
            }
        } else if (WORD_LEVEL_GEPT == mWordLevelType) {
            mSublayoutLevelWF.setVisibility(View.INVISIBLE);
            mSublayoutLevelGept.setVisibility(View.VISIBLE);
            mSublayoutLevelCeec.setVisibility(View.INVISIBLE);
            mSublayoutLevelToeic.setVisibility(View.INVISIBLE);
            if (null != mBtnWordLevelGept1) {
                mBtnWordLevelGept1.setBackgroundResource(mShowWordLevelGept1 ? R.drawable.level_icon_gept1a : R.drawable.level_icon_gept1b);
            }
            if (null != mBtnWordLevelGept2) {
                mBtnWordLevelGept2.setBackgroundResource(mShowWordLevelGept2 ? R.drawable.level_icon_gept2a : R.drawable.level_icon_gept2b);
            }
            if (null != mBtnWordLevelGept3) {
                mBtnWordLevelGept3.setBackgroundResource(mShowWordLevelGept3 ? R.drawable.level_icon_gept3a : R.drawable.level_icon_gept3b);
            }
        } else if (WORD_LEVEL_CEEC == mWordLevelType) {
            mSublayoutLevelWF.setVisibility(View.INVISIBLE);
            mSublayoutLevelGept.setVisibility(View.INVISIBLE);
            mSublayoutLevelCeec.setVisibility(View.VISIBLE);
            mSublayoutLevelToeic.setVisibility(View.INVISIBLE);
            if (null != mBtnWordLevelCeec1) {
                mBtnWordLevelCeec1.setBackgroundResource(mShowWordLevelCeec1 ? R.drawable.level_icon_ceec1a : R.drawable.level_icon_ceec1b);
            }
            if (null != mBtnWordLevelCeec2) {
                mBtnWordLevelCeec2.setBackgroundResource(mShowWordLevelCeec2 ? R.drawable.level_icon_ceec2a : R.drawable.level_icon_ceec2b);
            }
            if (null != mBtnWordLevelCeec3) {
                mBtnWordLevelCeec3.setBackgroundResource(mShowWordLevelCeec3 ? R.drawable.level_icon_ceec3a : R.drawable.level_icon_ceec3b);
            }
            if (null != mBtnWordLevelCeec4) {
                mBtnWordLevelCeec4.setBackgroundResource(mShowWordLevelCeec4 ? R.drawable.level_icon_ceec4a : R.drawable.level_icon_ceec4b);
            }
            if (null != mBtnWordLevelCeec5) {
                mBtnWordLevelCeec5.setBackgroundResource(mShowWordLevelCeec5 ? R.drawable.level_icon_ceec5a : R.drawable.level_icon_ceec5b);
            }
            if (null != mBtnWordLevelCeec6) {
                mBtnWordLevelCeec6.setBackgroundResource(mShowWordLevelCeec6 ? R.drawable.level_icon_ceec6a : R.drawable.level_icon_ceec6b);
            }
        } else if (WORD_LEVEL_TOEIC == mWordLevelType) {
            mSublayoutLevelWF.setVisibility(View.INVISIBLE);
            mSublayoutLevelGept.setVisibility(View.INVISIBLE);
            mSublayoutLevelCeec.setVisibility(View.INVISIBLE);
            mSublayoutLevelToeic.setVisibility(View.VISIBLE);
            if (null != mBtnWordLevelToeic1) {
                mBtnWordLevelToeic1.setBackgroundResource(mShowWordLevelToeic1 ? R.drawable.level_icon_toeica : R.drawable.level_icon_toeicb);
            }
        }
    }

    /**
     * Reads the settings screen's default preferences, where counts are stored as strings; a
     * non-numeric value becomes 0. Auto looping defaults to on.
     */
    private void loadPlaySettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String szPlayCount = prefs.getString("repeat_play_times", "0");
        String szPlayInterval = prefs.getString("repeat_play_interval", "0");

        try {
            mPlayTimesValue = Integer.parseInt(szPlayCount);
        } catch (NumberFormatException e) {
            mPlayTimesValue = 0;
        }

        try {
            mPlayIntervalSeconds = Integer.parseInt(szPlayInterval);
        } catch (NumberFormatException e) {
            mPlayIntervalSeconds = 0;
        }

        mShouldAutoLooping = prefs.getBoolean("auto_looping", true);
    }

    /**
     * 初始化音频组件
     */
    private boolean initAudioPlayer() {
        // Creates the player on the book's MP3 asset, named by CatalogActivity, and starts
        // asynchronous preparation. Errors are only logged, which leaves mAudioInitialized false
        // so play is never allowed. Listeners set right after prepareAsync still receive its later
        // callback.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            AssetFileDescriptor afd = getAssets().openFd(CatalogActivity.getMP3Filename());
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 注册一个监听器
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marks the audio ready, then draws the sentence; that computes mAudioBeginTime,
                // which the seek and progress below use.
                mAudioInitialized = true;
                showContent();
                mMediaPlayer.seekTo(mAudioBeginTime);
                int totalTime = getAudioDuration();
                if (totalTime > 0) {
                    // For example, a sentence starting at 45000 ms in a 180000 ms track gives
                    // progress 25.
                    int nProgress = (int)(mAudioBeginTime * 100.0 / totalTime);
                    mSeekBar.setProgress(nProgress);
                }
                showCurrentTime(mAudioBeginTime / 1000.0f);
                showDurationTime(totalTime / 1000.0f);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // At the end of the track, playback stops and returns to sentence 0. Progress and time
            // are reset and polling stops.
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.start();
                mMediaPlayer.pause();

                mIsPlayingAudio = false;

                mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
                mHandler.removeMessages(PLAYER_TIME_QUERY);
                mSeekBar.setProgress(0);
                showCurrentTime(0);
                gotoSentence(0);  // Already show content.
            }
        });

        return true;
    }

    /**
     * Returns the length used for progress and labels, in ms. In limited mode this is the limited
     * end, for example 95.5 s gives 95500. Otherwise it is the last sentence's end time if
     * positive, else the player's own duration.
     */
    private int getAudioDuration() {
        int nDuration = 0;
        if (null == mMediaPlayer) {
            return nDuration;
        }

        GlobalBook book = GlobalBook.getSharedInstance();
        if (mIsLiteVersion) {
            float liteEndTime = book.getLiteVersionEndingTime();
            nDuration = (int)(liteEndTime * 1000);
        } else {
            TagInfo tagInfo = book.getLastSentenceInfo();
            if (tagInfo != null) {
                if (tagInfo.sentenceEndTime > 0) {
                    nDuration = (int)(tagInfo.sentenceEndTime * 1000);
                } else {
                    nDuration = mMediaPlayer.getDuration();
                }
            } else {
                nDuration = mMediaPlayer.getDuration();
            }
        }

        return nDuration;
    }

    /**
     * An end of 0 or below, such as a last sentence with no known duration, counts as never
     * ending.
     */
    private boolean isWithinSentence(int currentTime) {
        if (mAudioEndTime <= 0) {  // No end time.
            return true;
        }

        return (currentTime < mAudioEndTime);
    }

    /**
     * 点击播放和停止按钮时触发
     */
    private void onPlayStop() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(PLAYER_IDLE);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
            }
        }

        if (mIsPlayingAudio) {
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }
        } else {
            if (null == mMediaPlayer) {
                return;
            }

            // Start is refused until onPrepared has run.
            if (!mAudioInitialized) {
                return;
            }

            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_pause);

            // This pauses a player that is already running and removes its pending poll before the
            // single start below, so only one poll chain runs.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(PLAYER_TIME_QUERY);
            }

            // Step 1: Start playback.
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);

            // Step 2: Get playback times from settings.
            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }

            // Step 3: Get interval seconds from settings.
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
        }
    }

    /**
     * autoPause and autoResume bracket a seek-bar drag; mIsAutoPaused keeps a user-paused player
     * paused afterwards.
     */
    private void autoPause() {
        if (mIsPlayingAudio) {
            mIsAutoPaused = true;
            onPlayStop();
        }
    }

    private void autoResume() {
        if (mIsAutoPaused) {
            mIsAutoPaused = false;
            onPlayStop();
        }
    }

    /**
     * Sets progress from the current position, as a percentage of getAudioDuration.
     */
    private void refreshSeekBar() {
        if (mSeekBar != null) {
            int totalTime = getAudioDuration();
            int currentTime = mMediaPlayer.getCurrentPosition();
            int nProgress = (int)(currentTime * 100.0 / totalTime);
            mSeekBar.setProgress(nProgress);
        }
    }

    /**
     * Moves the book back one sentence after first leaving any interval pause. On success the
     * content is redrawn, which sets the new time bounds, and the counters are reloaded. The
     * caller seeks.
     */
    private boolean gotoPrevSentence() {
        // Step 1: Start playback if idling.
        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        // Step 2: Move to previous sentence.
        boolean bSucceeded = false;
        GlobalBook book = GlobalBook.getSharedInstance();
        if (book.gotoPrevSentence()) {
            bSucceeded = true;

            // Step 3: Display entire text anyway.
            showContent();

            // Step 4: Restart playback as per playback times in settings.
            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }

            // Step 5: Get interval seconds from settings.
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
        }

        return bSucceeded;
    }

    /**
     * Same pattern as gotoPrevSentence, going forward. In limited mode the move is refused once
     * the current sentence reaches getLiteVersionLastSentence.
     */
    private boolean gotoNextSentence() {
        // Step 1: Start playback if idling.
        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        // Step 2: Move to next sentence.
        boolean bSucceeded = false;
        GlobalBook book = GlobalBook.getSharedInstance();
        if ((!mIsLiteVersion || book.getCrrSentenceIndex() < book.getLiteVersionLastSentence()) && book.gotoNextSentence()) {
            bSucceeded = true;

            // Step 3: Display entire text anyway.
            showContent();

            // Step 4: Restart playback as per playback times in settings.
            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }

            // Step 5: Get interval seconds from settings.
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
        }

        return bSucceeded;
    }

    /**
     * In limited mode the limited last sentence or any later one counts as last; otherwise the
     * book decides.
     */
    private boolean isLastSentence(int nSentenceIndex) {
        GlobalBook book = GlobalBook.getSharedInstance();
        if (mIsLiteVersion) {
            if (nSentenceIndex >= book.getLiteVersionLastSentence()) {
                return true;
            }
        }

        return book.isLastSentence(nSentenceIndex);
    }

    /**
     * Moves to any sentence, first leaving any interval pause. In limited mode the index is
     * clamped, for example 35 becomes 20 when the limited last is 20. Success redraws and reloads
     * the counters; callers then seek to mAudioBeginTime.
     */
    private boolean gotoSentence(int nSentenceIndex) {
        // Step 1: Start playback if idling.
        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(PLAYER_IDLE);
            mIsPlayingAudio = true;
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
        }

        // Step 2: Move to the given sentence.
        boolean bSucceeded = false;
        GlobalBook book = GlobalBook.getSharedInstance();
        if (mIsLiteVersion) {
            if (nSentenceIndex > book.getLiteVersionLastSentence()) {
                nSentenceIndex = book.getLiteVersionLastSentence();
            }
        }
        if (book.gotoSentence(nSentenceIndex)) {
            bSucceeded = true;

            // Step 3: Display entire text anyway.
            showContent();

            // Step 4: Restart playback as per playback times in settings.
            mPlayTimesCounter = 0;
            if (mPlayTimesValue > 0) {
                mPlayTimesCounter = mPlayTimesValue;
            }

            // Step 5: Get interval seconds from settings.
            mPlayIntervalCounter = 0;
            if (mPlayIntervalSeconds > 0) {
                mPlayIntervalCounter = mPlayIntervalSeconds;
            }
        }

        return bSucceeded;
    }

    /**
     * Looks up the panes, the separator and the WebView, and applies the current font size.
     * JavaScript is enabled for the selection script used by word lookup.
     */
    private void setupContentView() {
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/syphone.ttf");

        metOrg = findViewById(R.id.mereader_org_area);
        // Index 1 gives 180 / 10 = 18 sp.
        setEditTextAttr(metOrg, typeface, _fontSize[mCrrFontIndex] / 10);

        metTrl = findViewById(R.id.mereader_trl_area);
        setEditTextAttr(metTrl, typeface, _fontSize[mCrrFontIndex] / 10);

        mTextSeparator = findViewById(R.id.text_separator_area);

        mContentView = findViewById(R.id.content_webview);
        if (mContentView != null) {
            mContentView.setOnTouchListener(mTouchListener);
            mContentView.getSettings().setDefaultFontSize(_fontSize[mCrrFontIndex] / 10);
            mContentView.getSettings().setJavaScriptEnabled(true);
        }
    }

    /**
     * Sets size in sp, 1.2× line spacing and dark grey text, and turns off long-click on a pane.
     */
    private void setEditTextAttr(SyEditText et, Typeface tp, float fSize) {
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, fSize);
        et.setLineSpacing(0, 1.2f);
        et.setTextColor(Color.rgb(42, 42, 42));
        et.setLongClickable(false);
    }

    /**
     * Redraws everything for the book's current sentence. It marks the sentence read, refreshes
     * the bookmark and explain state, sets mAudioBeginTime/mAudioEndTime, then fills either the
     * full-text panes or the WebView and picture. Every navigation path calls it before seeking.
     */
    private void showContent() {
        Log.d(TAG, "showContent");
        GlobalBook book = GlobalBook.getSharedInstance();
        TagInfo tagInfo = book.getCrrSentenceInfo();
        if (null == tagInfo) {
            return;
        }

        int nSentenceIndex = book.getCrrSentenceIndex();
        // Showing a sentence marks it read; onPause saves the read flags if any changed.
        book.setReadFlag(nSentenceIndex, (byte) 1);

        // Set bookmark button state and bookmark flag.
        BookmarkHelper bookmarkHelper = BookmarkHelper.getSharedInstance();
        mIsBookmarked = bookmarkHelper.isBookmarkExist(nSentenceIndex);
        if (mIsBookmarked) {
            mBtnBookmark.setBackgroundResource(R.drawable.main_bt_del_bookmark);
            if (null != mImageBookmark) {
                mImageBookmark.setVisibility(View.VISIBLE);
            }
        } else {
            mBtnBookmark.setBackgroundResource(R.drawable.main_bt_add_bookmark);
            if (null != mImageBookmark) {
                mImageBookmark.setVisibility(View.INVISIBLE);
            }
        }

        // Show hightlight if this sentence has words explained.
        if (null != mBtnExplain) {
            ImageView imageExplainIndicator = findViewById(R.id.image_explain_indicator);
            // Explain is available when the sentence has a vocabulary array or non-empty explain
            // text.
            if (null == tagInfo.arrayOfVocs && (null == tagInfo.explainText  || tagInfo.explainText.length() <= 0)) {
                mBtnExplain.setEnabled(false);
                if (null != imageExplainIndicator) {
                    imageExplainIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                mBtnExplain.setEnabled(true);
                if (null != imageExplainIndicator) {
                    imageExplainIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        // Set title name.
        TextView titleTextView = findViewById(R.id.textview_title_name);
        if (titleTextView != null) {
            titleTextView.setText(tagInfo.titleName);
        }

        float fBeginSeconds = tagInfo.sentenceBeginTime;
        // For example, 12.34 s gives 12340 ms.
        mAudioBeginTime = (int)(fBeginSeconds * 1000);

        mAudioEndTime = 0;
        TagInfo nextTagInfo = book.getNextSentenceInfo();
        if (null != nextTagInfo) {
            // The sentence ends where the next one begins.
            mAudioEndTime = (int)(nextTagInfo.sentenceBeginTime * 1000);
        } else {
            // For the last sentence, the end is 200 ms short of the duration. This leaves the 50
            // ms poll time to run the end-of-sentence steps before the media itself completes. A
            // duration of 0 gives a negative end, which isWithinSentence treats as no end.
            mAudioEndTime = getAudioDuration() - LAST_SENTENCE_OFFSET;
        }

        // Time bounds are already set here, so playback stays correct even without a WebView.
        if (null == mContentView) {
            return;
        }

        if (mIsFullText) {
            mContentView.setVisibility(View.GONE);
            metOrg.setVisibility(mShowOrg ? View.VISIBLE : View.GONE);
            metTrl.setVisibility(mShowTrl ? View.VISIBLE : View.GONE);
            mTextSeparator.setVisibility(
                    (metOrg.getVisibility() == View.VISIBLE && metTrl.getVisibility() == View.VISIBLE ?
                            View.VISIBLE : View.GONE));

            // The full text and the click delegates are attached once; later calls only move the
            // highlight and scroll.
            if (!mIsAlreadySetFullText) {
                mIsAlreadySetFullText = true;

                metOrg.setText(mSpannableOrgFullText);
                metOrg.setTextSegments(mArrayOfOrgTextSegments);
                metOrg.setClickTextSegmentDelegate(this);

                metTrl.setText(mSpannableTrlFullText);
                metTrl.setTextSegments(mArrayOfTrlTextSegments);
                metTrl.setClickTextSegmentDelegate(this);
            }

            // Fast path: when no segment was skipped, position i holds sentence i. Otherwise the
            // list is searched for the matching sentenceIndex.
            if (mArrayOfOrgTextSegments != null && mArrayOfOrgTextSegments.size() > 0 && nSentenceIndex < mArrayOfOrgTextSegments.size()) {
                SyTextSegment textSegment = mArrayOfOrgTextSegments.get(nSentenceIndex);
                if (nSentenceIndex != textSegment.sentenceIndex) {  // First check this sentence, and then search all.
                    for (int i = 0; i < mArrayOfOrgTextSegments.size(); ++i) {
                        textSegment = mArrayOfOrgTextSegments.get(i);
                        if (nSentenceIndex == textSegment.sentenceIndex) {
                            int startIndex = textSegment.startIndex;
                            int endIndex = textSegment.endIndex;
                            Spannable orgSpannable = metOrg.getText();
                            // Removing the shared span first keeps only one highlighted sentence.
                            orgSpannable.removeSpan(mForegroundColorSpan);
                            orgSpannable.setSpan(mForegroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // Scrolls only when the sentence is not already in view, putting its
                            // start at the top.
                            if (!metOrg.isPointRangeInView(startIndex, endIndex)) {
                                metOrg.bringPointIntoTopOfView(startIndex);
                            }
                            break;
                        }
                    }
                } else {
                    int startIndex = textSegment.startIndex;
                    int endIndex = textSegment.endIndex;
                    Spannable orgSpannable = metOrg.getText();
                    orgSpannable.removeSpan(mForegroundColorSpan);
                    orgSpannable.setSpan(mForegroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!metOrg.isPointRangeInView(startIndex, endIndex)) {
                        metOrg.bringPointIntoTopOfView(startIndex);
                    }
                }
            }

            // The translation pane follows the same highlight and scroll rules as the original
            // pane.
            if (mArrayOfTrlTextSegments != null && mArrayOfTrlTextSegments.size() > 0 && nSentenceIndex < mArrayOfTrlTextSegments.size()) {
                SyTextSegment textSegment = mArrayOfTrlTextSegments.get(nSentenceIndex);
                if (nSentenceIndex == textSegment.sentenceIndex) {
                    int startIndex = textSegment.startIndex;
                    int endIndex = textSegment.endIndex;
                    Spannable trlSpannable = metTrl.getText();
                    trlSpannable.removeSpan(mForegroundColorSpan);
                    trlSpannable.setSpan(mForegroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!metTrl.isPointRangeInView(startIndex, endIndex)) {
                        metTrl.bringPointIntoTopOfView(startIndex);
                    }
                } else {  // First check this sentence, and then search all.
                    for (int i = 0; i < mArrayOfTrlTextSegments.size(); ++i) {
                        textSegment = mArrayOfTrlTextSegments.get(i);
                        if (nSentenceIndex == textSegment.sentenceIndex) {
                            int startIndex = textSegment.startIndex;
                            int endIndex = textSegment.endIndex;
                            Spannable trlSpannable = metTrl.getText();
                            trlSpannable.removeSpan(mForegroundColorSpan);
                            trlSpannable.setSpan(mForegroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (!metTrl.isPointRangeInView(startIndex, endIndex)) {
                                metTrl.bringPointIntoTopOfView(startIndex);
                            }
                        }
                    }
                }
            }

            metOrg.invalidate();
            metTrl.invalidate();
        } else {
            // One-sentence mode hides both panes and the separator and renders the sentence as
            // HTML.
            mContentView.setVisibility(View.VISIBLE);
            metOrg.setVisibility(View.GONE);
            metTrl.setVisibility(View.GONE);
            mTextSeparator.setVisibility(View.GONE);

            SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();

            String szText = null;
            // The HTML is the original text, with word highlights when the panel is open, then
            // "<br><br>", then the translation. A sentence with neither text uses nosText, with
            // CRLF turned into <br>.
            if (tagInfo.orgText != null || tagInfo.trlText != null) {
                szText = "";
                if (tagInfo.orgText != null && mShowOrg) {
                    String szOrgText = formatOrg(tagInfo, false, true);
                    if (szOrgText != null && szOrgText.length() > 0) {
                        if (mShowWordLevelFlag) {  // Word level on/off.
                            // The word level data is a comma-separated list of word&hexmask pairs,
                            // in sentence order. For example, "apple&2301" gives the word apple
                            // with mask 0x2301.
                            String szOrgWordlevel = sharedSydWrapper.getSentenceParts(tagInfo.ordinalNumberOfOrg);
                            if (szOrgWordlevel != null) {
                                ArrayList<WordLevelInfo> arrayOfWordLevels = new ArrayList<WordLevelInfo>();
                                String szPairs[] = szOrgWordlevel.split(",");
                                for (String s : szPairs) {
                                    String szPairParts[] = s.split("&");
                                    if (2 == szPairParts.length) {
                                        String szWord = szPairParts[0];
                                        int nLevelMask = 0;
                                        try {
                                            // A mask that is not valid hex stays 0, which decodes
                                            // to level 0 in every scheme, so the word gets no
                                            // colour.
                                            nLevelMask = Integer.parseInt(szPairParts[1], 16);
                                        } catch (NumberFormatException e) {

                                        }
                                        arrayOfWordLevels.add(new WordLevelInfo(szWord, nLevelMask));
                                    }
                                }

                                // Apply word level and type.
                                int nHighlightBits = 0;
                                if (mWordLevelType == WORD_LEVEL_WF) {
                                    if (mShowWordLevelWF1) {
                                        nHighlightBits = WF1_BIT;
                                    }
                                    if (mShowWordLevelWF2) {
                                        nHighlightBits |= WF2_BIT;
                                    }
                                    if (mShowWordLevelWF3) {
                                        nHighlightBits |= WF3_BIT;
                                    }
                                    if (mShowWordLevelWF4) {
                                        nHighlightBits |= WF4_BIT;
                                    }
                                    if (mShowWordLevelWF5) {
                                        nHighlightBits |= WF5_BIT;
                                    }
                                    if (mShowWordLevelWF6) {
                                        nHighlightBits |= WF6_BIT;
                                    }
                                    if (mShowWordLevelWF7) {
                                        nHighlightBits |= WF7_BIT;
                                    }
                                    if (mShowWordLevelWF8) {
                                        nHighlightBits |= WF8_BIT;
                                    }
                                } else if (WORD_LEVEL_GEPT == mWordLevelType) {
                                    if (mShowWordLevelGept1) {
                                        nHighlightBits = GEPT1_BIT;
                                    }
                                    if (mShowWordLevelGept2) {
                                        nHighlightBits |= GEPT2_BIT;
                                    }
                                    if (mShowWordLevelGept3) {
                                        nHighlightBits |= GEPT3_BIT;
                                    }
                                } else if (WORD_LEVEL_CEEC == mWordLevelType) {
                                    if (mShowWordLevelCeec1) {
                                        nHighlightBits = CEEC1_BIT;
                                    }
                                    if (mShowWordLevelCeec2) {
                                        nHighlightBits |= CEEC2_BIT;
                                    }
                                    if (mShowWordLevelCeec3) {
                                        nHighlightBits |= CEEC3_BIT;
                                    }
                                    if (mShowWordLevelCeec4) {
                                        nHighlightBits |= CEEC4_BIT;
                                    }
                                    if (mShowWordLevelCeec5) {
                                        nHighlightBits |= CEEC5_BIT;
                                    }
                                    if (mShowWordLevelCeec6) {
                                        nHighlightBits |= CEEC6_BIT;
                                    }
                                } else if (WORD_LEVEL_TOEIC == mWordLevelType) {
                                    if (mShowWordLevelToeic1) {
                                        nHighlightBits = TOEIC1_BIT;
                                    }
                                }

                                // Wraps matched words in coloured spans; with a mask of 0 the text
                                // is copied unchanged.
                                szOrgText = highlightOrgParts(szOrgText, arrayOfWordLevels, mWordLevelType, nHighlightBits);
                            }
                        }
                        szText += szOrgText;
                        szText += "<br><br>";
                    }
                }

                if (tagInfo.trlText != null && mShowTrl) {
                    String szTrlText = formatTrl(tagInfo, false);
                    if (szTrlText != null && szTrlText.length() > 0) {
                        szText += szTrlText;
                    }
                }
            } else if (tagInfo.nosText != null) {
                szText = tagInfo.nosText.replace("\r\n", "<br>");
            }

            if (szText != null) {
                // Loading with an asset base URL lets the generated HTML refer to files under the
                // app's assets.
                String szWebText = GlobalHelper.formulateWebText(szText, 100);
                mContentView.loadDataWithBaseURL("file:///android_asset/", szWebText, "text/html", "utf-8", "");
            } else {
                mContentView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
            }

            mContentView.setBackgroundColor(Color.TRANSPARENT);
            ImageButton btnPic = findViewById(R.id.btn_pic);
            ImageView imagePicture = findViewById(R.id.image_picture_view);
            // When pictures are shown, the view and the button appear only if the sentence names a
            // picture that SydWrapper can load. When pictures are hidden, the button still appears
            // for sentences that have one.
            if (mShowPic && null != imagePicture) {
                if (tagInfo.picName != null) {
                    Bitmap bitmap = sharedSydWrapper.getPictureImage(tagInfo.picName);
                    if (bitmap != null) {
                        imagePicture.setVisibility(View.VISIBLE);
                        imagePicture.setImageBitmap(bitmap);

                        if (null != btnPic) {
                            btnPic.setVisibility(View.VISIBLE);
                        }
                    } else {
                        imagePicture.setVisibility(View.GONE);

                        if (null != btnPic) {
                            btnPic.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {  // Hide image
                    imagePicture.setVisibility(View.GONE);

                    if (null != btnPic) {
                        btnPic.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (null != imagePicture) {
                    imagePicture.setVisibility(View.GONE);
                }

                if (null != btnPic) {
                    if (tagInfo.picName != null) {
                        btnPic.setVisibility(View.VISIBLE);
                    } else {
                        btnPic.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Walks HTML text, pairing each run of word characters in order with the next entry of
     * arrayOfWordLevels, and wraps matches whose level is enabled in a background-colour span.
     * Tags are copied as they are. A mismatch holds the word back and retries it joined with the
     * next word, so multi-word entries can match.
     */
    private String highlightOrgParts(String text, ArrayList<WordLevelInfo> arrayOfWordLevels, int nWordLevelType, int nLevelBitMask) {
        if (text == null) {
            return null;
        }

        if (arrayOfWordLevels == null) {
            return text;
        }

        boolean bEnd = false;

        char chLeftBracket = '<';
        char chRightBracket = '>';

        String szWord = "";
        String szResult = "";
        int nWordIndex = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);

            // Collects a run of letters, hyphens and apostrophes. bEnd records that the run
            // reached the end of the text.
            if (isWordChar(ch)) {
                int nBeginPosition = i;
                while (isWordChar(ch)) {
                    i++;
                    if (i >= text.length()) {
                        bEnd = true;
                        break;
                    }
                    ch = text.charAt(i);
                }

                String szTrialWord;
                // A held-back word is joined to this one with a space, for example "ice" plus
                // "cream" tries "ice cream".
                if (szWord.length() > 0) {
                    szTrialWord = szWord + " " + text.substring(nBeginPosition, i);
                } else {
                    szTrialWord = text.substring(nBeginPosition, i);
                }

                String szLastTwo = "";
                boolean bNeedRemoveLastTwo = false;
                String szTrialWordLowercase = szTrialWord.toLowerCase();
                // A trailing 's or s' is dropped for matching only. For example, "John's" matches
                // the entry "john", and the output keeps "'s" outside the coloured span.
                if (szTrialWordLowercase.length() > 2) {
                    szLastTwo = szTrialWordLowercase.substring(szTrialWordLowercase.length() - 2);
                    if (szLastTwo != null && (szLastTwo.compareToIgnoreCase("'s") == 0 ||
                            szLastTwo.compareToIgnoreCase("s'") == 0)) {
                        bNeedRemoveLastTwo = true;
                        szTrialWordLowercase = szTrialWordLowercase.substring(0, szTrialWordLowercase.length() - 2);
                    }
                }

                WordLevelInfo wordItem = null;
                // Past the end of the level list, remaining words are copied unchanged.
                if (nWordIndex < arrayOfWordLevels.size()) {
                    wordItem = arrayOfWordLevels.get(nWordIndex);
                }
                if (wordItem != null) {
                    // A match consumes the entry. The colour comes from the word's own mask,
                    // filtered by the enabled-level mask.
                    if (szTrialWordLowercase.compareToIgnoreCase(wordItem.mWord) == 0) {
                        szWord = "";
                        ++nWordIndex;
                        String szColor = null;
                        if (nLevelBitMask != 0) {
                            szColor = getWordLevelBackgroundColor(nWordLevelType, wordItem.mLevelMask, nLevelBitMask);
                        }
                        if (szColor != null) {
                            if (bNeedRemoveLastTwo &&  szTrialWord.length() > 2) {
                                szResult += String.format("<span style=\"background-color:#%s;\">%s</span>%s",
                                        szColor, szTrialWord.substring(0, szTrialWord.length() - 2), szLastTwo);
                            } else {
                                szResult += String.format("<span style=\"background-color:#%s;\">%s</span>", szColor, szTrialWord);
                            }
                        } else {
                            szResult += szTrialWord;
                        }
                    } else {
                        // No match: keep the words for joining with the next one; the entry index
                        // does not advance.
                        szWord = szTrialWord;
                    }
                } else {  // No more wordlevel range, but still deal with the left text.
                    szResult += szTrialWord;
                }
                // The run ended the text, so there is no character after it left to process.
                if (bEnd) {  // Because for loop may prefetch "ch".
                    break;
                }
            }

            // Copies a whole tag from '<' to '>' as it is, so attribute text such as class names
            // is never matched as words.
            if (chLeftBracket == ch) {  // Sync <text> to avoid <span class="text5">.
                int nBeginPosition = i;
                while (chRightBracket != ch) {
                    i++;
                    if (i >= text.length()) {
                        bEnd = true;
                        break;
                    }
                    ch = text.charAt(i);
                }
                String szTag = text.substring(nBeginPosition, i);
                szResult += szTag;
                if (chRightBracket == ch) {
                    szResult += chRightBracket;
                }
                if (bEnd) {
                    break;
                }
            } else {
                // Any character other than a space flushes the held-back words unmatched, for
                // example at punctuation.
                if (ch != ' ' && szWord.length() > 0) {
                    szResult += szWord;
                    szWord = "";
                }
                szResult += ch;
            }
        }

        // Flushes held-back words when the text ends inside a word run.
        if (szWord.length() > 0) {  // Expression ends with alphabet.
            szResult += szWord;
        }

        return szResult;
    }

    /**
     * Only ASCII letters, '-' and '\'' count as word characters, so digits and other symbols split
     * words.
     */
    private boolean isWordChar(char ch) {
        if ((ch >= 'a' && ch <= 'z')
                || (ch >= 'A' && ch <= 'Z')
                || ('-' == ch)
                || ('\'' == ch)
                ) {
            return true;
        }
        return false;
    }

    /**
     * Isolates the chosen scheme's nibble and shifts it down to a level number. It returns a
     * six-digit hex colour only if that level's bit is enabled. For example, GEPT with mask
     * 0x2301: 0x2301 & 0xF000 = 0x2000, shifted >> 12 gives 2, and with GEPT2_BIT on the result is
     * "ff9974".
     */
    private String getWordLevelBackgroundColor(int nWordLevelType, int nLevelMask, int nLevelBitMask) {
        String szColor = null;
        if (WORD_LEVEL_GEPT == nWordLevelType) {
            nLevelMask &= PART_LEVEL_GEPT_MASK;
            int nLevel = getGeptLevel(nLevelMask);
            if (1 == nLevel && (nLevelBitMask & GEPT1_BIT) != 0) {
                szColor = "ebafc9";
            } else if (2 == nLevel && (nLevelBitMask & GEPT2_BIT) != 0) {
                szColor = "ff9974";
            } else if (3 == nLevel && (nLevelBitMask & GEPT3_BIT) != 0) {
                szColor = "d8bd00";
            }
        } else if (WORD_LEVEL_CEEC == nWordLevelType) {
            nLevelMask &= PART_LEVEL_CEEC_MASK;
            int nLevel = getCeecLevel(nLevelMask);
            if (1 == nLevel && (nLevelBitMask & CEEC1_BIT) != 0) {
                szColor = "ebafc9";
            } else if (2 == nLevel && (nLevelBitMask & CEEC2_BIT) != 0) {
                szColor = "ff9974";
            } else if (3 == nLevel && (nLevelBitMask & CEEC3_BIT) != 0) {
                szColor = "d8bd00";
            } else if (4 == nLevel && (nLevelBitMask & CEEC4_BIT) != 0) {
                szColor = "a8cc33";
            } else if (5 == nLevel && (nLevelBitMask & CEEC5_BIT) != 0) {
                szColor = "33c74c";
            } else if (6 == nLevel && (nLevelBitMask & CEEC6_BIT) != 0) {
                szColor = "33b9c7";
            }
        } else if (WORD_LEVEL_TOEIC == nWordLevelType) {
            nLevelMask &= PART_LEVEL_TOEIC_MASK;
            int nLevel = getToeicLevel(nLevelMask);
            if (1 == nLevel && (nLevelBitMask & TOEIC1_BIT) != 0) {
                szColor = "b98dff";
            }
        } else {
            // Any type other than GEPT, CEEC or TOEIC uses the WF nibble.
            nLevelMask &= PART_LEVEL_WF_MASK;
            int nLevel = getWfLevel(nLevelMask);
            if (1 == nLevel && (nLevelBitMask & WF1_BIT) != 0) {
                szColor = "ebafc9";
            } else if (2 == nLevel && (nLevelBitMask & WF2_BIT) != 0) {
                szColor = "ff9974";
            } else if (3 == nLevel && (nLevelBitMask & WF3_BIT) != 0) {
                szColor = "d8bd00";
            } else if (4 == nLevel && (nLevelBitMask & WF4_BIT) != 0) {
                szColor = "a8cc33";
            } else if (5 == nLevel && (nLevelBitMask & WF5_BIT) != 0) {
                szColor = "33c74c";
            } else if (6 == nLevel && (nLevelBitMask & WF6_BIT) != 0) {
                szColor = "33b9c7";
            } else if (7 == nLevel && (nLevelBitMask & WF7_BIT) != 0) {
                szColor = "3d99ff";
            } else if (8 == nLevel && (nLevelBitMask & WF8_BIT) != 0) {
                szColor = "9d8bff";
            }
        }

        return szColor;
    }

    private int getGeptLevel(int nLevelField) {
        // Takes a field already masked with PART_LEVEL_GEPT_MASK and returns 0..15.
        return (nLevelField >> 12);
    }

    private int getCeecLevel(int nLevelField) {
        // Takes a field already masked with PART_LEVEL_CEEC_MASK.
        return (nLevelField >> 8);
    }

    private int getToeicLevel(int nLevelField) {
        // Takes a field already masked with PART_LEVEL_TOEIC_MASK.
        return (nLevelField >> 4);
    }

    private int getWfLevel(int nLevelField) {
        // WF sits in the low nibble, so the masked field is already the level.
        return nLevelField;
    }

    /**
     * Shows the playback position label as h:mm:ss.
     */
    private void showCurrentTime(float fSeconds) {
        String strTime = convertTimeToText(fSeconds);
        if (mTextOfAudioTime != null) {
            mTextOfAudioTime.setText(strTime);
        }
    }

    private void showDurationTime(float fSeconds) {
        String strTime = convertTimeToText(fSeconds);

        TextView textView = findViewById(R.id.textview_duration_time);
        if (textView != null) {
            textView.setText(strTime);
        }
    }

    /**
     * Drops the fraction, then splits into hours, minutes and seconds. For example, 3725.9 s gives
     * 3725 s, which is 62 min 5 s, then 1 h 2 min, so "1:02:05".
     */
    private String convertTimeToText(float fSeconds) {
        int nMinute = 0;
        int nHour = 0;

        int nSeconds = (int)fSeconds;
        if (nSeconds >= 60) {
            nMinute = nSeconds / 60;
            nSeconds = nSeconds % 60;
            if (nMinute >= 60) {
                nHour = nMinute / 60;
                nMinute = nMinute % 60;
            }
        }

        return String.format("%01d:%02d:%02d", nHour, nMinute, nSeconds);
    }

    /**
     * A shows the begin time of sentence A. B shows when sentence B ends: the start of B+1, or the
     * full duration for the last sentence. Both first show the initial-time text in case no info
     * is found.
     */
    private void refreshTimeOfMarkerAB() {
        GlobalBook book = GlobalBook.getSharedInstance();

        TextView tvTimeA = findViewById(R.id.textview_a_time);
        if (tvTimeA != null) {
            tvTimeA.setText(getResources().getString(R.string.initial_time));
            TagInfo tagInfo = book.getSentenceInfo(mSentenceOfMarkerA);
            if (tagInfo != null) {
                String szTime = convertTimeToText(tagInfo.sentenceBeginTime);
                tvTimeA.setText(szTime);
            }
        }

        TextView tvTimeB = findViewById(R.id.textview_b_time);
        if (tvTimeB != null) {
            tvTimeB.setText(getResources().getString(R.string.initial_time));
            if (mSentenceOfMarkerB >= mSentenceOfMarkerA) {
                TagInfo tagInfo = book.getSentenceInfo(mSentenceOfMarkerB + 1);
                String szTime;
                if (tagInfo != null) {
                    szTime = convertTimeToText(tagInfo.sentenceBeginTime);
                } else {
                    szTime = convertTimeToText(getAudioDuration() / 1000.0f);
                }
                tvTimeB.setText(szTime);
            }
        }
    }

    /**
     * Shows a one-button alert for a string resource.
     */
    private void showAlertMessage(int nResID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(nResID);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills the vocabulary dialog from a dictionary row. The level bar appears only if some level
     * is positive, and each level image is hidden when its value has no matching drawable. The
     * not-found call passes all zeros, so the bar keeps its layout default.
     */
    private void showDicInfo(String szVoc, String szInfo, int nGeptLevel, int nCeecLevel, int nToeicLevel, int nWfLevel) {
        LinearLayout layoutHolder = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_vocabulary_info, null);
        if (null != layoutHolder) {
            TextView textVocabulary = layoutHolder.findViewById(R.id.textview_vocabulary);
            if (null != textVocabulary) {
                textVocabulary.setText(szVoc == null ? "" : szVoc);
            }

            TextView textInfo = layoutHolder.findViewById(R.id.textview_content);
            if (null != textInfo) {
                textInfo.setText(szInfo);
            }

            LinearLayout layoutIndicatorBar = layoutHolder.findViewById(R.id.layout_indicator_bar);
            ImageView imageWfLevel = layoutHolder.findViewById(R.id.image_wf_level);
            ImageView imageGeptLevel = layoutHolder.findViewById(R.id.image_gept_level);
            ImageView imageCeecLevel = layoutHolder.findViewById(R.id.image_ceec_level);
            ImageView imageToeicLevel = layoutHolder.findViewById(R.id.image_toeic_level);
            if (null != layoutIndicatorBar && (nGeptLevel > 0 || nCeecLevel > 0 || nToeicLevel > 0 || nWfLevel > 0)) {
                layoutIndicatorBar.setVisibility(View.VISIBLE);
                if (null != imageGeptLevel) {
                    if (1 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq1);
                    } else if (2 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq2);
                    }  else if (3 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq3);
                    }  else if (4 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq4);
                    }  else if (5 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq5);
                    }  else if (6 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq6);
                    }  else if (7 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq7);
                    } else if (8 == nWfLevel) {
                        imageWfLevel.setBackgroundResource(R.drawable.level_freq8);
                    } else {
                        imageWfLevel.setVisibility(View.GONE);
                    }
                }
                if (null != imageGeptLevel) {
                    if (1 == nGeptLevel) {
                        imageGeptLevel.setBackgroundResource(R.drawable.level_gept1);
                    } else if (2 == nGeptLevel) {
                        imageGeptLevel.setBackgroundResource(R.drawable.level_gept2);
                    }  else if (3 == nGeptLevel) {
                        imageGeptLevel.setBackgroundResource(R.drawable.level_gept3);
                    } else {
                        imageGeptLevel.setVisibility(View.GONE);
                    }
                }
                if (null != imageCeecLevel) {
                    if (1 == nCeecLevel) {
                        imageCeecLevel.setBackgroundResource(R.drawable.level_ceec1);
                    } else if (2 == nCeecLevel) {
                        imageCeecLevel.setBackgroundResource(R.drawable.level_ceec2);
                    }  else if (3 == nCeecLevel) {
                        imageCeecLevel.setBackgroundResource(R.drawable.level_ceec3);
                    } else if (4 == nCeecLevel) {
                        imageCeecLevel.setBackgroundResource(R.drawable.level_ceec4);
                    } else if (5 == nCeecLevel) {
                        imageCeecLevel.setBackgroundResource(R.drawable.level_ceec5);
                    } else if (6 == nCeecLevel) {
                        imageCeecLevel.setBackgroundResource(R.drawable.level_ceec6);
                    } else {
                        imageCeecLevel.setVisibility(View.GONE);
                    }
                }
                if (null != imageToeicLevel) {
                    if (1 == nToeicLevel) {
                        imageToeicLevel.setBackgroundResource(R.drawable.level_toeic);
                    } else {
                        imageToeicLevel.setVisibility(View.GONE);
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layoutHolder);
        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Concatenates every sentence into the two full-text builders and records each sentence's
     * [start, end) range as a segment. For example, appending a 12-character sentence to a
     * 30-character builder gives segment (i, 30, 42). Zero-length pieces get no segment.
     */
    private void createSpannableFullText() {
        mSpannableOrgFullText = new SpannableStringBuilder("");
        mSpannableTrlFullText = new SpannableStringBuilder("");
        mArrayOfOrgTextSegments.clear();
        mArrayOfTrlTextSegments.clear();

        GlobalBook book = GlobalBook.getSharedInstance();
        int nSentenceCount = book.getSentenceCount();
        for (int i = 0; i < nSentenceCount; ++i) {
            SyTextSegment textSegment;

            // A space goes after a '.' or '?' before the next sentence, in the original text only,
            // and is added before the segment start is measured.
            if (mSpannableOrgFullText.length() > 0) {
                char ch = mSpannableOrgFullText.charAt(mSpannableOrgFullText.length() - 1);
                if ('.' == ch || '?' == ch) {
                    mSpannableOrgFullText.append(" ");
                }
            }

            TagInfo tagInfo = book.getSentenceInfo(i);

            SpannableString orgString;
            SpannableString trlString;
            boolean bNosText;
            // Sentences with text use formatOrg and formatTrl; empty text becomes a single space.
            if (tagInfo.orgText != null || tagInfo.trlText != null) {  // Normal.
                bNosText = false;
                orgString = new SpannableString(Html.fromHtml(formatOrg(tagInfo, false, false)));
                mSpannableOrgFullText.append(orgString);

                trlString = new SpannableString(Html.fromHtml(formatTrl(tagInfo, false)));
                mSpannableTrlFullText.append(trlString);
            } else if (tagInfo.nosText != null) {
                bNosText = true;
                // A nosText sentence shows the same preview in both panes, flagged so a click
                // opens NosTextActivity.
                String szText = replaceSpanTextColor(tagInfo.nosText);

                StringBuilder stringBuilder = new StringBuilder(szText);
                Util.replaceAll(stringBuilder, "\r\n", "<br>");

                orgString = new SpannableString(Html.fromHtml(stringBuilder.toString()));
                // The preview keeps the first 40 rendered characters, adds "...", and surrounds it
                // with line breaks.
                if (orgString.length() > 40) {
                    orgString = new SpannableString(Html.fromHtml("<br>" + orgString.subSequence(0, 40) + "...<br><br>"));
                } else {
                    orgString = new SpannableString(Html.fromHtml("<br>" + orgString.toString() + "...<br><br>"));
                }
                mSpannableOrgFullText.append(orgString);

                trlString = new SpannableString(Html.fromHtml(stringBuilder.toString()));
                if (trlString.length() > 40) {
                    trlString = new SpannableString(Html.fromHtml("<br>" + trlString.subSequence(0, 40) + "...<br><br>"));
                } else {
                    trlString = new SpannableString(Html.fromHtml("<br>" + trlString.toString() + "...<br><br>"));
                }
                mSpannableTrlFullText.append(trlString);
            } else {
                // A sentence with no text at all becomes one line break in each pane.
                bNosText = false;
                orgString = new SpannableString(Html.fromHtml("<br>"));
                trlString = new SpannableString(Html.fromHtml("<br>"));
                mSpannableOrgFullText.append(orgString);
                mSpannableTrlFullText.append(trlString);
            }

            // The segment spans exactly the text appended for sentence i, measured from the
            // builder's end.
            int nEndIndex = mSpannableOrgFullText.length();
            int nStartIndex = nEndIndex - orgString.length();
            if (nEndIndex > nStartIndex) {
                textSegment = new SyTextSegment(i, nStartIndex, nEndIndex, bNosText);
                mArrayOfOrgTextSegments.add(textSegment);
            }

            nStartIndex = mSpannableTrlFullText.length() - trlString.length();
            nEndIndex = mSpannableTrlFullText.length();
            if (nEndIndex > nStartIndex) {
                textSegment = new SyTextSegment(i, nStartIndex, nEndIndex, bNosText);
                mArrayOfTrlTextSegments.add(textSegment);
            }
        }
    }

    /**
     * Prepares original text as HTML. It optionally trims, turns phonetic tags into brackets and
     * CRLF into <br>, and optionally adds a leading break. For example,
     * "cat<phonetic>x</phonetic>" becomes "cat [x]". Empty or null text gives " ".
     */
    private String formatOrg(TagInfo tagInfo, boolean bAddExtraCR, boolean bAutoTrim) {
        if (null == tagInfo) {
            return null;
        }

        String szText = tagInfo.orgText;
        StringBuilder stringBuilder;
        if (szText != null && szText.length() > 0) {
            String szDestText = szText;
            if (bAutoTrim) {
                szDestText = szDestText.trim();
            }

            // Phonetic symbols.
            szDestText = szDestText.replace("<phonetic>", " [").replace("</phonetic>", "]");

            stringBuilder = new StringBuilder(szDestText);

            if (bAddExtraCR) {
                stringBuilder.insert(0, "\r\n");
            }
            Util.replaceAll(stringBuilder, "\r\n", "<br>");
        } else {
            stringBuilder = new StringBuilder();
            stringBuilder.append(" ");
        }

        return stringBuilder.toString();
    }

    /**
     * Same as formatOrg for the translation, without trimming or phonetic handling.
     */
    private String formatTrl(TagInfo tagInfo, boolean bAddExtraCR) {
        if (null == tagInfo) {
            return null;
        }

        String szText = tagInfo.trlText;
        StringBuilder stringBuilder;
        if (szText != null && szText.length() > 0) {
            stringBuilder = new StringBuilder(szText);

            if (bAddExtraCR) {
                stringBuilder.insert(0, "\r\n");
            }
            Util.replaceAll(stringBuilder, "\r\n", "<br>");
        } else {
            stringBuilder = new StringBuilder();
            stringBuilder.append(" ");
        }

        return stringBuilder.toString();
    }

    /**
     * Same as formatTrl but returns the parsed Spanned instead of the HTML string.
     */
    private Spanned formatTrl2(TagInfo tagInfo, boolean bAddExtraCR) {
        if (null == tagInfo) {
            return null;
        }

        String szTrlText = tagInfo.trlText;
        StringBuilder stringBuilder;
        if (szTrlText != null && szTrlText.length() > 0) {
            String szDestText = szTrlText;

            stringBuilder = new StringBuilder(szDestText);

            if (bAddExtraCR) {
                stringBuilder.insert(0, "\r\n");
            }
            Util.replaceAll(stringBuilder, "\r\n", "<br>");
        } else {  // If no translation, insert a space to differ the sentence from previous one.
            stringBuilder = new StringBuilder();
            stringBuilder.append(" ");
        }

        return Html.fromHtml(stringBuilder.toString());
    }

    /**
     * A pair of character positions in rendered text.
     */
    private class TextRange {
        public int startPos;
        public int endPos;
        public TextRange(int startPos, int endPos) {
            this.startPos = startPos;
            this.endPos = endPos;
        }
    }

    /**
     * Finds the grey small-font ranges in HTML and converts their positions to rendered text.
     * nOffset accumulates the characters that tags remove before each range. For example, in
     * "ab<font color='#787878'>cd</font>" the 22-character opening tag gives the range (24-22,
     * 26-22) = (2, 4). Returns null for null text or text with no tags.
     */
    private ArrayList<TextRange> getSmallFontRanges(String szText) {
        if (szText == null) {
            return null;
        }

        int nCrrPos = 0;
        String szLeft = "<";
        String szRight = ">";
        String szSmallFontBegin = "<font color='#787878'>";
        String szSmallFontEnd = "</font>";
        int nOffset = 0;

        int nNextToken = szText.indexOf(szLeft, nCrrPos);
        if (nNextToken < 0) {
            return null;
        }

        ArrayList<TextRange> arrayOfRanges = new ArrayList<TextRange>();
        while (nNextToken >= 0) {
            if (szText.startsWith(szSmallFontBegin, nNextToken)) {
                nOffset += szSmallFontBegin.length();
                nCrrPos = nNextToken + szSmallFontBegin.length();
                int nEndPos = szText.indexOf(szSmallFontEnd, nCrrPos);
                if (nEndPos > nCrrPos) {
                    int nCRCount = 0;
                    String szTmp = szText.substring(nCrrPos, nEndPos);
                    int nIndex = 0;
                    while (nIndex != -1) {
                        nIndex = szTmp.indexOf("<br>", nIndex);
                        if (nIndex != -1) {
                            // Each <br> inside the range is 4 characters of HTML that render as 1,
                            // so the range end moves back by 3.
                            nCRCount += 3;
                            nIndex += 4;
                        }
                    }
                    TextRange aRange = new TextRange(nCrrPos - nOffset, nEndPos - nOffset - nCRCount);
                    arrayOfRanges.add(aRange);

                    nCrrPos = nEndPos + szSmallFontEnd.length();
                    nOffset += szSmallFontEnd.length();
                }
            } else {
                nCrrPos = nNextToken;
                nCrrPos += szLeft.length();
                int nNextPos = szText.indexOf(szRight, nCrrPos);
                if (nNextPos > 0) {
                    if (szText.startsWith("<br>", nNextToken)) {
                        // An ordinary <br> before a range also counts 3; any other tag counts its
                        // full length, for example "<b>" counts 3.
                        nOffset += 3;
                    } else {
                        nOffset += szRight.length() + nNextPos - nCrrPos + szLeft.length();
                    }
                    nCrrPos = nNextPos + szRight.length();
                }
            }
            nNextToken = szText.indexOf(szLeft, nCrrPos);
        }

        return arrayOfRanges;
    }

    /**
     * Rewrites <span class="…"> to <font color=…> so that Html.fromHtml shows the colour. A class
     * starting with "text" takes the colour from SydWrapper's CSS entry, "smallfont" becomes grey,
     * and other tags are copied. Text with no '<' is returned unchanged.
     */
    private String replaceSpanTextColor(String szText) {
        if (szText == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        int nCrrPos = 0;
        String szLeft = "<";
        String szRight = ">";
        String szSpanNameBegin = "<span class=\"";
        String szSpanNameEnd = "</span>";
        String szFontColorFormatBegin = "<font color='%s'>";
        String szFontColorFormatEnd = "</font>";

        String szNameText = "text";
        String szColor = "color:";
        String szSmallFont = "smallfont";

        SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();

        int nNextToken = szText.indexOf(szLeft, nCrrPos);
        if (nNextToken < 0) {
            return szText;
        }
        while (nNextToken >= 0) {
            if (nNextToken > nCrrPos) {
                // Plain text before the tag is copied as it is.
                result.append(szText.substring(nCrrPos, nNextToken));
            }
            if (szText.startsWith(szSpanNameBegin, nNextToken)) {
                boolean bFontColorInserted = false;
                nCrrPos = nNextToken + szSpanNameBegin.length();
                int nEndPos = szText.indexOf("\"", nCrrPos);
                if (nEndPos > nCrrPos) {
                    String szStyleName = szText.substring(nCrrPos, nEndPos);
                    if (szStyleName.startsWith(szNameText)) {
                        String szStyleExpression = sharedSydWrapper.getCssStyleEntry(szStyleName);
                        if (szStyleExpression != null) {
                            // Only CSS entries starting with "color:" are used, for example
                            // "color:#336699;" gives <font color='#336699'>. The value is cut at
                            // the first ';'.
                            if (szStyleExpression.startsWith(szColor)) {
                                String szValue = szStyleExpression.substring(szColor.length());
                                szValue = szValue.substring(0, szValue.indexOf(";"));
                                if (szValue != null) {
                                    bFontColorInserted = true;
                                    result.append(String.format(szFontColorFormatBegin, szValue));
                                }
                            }
                        }
                    } else if (szStyleName.compareTo(szSmallFont) == 0) {
                        bFontColorInserted = true;
                        result.append(String.format(szFontColorFormatBegin, "#787878"));
                    }
                    nCrrPos = nEndPos;
                    int nNextPos = szText.indexOf(szRight, nCrrPos);
                    // Skips past the end of the opening tag.
                    if (nNextPos > nCrrPos) {  // 'class="text9"'.
                        nCrrPos = nNextPos + szRight.length();
                    }
                }

                // Append text until trailing </span>.
                int nNextPos = szText.indexOf(szSpanNameEnd, nCrrPos);
                if (nNextPos > nCrrPos) {
                    result.append(szText.substring(nCrrPos, nNextPos));
                    if (bFontColorInserted) {
                        result.append(szFontColorFormatEnd);
                    }
                    nCrrPos = nNextPos + szSpanNameEnd.length();
                }
            } else {  // Find next right token and append.
                nCrrPos = nNextToken;
                nCrrPos += szLeft.length();
                result.append(szLeft);

                int nNextPos = szText.indexOf(szRight, nCrrPos);
                if (nNextPos > 0) {
                    result.append(szText.substring(nCrrPos, nNextPos));
                    result.append(szRight);
                    nCrrPos = nNextPos + szRight.length();
                }
            }
            nNextToken = szText.indexOf(szLeft, nCrrPos);
            // After the last tag, the remaining text is appended.
            if (nNextToken < 0) {
                result.append(szText.substring(nCrrPos));
            }
        }

        return result.toString();
    }

    /**
     * A clickable span tied to one sentence. It draws blue when its sentence is current and black
     * otherwise, with no underline. A click either opens the nosText screen or jumps playback to
     * the sentence.
     */
    private final class IndexedClickableSpan extends ClickableSpan implements View.OnClickListener {
        public int startIndex;
        public int endIndex;
        public int sentenceIndex;
        public boolean isNosText;

        public IndexedClickableSpan(int sentenceIndex, int startIndex, int endIndex, boolean isNosText) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.sentenceIndex = sentenceIndex;
            this.isNosText = isNosText;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            GlobalBook book = GlobalBook.getSharedInstance();
            int nCrrSentence = book.getCrrSentenceIndex();
            if (sentenceIndex == nCrrSentence) {
                // Opaque blue with components 0, 0, 210.
                ds.setColor(Color.argb(255, 0, 0, 210));
            } else {
                ds.setColor(Color.BLACK);
            }
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View view) {
            if (isNosText) {
                if (mIsPlayingAudio) {
                    onPlayStop();
                    mShouldResumeAudio = true;
                }
                GlobalBook book = GlobalBook.getSharedInstance();
                TagInfo tagInfo = book.getSentenceInfo(sentenceIndex);
                if (tagInfo != null) {
                    Intent intent = new Intent(MainActivity.this, NosTextActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(NosTextActivity.CONTENT_KEY, tagInfo.nosText);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUESTCODE_NOS);
                }
            } else {
                if (gotoSentence(sentenceIndex)) {
                    // gotoSentence has already set mAudioBeginTime, so the seek lands on the new
                    // sentence start.
                    mMediaPlayer.seekTo(mAudioBeginTime);
                    showCurrentTime(mAudioBeginTime / 1000.0f);
                    refreshSeekBar();
                }
            }
        }
    }

    @Override
    public void onClickTextSegment(int sentenceIndex, boolean bNosText) {
        if (bNosText) {
            if (mIsPlayingAudio) {
                onPlayStop();
                mShouldResumeAudio = true;
            }
            GlobalBook book = GlobalBook.getSharedInstance();
            TagInfo tagInfo = book.getSentenceInfo(sentenceIndex);
            if (tagInfo != null) {
                Intent intent = new Intent(MainActivity.this, NosTextActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString(NosTextActivity.CONTENT_KEY, tagInfo.nosText);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUESTCODE_NOS);
            }
        } else {
            if (gotoSentence(sentenceIndex)) {
                mMediaPlayer.seekTo(mAudioBeginTime);
                showCurrentTime(mAudioBeginTime / 1000.0f);
                refreshSeekBar();
            }
        }
    }

    /**
     * Turns taps on the one-sentence WebView into navigation. A tap moves at most 15 px and lasts
     * at most 500 ms. On a 1080-px-wide screen, x < 360 goes back, x ≥ 720 goes forward and the
     * middle does nothing. Returning false after a move also lets the WebView handle the event.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    {
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        mTouchEventTime = System.currentTimeMillis();
                        break;
                    }
                case MotionEvent.ACTION_UP:
                    {
                        float x2 = event.getX();
                        float y2 = event.getY();
                        // Movement beyond the slop means a drag or scroll, not a tap.
                        if (Math.abs(x2 - mTouchDownX) > mTouchSlop || Math.abs(y2 - mTouchDownY) > mTouchSlop) {
                            return false;
                        }
                        long nTouchDownTime = mTouchEventTime;
                        mTouchEventTime = System.currentTimeMillis();
                        // Touches held over 500 ms are left alone.
                        if (mTouchEventTime - nTouchDownTime <= 500) {  // Long press is not considered.
                            if (MainActivity.this.mIsFullText) {
                                return false;
                            }
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            int nScreenWidth = display.getWidth();
                            if (x2 < nScreenWidth / 3) {  // Previous sentence.
                                // In A-B range, going back from A wraps to B; for example, with
                                // A=3 and B=5 at sentence 3 it goes to 5. Otherwise it steps back
                                // one, never below 0.
                                if (RANGE_TYPE.RANGE_AB == mPlayRange && mIsSentenceABMarked) {
                                    GlobalBook book = GlobalBook.getSharedInstance();
                                    int sentenceIndex = book.getCrrSentenceIndex();
                                    if (sentenceIndex == mSentenceOfMarkerA) {
                                        sentenceIndex = mSentenceOfMarkerB;
                                    } else {
                                        if (sentenceIndex > 0) {
                                            --sentenceIndex;
                                        }
                                    }
                                    gotoSentence(sentenceIndex);
                                    TagInfo tagInfo = book.getCrrSentenceInfo();
                                    mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                    showCurrentTime(tagInfo.sentenceBeginTime);
                                    refreshSeekBar();
                                    return false;
                                } else if (RANGE_TYPE.RANGE_BOOKMARK == mPlayRange) {
                                    GlobalBook book = GlobalBook.getSharedInstance();
                                    // Bookmark range steps to the previous bookmark, or one
                                    // sentence back if the book reports none (a negative index).
                                    int nPrevBookmarkSentence = book.getPreviousBookmarkSentenceIndex();
                                    if (nPrevBookmarkSentence >= 0) {
                                        gotoSentence(nPrevBookmarkSentence);
                                        TagInfo tagInfo = book.getCrrSentenceInfo();
                                        mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                        showCurrentTime(tagInfo.sentenceBeginTime);
                                        refreshSeekBar();
                                        return false;
                                    } else {
                                        if (gotoPrevSentence()) {
                                            mMediaPlayer.seekTo(mAudioBeginTime);
                                            showCurrentTime(mAudioBeginTime / 1000.0f);
                                            refreshSeekBar();
                                            return false;
                                        }
                                    }
                                } else {
                                    if (gotoPrevSentence()) {
                                        mMediaPlayer.seekTo(mAudioBeginTime);
                                        showCurrentTime(mAudioBeginTime / 1000.0f);
                                        refreshSeekBar();
                                        return false;
                                    }
                                }
                            } else if (x2 < nScreenWidth * 2 / 3) {
                                // Middle area does nothing.
                            } else {  // Next sentence.
                                // In A-B range, going forward from B wraps to A. Otherwise it
                                // steps forward one, never past the last sentence.
                                if (RANGE_TYPE.RANGE_AB == mPlayRange && mIsSentenceABMarked) {
                                    GlobalBook book = GlobalBook.getSharedInstance();
                                    int sentenceIndex = book.getCrrSentenceIndex();
                                    if (sentenceIndex == mSentenceOfMarkerB) {
                                        sentenceIndex = mSentenceOfMarkerA;
                                    } else {
                                        if (sentenceIndex + 1 < book.getSentenceCount()) {
                                            ++sentenceIndex;
                                        }
                                    }
                                    gotoSentence(sentenceIndex);
                                    TagInfo tagInfo = book.getCrrSentenceInfo();
                                    mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                    showCurrentTime(tagInfo.sentenceBeginTime);
                                    refreshSeekBar();
                                    return false;
                                } else if (RANGE_TYPE.RANGE_BOOKMARK == mPlayRange) {
                                    GlobalBook book = GlobalBook.getSharedInstance();
                                    int nNextBookmarkSentence = book.getNextBookmarkSentenceIndex();
                                    if (nNextBookmarkSentence >= 0) {
                                        gotoSentence(nNextBookmarkSentence);
                                        TagInfo tagInfo = book.getCrrSentenceInfo();
                                        mMediaPlayer.seekTo((int)(tagInfo.sentenceBeginTime * 1000));
                                        showCurrentTime(tagInfo.sentenceBeginTime);
                                        refreshSeekBar();
                                        return false;
                                    } else {
                                        if (gotoNextSentence()) {
                                            mMediaPlayer.seekTo(mAudioBeginTime);
                                            showCurrentTime(mAudioBeginTime / 1000.0f);
                                            refreshSeekBar();
                                            return false;
                                        }
                                    }
                                } else {
                                    if (gotoNextSentence()) {
                                        mMediaPlayer.seekTo(mAudioBeginTime);
                                        showCurrentTime(mAudioBeginTime / 1000.0f);
                                        refreshSeekBar();
                                        return false;
                                    }
                                }
                            }
                            // Reached for the middle zone, or when navigation failed at either
                            // end; the tap is then consumed.
                            return true;
                        }
                        break;
                    }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * One entry of the sentence's word level list: the word as given and its packed level mask.
     */
    private class WordLevelInfo {
        String mWord;
        int mLevelMask;

        WordLevelInfo(String word, int levelMask) {
            mWord = word;
            mLevelMask = levelMask;
        }
    }
}
