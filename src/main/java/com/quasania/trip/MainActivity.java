/*
 * Runs the trip list screen: it loads local trips from the Database, hosts the trip, person, login
 * and help fragments, and syncs trips, persons, expenses, splits, settlements and currency rates
 * with Parse in both directions. Network work runs on background threads through blocking helpers
 * that share the isComplete, timeout, errorCode and result fields and one 30-second timer, so
 * those helpers are synchronized and must not run on the main thread. A sync first downloads
 * server changes newer than the stored last sync time, then uploads rows whose status is not
 * uploaded. Results return to the UI as progressHandler and sdHandler messages, and login, demo
 * and premium state lives in shared preferences.
 */
package com.quasania.trip;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the fragments it hosts. Fragments report new or edited
 * trips and persons, login results and premium prompts back here, and this activity swaps
 * fragments in R.id.fragmentContainer and keeps the shared trips list that those fragments receive
 * in their arguments.
 */
public class MainActivity extends AppCompatActivity implements NewTripFragment.NtfToMA, ExistingTripsFragment.OnTripDelete, AddPersonFragment.OnPersonAdded, ExistingTripsFragment.EtfToMA, LoginFragment.LFAction {

    Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawerLL, mainLayout;
    private ListView mDrawerList;
    private ArrayAdapter<String> drawerAdpater;
    /**
     * autoSync mirrors the synctrip preference and the drawer checkbox. syncRequired is true for
     * premium users and during the demo period; it gates both the sync menu item and the sync that
     * runs when the user leaves the app.
     */
    private boolean autoSync, syncRequired;
    private SharedPreferences settings;
    private Context context;
    private AlertDialog listDialog;
    private Database db;
    /**
     * In-memory trip list handed to ExistingTripsFragment and NewTripFragment through their
     * arguments; tripAdded, joinTrip and uploadTripData change it in place so those screens see
     * the same objects.
     */
    public ArrayList<TripContainer> trips;
    /**
     * personsOnTrip holds the people of the trip being created or edited and is passed to
     * NewTripFragment and AddPersonFragment; uploadTripData also reloads it for each trip it
     * uploads. personsTBD is one of the deletion queues that downloadExistingTrips fills.
     */
    private ArrayList<PersonContainer> personsOnTrip, personsTBD;
    /**
     * Deletion queues that downloadExistingTrips fills while it reads server rows marked deleted.
     * They are applied after the local inserts and updates, and are set to null once applied or
     * when the download fails.
     */
    private ArrayList<SettlementBin> settlementsTBD;
    private ArrayList<ExpenseBean> expensesTBD;
    private ArrayList<TripContainer> tripTBD;
    /**
     * Single 30-second timer shared by every blocking Parse helper; its onFinish sets timeout,
     * which ends their polling loops.
     */
    private CountDownTimer timer;
    /**
     * Set when a trip is added or edited and cleared after a successful download in syncTrip;
     * onStop runs the exit sync only while it is true. It is static and is also restored from the
     * saved instance state bundle.
     */
    public static boolean callSync = false;
    /**
     * Result slots that the Parse callbacks write and that getObjectWithID, getFirstObject and
     * getObjects read after their wait loop; each helper resets its slot to null before it sends a
     * request.
     */
    private ParseObject objectTBR;
    private List<ParseObject> objectListTBR;
    /**
     * isComplete is set by a Parse callback and timeout by the timer's onFinish; the blocking
     * helpers poll both flags every two seconds.
     */
    private boolean isComplete, timeout = false;
    /**
     * 0 means no error, 100 a connection failure and 101 any other Parse error, as the helper
     * callbacks set it.
     */
    private int errorCode = 0;
    /**
     * userID is null before the login screen has been finished or skipped once, the literal N/A
     * after the user skipped login or logged out, and an account id otherwise. joinTripID comes
     * from the tripid query parameter of a VIEW intent.
     */
    private String userID, joinTripID;
    /**
     * Exception messages that the blocking helpers throw; callers compare getMessage with these
     * two strings to tell a network failure from a missing server row.
     */
    private String noInternetError = "No Internet";
    private String noObjectError = "No Object";
    /**
     * isSyncing refuses a second syncTrip while one is running. downloadingTrip is set while a
     * deep-link join runs; it stops the exit sync and the manual sync until joinTrip clears it.
     */
    private boolean isSyncing, downloadingTrip;
    /**
     * One non-cancelable progress dialog is reused for migration, syncing, joining and restoring;
     * isPDShowing tracks it so the rate, premium and congratulation dialogs stay hidden while it
     * is up.
     */
    private ProgressDialog syncProgressdialog;
    /**
     * A single Editor is shared by all methods and threads. Each commit writes every pending put
     * on it, including puts made elsewhere without a commit of their own.
     */
    private SharedPreferences.Editor editor;
    /**
     * userVerified mirrors the emailVerified flag of the current Parse user and is cached under
     * the userVerified preference once it turns true.
     */
    private boolean refreshTrips, userVerified;
    /**
     * onlineSdf formats day-only server dates in GMT. timeSdf holds the last sync time to the
     * second in the default zone. localSdf holds the demo start and previous dates in the default
     * zone.
     */
    private SimpleDateFormat onlineSdf, timeSdf, localSdf;
    private View sbLayout;
    /**
     * True while the 30-day demo of the standard version runs; calculateStartDate and
     * checkDemoPeriod set it, and every premium gate reads it.
     */
    public static boolean demoPeriod = false;
    /**
     * Last day of the demo, the start date plus 30 days, shown in the sdHandler toast.
     */
    private Date endDate;
    /**
     * Holds either the premium or the standard version string from resources; it is cached from
     * preferences and reread in onStart.
     */
    private String App_Type;
    /**
     * Status codes kept in local rows and in the server "status" field.
     */
    private int newentry = 0, modified = 1, deleted = 2, uploaded = 3;
    /**
     * Listens for Facebook profile changes so the stored name and photo follow the current
     * profile; onDestroy stops it.
     */
    private ProfileTracker mProfileTracker;
    /**
     * isVisible is false between onStop and onStart. showCongratsDialog defers when it is false or
     * when the progress dialog is showing, and then only sets isCongratsDialogPending.
     */
    private boolean isVisible = true;
    private boolean isCongratsDialogPending = false;
    private boolean isPDShowing = false;

    /**
     * isLoginFragment is true while LoginFragment is on top, so onBackPressed can record a skipped
     * login. isExiting is set when back is pressed with an empty back stack and lets onStop run
     * the exit sync.
     */
    private boolean isLoginFragment = false;
    private boolean isExiting = false;

    /**
     * Permission request codes. Only REQUES_STORAGE and REQUEST_INTERENT_SYNC have a case in
     * onRequestPermissionsResult, so the answer to a REQUEST_INTERNET request is ignored.
     */
    private static final int REQUEST_INTERNET = 0;
    private static final int REQUES_STORAGE = 1;
    private static final int REQUEST_INTERENT_SYNC = 2;

