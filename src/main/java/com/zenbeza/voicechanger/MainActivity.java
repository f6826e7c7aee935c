/*
 * Runs a voice-changer screen that records microphone audio to a WAV file, hands the file and its
 * length to native code for effect playback and saving, and lists the saved files. Three groups of
 * views share one RelativeLayout and are switched by visibility: the record view, the effect list
 * (listView) and the saved-file list (fileView). onBackPressed picks its action from whichever
 * group is shown. When a recording stops, the record button starts the FMOD thread the first time,
 * and that thread's run calls native main; on later stops it calls main directly. Effect 8 and its
 * save variant 108 are driven by Handler runnables that feed a falling counter to native code,
 * with delays derived from the recording length. Purchase, rating, play-count and promo answers
 * persist in two SharedPreferences files.
 */
package com.zenbeza.voicechanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.A;
import com.a.Gz;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.fmod.FMOD;

public class MainActivity extends Activity implements Runnable {

    /**
     * Subfolder under mRootPath that holds saved sounds. It starts and ends with a slash, so
     * mRootPath + fileDirectory + name forms a full path without adding separators.
     */
    static String fileDirectory = "/zenbeza/voicechanger/";

    /**
     * Set in onCreate from the default locale, before createView applies it to the meter and text
     * views.
     */
    public static Typeface tf;
    /**
     * Shared player for saved files. onBackPressed stops and resets it when leaving the file list,
     * and onDestroy releases it and sets it to null.
     */
    public static MediaPlayer mPlayer;
    /**
     * Screen size in pixels, filled by createView. The promo and app-of-day dialogs size
     * themselves from these values, so they must be built after createView.
     */
    public static int heightInPixels;
    public static int widthInPixels;
    public static boolean whatsappInstalled = false;
    public static boolean saving = false;
    /**
     * Length of the last recording in milliseconds, measured from the chronometer base when
     * recording stops. It is passed to native main and drives the delays in initializeBattery.
     */
    public static long recordTime = 0;
    public static int soundType = -1;
    /**
     * Set true by releaseSystem after the native release, and back to false whenever a new
     * recording starts.
     */
    public static boolean released = false;

    /**
     * True when the stored BUY value is above zero. It hides the buy button in createView and
     * openRecordView.
     */
    public Boolean isBuy = false;
    public Boolean isProblem = false;
    public double ratio1 = 4.0 / 3;
    public double ratio2 = 1.5;
    public double ratio3 = 1.6;
    public double ratio4 = 5.0 / 3;
    public double ratio5 = 16.0 / 9;
    public static boolean savePlayed = false;
    SharedPreferences sharedPref;
    BillingManager billingManager;
    public double screenRatio;
    public ImageView buyView;
    ImageView rateView;
    ImageView recordView;
    ImageView savedView;
    Chronometer meter;
    TextView pressText;
    TextView recordText;
    ListView listView;
    ListView fileView;
    RelativeLayout appsRelative;
    DisplayMetrics metrics;
    SaveSoundDialog saveDialog;
    Animation fadeAnimation;
    ExtAudioRecorder extAudioRecorder;
    ViewGroup view;
    FileArrayAdapter fileAdapter;
    String[] names;
    String[] files;
    /**
     * Sum of the eight arrayBattery delays, recomputed with them in initializeBattery.
     */
    float timeBattery;
    /**
     * Eight delays in milliseconds, indexed as 9 - freq (or 9 - freq2), so a counter of 9 reads
     * slot 0 and a counter of 2 reads slot 7.
     */
    float[] arrayBattery;
    /**
     * Toggle state for effect 8. callPlaySound flips it, and initializeBattery clears it after
     * each new recording.
     */
    boolean activeBattery;

    /**
     * Counter for playback stepping. freq2 is a separate counter, so a save can step without
     * disturbing playback and playback without disturbing a save.
     */
    int freq;
    int freq2;

    boolean recording = false;

    /**
     * A Thread can be started only once, so the first recording stop starts mThread and later
     * stops call main directly instead.
     */
    boolean mainThreadStarted = false;

    final String adUnitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * The exit rating prompt appears only once PLAY_COUNT reaches this value and RATE_TYPE is
     * still 0.
     */
    int playRateLimit = 2;
    /**
     * showSparseInterstitial counts calls in sparse from 1 up to this interval. With 2, every
     * second call reaches displayInterstitial.
     */
    int sparseInterval = 2;
    int sparse = 1;
    /**
     * Recording target, set by initializeDirectory to mRootPath/zenbeza/record.wav. That is
     * outside the fileDirectory folder, so readSavedFiles never lists it.
     */
    static String mRecordFile;
    static String mRootPath;

    Dialog endPromoDialog;

    /**
     * True when the file list was opened from the saved button. onBackPressed then returns to the
     * record view rather than to the effect list.
     */
    boolean directOpen = false;

    /**
     * Request codes that onRequestPermissionsResult switches on to tell the two permission answers
     * apart.
     */
    final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    final int PERMISSIONS_REQUEST_WRITE_EXTERNAL = 2;
    /**
     * Set true only when the permission is already held or is granted in the callback, so a first
     * press that triggers the request still sees false.
     */
    public boolean recordPermission = false;
    public boolean writePermission = false;

    /**
     * Parses two fixed timestamps and returns true only while the current instant lies strictly
     * between them. A parse failure returns false.
     */
    public boolean checkFreeTimePeriod() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing in UTC makes the literals mean the same instant on every device, whatever its
        // own time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse("2015-07-15 09:00:00");
            date2 = sdf.parse("2015-07-17 17:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        Date date3 = new Date();

        Log.i("now: " + date3.toString(), " start: " + date1.toString() + " end: " + date2.toString());

        // Both comparisons are strict, so an instant exactly equal to either bound counts as
        // outside the window.
        if (date3.after(date1) && date3.before(date2)) {
            Log.i("", "start-end: BETWEEN");
            return true;
        } else return false;
    }

    /**
     * Walks the installed packages and returns true as soon as one matches either of two fixed
     * names, ignoring case; an empty list gives false.
     */
    public boolean isAppturboUnlockable() {
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        boolean isFound = false;

        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015") ||
                    packageInfo.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")
                    ) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    @SuppressLint("InflateParams")
    public void createAppOfDayDialog() {
        // Sizes come from the screen: on a 1080x1920 screen, maxWidth is 864, padding is 864/15 =
        // 57 and the text height is 1920/35 = 54 px.
        int height = heightInPixels;
        int width = widthInPixels;
        int maxWidth = width * 4 / 5;
        int textHeight = height / 35;
        int padding = maxWidth / 15;
        Dialog aboutDialog = new Dialog(this);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup viewTitle = (ViewGroup) inflater.inflate(R.layout.help_dialog, null);

        TextView aboutTextView = new TextView(this);
        aboutTextView.setText(R.string.appOfDay);
        aboutTextView.setPadding(padding, padding, padding, padding);
        aboutTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        aboutTextView.setTextColor(getResources().getColor(R.color.grey_dark));

        RelativeLayout.LayoutParams aboutTextViewParams =
                new RelativeLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        aboutTextViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        aboutTextView.setLayoutParams(aboutTextViewParams);

        // The text view is added to the inflated layout so that its CENTER_IN_PARENT rule applies
        // inside that layout.
        viewTitle.addView(aboutTextView);

        aboutDialog.setContentView(viewTitle);
        aboutDialog.show();

    }