    /**
     * Builds the screen, migrates the database once, loads the non-deleted trips, and puts
     * LoginFragment over the trip list when no user id was ever stored. It then works out email
     * verification, free premium, the demo period and sync rights, and starts a deep-link join if
     * one was requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One Database helper serves the activity; it is opened and closed around each use rather
        // than held open.
        db = new Database(this);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sbLayout = findViewById(R.id.mainLayout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerLL = (LinearLayout) findViewById(R.id.drawerLL);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        TextView versionTV = (TextView) findViewById(R.id.versionTV);
        CheckBox autoSyncCB = (CheckBox)findViewById(R.id.autoSyncCB);
        // Server dates are read and written in GMT, so a day-only value stands for the same day on
        // every device.
        onlineSdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        onlineSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        mainLayout = (LinearLayout)findViewById(R.id.fragmentContainer);
        localSdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // The Facebook SDK is initialized before any AccessToken or Profile call below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Reads and edits both use the preference file named by R.string.preferencefile in private
        // mode.
        settings = getSharedPreferences(getString(R.string.preferencefile), 0);
        editor = getSharedPreferences(getString(R.string.preferencefile), 0).edit();

        ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        // INTERNET is requested only when it is not granted. A Snackbar with an OK action makes
        // the request instead when the rationale check returns true.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
            {
                Snackbar.make(sbLayout, "Internet permission is required for syncing trips", Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.INTERNET}, REQUEST_INTERNET);
                            }
                        }).show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, REQUEST_INTERNET);
            }

        }

        // A VIEW intent carries the trip to join in its tripid query parameter; otherwise
        // joinTripID stays null and the join below is skipped.
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri uri = intent.getData();
            joinTripID = uri.getQueryParameter("tripid");
        }

        // Shows the installed version name in the drawer; a failed lookup leaves the text
        // unchanged.
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTV.setText("Version:" + pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }


        // Logs a Base64 SHA digest of each signing certificate of the package; a missing package
        // or algorithm is silently ignored.
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo("com.quasania.trip", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Your Tag", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
        {

        }

        // syncState is called here and again in onPostCreate so the toggle matches the drawer
        // after a state restore.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.draweropen, R.string.drawerclose);
        mDrawerToggle.syncState();
        toolbar.setNavigationIcon(R.drawable.drawer);
        // The toolbar icon doubles as a back button: with fragments on the back stack it pops one,
        // otherwise it opens or closes the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fm = getSupportFragmentManager();
                int fragEntries = fm.getBackStackEntryCount();
                if (fragEntries != 0)
                {
                    onBackPressed();
                }
                else
                {
                    if (mDrawerLayout.isDrawerOpen(mDrawerLL))
                    {
                        mDrawerLayout.closeDrawer(mDrawerLL);
                    }
                    else
                    {
                        mDrawerLayout.openDrawer(mDrawerLL);
                    }
                }
            }
        });

        // used_count is the launch counter for the rate prompt. dontshowagain defaults to true and
        // Migration to false, so a first run migrates the database and has the prompt enabled.
        int used_count = settings.getInt(getString(R.string.count_key), 0);
        boolean showDialog = settings.getBoolean(getString(R.string.dontshowagain), true);
        boolean migrationDone = settings.getBoolean(getString(R.string.Migration), false);
        // synctrip defaults to true, so the exit sync is on until the checkbox turns it off.
        autoSync = settings.getBoolean("synctrip", true);
        // Null here means the login screen has never been completed or skipped; N/A means it was
        // skipped or the user logged out.
        userID = settings.getString("userID", null);
        App_Type = settings.getString(getString(R.string.app_type_key), getString(R.string.standard_version));
        String userEmail = settings.getString("userEmail", null);

        // The dialog uses a custom progress layout and cannot be cancelled by the user; callers
        // dismiss it from the message handlers or from their own threads.
        syncProgressdialog = new ProgressDialog(context);
        View pdView = getLayoutInflater().inflate(R.layout.progressbarlayout, null);
        syncProgressdialog.setView(pdView);
        syncProgressdialog.setCancelable(false);

        if (isSyncing)
        {
            syncProgressdialog.show();
        }
        while (isSyncing)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }


        // The database is opened only for the one-time migration and the trip load, then closed
        // again; other methods open and close it around their own work.
        db.open();

        // The copy runs once per install because the Migration flag is committed right after it,
        // so later launches skip it.
        if (!migrationDone)
        {
            syncProgressdialog.setMessage("Preparing Database...");
            syncProgressdialog.show();
            db.copyToNewDB();
            editor.putBoolean(getString(R.string.Migration), true);
            editor.commit();
            syncProgressdialog.dismiss();
        }

        // Deleted trips are left out.
        trips = db.getTrips("status!=?", new String[]{String.valueOf(deleted)});


        db.close();

        // Checking the box only puts synctrip on the shared editor; the value reaches disk with
        // the next commit that any method makes.
        autoSyncCB.setChecked(autoSync);
        autoSyncCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                editor.putBoolean("synctrip",isChecked);
                autoSync=isChecked;
            }
        });

        // A logged-in user gets seven drawer entries ending in Edit Profile and Logout; anyone
        // else gets six, with Login at the position Edit Profile would take. drawerListListener
        // switches on these positions.
        String logString = "Logout";

        if (userID == null || userID.equals("N/A"))
            logString = "Login";

        String[] drawerArray;

        if (logString.equals("Logout"))
            drawerArray = new String[]{"Buy Premium", "Report Bug", "Rate App", "Help","Restore Trips", "Edit Profile", logString};

        else
            drawerArray = new String[]{"Buy Premium", "Report Bug", "Rate App","Help", "Restore Trips", logString};


        // The drawer adapter is rebuilt with the same two lists in onLFCompletion and after
        // logout.
        drawerAdpater = new ArrayAdapter<String>(this, R.layout.drawerlistrow, drawerArray);
        mDrawerList.setAdapter(drawerAdpater);
        mDrawerList.setOnItemClickListener(drawerListListener);

        // ExistingTripsFragment is always added first, under the tag ExistingTrips, which the
        // handlers and callbacks look up later.
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existingtrips = new ExistingTripsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(getString(R.string.trip_container_key), trips);
        existingtrips.setArguments(args);
        ft.add(R.id.fragmentContainer, existingtrips, "ExistingTrips");
        ft.commit();

        // Only a null id shows the login screen; N/A means the user already skipped or logged out,
        // so the trip list stays on top. The login screen goes on the back stack, so back returns
        // to the list.
        if (userID == null)
        {
            ft = fm.beginTransaction();
            Fragment loginFragment = new LoginFragment();
            ft.replace(R.id.fragmentContainer, loginFragment, "LoginFragment");
            ft.addToBackStack(null);
            ft.commit();
            isLoginFragment = true;
        }

        // callSync is static, so it is read back from the bundle to keep a pending exit sync
        // across recreation.
        if (savedInstanceState != null)
        {
            callSync = savedInstanceState.getBoolean("callSync");
        }

        // Thirty seconds with one-second ticks, and only onFinish matters. The timer is built on
        // the main thread, so onFinish runs there; a helper waiting on it must therefore run on
        // another thread, or the timeout can never fire.
        timer = new CountDownTimer(30000, 1000)
        {
            public void onTick(long millisUntilFinished) { }

            public void onFinish()
            {
                timeout = true;
            }
        };

        // Verification and free premium apply only to a real account id, not to null or N/A.
        if (userID != null && !userID.equals("N/A"))
        {
            userVerified = settings.getBoolean("userVerified",false);

            // Standard-version users not yet marked verified are checked against the Parse user.
            // Until verified, the demo and sync are switched off with a toast; once verified, the
            // flag is stored so the check is skipped next time.
            if(userVerified==false && !App_Type.equals(getString(R.string.premium_version)))
            {
                checkUserVerification();

                if (!userVerified)
                {
                    demoPeriod = false;
                    syncRequired = false;
                    Toast.makeText(context, "Please verify your email to continue using the demo version", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    editor.putBoolean("userVerified", true);
                    editor.commit();
                }
            }


            if (!App_Type.equals(getString(R.string.premium_version)))
            {

                // checkForFreePremium blocks on the network, so it runs on its own thread. A true
                // premium flag on the Users row upgrades the stored app type and App_Type, and the
                // congratulation dialog is shown on the UI thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean freePremium=checkForFreePremium();

                        if(freePremium)
                        {
                            editor.putString(getString(R.string.app_type_key),getString(R.string.premium_version));
                            editor.commit();
                            App_Type=getString(R.string.premium_version);

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showCongratsDialog();
                                }
                            });
                        }

                    }
                }).start();
            }

        }

        // checkDemoPeriod sets demoPeriod and syncRequired from the stored start date, but only
        // for verified standard-version users.
        if (userVerified && !App_Type.equals(getString(R.string.premium_version)))
        {
            checkDemoPeriod();
        }

        // Without a stored email the Facebook email is requested; this does nothing unless a
        // Facebook token exists.
        if (userEmail == null)
        {
            getFBEmail();
        }

        // Sync is allowed for premium users and during the demo; syncRequired is recomputed here
        // after the checks above.
        if (!App_Type.equals(getString(R.string.premium_version)) && !demoPeriod)
        {
            syncRequired = false;
        }
        else
        {
            syncRequired = true;
        }

        // A deep-link join needs premium or the demo; otherwise the premium dialog is offered
        // instead.
        if (joinTripID != null && joinTripID.length() != 0)
        {
            if (!App_Type.equals(getString(R.string.premium_version)) && !demoPeriod)
            {
                showPremiumDialog();
            }
            else
            {
                // downloadingTrip is set before the thread starts, so onStop and the sync menu
                // item do not start a sync while the trip is being written; joinTrip clears the
                // flag on every exit.
                downloadingTrip=true;
                syncProgressdialog.show();

                syncProgressdialog.setMessage("Downloading Trip Data....");
                isPDShowing=true;

                // The join runs with owner false, joining true and sync on, because joinTrip
                // blocks on the network; the dialog is closed on the UI thread afterwards,
                // whatever the result.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        joinTrip(joinTripID, false,true,true);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                                {
                                    syncProgressdialog.dismiss();
                                    isPDShowing=false;
                                }
                            }
                        });
                    }
                }).start();
            }

        }

        // The rate prompt counter only runs in the standard version and counts launches from 0 to
        // 9. On the launch that finds 9, the dialog is offered if allowed and the counter wraps to
        // 0. Trace: a stored 9 becomes 10 and then 0 is stored, so the prompt comes every tenth
        // launch.
        if (!App_Type.equals(getString(R.string.premium_version)))
        {

            if (used_count == 9)
            {
                if (showDialog)
                {
                    generatedialog();
                    used_count++;
                }
                else
                    used_count++;

            }
            else
            {
                used_count++;
            }

            if (used_count > 9)
                used_count = 0;

            editor.putInt(getString(R.string.count_key), used_count);
            editor.commit();
        }

        // The tracker is started only when a Facebook session exists, so profile changes update
        // the stored name and photo.
        if (AccessToken.getCurrentAccessToken() != null)
        {

            mProfileTracker = new ProfileTracker()
            {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile)
                {
                    if (newProfile != null)
                    {
                        updateProfile(newProfile);
                    }
                }
            };
            mProfileTracker.startTracking();
        }
    }

    /**
     * Stops the profile tracker if one was started here or in onLFCompletion.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();


        if (mProfileTracker != null)
            mProfileTracker.stopTracking();
    }

    /**
     * Brings the drawer indicator in line with the drawer state once the activity's state has been
     * restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Request 1 is the bug-report chooser opened from the drawer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode ==1 && resultCode == RESULT_OK)
        {
            Toast.makeText(context,"Bug Report sent successfully",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the rate prompt unless the progress dialog is up. Yes and No Thanks store true under
     * the dontshowagain key and Later stores false; onCreate offers the prompt on the counted
     * launch only while that key reads true. Yes also opens the app's store page.
     */
    private void generatedialog()
    {
        if(isPDShowing==false)
        {
            AlertDialog check = new AlertDialog.Builder(context).create();
            check.setTitle("Rate App");
            check.setMessage("If you like the app,please take a moment to rate the app");
            check.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    editor.putBoolean(getString(R.string.dontshowagain), true);
                    editor.commit();
                    arg0.dismiss();
                    Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.quasania.trip");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }

            });
            check.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.nothanks), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    editor.putBoolean(getString(R.string.dontshowagain), true);
                    editor.commit();
                    arg0.dismiss();

                }

            });
            check.setButton(DialogInterface.BUTTON_NEUTRAL, "Later", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    editor.putBoolean(getString(R.string.dontshowagain), false);
                    editor.commit();
                    arg0.dismiss();

                }

            });
            check.show();
        }
    }

    /**
     * Offers the upgrade unless the progress dialog is up. Yes opens PurchaseActivity with this
     * activity's resource id under the calling key, and the other button just closes the dialog.
     */
    public void showPremiumDialog()
    {

        if(isPDShowing==false)
        {
            AlertDialog premiumDialog = new AlertDialog.Builder(context).create();
            premiumDialog.setTitle("Premium Version");
            premiumDialog.setMessage("This feature is only available in premium version. Upgrade to premium version?");
            premiumDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {

                    arg0.dismiss();
                    Intent intent = new Intent(context, PurchaseActivity.class);
                    intent.putExtra(getString(R.string.calling_key), R.string.MainActivity);
                    startActivity(intent);
                }

            });
            premiumDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.nothanks), new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {

                    arg0.dismiss();

                }

            });
            premiumDialog.show();
        }

    }

    /**
     * Stores the profile's first name, then downloads the photo when storage writes are allowed.
     * Otherwise it asks for the permission, and onRequestPermissionsResult fetches the photo of
     * the current profile on a grant.
     */
    private void updateProfile(Profile userProfile)
    {
        String name = userProfile.getFirstName();
        editor.putString("userName", name);
        editor.commit();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))
            {
                Snackbar.make(sbLayout, "Write to external storage permission is required to store photos and trip reports", Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUES_STORAGE);
                            }
                        }).show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUES_STORAGE);
            }


        }
        else
        {
            getPhoto(userProfile);
        }
    }

    /**
     * Answers to a fragment's request go on to that fragment. A storage grant fetches the photo of
     * the current profile; a grant for the sync request restarts syncTrip.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUES_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // The profile is looked up again because the one passed to updateProfile is
                    // not kept; with no current profile no photo is fetched.
                    Profile userProfile = Profile.getCurrentProfile();

                    if (userProfile != null)
                        getPhoto(userProfile);
                }
                break;
            }
            case REQUEST_INTERENT_SYNC:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    syncTrip(true);
                }
            }
        }
    }

    /**
     * Downloads the 128 by 128 profile picture on a new thread, writes it as
     * userProfilePicture.png in a folder on external storage, and stores that path under
     * userImage. Network and file errors are only printed, and userImage is then left as it was.
     */
    private void getPhoto(Profile userProfile)
    {

        final Uri photoPath = userProfile.getProfilePictureUri(128, 128);

        Thread thread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // Blocking download and decode in one step, which is why this runs off the
                    // main thread.
                    Bitmap bitmap = BitmapFactory.decodeStream(new URL(photoPath.toString()).openConnection().getInputStream());
                    File root = new File(Environment.getExternalStorageDirectory(), "Splitomatic");
                    if (!root.exists())
                    {
                        // The folder is created on first use.
                        root.mkdirs();
                    }
                    File profilePic = new File(root, "userProfilePicture.png");

                    FileOutputStream stream = new FileOutputStream(profilePic);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);


                    // saveUser, uploadTripData and the new-trip seed later decode the photo from
                    // this stored path.
                    editor.putString("userImage", profilePic.getAbsolutePath());
                    editor.commit();

                }
                catch (MalformedURLException e)
                {

                    e.printStackTrace();
                }
                catch (IOException e)
                {

                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Works out the demo window for a standard-version user from the stored start date, else the
     * server start date, else today. It then posts message 0 to sdHandler so the expiry toast
     * shows on the main thread. It calls the blocking getStartDate, so it runs on a background
     * thread.
     */
    private void calculateStartDate(String userId)
    {
        if (!App_Type.equals(getString(R.string.premium_version)))
        {
            String sdString = settings.getString("startdate", null);
            // endDate starts as now and is replaced by the start plus 30 days on every path below.
            endDate = new Date();

            // With no local start date, the server copy is tried next and stored locally when
            // found.
            if (sdString == null)
            {
                sdString = getStartDate(userId);

                // No start date anywhere means the first demo day: today is stored as the start
                // and the demo is on, ending 30 days later.
                if (sdString == null)
                {
                    Date date = new Date();
                    sdString = localSdf.format(date);
                    editor.putString("startdate", sdString);
                    editor.commit();
                    demoPeriod = true;

                    Date startDate=new Date();

                    try
                    {
                        startDate=localSdf.parse(sdString);

                    } catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    cal.add(Calendar.DATE, 30);
                    endDate = cal.getTime();

                }
                else
                {
                    editor.putString("startdate", sdString);
                    editor.commit();
                    Date startDate = new Date();

                    try {
                        startDate = localSdf.parse(sdString);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The end date is the start plus 30 calendar days, and the demo is on while
                    // that end is after now. A start 10 days ago gives an end 20 days ahead, so
                    // demoPeriod is true; a start 31 days ago gives an end one day past, so it is
                    // false.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    cal.add(Calendar.DATE, 30);
                    endDate = cal.getTime();
                    Date today = new Date();

                    if (endDate.after(today))
                    {
                        demoPeriod = true;
                    }
                    else
                    {
                        demoPeriod = false;
                    }
                }

            }
            else
            {

                Date startDate = new Date();

                try
                {
                    startDate = localSdf.parse(sdString);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // Same window test, using the locally stored start date.
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                cal.add(Calendar.DATE, 30);
                endDate = cal.getTime();
                Date today = new Date();

                if (endDate.after(today))
                {
                    demoPeriod = true;
                }
                else
                {
                    demoPeriod = false;
                }
            }

            // The toast must come from the main thread, so the result goes through sdHandler.
            Message msg = sdHandler.obtainMessage();
            msg.what = 0;
            sdHandler.sendMessage(msg);
        }

    }

    /**
     * Pushes the profile to the Users row on a background thread, because getFirstObject blocks. A
     * server start date is copied into preferences, and a missing one forces a write. When
     * userModified is set, or no row exists yet, it writes userid, name, email, photo and start
     * date and saves in the background. A network failure leaves everything for the next call.
     */
    private void saveUser()
    {

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ParseObject userObject;
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Users");
                query.whereEqualTo("userid", userID);
                // userModified is set by logins and getFBEmail and cleared only after a confirmed
                // save.
                boolean userModified = settings.getBoolean("userModified", false);
                Date parseSD;

                try
                {
                    // Throws No Object when no Users row has this id, which sends control to the
                    // create branch in the catch block.
                    userObject = getFirstObject(query);
                    parseSD = userObject.getDate("startdate");

                    // A row without a start date is treated as modified, so the local start date
                    // gets uploaded.
                    if (parseSD == null)
                        userModified = true;
                    else
                    {
                        // The server start date wins over the local one and is stored as a GMT day
                        // string.
                        editor.putString("startdate", onlineSdf.format(parseSD));
                        editor.commit();
                    }

                    if (userModified)
                    {
                        userObject.put("userid", userID);
                        String name = settings.getString("userName", null);
                        String email = settings.getString("userEmail", null);

                        if (name != null)
                            userObject.put("name", name);

                        if (email != null)
                            userObject.put("email", email);

                        String pictureFile = settings.getString("userImage", null);
                        // A picture file that is gone or unreadable is left out.
                        Bitmap bitmap = pictureFile == null ? null : BitmapFactory.decodeFile(pictureFile);

                        if (bitmap != null)
                        {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] imageData = stream.toByteArray();
                            ParseFile imageFile = new ParseFile(imageData);
                            userObject.put("image", imageFile);
                        }

                        // The start date is sent as GMT midnight parsed from the stored day
                        // string; a string that does not parse leaves the field out.
                        String sd = settings.getString("startdate", null);

                        if (sd != null)
                        {
                            try
                            {
                                parseSD = onlineSdf.parse(sd);
                                userObject.put("startdate", parseSD);
                            } catch (ParseException e)
                            {
                                e.printStackTrace();
                            }

                        }

                        // The save is asynchronous, and userModified is cleared only after the
                        // server confirms, so a failed save is retried by the next saveUser or
                        // upload.
                        userObject.saveInBackground(new SaveCallback()
                        {
                            @Override
                            public void done(com.parse.ParseException e)
                            {
                                if (e == null)
                                {
                                    editor.putBoolean("userModified", false);
                                    editor.commit();
                                }
                                else
                                    e.printStackTrace();
                            }
                        });

                    }

                } catch (Exception e)
                {
                    // A timeout or connection failure leaves nothing to do; only a missing row
                    // leads to creating one.
                    if (!noInternetError.equals(e.getMessage()))
                    {
                        if (noObjectError.equals(e.getMessage()))
                        {
                            // No row yet: a new Users row is built from the same stored values and
                            // saved in the background.
                            userObject = new ParseObject("Users");
                            userObject.put("userid", userID);
                            String name = settings.getString("userName", null);
                            String userEmail = settings.getString("userEmail", null);

                            if (name != null)
                                userObject.put("name", name);

                            if (userEmail != null)
                                userObject.put("email", userEmail);

                            String pictureFile = settings.getString("userImage", null);
                            // A picture file that is gone or unreadable is left out.
                            Bitmap bitmap = pictureFile == null ? null : BitmapFactory.decodeFile(pictureFile);

                            if (bitmap != null)
                            {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] imageData = stream.toByteArray();
                                ParseFile imageFile = new ParseFile(imageData);
                                userObject.put("image", imageFile);
                            }

                            String sd = settings.getString("startdate", null);
                            if (sd != null)
                            {

                                try
                                {
                                    parseSD = onlineSdf.parse(sd);
                                    userObject.put("startdate", parseSD);

                                }
                                catch (ParseException e2)
                                {
                                    e2.printStackTrace();
                                }
                            }

                            userObject.saveInBackground(new SaveCallback()
                            {
                                @Override
                                public void done(com.parse.ParseException e)
                                {
                                    if (e == null)
                                    {
                                        editor.putBoolean("userModified", false);
                                        editor.commit();
                                    }
                                    else
                                        e.printStackTrace();

                                }
                            });
                        }
                    }
                }

            }
        });
        thread.start();
    }

    /**
     * Restores the trips linked to a user. It reads the UserTrips rows for the id and joins each
     * trip whose object id no device trip has, passing the stored owner flag, joining false and
     * the given sync flag. It blocks, so callers run it on a background thread, and the lookup's
     * No Internet or No Object exception reaches the caller.
     */
    public void getUserTrips(String userid,boolean syncon) throws Exception
    {
        ParseQuery<ParseObject> query = new ParseQuery<>("UserTrips");
        query.whereEqualTo("userid", userid);
        List<ParseObject> oldTrips = getObjects(query);

        boolean exist;

        // An empty or missing list restores nothing.
        if (oldTrips != null && oldTrips.size() != 0)
        {
            for (ParseObject trip : oldTrips)
            {
                String oid = trip.getString("tripid");
                exist = false;

                if (trips != null && trips.size() != 0)
                {

                    // Matching is by server object id, so trips made only on this device have no
                    // id and never block a restore.
                    for (TripContainer deviceTrip : trips)
                    {
                        if (deviceTrip.getOID() != null && deviceTrip.getOID().equals(oid))
                        {
                            exist = true;
                            break;
                        }
                    }
                }

                if (!exist)
                {
                    boolean owner = trip.getBoolean("owner");
                    // With joining false, a deleted trip gives no invalid-id toast and no new
                    // UserTrips row is saved, since the link already exists.
                    joinTrip(oid, owner,false,syncon);
                }

            }

        }

    }


    /**
     * Asks the Graph API for the logged-in Facebook user's email without blocking. A returned
     * email is stored and userModified is set, so the next saveUser or upload sends it. Without a
     * token nothing happens, and a response without the field is only logged.
     */
    public void getFBEmail()
    {
        final AccessToken at = AccessToken.getCurrentAccessToken();

        if (at != null)
        {
            GraphRequest request = GraphRequest.newMeRequest(at, new GraphRequest.GraphJSONObjectCallback()
            {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response)
                {
                    if (object != null)
                    {
                        try
                        {
                            String email = object.getString("email");
                            editor.putString("userEmail", email);
                            editor.putBoolean("userModified", true);
                            editor.commit();

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }

    }

    /**
     * Blocking lookup of the Users row start date, returned as a GMT day string; any failure,
     * including no row, gives null.
     */
    public String getStartDate(String userId)
    {
        String sd = null;
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Users");
        query.whereEqualTo("userid", userId);

        try {
            ParseObject user = getFirstObject(query);
            sd = onlineSdf.format(user.getDate("startdate"));

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return sd;

    }

    /**
     * Announces a free premium upgrade when the screen is visible and no progress dialog is up;
     * otherwise it only records the dialog as pending. Yes opens the store page and No closes the
     * dialog.
     */
    private void showCongratsDialog()
    {
        if (isVisible && !isPDShowing)
        {
            AlertDialog congratsDialog = new AlertDialog.Builder(context).create();
            congratsDialog.setTitle("Congratulations");
            congratsDialog.setMessage("Being a Developer's friend has its own advantages. You have been upgraded to Premium version for free. Thank the developer by rating the app?");
            congratsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {

                    arg0.dismiss();
                    Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.quasania.trip");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                }

            });

            congratsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No,Thanks!", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            congratsDialog.show();
        }
        else
        {
            isCongratsDialogPending = true;
        }


    }

    /**
     * Blocking read of the premium flag on the user's Users row; any failure, such as no row or no
     * network, gives false.
     */
    private boolean checkForFreePremium()
    {

        ParseObject userObject;
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Users");
        query.whereEqualTo("userid", userID);
        boolean premium_status = false;

        try
        {
            // Blocks, which is why onCreate calls this from its own thread.
            userObject = getFirstObject(query);
            premium_status = userObject.getBoolean("premium");

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return premium_status;

    }

    /**
     * Saves a batch and blocks the calling thread until Parse answers or the 30-second timer
     * fires, polling every two seconds. A failed save sets errorCode without setting isComplete,
     * so it waits until the timeout; both a timeout and a failure throw No Internet. Because it is
     * synchronized, it never overlaps the other helpers that share these flags.
     */
    private synchronized void saveAllObjects(List<ParseObject> objects) throws Exception
    {
        isComplete = false;
        timeout = false;
        errorCode = 0;
        // Each call starts the shared timer, and the timer is cancelled once an answer arrives in
        // time.
        timer.start();

        ParseObject.saveAllInBackground(objects, new SaveCallback()
        {
            @Override
            public void done(com.parse.ParseException e)
            {
                if (e != null)
                {
                    errorCode = 100;
                }
                else
                {
                    isComplete = true;
                }
            }
        });

        // The sleeping loop holds this thread; the timer's onFinish runs on the main thread, so
        // this must not be the main thread.
        while (!isComplete && !timeout)
        {
            Thread.sleep(2000);
        }

        // A timeout with no answer throws; otherwise the timer is stopped, and errorCode 100 still
        // throws.
        if (!isComplete && timeout)
        {
            throw new Exception(noInternetError);
        }
        else {
            timer.cancel();

            if (errorCode == 100)
            {
                throw new Exception(noInternetError);
            }
        }

    }

    /**
     * Single-object version of saveAllObjects with the same waiting, timeout and error rules; once
     * it returns, the object carries its server object id.
     */
    private synchronized void saveObject(ParseObject objectTBS) throws Exception
    {
        isComplete = false;
        timeout = false;
        errorCode = 0;
        timer.start();

        objectTBS.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(com.parse.ParseException e)
            {
                if (e != null)
                {
                    errorCode = 100;
                }
                else {
                    isComplete = true;
                }
            }
        });

        while (!isComplete && !timeout)
        {
            Thread.sleep(2000);
        }

        if (!isComplete && timeout)
        {
            throw new Exception(noInternetError);
        }
        else
        {
            timer.cancel();

            if (errorCode == 100)
            {
                throw new Exception(noInternetError);
            }
        }
    }

    /**
     * Runs a find query and blocks until it answers or times out. A connection error (Parse code
     * 100) or a timeout throws No Internet, any other error throws No Object, and success returns
     * the list, which may be empty. On timeout the query is cancelled.
     */
    private synchronized List<ParseObject> getObjects(final ParseQuery<ParseObject> query) throws Exception
    {
        isComplete = false;
        timeout = false;
        // Cleared first so a list left over from an earlier call is never returned.
        objectListTBR = null;
        errorCode = 0;
        timer.start();

        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                if (e != null)
                {
                    // Code 100 is Parse's connection-failed code; anything else is treated as a
                    // missing object.
                    if (e.getCode() == 100)
                    {
                        query.cancel();
                        errorCode = 100;
                    } else
                        errorCode = 101;

                    Log.e("Parse Error", e.getLocalizedMessage());
                }
                // isComplete is set on errors too, so the loop ends at once and errorCode decides
                // which exception is thrown.
                isComplete = true;
                objectListTBR = objects;

            }
        });

        while (!isComplete && !timeout)
        {
            Thread.sleep(2000);
        }

        if (!isComplete && timeout)
        {
            query.cancel();
            throw new Exception(noInternetError);
        }
        else {
            timer.cancel();

            if (errorCode == 100)
            {
                throw new Exception(noInternetError);
            }
            else if (errorCode == 101)
            {
                throw new Exception(noObjectError);
            }
        }

        return objectListTBR;

    }

    /**
     * Fetches one object by id and blocks like getObjects. Code 100 or a timeout throws No
     * Internet, and any other error or an empty result throws No Object, so callers get either a
     * row or an exception.
     */
    private synchronized ParseObject getObjectWithID(String oid, final ParseQuery<ParseObject> query) throws Exception
    {

        isComplete = false;
        timeout = false;
        objectTBR = null;
        errorCode = 0;
        timer.start();

        query.getInBackground(oid, new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject object, com.parse.ParseException e)
            {

                if (e != null)
                {
                    if (e.getCode() == 100)
                    {
                        query.cancel();
                        errorCode = 100;
                    } else
                        errorCode = 101;

                }
                isComplete = true;
                objectTBR = object;

            }
        });

        while (!isComplete && !timeout) {
            Thread.sleep(2000);
        }

        if (!isComplete && timeout) {
            query.cancel();
            throw new Exception(noInternetError);
        } else {
            timer.cancel();

            if (errorCode == 100)
                throw new Exception(noInternetError);
        }

        // A call that ended without an object, for any reason other than a connection failure, is
        // reported as No Object.
        if (objectTBR == null)
            throw new Exception(noObjectError);

        return objectTBR;

    }

    /**
     * Blocking first-match query with the same rules as getObjectWithID. A query that matches
     * nothing throws No Object, which saveUser and uploadTripData use to create the Users row.
     */
    private synchronized ParseObject getFirstObject(final ParseQuery<ParseObject> query) throws Exception
    {

        isComplete = false;
        timeout = false;
        objectTBR = null;
        errorCode = 0;
        timer.start();

        query.getFirstInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, com.parse.ParseException e)
            {
                if (e != null)
                {
                    if (e.getCode() == 100)
                    {
                        query.cancel();
                        errorCode = 100;
                    } else
                        errorCode = 101;

                }
                isComplete = true;
                objectTBR = object;

            }
        });

        while (!isComplete && !timeout)
        {
            Thread.sleep(2000);
        }

        if (!isComplete && timeout)
        {
            query.cancel();
            throw new Exception(noInternetError);
        } else {
            timer.cancel();

            if (errorCode == 100)
            {
                throw new Exception(noInternetError);
            }
        }

        if (objectTBR == null)
        {
            throw new Exception(noObjectError);
        }

        return objectTBR;

    }


    /**
     * Shows each first-use instruction once when the trip list is on top and has trips, rereads
     * the app type, and recomputes syncRequired.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        isExiting=false;

        if(!isLoginFragment)
        {
            if(trips!=null && trips.size()!=0)
            {
                // The first instruction appears on one start and the second on a later one; each
                // is recorded in preferences so it is never shown again.
                boolean postTripAddedInst = settings.getBoolean("PostTripAddedInst",false);

                if(!postTripAddedInst)
                {
                    Intent instIntent=new Intent(context,InstructionViewActivity.class);
                    instIntent.putExtra("instruction","Tap on the Trip to access Trip's Home Page. Tap on the 'i' to View/Edit/Share Trip.");
                    startActivity(instIntent);

                    editor.putBoolean("PostTripAddedInst",true);
                    editor.commit();
                }
                else
                {
                    boolean postTripUsedInst=settings.getBoolean("PostTripUsedInst",false);

                    if(!postTripUsedInst)
                    {
                        Intent instIntent=new Intent(context,InstructionViewActivity.class);
                        instIntent.putExtra("instruction","Click Sync button to Manually Sync Trip Data. Long tap a trip to delete.");
                        startActivity(instIntent);

                        editor.putBoolean("PostTripUsedInst",true);
                        editor.commit();
                    }

                }

            }

        }

        isVisible=true;
        // Reread from preferences on each start so an upgrade stored while the activity was
        // stopped takes effect.
        App_Type=settings.getString(getString(R.string.app_type_key),getString(R.string.standard_version));

        if(!App_Type.equals(getString(R.string.premium_version)) && !demoPeriod)
        {
            syncRequired=false;
        }
        else
        {
            syncRequired=true;
        }


    }

    /**
     * Leaving the app with back from the root runs a silent sync when auto sync is on, sync is
     * allowed, a trip was changed and no join is running. Any other stop by a real account only
     * pushes the profile.
     */
    @Override
    public void onStop()
    {

        isVisible=false;

        if (!downloadingTrip && autoSync && syncRequired && callSync && isExiting)
        {
            syncTrip(false);
        }
        else if (userID != null && !userID.equals("N/A"))

        {
            // saveUser works on its own thread and only writes when the profile is marked modified
            // or the server row is missing.
            saveUser();
        }

        super.onStop();

    }

    /**
     * Leaving the login screen without a stored id records N/A, so the next launch does not force
     * the login screen again. Back with an empty stack finishes the activity, so isExiting is set
     * for onStop.
     */
    @Override
    public void onBackPressed()
    {

        if(isLoginFragment)
        {
            userID = settings.getString("userID", null);

            if (userID == null)
            {
                editor.putString("userID", "N/A");
                editor.commit();
            }
                isLoginFragment=false;
        }

        FragmentManager fm = getSupportFragmentManager();

        if(fm.getBackStackEntryCount()==0)
            isExiting=true;

        toolbar.setNavigationIcon(R.drawable.drawer);
        super.onBackPressed();
    }


    /**
     * The trip menu is reused here with the share item hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_trip, menu);
        menu.findItem(R.id.shareTrip).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            // Sync runs for premium or demo users only when no sync or join is running; others get
            // the premium dialog, or a toast when there is nothing to sync.
            case R.id.synctrips:

                if(App_Type.equals(getString(R.string.premium_version)) || syncRequired)
                {
                    if(!isSyncing && !downloadingTrip)
                    {
                        syncTrip(true);
                    }
                }

                else
                {
                    if (trips != null && trips.size() != 0)
                        showPremiumDialog();
                    else
                        Toast.makeText(context, "Nothing to sync", Toast.LENGTH_SHORT).show();
                }

            break;

            // Offers New Trip, Join Trip and Cancel in a list dialog; the click positions 0, 1 and
            // 2 follow that order.
            case R.id.addnewtrip:

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_list, null);
                ListView list = (ListView) dialogView.findViewById(R.id.dialogList);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{"New Trip", "Join Trip", "Cancel"});
                list.setAdapter(adapter);
                listDialog = new AlertDialog.Builder(context).create();

                list.setOnItemClickListener(new ListView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (position == 0)
                        {
                            // A new trip starts with the logged-in user as its first person, using
                            // the stored name, email and photo bytes; without a stored name the
                            // list starts empty.
                            personsOnTrip = new ArrayList<>();

                            if (userID != null && !userID.equals("N/A"))
                            {
                                PersonContainer objPerson = new PersonContainer();
                                String name = settings.getString("userName", null);


                                if (name != null)
                                {
                                    objPerson.setName(name);
                                    objPerson.setEmail(settings.getString("userEmail", null));

                                    if (settings.contains("userImage"))
                                    {
                                        File filepath = new File(settings.getString("userImage", null));

                                        if (filepath != null)
                                        {
                                            // The photo is re-encoded as PNG bytes; a missing or
                                            // unreadable file is caught, and the person is added
                                            // without an image.
                                            try
                                            {
                                                Bitmap bitmap = BitmapFactory.decodeFile(filepath.getAbsolutePath());
                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                byte[] imageData = stream.toByteArray();

                                                if (imageData != null)
                                                    objPerson.setImage(imageData);
                                            }
                                            catch (Exception e)
                                            {
                                                Log.e("BitmapError", "Could not load image");
                                            }

                                        }


                                    }

                                    personsOnTrip.add(objPerson);

                                }


                            }


                            // The trip list goes along too; no EditTripIndex is passed here,
                            // unlike in infoTrip.
                            listDialog.dismiss();
                            NewTripFragment newTripFragment = new NewTripFragment();
                            Bundle args = new Bundle();
                            args.putParcelableArrayList(getString(R.string.trip_container_key), trips);
                            args.putParcelableArrayList(getString(R.string.personsontrips),personsOnTrip);
                            newTripFragment.setArguments(args);
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fragmentContainer, newTripFragment, "NewTripFragment");
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        else if (position == 1)
                        {
                            listDialog.dismiss();
                            // Joining needs premium or the demo period; otherwise the premium
                            // dialog is shown.
                            if(App_Type.equals(getString(R.string.premium_version)) || demoPeriod)
                            {
                                View jtView = getLayoutInflater().inflate(R.layout.jointripet, null);
                                final EditText tripidET = (EditText) jtView.findViewById(R.id.tripid);
                                AlertDialog joinTripDialog = new AlertDialog.Builder(context).create();
                                joinTripDialog.setTitle("Enter Trip ID");
                                joinTripDialog.setView(jtView);
                                joinTripDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        final String tripid = tripidET.getText().toString();

                                        // The join runs on a new thread because joinTrip blocks on
                                        // the network; an empty id only shows a toast.
                                        if (tripid != null && tripid.length() != 0)
                                        {

                                            syncProgressdialog.show();
                                            syncProgressdialog.setMessage("Downloading Trip data...");
                                            isPDShowing=true;

                                            Thread thread = new Thread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    joinTrip(tripid,false,true,true);
                                                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                                                    {
                                                        syncProgressdialog.dismiss();
                                                        isPDShowing=false;
                                                    }
                                                }
                                            });

                                            thread.start();

                                        }
                                        else
                                            Toast.makeText(context, "Please enter a trip id", Toast.LENGTH_SHORT).show();
                                    }
                                });


                                joinTripDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                joinTripDialog.show();
                            }
                            else
                            {
                                showPremiumDialog();
                            }


                        }
                        else
                        {
                            listDialog.dismiss();
                        }
                    }
                });

                listDialog.setView(dialogView);
                listDialog.show();
                return true;

            case R.id.shareTrip:

                return false;
        }

        return false;
    }

    /**
     * Starts a sync unless one is running. With no active or connected network it posts message 8
     * and starts nothing. Otherwise a background thread downloads server changes, then uploads
     * local ones, and reports through progressHandler: 0 at the start, 5 with the last sync time
     * on success, 2 on failure.
     */
    public void syncTrip(boolean showProgressDialog)
    {
        if (!isSyncing)
        {

            // The permission request does not wait for an answer, so the sync below goes ahead
            // anyway; a later grant calls syncTrip again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, REQUEST_INTERENT_SYNC);
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getActiveNetworkInfo() == null)
            {
                Message msg = progressHandler.obtainMessage();
                msg.what = 8;
                progressHandler.sendMessage(msg);
            }
            else if (!cm.getActiveNetworkInfo().isConnected())
            {
                Message msg = progressHandler.obtainMessage();
                msg.what = 8;
                progressHandler.sendMessage(msg);
            }
            else
            {
                // isSyncing is set on the main thread before the worker starts, so a second tap is
                // refused at once.
                isSyncing = true;

                if (showProgressDialog)
                {

                    syncProgressdialog.show();
                    syncProgressdialog.setMessage("Syncing Trip data....");
                    isPDShowing=true;
                }


                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Message msg;
                        System.out.println("Starting sync");
                        msg = progressHandler.obtainMessage();
                        msg.what = 0;
                        progressHandler.sendMessage(msg);


                        // Download comes first. Upload sets lastsynctime from the uploaded trip's
                        // update time, and a download run after that would skip server changes
                        // older than that time.
                        if (downloadExistingTrips())
                        {
                            System.out.println("Done with download");

                            if (uploadTripData())
                            {
                                System.out.println("Done with upload");
                                msg = progressHandler.obtainMessage();
                                msg.what = 5;
                                progressHandler.sendMessage(msg);


                            } else
                            {
                                System.out.println("Error in upload");
                                msg = progressHandler.obtainMessage();
                                msg.what = 2;
                                progressHandler.sendMessage(msg);
                            }

                            // callSync is cleared after any successful download, even when the
                            // upload fails.
                            callSync = false;

                        } else
                        {
                            System.out.println("Error in download");
                            msg = progressHandler.obtainMessage();
                            msg.what = 2;
                            progressHandler.sendMessage(msg);
                        }

                        // isSyncing is cleared on the worker thread after the result message is
                        // posted.
                        isSyncing = false;
                    }
                });

                thread.start();
            }
        }
    }

    /**
     * Runs on the main thread, so background code posts UI updates here by code: 0 syncing, 1
     * done, 2 failed, 4 close the dialog, 5 show the last sync time, 6 no-internet toast, 7
     * invalid-trip-id toast, 8 no connection. Every code, dialog dismissal included, is dropped
     * when ExistingTripsFragment is not found.
     */
    Handler progressHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {

            ExistingTripsFragment objETF = (ExistingTripsFragment) getSupportFragmentManager().findFragmentByTag("ExistingTrips");

            if (objETF == null)
            {
                return true;
            }

            switch (msg.what)
            {
                case 0:
                    objETF.updateProgressText("Syncing.....");
                    break;
                case 1:
                    objETF.updateProgressText("Sync Completed");
                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                    {
                        syncProgressdialog.dismiss();
                        isPDShowing=false;
                    }
                    break;
                case 2:
                    objETF.updateProgressText("Sync Failed");
                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                    {
                        syncProgressdialog.dismiss();
                        isPDShowing=false;
                    }
                    break;
                case 4:
                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                    {
                        syncProgressdialog.dismiss();
                        isPDShowing=false;
                    }

                    break;
                case 5:
                    // Shows the stored lastsynctime, which uploadTripData has just written.
                    objETF.updateProgressText("Last Synced On:" + settings.getString("lastsynctime", ""));
                    if (syncProgressdialog != null && syncProgressdialog.isShowing())
                    {
                        syncProgressdialog.dismiss();
                        isPDShowing=false;
                    }

                    break;
                case 6:
                    Toast.makeText(context, "No Internet", Toast.LENGTH_SHORT).show();
                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                    {
                        syncProgressdialog.dismiss();
                        isPDShowing=false;
                    }

                    break;
                case 7:
                    Toast.makeText(context, "Invalid Trip ID", Toast.LENGTH_SHORT).show();

                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                    {
                        syncProgressdialog.dismiss();
                        isPDShowing=false;
                    }
                    break;
                case 8:
                    objETF.updateProgressText("Sync Failed:No internet connection");
                    break;
                default:
                    break;

            }
            return true;
        }
    });

    /**
     * Main-thread target of calculateStartDate: message 0 shows the demo expiry date and, while
     * the demo runs, turns sync on.
     */
    Handler sdHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if(demoPeriod==true)
                    {

                        Toast.makeText(context, "Your demo version will expire on " + localSdf.format(endDate), Toast.LENGTH_LONG).show();
                        syncRequired=true;
                    }
                    else
                    {
                        Toast.makeText(context, "Your demo version has expired on" + localSdf.format(endDate), Toast.LENGTH_LONG).show();
                    }

                    break;

                default:
                    break;
            }
            return true;
        }
    });


    /**
     * Opens AddPersonFragment with the trips, the contacts and the people picked so far; an index
     * other than -1 is passed as personTBEIndex so that person is edited rather than added.
     */
    @Override
    public void callAddPersonView(ArrayList<ContactsBin> contactsList,int index) {
        Fragment addPerson = new AddPersonFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(getString(R.string.trip_container_key), trips);
        args.putParcelableArrayList(getString(R.string.contactsbin), contactsList);
        args.putParcelableArrayList(getString(R.string.personsontrips),personsOnTrip);
        if(index!=-1)
            args.putInt("personTBEIndex",index);
        addPerson.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragmentContainer, addPerson, "AddPersonFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    @Override
    public void reloadFragment() {

    }

    /**
     * Index -1 appends the person, creating the list when needed; any other index replaces that
     * entry. Then AddPersonFragment is popped, and on append the NewTripFragment arguments receive
     * the list so the new person appears there.
     */
    @Override
    public void personAdded(PersonContainer objPerson, int index)
    {
        if(index==-1)
        {
            if(personsOnTrip!=null && personsOnTrip.size()!=0)
            {
                personsOnTrip.add(objPerson);
            }
            else
            {
                personsOnTrip=new ArrayList<>();
                personsOnTrip.add(objPerson);
            }

        }
        else
        {
            // An edit replaces in place, so personsOnTrip must already hold that index.
            personsOnTrip.set(index,objPerson);
        }


        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();

        if(index==-1) {
            NewTripFragment objNTF = (NewTripFragment) fm.findFragmentByTag("NewTripFragment");

            if (objNTF != null) {
                objNTF.getArguments().putParcelableArrayList(getString(R.string.personsontrips), personsOnTrip);
            }

        }

    }

    /**
     * Closes the login screen, makes sure the trip list exists, and acts on the result type: 0
     * takes the id already stored and works out the demo dates, 1 takes the Facebook user id and
     * profile, 2 stores N/A and clears the profile, 3 does nothing further. Types 0 to 2 then
     * rebuild the drawer for the new login state.
     */
    @Override
    public void onLFCompletion(int type)
    {

        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        isLoginFragment=false;
        toolbar.setNavigationIcon(R.drawable.drawer);

        // The trip list is added again only when popping left none under its tag.
        ExistingTripsFragment objETF = (ExistingTripsFragment) fm.findFragmentByTag("ExistingTrips");

        if (objETF == null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment existingtrips = new ExistingTripsFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList(getString(R.string.trip_container_key), trips);
            existingtrips.setArguments(args);
            ft.add(R.id.fragmentContainer, existingtrips, "ExistingTrips");
            ft.commit();
        }

        int postLoginFragment = type;

        if (postLoginFragment != 3)
        {
            // Type 0 relies on the id already being in preferences; the demo window is computed on
            // a thread because it may query the server.
            if (postLoginFragment == 0)
            {

                userID = settings.getString("userID", null);

                if (userID != null)
                {

                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            calculateStartDate(userID);
                        }
                    });

                    thread.start();


                }

            }
            // A Facebook login stores the token's user id, marks the profile for upload and counts
            // the user as verified, then fetches the name, photo, email and demo start date.
            if (postLoginFragment == 1)
            {
                AccessToken at = AccessToken.getCurrentAccessToken();

                if (at != null)
                {
                    userID = at.getUserId();
                    editor.putString("userID", userID);
                    editor.putBoolean("userModified", true);
                    editor.putBoolean("userVerified", true);
                    editor.commit();

                    Profile userProfile = Profile.getCurrentProfile();

                    // The profile may not be loaded yet, so a tracker picks it up when it arrives.
                    if (userProfile != null)
                    {
                        updateProfile(userProfile);
                    }
                    else
                        {
                        mProfileTracker = new ProfileTracker()
                        {
                            @Override
                            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile)
                            {
                                if (newProfile != null)
                                {
                                    updateProfile(newProfile);
                                }
                            }
                        };
                        mProfileTracker.startTracking();
                    }
                    getFBEmail();

                    Thread sdThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            calculateStartDate(userID);
                        }
                    });

                    sdThread.start();


                }
                else
                    {
                    // Without a token the login failed, and the result falls through to the type 2
                    // handling below.
                    postLoginFragment = 2;
                    Toast.makeText(context, "Error login with Facebook", Toast.LENGTH_LONG).show();
                }

            }
            if (postLoginFragment == 2)
            {
                // Type 2 means no account: N/A, plus a cleared name, email and photo path.
                userID = "N/A";
                editor.putString("userID", "N/A");
                editor.putString("userName", null);
                editor.putString("userEmail", null);
                editor.putString("userImage", null);
                editor.commit();

            }

            // The drawer is rebuilt with the same rules as in onCreate, so Login or Logout matches
            // the new id.
            String logString = "Logout";

            if (userID == null || userID.equals("N/A"))
                logString = "Login";

            String[] drawerArray;

            if (logString.equals("Logout"))
                drawerArray = new String[]{"Buy Premium", "Report Bug", "Rate App", "Help","Restore Trips", "Edit Profile", logString};

            else
                drawerArray = new String[]{"Buy Premium", "Report Bug", "Rate App","Help", "Restore Trips", logString};


            drawerAdpater = new ArrayAdapter<String>(this, R.layout.drawerlistrow, drawerArray);
            mDrawerList.setAdapter(drawerAdpater);
            drawerAdpater.notifyDataSetChanged();


        }

    }

    /**
     * Index -1 appends a new trip, and any other index replaces an edited one; callSync is set so
     * the exit sync uploads it. NewTripFragment is popped, and on append the trip list's arguments
     * are updated.
     */
    @Override
    public void tripAdded(TripContainer newTrip, int index) {
        callSync = true;

        if(index==-1)
        {
            if(trips!=null)
            {
                trips.add(newTrip);

            }
            else
            {
                trips=new ArrayList<>();
                trips.add(newTrip);
            }
        }
        else
        {
            trips.set(index,newTrip);
        }


        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
        isLoginFragment=false;
        toolbar.setNavigationIcon(R.drawable.drawer);


        if (index==-1 )
        {

            ExistingTripsFragment objETF = (ExistingTripsFragment) fm.findFragmentByTag("ExistingTrips");

            if (objETF != null)
            {
                // The trip list fragment reads trips from its arguments, so the list is put back
                // there.
                objETF.getArguments().putParcelableArrayList(getString(R.string.trip_container_key), trips);

            }

        }

        // The first instruction is shown once, after the first trip exists.
        if(trips !=null && trips.size() != 0)
        {
            boolean postTripAddedInst = settings.getBoolean("PostTripAddedInst",false);

            if(!postTripAddedInst)
            {
                Intent intent= new Intent(context,InstructionViewActivity.class);
                intent.putExtra("instruction","Tap on the Trip to access Trip's Home Page. Tap on the 'i' to View/Edit/Share Trip.");
                startActivity(intent);

                editor.putBoolean("PostTripAddedInst",true);
                editor.commit();
            }

        }

    }

    /**
     * Opens NewTripFragment in edit mode for the trip at that position, loading its non-deleted
     * persons from the database.
     */
    @Override
    public void infoTrip(int position)
    {
        if(trips!=null && trips.size()!=0)
        {
            NewTripFragment newTripFragment = new NewTripFragment();
            Bundle args = new Bundle();
            // personsOnTrip is replaced with this trip's persons, so AddPersonFragment and
            // NewTripFragment edit the same list.
            personsOnTrip=getPersonsOnTrip(trips.get(position));
            args.putParcelableArrayList(getString(R.string.trip_container_key), trips);
            args.putInt("EditTripIndex",position);
            args.putParcelableArrayList(getString(R.string.personsontrips),personsOnTrip);
            newTripFragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragmentContainer, newTripFragment, "NewTripFragment");
            ft.addToBackStack(null);
            ft.commit();
        }

    }

    @Override
    public void callPremiumDialog()
    {
        showPremiumDialog();
    }

    /**
     * Reads the trip's persons whose status is not deleted, opening and closing the database
     * around the query.
     */
    private ArrayList<PersonContainer> getPersonsOnTrip(TripContainer trip)
    {
        db.open();
        ArrayList<PersonContainer> tempList = db.getPersons("tripid=? and status!=?", new String[]{String.valueOf(trip.getTripID()), String.valueOf(deleted)});
        db.close();
        return tempList;
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value)
    {
        // Example: O'Neil becomes O''Neil, and null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }



    /**
     * Pushes local changes to Parse: first the Users row, then each sync-enabled trip whose status
     * is not uploaded, in one database transaction per trip. Children are saved before being added
     * to the trip's relations, each saved row is marked uploaded with its object id, and the trip
     * save writes the relations and sets lastsynctime. Returns false on a network failure or any
     * exception, rolling back only the trip in progress.
     */
    public boolean uploadTripData()
    {
        ParseObject tripObject = null, object = null, userObject = null, splitObject = null;
        ParseRelation<ParseObject> persons, expenses, splits, settlements, currencyrates;
        List<ParseObject> objectTBS;
        Calendar c, lst;
        Date parseSD;
        int i;
        // userModified starts from preferences and is forced on when the server row lacks a start
        // date.
        boolean userModified = settings.getBoolean("userModified", false);

        String userId = settings.getString("userID", null);
        String name, email, pictureFile;

        // The user part mirrors saveUser but blocks on this thread, and a network failure stops
        // the whole upload.
        if (userId != null && !userId.equals("N/A"))
        {
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Users");
            query.whereEqualTo("userid", userId);

            try
            {
                userObject = getFirstObject(query);

                parseSD = userObject.getDate("startdate");

                if (parseSD == null)
                    userModified = true;

                if (userModified)
                {
                    userObject.put("userid", userId);
                    name = settings.getString("userName", null);
                    email = settings.getString("userEmail", null);

                    if (name != null)
                        userObject.put("name", name);

                    if (email != null)
                        userObject.put("email", email);

                    pictureFile = settings.getString("userImage", null);

                    if (pictureFile != null)
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] imageData = stream.toByteArray();
                        ParseFile imageFile = new ParseFile(imageData);
                        userObject.put("image", imageFile);
                    }

                    String sd = settings.getString("startdate", null);

                    if (sd != null)
                    {
                        try
                        {

                            parseSD = onlineSdf.parse(sd);
                            userObject.put("startdate", parseSD);

                        }
                        catch (ParseException e2)
                        {
                            e2.printStackTrace();
                        }

                    }

                    userObject.saveInBackground(new SaveCallback()
                    {
                        @Override
                        public void done(com.parse.ParseException e)
                        {
                            if (e == null)
                            {
                                editor.putBoolean("userModified", false);
                                editor.commit();
                            }
                            else
                                e.printStackTrace();
                        }
                    });

                }

            }
            catch (Exception e)
            {
                // A network failure here ends the upload before any trip is touched.
                if(noInternetError.equals(e.getMessage()))
                    return false;


                else if (noObjectError.equals(e.getMessage()))
                {
                    userObject = new ParseObject("Users");
                    userObject.put("userid", userId);
                    name = settings.getString("userName", null);
                    String userEmail = settings.getString("userEmail", null);

                    if (name != null)
                        userObject.put("name", name);

                    if (userEmail != null)
                        userObject.put("email", userEmail);

                    pictureFile = settings.getString("userImage", null);

                    if (pictureFile != null)
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] imageData = stream.toByteArray();
                        ParseFile imageFile = new ParseFile(imageData);
                        userObject.put("image", imageFile);
                    }

                    String sd = settings.getString("startdate", null);

                    if (sd != null)
                    {

                        try
                        {
                            parseSD = onlineSdf.parse(sd);
                            userObject.put("startdate", parseSD);

                        }
                        catch (ParseException e3)
                        {
                            e3.printStackTrace();
                        }

                    }

                    userObject.saveInBackground(new SaveCallback()
                    {
                        @Override
                        public void done(com.parse.ParseException e)
                        {

                            if (e == null)
                            {
                                editor.putBoolean("userModified", false);
                                editor.commit();
                            }
                            else
                                e.printStackTrace();

                        }
                    });
                }

            }
        }

        // The database stays open for the whole upload and is closed on both exits.
        db.open();

        ArrayList<TripContainer> tripsTBU= db.getTrips("status!=? and synctrip=?", new String[]{String.valueOf(uploaded),"1"}); //Synced trips not yet uploaded

        try
        {
            if (tripsTBU != null && tripsTBU.size() != 0)
            {
                List<SettlementBin> settlementsSaved;
                List<CurrencyContainer> currenciesSaved;
                List<ExpenseBean> expensesSaved;
                List<PersonContainer> personsSaved;
                List<ParseObject> objectTBS1, objectTBS2;

                ArrayList<SettlementBin> settlementOD;
                ArrayList<ExpenseSplitBin> splitOD, splitsSaved = null;
                ArrayList<ExpenseBean> expenseOD;
                ArrayList<PersonContainer> personsOD;

                String[] columns = new String[]{"status", "oid"}, values;

                ExpenseSplitBin objSplit;
                SettlementBin settlement;
                ExpenseBean expense;
                PersonContainer personInd;



                // Each trip is uploaded inside its own transaction, so a failure rolls back only
                // that trip's local changes, and trips finished earlier stay committed.
                for (TripContainer existingTrips : tripsTBU)
                {
                    db.beginTransaction();

                    // The trip's non-deleted persons are loaded into personsOnTrip at the start of
                    // each trip.
                    personsOnTrip = db.getPersons("tripid=? and status!=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(deleted)});

                    // The object is chosen by status: a new trip without an id gets a new Trips
                    // object, a deleted one is removed, and anything else is fetched by its object
                    // id and overwritten.
                    if (existingTrips.getStatus() == newentry && existingTrips.getOID() == null)
                    {
                        tripObject = new ParseObject("Trips");
                    } else if (existingTrips.getStatus() != modified && (existingTrips.getOID() == null || existingTrips.getStatus() == deleted))
                    {
                        if (existingTrips.getStatus() == deleted)
                        {
                            // A deleted trip that was never uploaded has nothing on the server, so
                            // it is only deleted locally.
                            if (existingTrips.getOID() == null)
                            {

                                db.deleteTrip(existingTrips.getTripID(), true);
                                db.transactionSuccessful();
                                db.endTransaction();

                                continue;
                            }
                            else
                            {

                                // A deleted trip that was uploaded has its persons, its expenses
                                // with their splits, its settlements and its rates deleted on the
                                // server in the background. It is then saved with status deleted,
                                // so devices that sync it drop it on their next download, and it
                                // is removed locally.
                                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Trips");
                                tripObject = getObjectWithID(existingTrips.getOID(), query);

                                List<ParseObject> personList = getObjects(tripObject.getRelation("personsontrip").getQuery());

                                if (personList != null && personList.size() != 0)
                                    ParseObject.deleteAllInBackground(personList);

                                List<ParseObject> expenseList, expenseSplitList;

                                expenseList = getObjects(tripObject.getRelation("tripexpenses").getQuery());

                                for (ParseObject expObject : expenseList)
                                {
                                    expenseSplitList = getObjects(expObject.getRelation("expensesplit").getQuery());

                                    if (expenseSplitList != null && expenseSplitList.size() != 0)
                                        ParseObject.deleteAllInBackground(expenseSplitList);
                                }

                                if (expenseList != null && expenseList.size() != 0)
                                    ParseObject.deleteAllInBackground(expenseList);

                                List<ParseObject> settlementList = getObjects(tripObject.getRelation("tripsettlements").getQuery());

                                if (settlementList != null && settlementList.size() != 0)
                                    ParseObject.deleteAllInBackground(settlementList);


                                List<ParseObject> currencylist = getObjects(tripObject.getRelation("tripcurrencies").getQuery());

                                if (currencylist != null && currencylist.size() != 0)
                                    ParseObject.deleteAllInBackground(currencylist);

                                tripObject.put("status", deleted);

                                // The trip save blocks, while the child deletions above are
                                // started in the background and not awaited.
                                saveObject(tripObject);

                                System.out.println("Deleting " + existingTrips.getTripName());
                                db.deleteTrip(existingTrips.getTripID(), true);
                                db.transactionSuccessful();
                                db.endTransaction();

                                continue;
                            }
                        }
                    } else
                    {
                        ParseQuery<ParseObject> query = new ParseQuery<>("Trips");
                        tripObject = getObjectWithID(existingTrips.getOID(), query);
                    }

                    // Name and currency are copied on every upload, whether the object is new or
                    // fetched.
                    tripObject.put("currency", existingTrips.getCurrency());
                    tripObject.put("tripname", existingTrips.getTripName());


                    // Relation handles are taken once per trip and filled as each child batch is
                    // saved; they reach the server with the final trip save.
                    persons = tripObject.getRelation("personsontrip");
                    expenses = tripObject.getRelation("tripexpenses");
                    settlements = tripObject.getRelation("tripsettlements");
                    currencyrates = tripObject.getRelation("tripcurrencies");

                    // Only persons not yet uploaded are sent; deleted persons pass this filter, so
                    // their deletions reach the server.
                    personsOD = db.getPersons("tripid=? and status!=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(uploaded)});

                    if (personsOD != null && personsOD.size() != 0)
                    {
                        objectTBS = new ArrayList<>();
                        personsSaved = new ArrayList<>();

                        for (PersonContainer person : personsOD)
                        {

                            personInd = person;


                            // Same status rules as for trips: a deleted person is marked deleted
                            // on the server and removed locally by trip and name.
                            if (personInd.getStatus() == newentry && personInd.getOID() == null)
                            {
                                object = new ParseObject("Persons");
                            } else if (personInd.getStatus() != modified && (personInd.getOID() == null || personInd.getStatus() == deleted))
                            {
                                if (personInd.getStatus() == deleted)
                                {

                                    ParseQuery<ParseObject> query = new ParseQuery<>("Persons");
                                    object = getObjectWithID(personInd.getOID(), query);
                                    object.put("status", deleted);
                                    saveObject(object);
                                    db.deleteData("Persons", "tripid=? and name=?", new String[]{String.valueOf(existingTrips.getTripID()), personInd.getName()});
                                    continue;
                                }
                            } else
                            {
                                ParseQuery<ParseObject> query = new ParseQuery<>("Persons");
                                object = getObjectWithID(personInd.getOID(), query);
                            }

                            object.put("name", personInd.getName());

                            if (personInd.getEmail() != null)
                            {
                                object.put("email", personInd.getEmail());
                            }

                            // A photo goes up as a PNG file when the local person has image bytes.
                            if (personInd.getImage() != null)
                            {
                                ParseFile file = new ParseFile(personInd.getImage(), "*.png");

                                object.put("image", file);
                            }

                            objectTBS.add(object);
                            personsSaved.add(personInd);
                        }


                        // The batch save gives each object its id. personsSaved and objectTBS were
                        // filled in step, so index i pairs each local person with its saved
                        // object.
                        if (objectTBS != null && objectTBS.size() != 0)
                        {
                            saveAllObjects(objectTBS);

                            i = 0;

                            for (PersonContainer obj : personsSaved)
                            {
                                ParseObject savedObject = objectTBS.get(i);
                                persons.add(savedObject);

                                System.out.println("Name:" + obj.getName() + " " + "OID:" + savedObject.getObjectId());
                                values = new String[]{String.valueOf(uploaded), savedObject.getObjectId()};
                                // Rows are matched by trip id and name, so two persons with one
                                // name in a trip would share this update.
                                db.insertValues("Persons", columns, values, "Update", "tripid=" + existingTrips.getTripID() + " and name='" + escapeSql(obj.getName()) + "'");
                                i++;
                            }

                        }

                    }

                    // Expenses not yet uploaded, deleted ones included.
                    expenseOD = db.getExpense("tripid=? and status!=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(uploaded)});
                    objectTBS = new ArrayList<>();
                    expensesSaved = new ArrayList<>();


                    if (expenseOD != null && expenseOD.size() != 0)
                    {
                        for (ExpenseBean objExpense : expenseOD)
                        {

                            expense = objExpense;

                            if (expense.getStatus() == newentry && expense.getOID() == null)
                            {
                                object = new ParseObject("Expenses");
                            } else if (expense.getStatus() != modified && (expense.getOID() == null || expense.getStatus() == deleted))
                            {
                                if (expense.getStatus() == deleted)
                                {

                                    ParseQuery<ParseObject> query = new ParseQuery<>("Expenses");
                                    object = getObjectWithID(expense.getOID(), query);

                                    // A deleted expense has its splits deleted on the server
                                    // before it is marked deleted and removed locally.
                                    List<ParseObject> splitList = getObjects(object.getRelation("expensesplit").getQuery());

                                    if (splitList != null && splitList.size() != 0)
                                        ParseObject.deleteAllInBackground(splitList);

                                    object.put("status", deleted);
                                    saveObject(object);

                                    System.out.println("Deleting " + expense.getId());
                                    db.deleteData("Expenses", "tripid=? and expenseid=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(expense.getId())});
                                    continue;
                                }
                            } else
                            {
                                ParseQuery<ParseObject> query = new ParseQuery<>("Expenses");
                                object = getObjectWithID(expense.getOID(), query);
                            }


                            object.put("exp_description", expense.getPlace());
                            object.put("currency", expense.getCurrency());
                            // The amount is kept in a Bundle keyed by currency, so it is read back
                            // under the expense's own currency and parsed from its string form.
                            object.put("amount", Double.parseDouble(expense.getTotalSpent().getString(expense.getCurrency())));
                            // The day string is parsed as GMT midnight.
                            object.put("datetime", onlineSdf.parse(expense.getDate()));

                            splits = object.getRelation("expensesplit");
                            // Splits come from the local ExpenseSplit rows of this expense.
                            splitOD = db.getExpenseSplits(expense.getId());

                            objectTBS1 = new ArrayList<>();
                            splitsSaved = new ArrayList<>();

                            if (splitOD != null && splitOD.size() != 0)
                            {

                                for (ExpenseSplitBin objSplit1 : splitOD)
                                {

                                    objSplit = objSplit1;

                                    // A new expense gets new split objects; a modified one reloads
                                    // each split by its stored id with a blocking get, or makes a
                                    // new one when the split has no id.
                                    if (expense.getStatus() == newentry)
                                    {
                                        splitObject = new ParseObject("ExpenseSplit");
                                    } else if (expense.getStatus() == modified)
                                    {
                                        ParseQuery<ParseObject> query = new ParseQuery<>("ExpenseSplit");

                                        if (objSplit.oid != null)
                                            splitObject = query.get(objSplit.oid);
                                        else
                                            splitObject = new ParseObject("ExpenseSplit");
                                    }

                                    splitObject.put("name", objSplit.name);
                                    splitObject.put("type", objSplit.type);
                                    splitObject.put("amount", Double.parseDouble(objSplit.amount));

                                    splitsSaved.add(objSplit);
                                    objectTBS1.add(splitObject);
                                }

                            }

                            // Splits are saved before their expense so the relation points at
                            // saved objects; each saved id is written back to the local split
                            // matched by name, type and expense id.
                            saveAllObjects(objectTBS1);

                            i = 0;

                            for (ExpenseSplitBin obj : splitsSaved)
                            {
                                ParseObject savedObject = objectTBS1.get(i);
                                splits.add(savedObject);

                                System.out.println("Splits" + "=" + "Name:" + obj.name + " " + "Type:" + obj.type + " " + "OID:" + savedObject.getObjectId());
                                values = new String[]{savedObject.getObjectId()};
                                db.insertValues("ExpenseSplit", new String[]{"oid"}, values, "Update", "name='" + escapeSql(obj.name) + "' and type='" + escapeSql(obj.type) + "' and expenseid=" + obj.expid);
                                i++;
                            }


                            objectTBS.add(object);
                            expensesSaved.add(expense);

                        }

                        // All expenses of the trip go up in one batch, then each is added to the
                        // tripexpenses relation and marked uploaded locally by expense id.
                        if (objectTBS != null && objectTBS.size() != 0)
                        {
                            saveAllObjects(objectTBS);

                            i = 0;

                            for (ExpenseBean obj : expensesSaved)
                            {
                                ParseObject savedObject = objectTBS.get(i);
                                expenses.add(savedObject);

                                System.out.println("Description:" + obj.getPlace() + " " + "OID:" + savedObject.getObjectId());
                                values = new String[]{String.valueOf(uploaded), savedObject.getObjectId()};
                                db.insertValues("Expenses", columns, values, "Update", "tripid=" + existingTrips.getTripID() + " and expenseid=" + obj.getId());
                                i++;
                            }

                        }


                    }

                    // Settlements not yet uploaded follow the same pattern: deletions are handled
                    // inside the loop, then one batch save and a write-back by sid.
                    settlementOD = db.getSettlements("tripid=? and status!=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(uploaded)});
                    objectTBS1 = new ArrayList<>();
                    settlementsSaved = new ArrayList<>();

                    if (settlementOD != null && settlementOD.size() != 0)
                    {

                        for (SettlementBin settlementBin : settlementOD)
                        {

                            settlement = settlementBin;

                            if (settlement.getStatus() == newentry && settlement.getOID() == null)
                            {

                                object = new ParseObject("Settlements");
                            } else if (settlement.getStatus() != modified && (settlement.getOID() == null || settlement.getStatus() == deleted))
                            {
                                if (settlement.getStatus() == deleted)
                                {
                                    ParseQuery<ParseObject> query = new ParseQuery<>("Settlements");
                                    object = getObjectWithID(settlement.getOID(), query);
                                    object.put("status", deleted);

                                    saveObject(object);

                                    System.out.println("Deleting " + settlement.getFromPerson() + " " + settlement.getToPerson());
                                    db.deleteData("Settlements", "tripid=? and sid=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(settlement.getSID())});
                                    continue;
                                }
                            } else
                            {
                                ParseQuery<ParseObject> query = new ParseQuery<>("Settlements");
                                object = getObjectWithID(settlement.getOID(), query);

                            }


                            object.put("from", settlement.getFromPerson());
                            object.put("to", settlement.getToPerson());
                            // The amount is read from the currency-keyed Bundle, as for expenses.
                            object.put("amount", Double.parseDouble(settlement.getAmount().getString(settlement.getCurrency())));
                            object.put("currency", settlement.getCurrency());
                            object.put("date", onlineSdf.parse(settlement.getDate()));


                            objectTBS1.add(object);
                            settlementsSaved.add(settlement);

                        }


                        if (objectTBS1 != null && objectTBS1.size() != 0)
                        {

                            saveAllObjects(objectTBS1);

                            i = 0;

                            for (SettlementBin obj : settlementsSaved)
                            {
                                ParseObject savedObject = objectTBS1.get(i);
                                settlements.add(savedObject);

                                System.out.println("From:" + obj.getFromPerson() + " " + "To:" + obj.getToPerson() + " " + "OID:" + savedObject.getObjectId());
                                values = new String[]{String.valueOf(uploaded), savedObject.getObjectId()};
                                db.insertValues("Settlements", columns, values, "Update", "tripid=" + existingTrips.getTripID() + " and sid=" + obj.getSID());
                                i++;
                            }

                        }

                    }


                    CurrencyContainer objRates;
                    // Currency rates are fetched by object id whenever they have one or are
                    // modified. Each is saved on its own inside the loop and then saved again in
                    // one batch before the write-back.
                    ArrayList<CurrencyContainer> currencyOD = db.getConversionRates("tripid=? and status!=?", new String[]{String.valueOf(existingTrips.getTripID()), String.valueOf(uploaded)});
                    objectTBS2 = new ArrayList<>();
                    currenciesSaved = new ArrayList<>();

                    if (currencyOD != null && currencyOD.size() != 0)
                    {

                        for (CurrencyContainer currencyContainer : currencyOD)
                        {

                            objRates = currencyContainer;

                            if (objRates.getStatus() == newentry && objRates.getOID() == null)
                            {
                                object = new ParseObject("CurrencyRates");
                            } else if (objRates.getStatus() == modified || objRates.getOID() != null)
                            {
                                ParseQuery<ParseObject> query = new ParseQuery<>("CurrencyRates");
                                object = getObjectWithID(objRates.getOID(), query);
                            }

                            object.put("from", objRates.getfromCurr());
                            object.put("to", objRates.gettoCurr());
                            object.put("rate", objRates.getRate());

                            objectTBS2.add(object);
                            currenciesSaved.add(objRates);

                            String[] ss;
                            saveObject(object);
                            ss = new String[]{String.valueOf(uploaded), object.getObjectId()};

                        }

                        if (objectTBS2 != null && objectTBS2.size() != 0)
                        {
                            saveAllObjects(objectTBS2);

                            i = 0;

                            for (CurrencyContainer obj : currenciesSaved)
                            {
                                ParseObject savedObject = objectTBS2.get(i);
                                currencyrates.add(savedObject);

                                System.out.println("From:" + obj.getfromCurr() + " " + "To:" + obj.gettoCurr() + " " + "OID:" + savedObject.getObjectId());
                                values = new String[]{String.valueOf(uploaded), savedObject.getObjectId()};
                                // Rate rows are matched by trip and source currency only.
                                db.insertValues("CurrencyRates", columns, values, "Update", "tripid=" + existingTrips.getTripID() + " and fromcurrency='" + escapeSql(obj.getfromCurr()) + "'");
                                i++;
                            }

                        }

                    }

                    // The blocking trip save writes the new relation entries and the fields set
                    // above; the trip's update time then becomes the last sync time.
                    tripObject.save();

                    c = Calendar.getInstance();
                    c.setTime(tripObject.getUpdatedAt());
                    lst = Calendar.getInstance();
                    lst.setTimeInMillis(c.getTimeInMillis());

                    // lastsynctime is stored to the second in the default zone and is the cut-off
                    // the next download uses.
                    editor.putString("lastsynctime", timeSdf.format(lst.getTime()));
                    editor.commit();

                    System.out.println("LST After upload:" + lst);
                    values = new String[]{String.valueOf(uploaded), tripObject.getObjectId()};
                    // The local trip row becomes uploaded with its server id, so it is not sent
                    // again until edited.
                    db.insertValues("NTrips", columns, values, "Update", "tripid=" + existingTrips.getTripID());
                    // The trips in memory, which the trip screens are handed, get the same.
                    if (trips != null)
                        for (TripContainer trip : trips)
                            if (trip.getTripID() == existingTrips.getTripID())
                            {
                                trip.setStatus(uploaded);
                                trip.setOID(tripObject.getObjectId());
                            }

                    // Committing here makes this trip's local changes final before the next trip
                    // starts.
                    db.transactionSuccessful();
                    db.endTransaction();

                    System.out.println("Done with everything");

                    // For a real account, a UserTrips link is created in the background when none
                    // exists (Parse code 101, object not found), storing whether this user owns
                    // the trip; getUserTrips restores trips from these links.
                    if (userObject != null)
                    {
                        String uid = userObject.get("userid").toString();
                        String tid = tripObject.getObjectId().toString();
                        // An owner column of 1 marks the device's user as the trip owner.
                        final boolean owner = existingTrips.getOwner() == 1;


                        ParseQuery<ParseObject> query = new ParseQuery<>("UserTrips");

                        query.whereEqualTo("userid", uid);
                        query.whereEqualTo("tripid", tid);

                        final String finalTid = tid;
                        final String finalUid = uid;
                        query.getFirstInBackground(new GetCallback<ParseObject>()
                        {
                            @Override
                            public void done(ParseObject object, com.parse.ParseException e)
                            {
                                if (e != null && e.getCode() == 101)
                                {
                                    ParseObject userTripObject = new ParseObject("UserTrips");
                                    userTripObject.put("userid", finalUid);
                                    userTripObject.put("tripid", finalTid);
                                    userTripObject.put("owner", owner);
                                    userTripObject.saveInBackground();
                                }
                            }
                        });

                    }

                }


            }
            else
            {

                // With nothing to upload, now is still recorded as the last sync time.
                Date syncTime = new Date();
                editor.putString("lastsynctime", timeSdf.format(syncTime));
                editor.commit();

                System.out.println("LST After upload:" + syncTime);
            }

        }
        catch (Exception e1)
        {
            // endTransaction without transactionSuccessful rolls back the trip in progress.
            e1.printStackTrace();
            db.endTransaction();
            db.close();
            if(e1.getMessage()!=null)
            {
                return false;
            }
            Util.writeErrorLog(e1);
            return false;
        }

        db.close();

        return true;
    }
    
    /**
     * Pulls server changes into the local database for sync-enabled trips that have a server id
     * and are not deleted. Only trips and children updated after lastsynctime are fetched; each
     * row is matched to a local one to choose insert or update, and rows deleted on the server are
     * queued. All writes come after every fetch, then the queued deletions. Returns false on any
     * exception.
     */
    private boolean downloadExistingTrips()
    {
        db.open();
        
        ArrayList<TripContainer> localTrips = db.getTrips("oid is not null and status!=? and synctrip=?", new String[]{String.valueOf(deleted),"1"});
        // Null from the database means no synced trips, which counts as success.
        if (localTrips == null)
        {
            db.close();
            return true;
        }

        // oidList limits the server query to trips this device already syncs; trips new to the
        // device arrive only through joinTrip.
        List<String> oidList=new ArrayList<>();
        TripContainer trip, lTrip = null;
        ExpenseBean expense, lExpense;
        PersonContainer person, lPerson;
        CurrencyContainer rates, lRates;
        SettlementBin settlement, lSettlement;
        Calendar c;
        long parseMillis, lstMillis;
        Date lastSyncTime = null;
        ParseQuery<ParseObject> query = null;
        List<ParseObject> parseTrips;

        int opType, status, i;

        for(i=0;i<localTrips.size();i++)
        {
            oidList.add(localTrips.get(i).getOID());
        }


        String lastSyncTimeString = settings.getString("lastsynctime", null);

        // Without a last sync time every listed trip is fetched; otherwise only those updated
        // after it.
        if (lastSyncTimeString == null)
        {
            query = new ParseQuery<ParseObject>("Trips");

            query.whereContainedIn("objectId",oidList);
        }
        else
        {
            try
            {
                lastSyncTime = timeSdf.parse(lastSyncTimeString);
                query = new ParseQuery<ParseObject>("Trips");

                query.whereContainedIn("objectId",oidList);

                query.whereGreaterThan("updatedAt", lastSyncTime);

            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

        }

        try
        {

            // Blocks on the server; a timeout or error throws into the catch block below.
            parseTrips = getObjects(query);


            if (parseTrips == null)
            {
                db.close();
                return true;
            }

            ArrayList<PersonContainer> personsTBU = new ArrayList<>();
            ArrayList<ExpenseBean> expensesTBU = new ArrayList<>();
            ArrayList<SettlementBin> settlementsTBU = new ArrayList<>();
            ArrayList<CurrencyContainer> currenciesTBU = new ArrayList<>();

            // The deletion queues start fresh for each download.
            tripTBD = new ArrayList<>();
            personsTBD = new ArrayList<>();
            expensesTBD = new ArrayList<>();
            settlementsTBD = new ArrayList<>();


            // Each server trip is matched to its local row by object id.
            for (ParseObject poTrip : parseTrips)
            {

                for (TripContainer trip1 : localTrips)
                {
                    trip = trip1;

                    if (trip.getOID().equals(poTrip.getObjectId()))
                    {
                        lTrip = trip;
                        break;
                    }
                }


                if (lTrip != null)
                {
                    if (lastSyncTime != null)
                    {
                        c = Calendar.getInstance();
                        c.setTime(lastSyncTime);
                        System.out.println("Lst millis:" + c.getTimeInMillis());
                        lstMillis = c.getTimeInMillis();

                        c.setTime(poTrip.getUpdatedAt());
                        System.out.println("Trip millis:" + c.getTimeInMillis());
                        parseMillis = c.getTimeInMillis();
                        // Times are compared in whole seconds because lastsynctime keeps no
                        // milliseconds. Example: a last sync at 1,700,000,000,000 ms and an update
                        // at 1,700,000,000,400 ms both give 1,700,000,000 s, so the trip is
                        // skipped as already seen.
                        if (lstMillis / 1000 >= parseMillis / 1000)
                        {
                            System.out.println("Equal");
                            continue;
                        }
                        System.out.println("LST:" + lastSyncTime);
                        System.out.println("Trip Updated At:" + poTrip.getUpdatedAt());
                    }

                    status = poTrip.getInt("status");

                    // A trip deleted on the server is queued for local deletion with all its rows;
                    // otherwise its name and currency are taken from the server and its children
                    // are fetched.
                    if (status == deleted)
                    {
                        tripTBD.add(lTrip);
                    }
                    else
                        {
                        lTrip.setTripName(poTrip.getString("tripname"));
                        lTrip.setCurrency(poTrip.getString("currency"));
                        lTrip.setOID(poTrip.getObjectId());


                        // Children are read through the trip's relation, oldest first, limited to
                        // those changed since the last sync.
                        query = poTrip.getRelation("personsontrip").getQuery();
                        query.orderByAscending("createdAt");

                        if (lastSyncTime != null)
                            query.whereGreaterThan("updatedAt", lastSyncTime);

                        List<ParseObject> personList = getObjects(query);


                        if (personList != null && personList.size() != 0)
                        {
                            // Persons are matched to local rows by name, ignoring case; a match
                            // means update (opType 1), and no match means insert (opType 0).
                            ArrayList<PersonContainer> localPersons = db.getPersons("tripid=?", new String[]{String.valueOf(lTrip.getTripID())});
                            for (ParseObject poPerson : personList)
                            {
                                opType = 0;
                                status = poPerson.getInt("status");

                                lPerson = null;

                                if (localPersons != null && localPersons.size() != 0)
                                {
                                    for (PersonContainer person1 : localPersons)
                                    {
                                        person = person1;
                                        if (person.getName().equalsIgnoreCase(poPerson.getString("name"))) {
                                            lPerson = person;
                                            break;
                                        }
                                    }

                                    if (lPerson == null)
                                    {
                                        lPerson = new PersonContainer();
                                    }
                                    else
                                    {
                                        opType = 1;
                                    }
                                }
                                else
                                {
                                    lPerson = new PersonContainer();
                                }

                                lPerson.setTripID(lTrip.getTripID());
                                lPerson.setOID(poPerson.getObjectId());
                                lPerson.setName(poPerson.getString("name"));
                                lPerson.setEmail(poPerson.getString("email"));
                                // Downloaded persons carry no photo and are stored as uploaded.
                                lPerson.setImage(null);
                                lPerson.setStatus(uploaded);
                                lPerson.setOpType(opType);

                                // A person deleted on the server is queued for local deletion by
                                // trip and name.
                                if (status == deleted)
                                {
                                    personsTBD.add(lPerson);
                                }
                                else
                                {
                                    personsTBU.add(lPerson);
                                }
                            }
                        }

                        System.out.println("Download:Done with persons.");

                        query = poTrip.getRelation("tripexpenses").getQuery();
                        query.orderByAscending("createdAt");

                        if (lastSyncTime != null)
                            query.whereGreaterThan("updatedAt", lastSyncTime);

                        List<ParseObject> expenseList = getObjects(query);

                        if (expenseList != null && expenseList.size() != 0)
                        {
                            // Expenses are matched by server object id; unmatched ones are
                            // inserted later under a new local id.
                            ArrayList<ExpenseBean> localExpenses = db.getExpense("tripid=?", new String[]{String.valueOf(lTrip.getTripID())});

                            for (ParseObject poExpense : expenseList)
                            {
                                status = poExpense.getInt("status");
                                opType = 0;

                                lExpense = null;

                                if (localExpenses != null && localExpenses.size() != 0)
                                {

                                    for (ExpenseBean expense1 : localExpenses)
                                    {
                                        expense = expense1;
                                        if (expense.getOID() != null && expense.getOID().equalsIgnoreCase(poExpense.getObjectId())) {
                                            lExpense = expense;
                                            break;
                                        }
                                    }

                                    if (lExpense == null)
                                    {
                                        lExpense = new ExpenseBean();
                                    }
                                    else
                                    {
                                        opType = 1;
                                    }
                                }
                                else
                                {
                                    lExpense = new ExpenseBean();
                                }

                                lExpense.setTripID(lTrip.getTripID());
                                lExpense.setPlace(poExpense.getString("exp_description"));
                                lExpense.setCurrency(poExpense.getString("currency"));
                                // The server datetime is turned back into a GMT day string, the
                                // same format the upload parses.
                                lExpense.setDate(onlineSdf.format(poExpense.getDate("datetime")));

                                // The amount goes into a Bundle under the expense currency, the
                                // shape the upload reads it from.
                                Bundle amtSpent = new Bundle();
                                amtSpent.putString(poExpense.getString("currency"), String.valueOf(poExpense.getDouble("amount")));
                                lExpense.setTotalSpent(amtSpent);

                                lExpense.setOID(poExpense.getObjectId());
                                lExpense.setStatus(uploaded);
                                lExpense.setOpType(opType);

                                if (status == deleted)
                                {
                                    expensesTBD.add(lExpense);
                                }
                                else
                                {
                                    // All splits of a changed expense are fetched, with no
                                    // update-time filter, and travel on the expense in its splits
                                    // field.
                                    query = poExpense.getRelation("expensesplit").getQuery();
                                    query.orderByAscending("createdAt");

                                    List<ParseObject> splitList = getObjects(query);

                                    ArrayList<ExpenseSplitBin> splitsTBU = new ArrayList<>();

                                    for (i = 0; i < splitList.size(); i++)
                                    {
                                        ParseObject poSplit = splitList.get(i);
                                        ExpenseSplitBin objBin = new ExpenseSplitBin();
                                        objBin.name = poSplit.getString("name");
                                        objBin.type = poSplit.getString("type");
                                        objBin.amount = String.valueOf(poSplit.getDouble("amount"));
                                        objBin.oid = poSplit.getObjectId();
                                        splitsTBU.add(objBin);
                                    }
                                    lExpense.splits = splitsTBU;

                                    expensesTBU.add(lExpense);
                                }
                            }
                        }

                        System.out.println("Download:Done with expenses");

                        query = poTrip.getRelation("tripsettlements").getQuery();
                        query.orderByAscending("createdAt");

                        if (lastSyncTime != null)
                            query.whereGreaterThan("updatedAt", lastSyncTime);

                        List<ParseObject> settlementList = getObjects(query);

                        if (settlementList != null && settlementList.size() != 0)
                        {
                            // Settlements are matched by server object id.
                            ArrayList<SettlementBin> localSettlements = db.getSettlements("tripid=?", new String[]{String.valueOf(lTrip.getTripID())});
                            for (ParseObject poSettlement : settlementList)
                            {
                                opType = 0;
                                status = poSettlement.getInt("status");

                                lSettlement = null;

                                if (localSettlements != null && localSettlements.size() != 0)
                                {
                                    for (SettlementBin settlement1 : localSettlements) {
                                        settlement = settlement1;
                                        if (settlement.getOID() != null && settlement.getOID().equalsIgnoreCase(poSettlement.getObjectId())) {
                                            lSettlement = settlement;
                                            break;
                                        }
                                    }

                                    if (lSettlement == null)
                                    {
                                        lSettlement = new SettlementBin();
                                    }
                                    else
                                    {
                                        opType = 1;
                                    }
                                }
                                else
                                {
                                    lSettlement = new SettlementBin();
                                }

                                lSettlement.setTripID(lTrip.getTripID());
                                lSettlement.setFromPerson(poSettlement.getString("from"));
                                lSettlement.setToPerson(poSettlement.getString("to"));
                                lSettlement.setCurrency(poSettlement.getString("currency"));

                                Bundle amt = new Bundle();
                                amt.putString(poSettlement.getString("currency"), String.valueOf(poSettlement.getDouble("amount")));
                                lSettlement.setAmount(amt);

                                lSettlement.setStatus(uploaded);
                                lSettlement.setOID(poSettlement.getObjectId());
                                lSettlement.setDate(onlineSdf.format(poSettlement.getDate("date")));
                                lSettlement.setOpType(opType);

                                if (status == deleted)
                                {
                                    settlementsTBD.add(lSettlement);
                                }
                                else
                                {
                                    settlementsTBU.add(lSettlement);
                                }
                            }
                        }


                        query = poTrip.getRelation("tripcurrencies").getQuery();
                        query.orderByAscending("createdAt");

                        if (lastSyncTime != null)
                            query.whereGreaterThan("updatedAt", lastSyncTime);

                        List<ParseObject> currencyList = getObjects(query);

                        if (currencyList != null && currencyList.size() != 0)
                        {
                            // Rates are matched by source currency, ignoring case; every
                            // downloaded rate is applied, since rates have no deletion queue.
                            ArrayList<CurrencyContainer> localCurrencies = db.getConversionRates("tripid=?", new String[]{String.valueOf(lTrip.getTripID())});
                            for (ParseObject poRates : currencyList)
                            {
                                opType = 0;

                                lRates = null;

                                if (localCurrencies != null && localCurrencies.size() != 0) {

                                    for (CurrencyContainer rates1 : localCurrencies)
                                    {
                                        rates = rates1;
                                        if (rates.getfromCurr().equalsIgnoreCase(poRates.getString("from"))) {
                                            lRates = rates;
                                            break;
                                        }
                                    }

                                    if (lRates == null)
                                    {
                                        lRates = new CurrencyContainer();
                                    }
                                    else
                                    {
                                        opType = 1;
                                    }
                                }
                                else
                                {
                                    lRates = new CurrencyContainer();
                                }

                                lRates.setfromCurr(poRates.getString("from"));
                                lRates.settoCurr(poRates.getString("to"));
                                // The rate arrives as a double and is stored as a BigDecimal built
                                // from that double.
                                lRates.setRate(new BigDecimal(poRates.getDouble("rate")));
                                lRates.setOID(poRates.getObjectId());
                                lRates.setStatus(uploaded);
                                lRates.setTripID(lTrip.getTripID());
                                lRates.setOpType(opType);

                                currenciesTBU.add(lRates);

                            }

                        }

                        System.out.println("Download:Done With currency");
                    }
                }
            }

            String[] columns, columns1, columns2, values, values1, values2;

            // Writes start only after every fetch has succeeded, so a network failure during the
            // fetches leaves the database unchanged.
            if (personsTBU != null && personsTBU.size() != 0)
            {
                for (PersonContainer object : personsTBU)
                {
                    System.out.println("Name:" + object.getName() + " " + "OID:" + object.getOID());
                    if (object.getOpType() == 0)
                    {
                        db.insertPersons(object.getTripID(), object.getName(), object.getEmail(), object.getImage(), object.getStatus(), object.getOID(), "Insert", null);
                    }
                    else
                    {
                        // Updates find the person by trip and name, as the upload does.
                        db.insertPersons(object.getTripID(), object.getName(), object.getEmail(), object.getImage(), object.getStatus(), object.getOID(), "Update", "tripid=" + object.getTripID() + " and name='" + escapeSql(object.getName()) + "'");
                    }
                }

            }

            if (expensesTBU != null && expensesTBU.size() != 0)
            {
                for (ExpenseBean object : expensesTBU)
                {
                    System.out.println("Description:" + object.getPlace() + " " + "OID:" + object.getOID());
                    if (object.getOpType() == 0)
                    {
                        // A new expense takes a fresh id from the database, and its splits are
                        // inserted under that id only if the expense insert succeeded.
                        int eid = db.getExpenseID();
                        columns = new String[]{"expenseid", "tripid", "date", "description", "currency", "amount", "oid", "status"};
                        values = new String[]{String.valueOf(eid), String.valueOf(object.getTripID()), object.getDate(), object.getPlace(), object.getCurrency(), object.getTotalSpent().get(object.getCurrency()).toString(), object.getOID(), String.valueOf(object.getStatus())};

                        if (db.insertValues("Expenses", columns, values, "Insert", null))
                        {

                            columns1 = new String[]{"expenseid", "name", "type", "amount", "oid"};

                            System.out.println("Splits Size:" + object.splits.size());

                            for (i = 0; i < object.splits.size(); i++)
                            {
                                ExpenseSplitBin objBin = object.splits.get(i);
                                System.out.println("Splits Name:" + objBin.name + " " + "Type:" + objBin.type + " " + "OID:" + objBin.oid);
                                values1 = new String[]{String.valueOf(eid), objBin.name, objBin.type, objBin.amount, objBin.oid};
                                db.insertValues("ExpenseSplit", columns1, values1, "Insert", null);
                            }
                        }
                    }

                    if (object.getOpType() == 1) {
                        columns = new String[]{"date", "description", "currency", "amount", "oid", "status"};
                        values = new String[]{object.getDate(), object.getPlace(), object.getCurrency(), object.getTotalSpent().get(object.getCurrency()).toString(), object.getOID(), String.valueOf(object.getStatus())};

                        // An updated expense keeps its local id; each split is updated by expense
                        // id and split object id, so a split the device has not seen is not
                        // inserted here.
                        if (db.insertValues("Expenses", columns, values, "Update", "tripid=" + object.getTripID() + " and expenseid=" + object.getId()))
                        {

                            columns2 = new String[]{"amount", "oid"};

                            System.out.println("Splits Size:" + object.splits.size());

                            for (i = 0; i < object.splits.size(); i++)
                            {
                                ExpenseSplitBin objBin = object.splits.get(i);
                                System.out.println("Splits Name:" + objBin.name + " " + "Type:" + objBin.type + " " + "OID:" + objBin.oid);
                                values2 = new String[]{objBin.amount, objBin.oid};
                                db.insertValues("ExpenseSplit", columns2, values2, "Update", "expenseid=" + object.getId() + " and oid='" + escapeSql(objBin.oid) + "'");
                            }
                        }
                    }
                }

            }

            if (settlementsTBU != null && settlementsTBU.size() != 0)
            {
                for (SettlementBin object : settlementsTBU)
                {
                    System.out.println("From:" + object.getFromPerson() + " " + "To:" + object.getToPerson() + " " + "OID:" + object.getOID());
                    if (object.getOpType() == 0)
                    {
                        columns = new String[]{"tripid", "date", "currency", "fromperson", "toperson", "amount", "status", "oid"};
                        values = new String[]{String.valueOf(object.getTripID()), object.getDate(), object.getCurrency(), object.getFromPerson(), object.getToPerson(), object.getAmount().get(object.getCurrency()).toString(), String.valueOf(object.getStatus()), object.getOID()};
                        db.insertValues("Settlements", columns, values, "Insert", null);
                    }
                    else
                    {
                        columns = new String[]{"date", "currency", "fromperson", "toperson", "amount", "status", "oid"};
                        values = new String[]{object.getDate(), object.getCurrency(), object.getFromPerson(), object.getToPerson(), object.getAmount().get(object.getCurrency()).toString(), String.valueOf(object.getStatus()), object.getOID()};
                        // Updates find the settlement by the local sid of the matched row.
                        db.insertValues("Settlements", columns, values, "Update", "tripid=" + object.getTripID() + " and sid=" + object.getSID());
                    }
                }

            }

            if (currenciesTBU != null && currenciesTBU.size() != 0)
            {
                for (CurrencyContainer object : currenciesTBU)
                {
                    System.out.println("From:" + object.getfromCurr() + " " + "To:" + object.gettoCurr() + " " + "OID:" + object.getOID());
                    if (object.getOpType() == 0)
                    {
                        columns = new String[]{"tripid", "fromcurrency", "tocurrency", "rate", "status", "oid"};
                        values = new String[]{String.valueOf(object.getTripID()), object.getfromCurr(), object.gettoCurr(), String.valueOf(object.getRate()), String.valueOf(object.getStatus()), object.getOID()};
                        db.insertValues("CurrencyRates", columns, values, getString(R.string.insert), null);
                    }
                    else
                    {
                        columns = new String[]{"rate", "status", "oid"};
                        values = new String[]{String.valueOf(object.getRate()), String.valueOf(object.getStatus()), object.getOID()};
                        // Rates are updated by trip, source and target currency.
                        db.insertValues("CurrencyRates", columns, values, getString(R.string.update), "tripid=" + object.getTripID() + " and fromcurrency='" + escapeSql(object.getfromCurr()) + "' and tocurrency='" + escapeSql(object.gettoCurr()) + "'");
                    }
                }

            }
            

            // Deletions run last: trips with all their rows, persons by name, expenses with their
            // splits by object id, and settlements by object id. Each queue is reset to null once
            // applied.
            if (tripTBD != null && tripTBD.size() != 0)
            {
                for (TripContainer object : tripTBD)
                {
                    db.deleteTrip(object.getTripID(), true);
                }
                tripTBD=null;
            }

            if (personsTBD != null && personsTBD.size() != 0)
            {
                for (PersonContainer object : personsTBD)
                {
                    db.deleteData("Persons", "tripid=? and name=?", new String[]{String.valueOf(object.getTripID()), object.getName()});
                }
                personsTBD=null;
            }

            if (expensesTBD != null && expensesTBD.size() != 0)
            {
                for (ExpenseBean object : expensesTBD)
                {
                    db.deleteData("ExpenseSplit", "expenseid=?", new String[]{String.valueOf(object.getId())});
                    db.deleteData("Expenses", "tripid=? and oid=?", new String[]{String.valueOf(object.getTripID()), object.getOID()});
                }
                expensesTBD=null;
            }

            if (settlementsTBD != null && settlementsTBD.size() != 0)
            {
                for (SettlementBin object : settlementsTBD)
                {
                    db.deleteData("Settlements", "tripid=? and oid=?", new String[]{String.valueOf(object.getTripID()), object.getOID()});
                }
                settlementsTBD=null;
            }

        }
        catch (Exception e1)
        {
            // On any failure the queues are dropped and false is returned; writes made earlier in
            // the apply phase are kept.
            e1.printStackTrace();
            Util.writeErrorLog(e1);
            tripTBD = null;
            personsTBD = null;
            expensesTBD = null;
            settlementsTBD = null;
            db.close();
            return false;
        }


        db.close();

        return true;
    }

    /**
     * Copies a server trip, with its non-deleted persons, expenses with splits and settlements,
     * and all its currency rates, into the local database in one transaction, then adds it to the
     * trip list on the UI thread. isOwner sets the owner column, isJoining marks a user-started
     * join that reports an invalid id and saves a UserTrips link, and syncOn sets synctrip. It
     * blocks, and it clears downloadingTrip on every exit.
     */
    private boolean joinTrip(final String tripOID, boolean isOwner, boolean isJoining,boolean syncOn)
    {
        String userID;
        ParseQuery<ParseObject> query = new ParseQuery<>("Trips");
        ParseObject newTrip, objExpense, objSplit, objSettlement, objRates, objUserTrip;

        int tripID, eid;
        List<ParseObject> settlementList, splitList, personsList, expensesList, currencyList;
        String[] columns, values, columns1, values1, columns2, values2;

        try
        {
            db.open();
            db.beginTransaction();


            // Throws No Internet or No Object, both handled in the catch block with messages 6 and
            // 7.
            newTrip = getObjectWithID(tripOID, query);

            int status = newTrip.getInt("status");

            // A trip whose server status is deleted cannot be joined. Message 7 is sent only
            // for a user-started join.
            if (status == deleted)
            {
                // The transaction is ended without success, so nothing is written.
                db.endTransaction();
                downloadingTrip=false;

                if(isJoining)
                {
                    Message msg = progressHandler.obtainMessage();
                    msg.what = 7;
                    progressHandler.sendMessage(msg);
                }

                return false;
            }


            // A new local trip id is taken before the insert and given to the in-memory trip only
            // after the insert succeeds.
            tripID = db.getTripID();
            columns = new String[]{"tripname", "currency", "synctrip", "status", "oid", "owner"};
            // Everything copied from the server is stored with status uploaded, so the next upload
            // does not send it back.
            values = new String[]{newTrip.getString("tripname"), newTrip.getString("currency"), syncOn ? "1" : "0", String.valueOf(uploaded), newTrip.getObjectId(), isOwner ? "1" : "0"};

            final TripContainer newJoinedTrip = new TripContainer();
            newJoinedTrip.setTripName(newTrip.getString("tripname"));
            newJoinedTrip.setCurrency(newTrip.getString("currency"));
            newJoinedTrip.setSyncTrip(syncOn?1:0);
            newJoinedTrip.setStatus(uploaded);
            newJoinedTrip.setOID(tripOID);
            newJoinedTrip.setOwner(isOwner?1:0);


            if (db.insertValues("NTrips", columns, values, "Insert", null))
            {

                newJoinedTrip.setTripID(tripID);

                query = newTrip.getRelation("personsontrip").getQuery();
                query.orderByAscending("createdAt");
                // Rows marked deleted on the server are not copied.
                query.whereNotEqualTo("status",deleted);

                personsList = getObjects(query);

                if (personsList != null && personsList.size() != 0)
                {
                    byte[] imageData=null;

                    for (ParseObject objPerson : personsList)
                    {

                        System.out.println("Name:" + objPerson.getString("name") + " " + "OID:" + objPerson.getObjectId());

                        // Persons are stored without photos; a failed insert rolls the whole join
                        // back, and message 4 closes the dialog.
                        if (!db.insertPersons(tripID, objPerson.getString("name"), objPerson.getString("email"), imageData, 3, objPerson.getObjectId(), "Insert", null))
                        {
                            db.endTransaction();

                            downloadingTrip=false;
                            Message msg = progressHandler.obtainMessage();
                            msg.what = 4;
                            progressHandler.sendMessage(msg);

                            return false;
                        }

                    }
                }

                query = newTrip.getRelation("tripexpenses").getQuery();
                query.orderByAscending("createdAt");
                query.whereNotEqualTo("status",deleted);

                expensesList = getObjects(query);

                if (expensesList != null && expensesList.size() != 0)
                {
                    for (ParseObject objExpense1 : expensesList)
                    {

                        objExpense = objExpense1;
                        // Each expense gets a fresh local id from the database, and its splits are
                        // inserted under it.
                        eid = db.getExpenseID();

                        columns1 = new String[]{"expenseid", "tripid", "date", "description", "currency", "amount", "oid", "status"};
                        values1 = new String[]{String.valueOf(eid), String.valueOf(tripID), onlineSdf.format(objExpense.getDate("datetime")), objExpense.getString("exp_description"), objExpense.getString("currency"), String.valueOf(objExpense.getDouble("amount")), objExpense.getObjectId(), String.valueOf(uploaded)};

                        System.out.println("Description:" + objExpense.getString("exp_description") + " " + "OID:" + objExpense.getObjectId());

                        // Splits are inserted only after their expense row exists; a failed
                        // expense insert rolls the join back.
                        if (db.insertValues("Expenses", columns1, values1, "Insert", null))
                        {

                            query = objExpense.getRelation("expensesplit").getQuery();

                            splitList = getObjects(query);
                            if (splitList != null && splitList.size() != 0)
                            {
                                columns2 = new String[]{"expenseid", "name", "type", "amount", "oid"};

                                for (ParseObject objSplit1 : splitList)
                                {
                                    objSplit = objSplit1;
                                    System.out.println("Name:" + objSplit.getString("name") + "Type:" + objSplit.getString("type") + " " + "OID:" + objSplit.getObjectId());
                                    values2 = new String[]{String.valueOf(eid), objSplit.getString("name"), objSplit.getString("type"), String.valueOf(objSplit.getDouble("amount")), objSplit.getObjectId()};
                                    db.insertValues("ExpenseSplit", columns2, values2, "Insert", null);
                                }
                            }

                            eid++;
                        }
                        else
                        {

                            db.endTransaction();

                            downloadingTrip=false;
                            Message msg = progressHandler.obtainMessage();
                            msg.what = 4;
                            progressHandler.sendMessage(msg);

                            return false;

                        }

                    }

                }

                query = newTrip.getRelation("tripsettlements").getQuery();
                query.orderByAscending("createdAt");
                query.whereNotEqualTo("status",deleted);

                settlementList = getObjects(query);

                if (settlementList != null && settlementList.size() != 0)
                {
                    columns1 = new String[]{"tripid", "date", "currency", "fromperson", "toperson", "amount", "status", "oid"};

                    for (ParseObject objSettlement1 : settlementList)
                    {
                        objSettlement = objSettlement1;

                        values1 = new String[]{String.valueOf(tripID), onlineSdf.format(objSettlement.getDate("date")), objSettlement.getString("currency"), objSettlement.getString("from"), objSettlement.getString("to"), String.valueOf(objSettlement.getDouble("amount")), String.valueOf(uploaded), objSettlement.getObjectId()};
                        System.out.println("From:" + objSettlement.getString("from") + "To:" + objSettlement.getString("to") + " " + "OID:" + objSettlement.getObjectId());

                        if (!db.insertValues("Settlements", columns1, values1, "Insert", null))
                        {

                            db.endTransaction();

                            downloadingTrip=false;
                            Message msg = progressHandler.obtainMessage();
                            msg.what = 4;
                            progressHandler.sendMessage(msg);

                            return false;

                        }
                    }

                }

                // Currency rates are copied without a status filter.
                query = newTrip.getRelation("tripcurrencies").getQuery();
                query.orderByAscending("createdAt");

                currencyList = getObjects(query);

                if (currencyList != null && currencyList.size() != 0)
                {
                    columns1 = new String[]{"tripid", "fromcurrency", "tocurrency", "rate", "status", "oid"};

                    for (ParseObject objRates1 : currencyList)
                    {
                        objRates = objRates1;

                        values1 = new String[]{String.valueOf(tripID), objRates.getString("from"), objRates.getString("to"), String.valueOf(objRates.getDouble("rate")), String.valueOf(uploaded), objRates.getObjectId()};
                        System.out.println("From:" + objRates.getString("from") + "To:" + objRates.getString("to") + " " + "OID:" + objRates.getObjectId());

                        if (!db.insertValues("CurrencyRates", columns1, values1, "Insert", null))
                        {


                            db.endTransaction();

                            Message msg = progressHandler.obtainMessage();
                            msg.what = 4;
                            progressHandler.sendMessage(msg);

                            downloadingTrip=false;
                            return false;
                        }
                    }

                }

                // The transaction is committed before the UI sees the trip, so the list never
                // shows a trip that was rolled back.
                db.transactionSuccessful();
                db.endTransaction();


                // The shared trips list and the fragment are touched only on the main thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(trips!=null)
                        {
                            trips.add(newJoinedTrip);

                        }
                        else
                        {
                            trips=new ArrayList<>();
                            trips.add(newJoinedTrip);
                        }

                        ExistingTripsFragment objETF = (ExistingTripsFragment) getSupportFragmentManager().findFragmentByTag("ExistingTrips");

                        if(objETF!=null)
                        {
                            objETF.addToList(newJoinedTrip);
                            objETF.getArguments().putParcelableArrayList(getString(R.string.trip_container_key), trips);
                        }

                        downloadingTrip=false;
                    }
                });


                // Only a user-started join records the UserTrips link, with owner false, so
                // getUserTrips can restore the trip later.
                if (isJoining)
                {
                    userID = settings.getString("userID", null);

                    if(userID!=null && !userID.equals("N/A"))
                    {
                        objUserTrip = new ParseObject("UserTrips");
                        objUserTrip.put("userid", userID);
                        objUserTrip.put("tripid", tripOID);
                        objUserTrip.put("owner", false);
                        objUserTrip.saveInBackground();
                    }
                }


                return true;
            }
            else
            {
                db.endTransaction();

                Message msg = progressHandler.obtainMessage();
                msg.what = 4;
                progressHandler.sendMessage(msg);

                downloadingTrip=false;
                return false;
            }




        }
        catch (Exception e1)
        {
            // The exception message picks the toast; any other exception only rolls back and
            // returns false, leaving the dialog for the caller to close.
            e1.printStackTrace();
            Util.writeErrorLog(e1);

            if (noInternetError.equals(e1.getMessage()))
            {

                Message msg = progressHandler.obtainMessage();
                msg.what = 6;
                progressHandler.sendMessage(msg);

            }

            if (noObjectError.equals(e1.getMessage()))
            {
                Message msg = progressHandler.obtainMessage();
                msg.what = 7;
                progressHandler.sendMessage(msg);
            }


            db.endTransaction();
            downloadingTrip=false;
            return false;
        }

    }

    /**
     * Decides the demo from the stored day strings. No start date means no demo; otherwise the
     * demo is on only from the last recorded day up to the start plus 30 days, and today is
     * recorded for the next check. Example: a start 10 days ago with the previous day yesterday
     * gives true, and a clock set before the previous day gives false. syncRequired follows the
     * result.
     */
    public void checkDemoPeriod()
    {
        String startDate = settings.getString("startdate", null);
        String previousDate = settings.getString("previousdate", null);

        if (startDate == null)
        {
            demoPeriod = false;
        }
        else
        {
            try
            {
                if(previousDate == null)
                {
                    previousDate = startDate;
                }

                Date sd = localSdf.parse(startDate);

                Calendar sdc = Calendar.getInstance();
                sdc.setTime(sd);
                sdc.add(Calendar.DATE, 30);

                Date ed = sdc.getTime();

                Date pd = localSdf.parse(previousDate);

                Date today = new Date();

                if (today.before(pd))
                {
                    demoPeriod = false;
                }
                else if (today.after(ed))
                {
                    demoPeriod = false;
                }
                else
                {
                    demoPeriod = true;
                }

                // Today is recorded even when the demo has ended, so a clock moved back later
                // still fails the check.
                editor.putString("previousdate", localSdf.format(today));
                editor.commit();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        syncRequired = demoPeriod;

    }

    /**
     * Reads emailVerified from the current Parse user. When it is false, a background fetch
     * refreshes the user and sets userVerified from the server, or to false on an error. With no
     * Parse user the field is left as it is.
     */
    public void checkUserVerification()
    {
        ParseUser user=ParseUser.getCurrentUser();

        if(user!=null)
        {
            userVerified=user.getBoolean("emailVerified");

            if(userVerified==false)
            {
                user.fetchInBackground(new GetCallback<ParseObject>()
                {
                    @Override
                    public void done(ParseObject object, com.parse.ParseException e)
                    {
                        if(e!=null)
                        {
                            userVerified=false;
                        }
                        else
                        {
                            userVerified=object.getBoolean("emailVerified");
                        }


                    }
                });
            }
        }


    }

    /**
     * Handles drawer taps by position: 0 buy premium, 1 bug report mail, 2 rate, 3 help screen, 4
     * restore trips, 5 login or edit profile, 6 logout. The positions fit both drawer lists, since
     * Login and Edit Profile share position 5 and Logout exists only in the longer list.
     */
    AdapterView.OnItemClickListener drawerListListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

            if (mDrawerLayout.isDrawerOpen(mDrawerLL))
            {
                mDrawerLayout.closeDrawer(mDrawerLL);
            }
            FragmentTransaction ft;
            switch (position)
            {
                case 0:

                    // Position 0 opens the purchase screen only for the standard version; premium
                    // users get a toast.
                    if(!App_Type.equals(getString(R.string.premium_version)))
                    {
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        intent.putExtra(getString(R.string.calling_key), R.string.MainActivity);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(context, "You have already purchased premium version", Toast.LENGTH_LONG).show();

                    break;

                case 1:
                    // The chooser is started for a result with request code 1, which
                    // onActivityResult turns into a sent toast.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT,"Bug Report");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@tripexpenses.example"});
                    try
                    {
                        startActivityForResult(Intent.createChooser(intent, "Send mail"),1);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 2:
                    Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.quasania.trip");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    startActivity(marketIntent);
                    break;

                case 3:
                    ft = getSupportFragmentManager().beginTransaction();
                    Fragment aboutAppFragment = new AboutAppFragment();
                    ft.replace(R.id.fragmentContainer, aboutAppFragment);
                    ft.addToBackStack(null);
                    ft.commit();

                    break;

                case 4:
                    // Restore runs getUserTrips on a new thread; errors close the dialog and show
                    // a toast on the UI thread.
                    if(userID!=null && !userID.equals("N/A"))
                    {
                        syncProgressdialog.show();
                        syncProgressdialog.setMessage("Restoring Trip data....");
                        isPDShowing=true;

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // demoPeriod decides whether the restored trips are marked for
                                    // sync.
                                    getUserTrips(userID,demoPeriod);

                                    if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                                        syncProgressdialog.dismiss();

                                    isPDShowing=false;

                                } catch (Exception e)
                                {

                                    e.printStackTrace();
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run() {

                                            if(syncProgressdialog!=null && syncProgressdialog.isShowing())
                                                syncProgressdialog.dismiss();

                                            isPDShowing=false;
                                            Toast.makeText(context, "Error restoring trips", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });

                        thread.start();
                    }
                    else
                    {
                        Toast.makeText(context, "Please login to restore trips", Toast.LENGTH_LONG).show();
                    }
                    break;

                case 5:


                    // Position 5 reads Login when no account is stored and Edit Profile otherwise;
                    // both open LoginFragment, the second with isUpdate set to true.
                    if (userID == null || userID.equals("N/A"))
                    {
                        ft = getSupportFragmentManager().beginTransaction();
                        Fragment loginFragment = new LoginFragment();
                        ft.replace(R.id.fragmentContainer, loginFragment, "LoginFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                        isLoginFragment=true;

                    }
                    else {
                        ft = getSupportFragmentManager().beginTransaction();
                        Fragment loginFragment = new LoginFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("isUpdate", true);
                        loginFragment.setArguments(args);
                        ft.replace(R.id.fragmentContainer, loginFragment, "LoginFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                        isLoginFragment=true;

                    }
                    break;

                case 6:

                    // Logout is offered only to a real account. Confirming stores N/A, clears the
                    // profile keys, ends any Facebook session and rebuilds the drawer with Login.
                    if (userID != null && !userID.equals("N/A"))
                    {

                        AlertDialog confirm = new AlertDialog.Builder(MainActivity.this).create();
                        confirm.setTitle("Logout");
                        confirm.setMessage("Are you sure you want to logout?");
                        confirm.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {


                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                editor.putString("userName", null);
                                editor.putString("userID", "N/A");
                                editor.putString("userEmail", null);
                                editor.putString("userImage", null);
                                editor.commit();


                                AccessToken token = AccessToken.getCurrentAccessToken();

                                if (token != null)
                                {
                                    LoginManager.getInstance().logOut();
                                }

                                Toast.makeText(context, "Successfully logged out", Toast.LENGTH_LONG).show();


                                // The id is reread from preferences after the commit, so it is N/A
                                // and the drawer is rebuilt with the shorter list.
                                userID = settings.getString("userID", "N/A");

                                String logString = "Logout";

                                if (userID == null || userID.equals("N/A"))
                                    logString = "Login";

                                String[] drawerArray;

                                if (logString.equals("Logout"))
                                    drawerArray = new String[]{"Buy Premium", "Report Bug", "Rate App", "Help","Restore Trips","Edit Profile", logString};

                                else
                                    drawerArray = new String[]{"Buy Premium", "Report Bug", "Rate App","Help", "Restore Trips",logString};


                                drawerAdpater = new ArrayAdapter<String>(MainActivity.this, R.layout.drawerlistrow, drawerArray);
                                mDrawerList.setAdapter(drawerAdpater);
                                drawerAdpater.notifyDataSetChanged();

                            }
                        });

                        confirm.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        confirm.show();
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