    /**
     * Returns 0 until setFirstTime has stored 1 under FIRST in the SCORE file.
     */
    public int getFirstTime() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("FIRST", 0);
    }

    public void setFirstTime() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("FIRST", 1);
        SPEditor.commit();
    }

    /**
     * Raises the music stream to three quarters of its maximum only when it is below that, and
     * never lowers it. With a maximum of 15 the target is 15*3/4 = 11 by integer division, so 8
     * becomes 11 while 12 stays as it is. Flag 0 shows no volume UI.
     */
    public void arrangeSoundLevel() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume < maxVolume * 3 / 4) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 3 / 4, 0);
        }
    }

    private native void playSound(int sound);

    /**
     * Plays effect `which` through native playSound. Effect 8 is the one special case: alternate
     * presses start or stop it.
     */
    public void callPlaySound(int which) {
        Log.i("callPlaySound", "callPlaySound");
        if (which == 8) {
            // A second press on effect 8 stops the pending step and calls releaseSound instead of
            // playing again.
            if (activeBattery) {
                activeBattery = false;
                handler.removeCallbacks(stepBattery);
                releaseSound();
            } else {
                activeBattery = true;
                // Stepping starts at 9, and the first delay is arrayBattery[0]. This needs
                // arrayBattery to have been built by initializeBattery, which runs when a
                // recording stops.
                freq = 9;
                Log.i("freq", freq + "");
                handler.postDelayed(stepBattery, (long) arrayBattery[9 - freq]);
                Log.i("arrayBattery", arrayBattery[9 - freq] + "");
                playSound(which);
            }
        } else {
            // Any other effect first cancels a pending battery step and ends the battery toggle,
            // since the new sound replaces it, so stepping from an earlier effect-8 playback cannot
            // change the new sound and the next battery press plays again.
            handler.removeCallbacks(stepBattery);
            activeBattery = false;
            playSound(which);
        }
    }

    /**
     * Uses the app's external files directory when external storage is mounted, otherwise internal
     * storage. Every later path is built from mRootPath.
     */
    public void initializeDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Concatenating with "" turns the returned File into its path string.
            mRootPath = "" + getExternalFilesDir(null);
        } else {
            mRootPath = "" + getFilesDir();
        }
        mRecordFile = mRootPath + "/zenbeza/record.wav";
    }

    private native void createSound(String fileName);

    private native void updateFreq(int freq);

    private native void updateFreqSave(int freq2);

    private native void saveSound(int sound, String fileName);

    private native void main(String recordFile, long time);

    private native void release();

    private native void releaseSound();

    private native void releaseSave();

    /**
     * Builds a timestamped name under fileDirectory and passes the full path to native saveSound.
     * Save codes are 100 plus the effect number, so code 108 is the save form of effect 8.
     */
    public void callSaveSound(int which, String text) {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // Time.month counts from 0, hence the + 1. With text "voice" and which 103, the name ends
        // in "_3.wav" after the time parts, so the effect number is recoverable from the name.
        String fileName = fileDirectory + text + "_" +
                now.year + "_" + (now.month + 1) + "_" + now.monthDay + "_" + now.hour +
                "_" + now.minute + "_" + now.second + "_" + (which - 100) + ".wav";
        saveSound(which, mRootPath + fileName);

        // For save code 108, the freq2 counter starts at 9 and stepBatterySave takes over with the
        // first delay from slot 0, matching playback.
        if (which == 108) {
            freq2 = 9;
            handler.postDelayed(stepBatterySave, (long) arrayBattery[9 - freq2]);
        }
    }

    /**
     * Returns true when the folder already exists or mkdirs created it, including any missing
     * parents.
     */
    public boolean createDirIfNotExists() {
        String path = mRootPath + fileDirectory;
        File file = new File(path);
        return file.exists() || file.mkdirs();
    }

    /**
     * Returns the bare names, not paths, of the regular files in the saved folder, newest first. A
     * missing or unreadable folder gives listFiles null and so an empty array.
     */
    public String[] readSavedFiles() {

        File yourDir = new File(mRootPath + fileDirectory);

        List<String> list = new ArrayList<String>();
        File[] mFiles = yourDir.listFiles();
        if (mFiles != null && mFiles.length > 1) {
            // Newest first by modification time. Files with equal times compare equal and keep
            // their listing order. It sorts only when there is more than one entry.
            Arrays.sort(mFiles, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return Long.compare(object2.lastModified(), object1.lastModified());
                }
            });
        }
        if (mFiles != null) {
            for (File f : mFiles) {
                // Subdirectories are skipped, so only files reach the adapter.
                if (f.isFile()) {
                    list.add(f.getName());
                }
            }
        }


        return list.toArray(new String[list.size()]);
    }

    public void createInterstitial() {
    }

    public void loadInterstitial() {
    }

    public void displayInterstitial() {
    }


    /**
     * With sparseInterval 2 and sparse starting at 1, the first call moves sparse to 2 and the
     * second resets it to 1 and displays, so every other call shows the interstitial.
     */
    public void showSparseInterstitial() {
        if (sparse == sparseInterval) {
            sparse = 1;
            displayInterstitial();
        } else {
            sparse++;
        }
    }

    /**
     * Counts a network that is only connecting as connected; no active network gives false.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The billing manager gets the result first, and only results it does not handle reach the
        // default Activity handling. billingManager is set in onCreate, before any purchase flow
        // can start.
        if (!billingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("", "onActivityResult handled by IABUtil.");
        }
    }

    static {
        // The two fmod libraries are loaded if present, and a missing one is silently skipped. The
        // last two loads are not guarded, so a missing one throws while the class initializes.
        try {
            System.loadLibrary("fmodL");
        } catch (UnsatisfiedLinkError e) {

        }

        try {
            System.loadLibrary("fmod");
        } catch (UnsatisfiedLinkError e) {

        }


        // Loaded after the libraries above so they are already in the process when example loads.
        // The native methods declared here bind against these loaded libraries.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("example");
    }

    /**
     * Builds eight step delays from recordTime, each recordTime/8 stretched by 10/k for k = 10
     * down to 3. For a 3600 ms recording, the slots are 450, 500, 562.5, 642.75, 750, 900, 1125
     * and 1500 ms, and timeBattery is 6430.25.
     */
    public void initializeBattery() {
        arrayBattery = new float[8];
        // recordTime * 10 / k is long integer division before the float divide. That is why
        // 36000/7 gives 5142, and 5142/8f gives 642.75.
        arrayBattery[0] = (recordTime * 10 / 10) / 8f;
        arrayBattery[1] = (recordTime * 10 / 9) / 8f;
        arrayBattery[2] = (recordTime * 10 / 8) / 8f;
        arrayBattery[3] = (recordTime * 10 / 7) / 8f;
        arrayBattery[4] = (recordTime * 10 / 6) / 8f;
        arrayBattery[5] = (recordTime * 10 / 5) / 8f;
        arrayBattery[6] = (recordTime * 10 / 4) / 8f;
        arrayBattery[7] = (recordTime * 10 / 3) / 8f;
        timeBattery = arrayBattery[0] + arrayBattery[1] + arrayBattery[2] +
                arrayBattery[3] + arrayBattery[4] + arrayBattery[5] + arrayBattery[6] + arrayBattery[7];
        activeBattery = false;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The calls below are ordered: mRootPath before any file path is used, metrics, names and
        // tf before createView reads them, and createView before the dialogs that use the screen
        // size.
        super.onCreate(savedInstanceState);
        Gz.s(this);
        A.f(this);
        A.b(this);

        initializeDirectory();

        try {
            arrangeSoundLevel();
        } catch (Exception e) {

        }

        try {
            getPackageManager().getPackageInfo("com.whatsapp", 0);
            whatsappInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            whatsappInstalled = false;
        }

        // When the promotion window is open and a listed package is installed, BUY is stored
        // permanently. The next line then treats the purchase as made on this and every later
        // launch.
        boolean appOfDay = checkFreeTimePeriod() && isAppturboUnlockable();
        if (appOfDay) setBuyChoise();

        if (getBuyChoise() > 0) isBuy = true;

        mPlayer = new MediaPlayer();
        // The saved-sound folder must exist before native saveSound writes into it and before
        // readSavedFiles lists it.
        createDirIfNotExists();
        saveDialog = new SaveSoundDialog(this);

        metrics = new DisplayMetrics();
        // createView reads metrics.density for the ad margin, so the metrics must be filled first.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        names = getResources().getStringArray(R.array.voices);

        String lng = Locale.getDefault().toString();

        if (lng.equals("ru") || lng.equals("ru_RU")) {
            tf = Typeface.createFromAsset(getAssets(), "OpenSans-CondLight.ttf");
        } else {
            tf = Typeface.createFromAsset(getAssets(), "Blogger_Sans.otf");
        }

        // createView adds its views to this inflated root, so it must exist before createView runs
        // and before setContentView.
        view = (ViewGroup) getLayoutInflater().inflate(R.layout.main_layout, null);

        createView();

        setContentView(view);
        if (appOfDay) createAppOfDayDialog();
        // An accepted promotion (CHOICE_TYPE 1) is not offered again.
        if (AdManager.promoteAppName != null && getAdChoice() != 1) createEndPromoDialog();


        billingManager = new BillingManager(this);

        billingManager.setup();


        createInterstitial();

        // FMOD is initialized before the FMOD thread exists. The thread is only created here and
        // is started when the first recording stops.
        FMOD.init(this);

        mThread = new Thread(this, "FMOD");
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
    }

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    public Handler handler = new Handler();

    /**
     * Builds every view of the screen in code and sizes it as a fraction of the display, then adds
     * all of them to the one RelativeLayout root. The numeric ids exist only so that the layout
     * rules can refer to sibling views.
     */
    protected void createView() {
        final Display display = getWindowManager().getDefaultDisplay();

        heightInPixels = display.getHeight();
        widthInPixels = display.getWidth();

        screenRatio = (double) heightInPixels / widthInPixels;
        int savedViewWidth = widthInPixels / 7;
        int recordViewSize = (int) (widthInPixels * 0.38);
        int pressTextMarginTop = heightInPixels / 6;
        int recordViewMarginBottom = heightInPixels / 60;
        int recordViewMarginTop = heightInPixels / 60;
        int listDivider = heightInPixels / 64;
        int listViewMargin = widthInPixels / 30;
        int listViewMarginTop = heightInPixels / 50;
        int pressTextHeight = heightInPixels / 22;
        int recordTextHeight = heightInPixels / 18;
        int recordDurationHeight = heightInPixels / 12;

        int adTopMargin;

        // Height in dp picks the bottom margin left under both lists. At density 2 and 1920 px,
        // 960 dp exceeds 720, so the margin is ceil(90*2) = 180 px; at 1280 px it is ceil(50*2) =
        // 100 px.
        if ((heightInPixels / metrics.density) > 720) {
            adTopMargin = (int) Math.ceil(90 * metrics.density);
        } else {
            adTopMargin = (int) Math.ceil(50 * metrics.density);
        }

        savedView = new ImageView(this);
        savedView.setId(1);
        savedView.setImageResource(R.drawable.saved);
        savedView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Marks the file list as opened from the record view, so Back from it returns
                    // here.
                    directOpen = true;
                    openFileView();
                }
                return true;
            }
        });

        buyView = new ImageView(this);
        buyView.setId(2);
        buyView.setImageResource(R.drawable.buy);
        // Stays hidden, though still taking space, when the purchase is made or billing reported a
        // problem.
        if (isBuy || isProblem) {
            buyView.setVisibility(View.INVISIBLE);
        } else {
            buyView.setVisibility(View.VISIBLE);
        }
        buyView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    createBuyDialog();
                }
                return true;
            }
        });

        rateView = new ImageView(this);
        rateView.setId(3);
        rateView.setImageResource(R.drawable.rate);
        rateView.setVisibility(View.INVISIBLE);
        rateView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.appName));
                    startActivity(intent);
                }
                return true;
            }
        });

        recordView = new ImageView(this);
        recordView.setId(4);
        recordView.setImageResource(R.drawable.mic);

        recordView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Acts on press rather than release. Each accepted press toggles between starting
                // and stopping a recording.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The request is asynchronous. On the first press without permission,
                    // recordPermission is still false and the touch is refused; a later press
                    // works once the callback grants it.
                    requestPermissionRecordAudio();
                    if (!recordPermission) {
                        return false;
                    }
                    recording = !recording;
                    // A new recording clears the released flag that releaseSystem sets.
                    released = false;
                    if (recording) {
                        savedView.setVisibility(View.GONE);
                        buyView.setVisibility(View.GONE);
                        rateView.setVisibility(View.GONE);
                        pressText.setVisibility(View.GONE);
                        // PLAY_COUNT goes up once per recording started. onBackPressed compares it
                        // with playRateLimit.
                        setPlayCount();
                        recordView.startAnimation(fadeAnimation);
                        // Resetting the chronometer base both restarts the display and gives the
                        // zero point for recordTime when the recording stops.
                        meter.setBase(SystemClock.elapsedRealtime());
                        meter.start();
                        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
                        extAudioRecorder.setOutputFile(mRecordFile);
                        extAudioRecorder.prepare();
                        extAudioRecorder.start();

                    } else {
                        savedView.setVisibility(View.VISIBLE);
                        buyView.setVisibility(View.VISIBLE);
                        rateView.setVisibility(View.INVISIBLE);
                        pressText.setVisibility(View.VISIBLE);
                        // Elapsed milliseconds since the base set when recording started. It must
                        // be stored before native main and initializeBattery read it below.
                        recordTime = SystemClock.elapsedRealtime() - meter.getBase();
                        Log.i("record time", recordTime + "");
                        recordView.clearAnimation();
                        meter.stop();
                        extAudioRecorder.stop();
                        extAudioRecorder.release();
                        // Native main receives the same file and duration either way: on the FMOD
                        // thread the first time, and on the UI thread afterwards.
                        if (!mainThreadStarted) {
                            mThread.start();
                            mainThreadStarted = true;
                        } else {  // Running main once more
                            main(mRecordFile, recordTime);
                        }
                        openListView();
                        // Rebuilds the effect-8 delays from the new recordTime, so the stepping
                        // matches the latest recording.
                        initializeBattery();
                    }
                }
                return true;
            }
        });

        meter = new Chronometer(this);
        meter.setId(5);
        meter.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordDurationHeight);
        meter.setTextColor(getResources().getColor(R.color.white));
        meter.setGravity(Gravity.CENTER);
        meter.setTypeface(tf);

        pressText = new TextView(this);
        pressText.setId(6);
        pressText.setTypeface(tf);
        pressText.setText(R.string.press);
        pressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pressTextHeight);
        pressText.setTextColor(getResources().getColor(R.color.white));
        pressText.setGravity(Gravity.CENTER);

        listView = new ListView(this);
        listView.setDivider(getResources().getDrawable(android.R.color.transparent));
        listView.setDividerHeight(listDivider);
        listView.setVisibility(View.GONE);
        // The effect list shows the names from the voices string array loaded in onCreate.
        SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, names);
        listView.setAdapter(adapter);

        recordText = new TextView(this);
        recordText.setId(21);
        recordText.setTypeface(tf);
        recordText.setText(R.string.record);
        recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, recordTextHeight);
        recordText.setTextColor(getResources().getColor(R.color.white));
        recordText.setGravity(Gravity.CENTER);
        recordText.setVisibility(View.GONE);

        fileView = new ListView(this);
        fileView.setDivider(getResources().getDrawable(android.R.color.transparent));
        fileView.setDividerHeight(listDivider);
        fileView.setVisibility(View.GONE);
        // The file list is filled once here and refreshed on every openFileView.
        FileArrayAdapter fileAdapter = new FileArrayAdapter(this, readSavedFiles());
        fileView.setAdapter(fileAdapter);


        RelativeLayout.LayoutParams savedViewParams = new RelativeLayout.LayoutParams
                (savedViewWidth, savedViewWidth);

        // These rules refer to pressText and rateView by id, which works because all the views end
        // up in the same RelativeLayout.
        savedViewParams.addRule(RelativeLayout.ABOVE, pressText.getId());
        savedViewParams.addRule(RelativeLayout.LEFT_OF, rateView.getId());
        savedViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


        RelativeLayout.LayoutParams buyViewParams = new RelativeLayout.LayoutParams
                (savedViewWidth, savedViewWidth);

        buyViewParams.addRule(RelativeLayout.ABOVE, pressText.getId());
        buyViewParams.addRule(RelativeLayout.RIGHT_OF, rateView.getId());
        buyViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams rateViewParams = new RelativeLayout.LayoutParams
                (savedViewWidth, savedViewWidth);

        rateViewParams.addRule(RelativeLayout.ABOVE, pressText.getId());
        rateViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


        RelativeLayout.LayoutParams pressTextParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pressTextParams.setMargins(0, pressTextMarginTop, 0, 0);
        pressTextParams.addRule(RelativeLayout.ABOVE, recordView.getId());
        pressTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams recordViewParams = new RelativeLayout.LayoutParams
                (recordViewSize, recordViewSize);
        recordViewParams.setMargins(0, recordViewMarginTop, 0, recordViewMarginBottom);
        recordViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout.LayoutParams meterParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        meterParams.addRule(RelativeLayout.BELOW, recordView.getId());
        meterParams.setMargins(0, 0, 0, 0);
        meterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The bottom margin is adTopMargin, so the list stops short of the bottom edge by that
        // amount.
        listViewParams.setMargins(listViewMargin, listViewMarginTop, listViewMargin, adTopMargin);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewParams.setMargins(listViewMargin, listViewMarginTop / 2, listViewMargin, 0);

        RelativeLayout.LayoutParams fileViewParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fileViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the file list under the recordText header, with the same bottom margin as the
        // effect list.
        fileViewParams.addRule(RelativeLayout.BELOW, recordText.getId());
        fileViewParams.setMargins(listViewMargin, listViewMarginTop / 2, listViewMargin, adTopMargin);


        savedView.setLayoutParams(savedViewParams);
        buyView.setLayoutParams(buyViewParams);
        rateView.setLayoutParams(rateViewParams);
        recordView.setLayoutParams(recordViewParams);
        meter.setLayoutParams(meterParams);
        pressText.setLayoutParams(pressTextParams);
        listView.setLayoutParams(listViewParams);
        recordText.setLayoutParams(textViewParams);
        fileView.setLayoutParams(fileViewParams);

        view.addView(savedView);
        view.addView(buyView);
        view.addView(rateView);
        view.addView(recordView);
        view.addView(meter);
        view.addView(pressText);
        view.addView(listView);
        view.addView(recordText);
        view.addView(fileView);
    }

    /**
     * Switches to the effect list: hides every record-view control, the file list and its header,
     * and shows listView with a fresh adapter over the same names.
     */
    public void openListView() {
        pressText.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
        meter.setVisibility(View.GONE);
        savedView.setVisibility(View.GONE);
        buyView.setVisibility(View.GONE);
        rateView.setVisibility(View.GONE);
        if (appsRelative != null) {
            appsRelative.setVisibility(View.GONE);
        }
        recordText.setVisibility(View.GONE);
        fileView.setVisibility(View.GONE);

        SimpleArrayAdapter adapter = new SimpleArrayAdapter(this, names);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
    }

    public void openRecordView() {
        // Resetting the base makes the meter read zero when the record view returns.
        meter.setBase(SystemClock.elapsedRealtime());
        pressText.setVisibility(View.VISIBLE);
        recordView.setVisibility(View.VISIBLE);
        meter.setVisibility(View.VISIBLE);
        savedView.setVisibility(View.VISIBLE);
        if (isBuy || isProblem) {
            buyView.setVisibility(View.INVISIBLE);
        } else {
            buyView.setVisibility(View.VISIBLE);
        }
        rateView.setVisibility(View.INVISIBLE);
        // The apps panel is shown only when it exists and the purchase has not been made.
        if (appsRelative != null && !isBuy) {
            appsRelative.setVisibility(View.VISIBLE);
        }
        recordText.setVisibility(View.GONE);
        fileView.setVisibility(View.GONE);

        listView.setVisibility(View.GONE);

    }

    /**
     * Switches to the saved-file list. Rereading the folder into a new adapter makes newly saved
     * files appear, newest first.
     */
    public void openFileView() {
        meter.setBase(SystemClock.elapsedRealtime());
        pressText.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
        meter.setVisibility(View.GONE);
        savedView.setVisibility(View.GONE);
        buyView.setVisibility(View.GONE);
        rateView.setVisibility(View.GONE);
        if (appsRelative != null) {
            appsRelative.setVisibility(View.GONE);
        }

        fileAdapter = new FileArrayAdapter(this, readSavedFiles());
        fileView.setAdapter(fileAdapter);
        fileView.setVisibility(View.VISIBLE);
        recordText.setVisibility(View.VISIBLE);

        listView.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Static, so it holds the thread created by the most recent onCreate.
     */
    private static Thread mThread;

    /**
     * Releases the shared player first. It then waits for the FMOD thread to finish, because
     * FMOD.close runs only after that. join returns at once if the thread was never started.
     */
    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        try {
            mThread.join();
        } catch (InterruptedException e) {

        }
        FMOD.close();
        super.onDestroy();
    }

    /**
     * Body of mThread, run on the thread named FMOD. It passes the same recording file and
     * duration that later stops pass directly.
     */
    public void run() {
        main(mRecordFile, recordTime);
    }

    @Override
    public void onBackPressed() {

        // Back depends on which group is visible. From the file list, it stops any playing saved
        // file, then returns to the record view or the effect list according to directOpen.
        if (fileView.isShown()) {
            if (savePlayed && mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }

            if (directOpen) {
                openRecordView();
                // Leaving the file list this way clears savePlayed on the lines below whichever
                // branch runs.
                displayInterstitial();
            } else {
                openListView();
            }
            savePlayed = false;

        } else if (listView.isShown()) {
            // From the effect list, Back asks first. Confirming releases native playback and
            // returns to the record view.
            createListExitDialog();
        } else {
            // From the record view, any recorder is stopped and released before the promo or the
            // exit prompt.
            if (extAudioRecorder != null) {
                extAudioRecorder.stop();
                extAudioRecorder.release();
            }


            // When a promo dialog was built, Back alternates between showing and dismissing it
            // instead of leaving. The activity then closes only through the dialog's buttons.
            if (endPromoDialog != null) {
                if (endPromoDialog.isShowing()) {
                    endPromoDialog.dismiss();

                } else {
                    endPromoDialog.show();
                }


            } else {
                // The rating prompt appears only while RATE_TYPE is 0 and at least two recordings
                // have started; otherwise Back leaves normally.
                if (getRateChoise() == 0 && getPlayCount() >= playRateLimit) {
                    createAppExitDialog();
                } else {
                    super.onBackPressed();
                }
            }

        }
    }

    /**
     * Stores the rating answer in RATE_TYPE: 1 for no and 2 for yes both stop future prompts,
     * while 0 for later keeps them. No and later finish the activity; yes opens the store page and
     * leaves the activity running.
     */
    public void createAppExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_quit_title)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRateChoise(1);
                        finish();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRateChoise(2);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.appName));
                        startActivity(intent);
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setRateChoise(0);
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The accessors below each reopen the named SharedPreferences file, store it in sharedPref and
     * read or write a single int, with 0 as the default. commit writes synchronously.
     */
    public int getBuyChoise() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("BUY", 0);
    }

    public void setBuyChoise() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("BUY", 1);
        SPEditor.commit();
    }

    public int getRateChoise() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("RATE_TYPE", 0);
    }

    public void setRateChoise(int type) {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("RATE_TYPE", type);
        SPEditor.commit();
    }

    public int getPlayCount() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("PLAY_COUNT", 0);
    }

    /**
     * Reads the stored count and writes it back plus one, so the first call stores 1.
     */
    public void setPlayCount() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("PLAY_COUNT", getPlayCount() + 1);
        SPEditor.commit();
    }

    /**
     * Builds, but does not show, a dialog with a large promo image on top and no and yes images
     * side by side beneath it.
     */
    @SuppressLint("InflateParams")
    public void createEndPromoDialog() {
        int width = widthInPixels;
        // For a 1080 px wide screen, addHeight is 1080*5/36 = 150, addWidth is 900, addBigHeight
        // is 750 and each lower button is 450x150. The two lower buttons therefore exactly span
        // the main image.
        int addHeight = width * 5 / 36;
        int addWidth = addHeight * 6;
        int addBigHeight = addHeight * 5;
        int addCommonWidth = addWidth / 2;
        endPromoDialog = new Dialog(this);
        endPromoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup _view = (ViewGroup) inflater.inflate(R.layout.endpromo_dialog, null);


        ImageView noButton = new ImageView(this);
        noButton.setId(100);
        noButton.setPadding(0, 0, 0, 0);
        noButton.setImageBitmap(AdManager.promoteNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No counts the refusal in NO_COUNT and closes the activity, without storing a
                // choice.
                setNoCount();
                finish();
            }
        });

        ImageView yesButton = new ImageView(this);
        yesButton.setId(101);
        yesButton.setPadding(0, 0, 0, 0);
        yesButton.setImageBitmap(AdManager.promoteYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Yes and the main image do the same thing: they store choice 1, which stops
                // onCreate building the promo again, close the activity and open the promoted
                // app's store page.
                setAdChoice(1);
                finish();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.promoteAppName));
                startActivity(intent);
            }
        });

        ImageView mainButton = new ImageView(this);
        mainButton.setId(102);
        mainButton.setImageBitmap(AdManager.promoteMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setAdChoice(1);
                finish();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.promoteAppName));
                startActivity(intent);
            }
        });

        RelativeLayout.LayoutParams mainButtonParams = new RelativeLayout.LayoutParams
                (addWidth, addBigHeight);
        mainButtonParams.setMargins(0, 0, 0, 0);
        mainButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mainButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);


        RelativeLayout.LayoutParams noButtonParams = new RelativeLayout.LayoutParams
                (addCommonWidth, addHeight);
        noButtonParams.setMargins(0, 0, 0, 0);
        noButtonParams.addRule(RelativeLayout.BELOW, mainButton.getId());
        noButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        RelativeLayout.LayoutParams yesButtonParams = new RelativeLayout.LayoutParams
                (addCommonWidth, addHeight);
        yesButtonParams.setMargins(0, 0, 0, 0);
        yesButtonParams.addRule(RelativeLayout.BELOW, mainButton.getId());
        yesButtonParams.addRule(RelativeLayout.RIGHT_OF, noButton.getId());


        mainButton.setLayoutParams(mainButtonParams);
        noButton.setLayoutParams(noButtonParams);
        yesButton.setLayoutParams(yesButtonParams);

        _view.addView(mainButton);
        _view.addView(noButton);
        _view.addView(yesButton);
        endPromoDialog.setContentView(_view);

        final Window window = endPromoDialog.getWindow();

        // A transparent window background leaves only the three images visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);


    }

    /**
     * Reads CHOICE_TYPE from the separate CHOICE file; the value 1 is written by the promo's yes
     * and main buttons.
     */
    public int getAdChoice() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        return sharedPref.getInt("CHOICE_TYPE", 0);
    }

    public void setAdChoice(int type) {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("CHOICE_TYPE", type);
        SPEditor.commit();
    }

    public int getNoCount() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        return sharedPref.getInt("NO_COUNT", 0);
    }

    public void setNoCount() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("NO_COUNT", getNoCount() + 1);
        SPEditor.commit();
    }

    /**
     * Clears both promo values in one commit, so the promo is offered again.
     */
    public void resetDialogChoices() {
        sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("CHOICE_TYPE", 0);
        SPEditor.putInt("NO_COUNT", 0);
        SPEditor.commit();
    }

    /**
     * CODE is kept in the SCORE file, with 0 until setPromoteCode stores another value.
     */
    public int getPromoteCode() {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        return sharedPref.getInt("CODE", 0);
    }

    public void setPromoteCode(int code) {
        sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
        Editor SPEditor = sharedPref.edit();
        SPEditor.putInt("CODE", code);
        SPEditor.commit();
    }

    /**
     * Calls the native release first and only then sets the released flag.
     */
    public void releaseSystem() {
        release();
        released = true;
    }

    /**
     * Counterpart for saving; saveFinished calls it once a save completes.
     */
    public void releaseSystemSave() {
        releaseSave();
    }

    public void createListExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit_title).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                releaseSystem();
                openRecordView();
                displayInterstitial();
            }
        }).setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Yes hands off to billingManager.startBuy. The purchase result comes back through
     * onActivityResult.
     */
    public void createBuyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_ads).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                billingManager.startBuy();
            }
        }).setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets recordPermission at once only when the permission is already held. Otherwise it starts
     * the system request, and the answer arrives later in onRequestPermissionsResult.
     */
    public void requestPermissionRecordAudio() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            recordPermission = true;
        }
    }

    public void requestPermissionWrite() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL);
        } else {
            writePermission = true;
        }
    }

    /**
     * Records the answer for whichever request code came back. An empty grantResults array counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordPermission = true;
                } else {
                    recordPermission = false;

                    // After a denial, the toast appears only when the system will no longer show a
                    // rationale, as after the user chose not to be asked again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.record_alert), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writePermission = true;
                } else {
                    writePermission = false;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_alert), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Finishes a save: closes the save dialog, clears saving, releases the native save, and clears
     * directOpen so Back from the refreshed file list goes to the effect list. It then may show an
     * interstitial.
     */
    public final Runnable saveFinished = new Runnable() {

        public void run() {
            saveDialog.dismiss();
            saving = false;
            releaseSystemSave();
            directOpen = false;
            openFileView();
            showSparseInterstitial();
        }

    };

    // Steps the battery effect's frequency down while playing, one step per arrayBattery delay
    public final Runnable stepBattery = new Runnable() {

        // With freq starting at 9, each run passes the current value and then lowers it. The calls
        // go 9, 8, … 3 with delays from slots 1 to 7, and the run that finds freq at 2 posts
        // nothing, ending the chain.
        public void run() {

            if (freq > 2) {
                Log.i("freq", freq + "");
                updateFreq(freq--);
                handler.postDelayed(stepBattery, (long) arrayBattery[9 - freq]);
                Log.i("arrayBattery", arrayBattery[9 - freq] + "");
            }

        }
    };

    // Same stepping as stepBattery, applied while the battery effect is being saved
    public final Runnable stepBatterySave = new Runnable() {

        // freq2 is set to 9 by callSaveSound for save code 108 before the first post, so each save
        // restarts the sequence.
        public void run() {

            // Mirrors stepBattery for saving: freq2 runs 9 down to 3 through updateFreqSave and
            // reads the same arrayBattery slots, so saving follows the same timing as playback.
            if (freq2 > 2) {
                Log.i("freq2", freq2 + "");
                updateFreqSave(freq2--);
                handler.postDelayed(stepBatterySave, (long) arrayBattery[9 - freq2]);
                Log.i("arrayBattery", arrayBattery[9 - freq2] + "");
            }

        }
    };

}
