/*
 * Signs a user up or logs them in on a Parse backend with email and password, offers Facebook
 * login and password reset, and lets the user pick, crop and attach a profile photo. With an
 * "isUpdate" argument the same screen becomes a profile editor that only saves name and photo
 * locally. Every successful flow writes the user's id, name, email, photo path and flags to one
 * shared preferences file, then reports to the host activity through LFAction with a numeric code.
 * The host must implement LFAction, because onAttach casts it. onCreateView must run before any
 * listener fires, since it binds the views and creates the shared editor.
 */
package com.quasania.trip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SignUpCallback;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class LoginFragment extends Fragment{

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, which opens
     * the image chooser once access is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1024;
    /**
     * onActivityResult routes on this code and IMAGE_CROP_REQUEST. Any other code, and any non-OK
     * or data-less result, goes to the Facebook callbackManager.
     */
    private static final int GALLERY_IMAGE_REQUEST = 1000;
    private static final int IMAGE_CROP_REQUEST = 2000;

    private EditText emailTF;
    private TextView signUpTV;
    private TextView saveChangesTV;
    private TextView whyLoginTV;
    private EditText passwordTF;
    private EditText nameTF;
    private ImageView addPhoto;
    private ImageView personImage;
    private RelativeLayout photoLayout;
    private RadioGroup rgSignInLogin;
    private View sbLayout;
    private TextView fpTV;

    /**
     * Created in onCreateView and shared by the sign-up and login callbacks. saveChangesListener
     * builds its own local editor instead.
     */
    private SharedPreferences.Editor editor;
    private CallbackManager callbackManager;
    /**
     * Set in onAttach only when the context is an Activity. Every completion path calls it without
     * a null check.
     */
    private LFAction lfa;
    private LoginButton loginButton;
    /**
     * Codes sent by this class: 0 after sign-up or email login succeeds, 1 after Facebook login
     * succeeds, 2 after Facebook login is cancelled, 3 after profile changes are saved.
     */
    public interface LFAction
    {
       void onLFCompletion(int action);
    }
    /**
     * Opens the image chooser directly when read access is already granted. Otherwise it either
     * shows a rationale snackbar whose OK action requests permission, or requests it straight
     * away. In both request cases the chooser opens later from onRequestPermissionsResult.
     */
    public View.OnClickListener addPhotoListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // LENGTH_INDEFINITE keeps the snackbar up until its action is tapped. sbLayout
                    // is the activity's main layout, looked up in onCreateView.
                    Snackbar.make(sbLayout,
                            "Read external storage permission is required to select a picture",
                            Snackbar.LENGTH_INDEFINITE).
                            setAction(R.string.ok, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // The outcome of this request is delivered to
                                    // onRequestPermissionsResult under the same request code as
                                    // the direct request below.
                                    requestPermissions(
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                                }
                            }).show();
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
            else {
                // Wrapping ACTION_GET_CONTENT in a chooser lets any image provider answer. The
                // picked Uri comes back to onActivityResult as GALLERY_IMAGE_REQUEST.
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*"), "Choose an image"), GALLERY_IMAGE_REQUEST);
            }

        }
    };

    /**
     * Used only in profile mode, where saveChangesTV is the visible action. It saves the typed
     * name and, when a photo is displayed, rewrites the fixed profile PNG on external storage. It
     * then marks the user modified, commits, and reports code 3.
     */
    private View.OnClickListener saveChangesListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v != null)
            {
                // The keyboard is hidden with the clicked view's window token, so it does not
                // cover the toast that follows.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
            }
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string
                    .preferencefile), 0).edit();
            String name = nameTF.getText().toString();
            editor.putString("userName", name);
            Drawable image = personImage.getDrawable();
            // personImage has no drawable until a photo is cropped or loaded from preferences.
            // Without one, the file write is skipped and any earlier userImage entry is left as it
            // was.
            if (image != null)
            {
                // The cast holds for images set by this class, because setImageBitmap wraps the
                // bitmap in a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the bytes
                // produced.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] imageData = stream.toByteArray();
                File root = new File(Environment.getExternalStorageDirectory(), "Splitomatic");
                // The result of mkdirs is not checked. If the folder cannot be created, opening
                // the stream throws and the catch below reports the error.
                if (!root.exists())
                    root.mkdirs();
                File photoFile = new File(root, "userProfilePicture.png");
                try
                {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(photoFile));
                    out.write(imageData);
                    out.close();
                    // userImage is only updated after the file is fully written. If the write
                    // fails, nothing is saved and the screen stays open.
                    editor.putString("userImage", photoFile.getAbsolutePath());
                } catch (Exception e)
                {
                    e.printStackTrace();
                    showToast("Error:Cannot save picture");
                    return;
                }
            }
            editor.putBoolean("userModified", true);
            // commit writes synchronously, so the values are on disk before the host is told to
            // move on with code 3.
            editor.commit();
            showToast("Changes will take effect from the next trip you add");
            lfa.onLFCompletion(3);

        }
    };
    /**
     * Validates email and password, then runs either sign-up or login depending on the checked
     * radio button. The fields carry state into the asynchronous callbacks and are overwritten on
     * each click. photoFile keeps its previous value unless this click reassigns or clears it.
     */
    private View.OnClickListener signUpListener=new View.OnClickListener()
    {

        private ParseUser user;
        private String name;
        private String email;
        private ProgressDialog dialog;
        File photoFile=null;

        @Override
        public void onClick(View v)
        {
            if (v != null)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            // The same two checks appear again in fpListener.
            email =emailTF.getText().toString();
            if (email==null || email.length()==0)
            {
                showToast("Please enter email address");
                return;
            }
            // Only requires both characters to appear somewhere. "a.b@c" passes, while "name@host"
            // is rejected for lacking a dot.
            if (!(email.contains("@") && email.contains(".")))
            {
                showToast("Please enter a valid email address");
                return ;
            }
            final String password=passwordTF.getText().toString();
            // The length rule applies to both sign-up and login. "abcde" (5 characters) is
            // rejected; "abcdef" (6) is accepted.
            if (password==null || password.length()<6)
            {
                showToast("Password should be at least 6 characters long");
                return ;
            }
            if (rgSignInLogin.getCheckedRadioButtonId()==R.id.radioSignUp) {
                name = nameTF.getText().toString();

                // Stays null when no photo is shown, so the user object then gets no "image"
                // field.
                byte[] imageData = null;
                Drawable image = personImage.getDrawable();
                if (image != null) {
                    Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    imageData = stream.toByteArray();
                    // Writes a local copy for the profile screen to load later. If the write
                    // fails, only photoFile is cleared: sign-up continues, and the image bytes are
                    // still attached to the user.
                    File root = new File(Environment.getExternalStorageDirectory(), "Splitomatic");
                    if (!root.exists())
                        root.mkdirs();
                    photoFile = new File(root, "userProfilePicture.png");
                    try {
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(photoFile));
                        out.write(imageData);
                        out.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        photoFile=null;
                    }
                }

                // The email doubles as username, which is why the login branch passes the email to
                // logInInBackground as the username.
                user = new ParseUser();
                user.setUsername(email);
                user.setPassword(password);
                user.setEmail(email);
                if (imageData != null)
                    user.put("image", imageData);
                dialog = new ProgressDialog(getActivity());
                View pdView = getActivity().getLayoutInflater().inflate(R.layout.progressbarlayout, null);
                dialog.setView(pdView);
                dialog.setMessage("Signing In....");
                // The dialog cannot be cancelled, so every callback branch below must dismiss it
                // on the UI thread.
                dialog.setCancelable(false);
                dialog.show();
                // The thread only issues the query. The query and sign-up results arrive in Parse
                // callbacks, and all UI work in them is posted with runOnUiThread.
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Looks for a Users row with this email whose userid is something other
                        // than the email. getFirstInBackground reports "no match" as an error, so
                        // the else branch is the normal route to sign-up. A found row stops
                        // sign-up.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Users");
                        query.whereEqualTo("email", email);
                        query.whereNotEqualTo("userid", email);
                        query.getFirstInBackground(new GetCallback<ParseObject>()
                        {
                            @Override
                            public void done(ParseObject existinguser, ParseException e)
                            {
                                if (e == null)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            dialog.dismiss();
                                            showToast("This email id has been already used.");
                                        }
                                    });
                                }
                                else
                                {
                                    user.signUpInBackground(new SignUpCallback()
                                    {
                                        @Override
                                        public void done(final ParseException e)
                                        {
                                            if (e == null)
                                            {
                                                // Written on the callback thread before the UI is
                                                // notified. userVerified starts false here, while
                                                // the login path copies emailVerified from the
                                                // server user.
                                                editor.putString("userID", email);
                                                editor.putString("userName", name);
                                                editor.putString("userEmail", email);
                                                if (photoFile != null)
                                                    editor.putString("userImage", photoFile.getAbsolutePath());
                                                editor.putBoolean("userModified", true);
                                                editor.putBoolean("userVerified", false);
                                                // Committed before lfa is called, so the host reads
                                                // the new values when it handles code 0.
                                                editor.commit();
                                                getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        dialog.dismiss();
                                                        showToast("Successfully signed in");
                                                        lfa.onLFCompletion(0);
                                                    }
                                                });
                                            } else
                                            {
                                                getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        dialog.dismiss();
                                                        showToast("Error:" + e.getLocalizedMessage());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }
                });
                thread.start();
            }
            // This is a separate if rather than an else, but a RadioGroup holds at most one
            // checked button, so at most one branch runs. If neither is checked, the click does
            // nothing after validation.
            if (rgSignInLogin.getCheckedRadioButtonId()==R.id.radioLogin)
            {
                final ProgressDialog loginPD = new ProgressDialog(getActivity());
                View pdView = getActivity().getLayoutInflater().inflate(R.layout.progressbarlayout, null);
                loginPD.setView(pdView);
                loginPD.setMessage("Logging in...");
                loginPD.setCancelable(false);
                loginPD.show();

                Thread thread=new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Uses the email as the username, matching how sign-up stores it.
                        ParseUser.logInInBackground(email, password, new LogInCallback() {
                            @Override
                            public void done(final ParseUser user, final ParseException error) {
                                // A failed login only shows the server's message. No preference is
                                // written and the host is not notified.
                                if (error != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            loginPD.dismiss();
                                            Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                                        }
                                    });
                                } else {
                                    // After authentication, fetches the Users row keyed by the
                                    // username to restore the stored name and photo.
                                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Users");
                                    query.whereEqualTo("userid", user.getUsername());
                                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(final ParseObject object, ParseException error) {
                                            // The stored name is written only when the row has
                                            // one, so an existing local userName survives a row
                                            // without a name.
                                            if (error == null) {
                                                loginPD.dismiss();
                                                editor.putString("userID", email);
                                                if (object.getString("name")!=null)
                                                editor.putString("userName", object.getString("name"));
                                                editor.putString("userEmail", email);
                                                ParseFile file = object.getParseFile("image");
                                                if (file != null) {
                                                    byte[] imageData=null;
                                                    try
                                                    {
                                                        // getData fetches the file synchronously inside this
                                                        // callback. If it fails, imageData stays null and no
                                                        // local file is written.
                                                        imageData = file.getData();
                                                    }
                                                    catch (ParseException e1)
                                                    {
                                                        e1.printStackTrace();
                                                    }
                                                    if (imageData != null) {
                                                        File root = new File(Environment.getExternalStorageDirectory(), "Splitomatic");
                                                        if (!root.exists())
                                                            root.mkdirs();
                                                        photoFile = new File(root, "userProfilePicture.png");
                                                        try {
                                                            OutputStream out = new BufferedOutputStream(new FileOutputStream(photoFile));
                                                            out.write(imageData);
                                                            out.close();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            photoFile=null;
                                                        }
                                                    }

                                                    // userImage is recorded only when photoFile is
                                                    // non-null after the write attempt above.
                                                    if (photoFile != null)
                                                        editor.putString("userImage", photoFile.getAbsolutePath());
                                                }
                                                editor.putBoolean("userModified", true);
                                                // Parse's getBoolean yields false when the key is
                                                // absent, so a user without emailVerified is stored
                                                // as unverified.
                                                editor.putBoolean("userVerified",user.getBoolean("emailVerified"));
                                                editor.commit();
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToast("Successfully logged in");
                                                        lfa.onLFCompletion(0);


                                                    }
                                                });

                                            } else {

                                                    // Any error from the Users query, including no
                                                    // matching row, still counts as a successful login.
                                                    // Passing null to putString removes userName, so
                                                    // profile mode later shows an empty name.
                                                    editor.putString("userID", email);
                                                    editor.putString("userName", null);
                                                    editor.putString("userEmail", email);
                                                    editor.putBoolean("userModified", true);
                                                    editor.putBoolean("userVerified",user.getBoolean("emailVerified"));
                                                    editor.commit();
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            loginPD.dismiss();
                                                            showToast("Successfully signed in");
                                                            lfa.onLFCompletion(0);
                                                        }
                                                    });


                                            }
                                        }
                                    });


                                }

                            }
                        });

                    }
                });
                thread.start();

            }
        }
    };

    /**
     * Runs the same email checks as signUpListener and then asks Parse to send a reset email; no
     * password is needed. The dialog is dismissed after the outcome toast, whether the request
     * succeeded or failed.
     */
    public View.OnClickListener fpListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String email = emailTF.getText().toString();
            if (email==null || email.length()==0)
            {
                showToast("Please enter email address");
                return;
            }
            if (!(email.contains("@") && email.contains(".")))
            {
                showToast("Please enter a valid email address");
                return ;
            }
            final ProgressDialog fpPD= new ProgressDialog(getActivity());
            View pdView = getActivity().getLayoutInflater().inflate(R.layout.progressbarlayout, null);
            fpPD.setView(pdView);
            fpPD.setMessage("Verifying Email....");
            fpPD.setCancelable(false);
            fpPD.show();
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback()
            {
                @Override
                public void done(ParseException error)
                {
                    if (error != null)
                    {
                       showToast(error.getLocalizedMessage());
                    } else {
                        showToast("An email with password reset link has been sent");
                    }
                    fpPD.dismiss();
                }
            });

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The title lives in the activity's toolbar rather than this view. Profile mode later
        // replaces it with "Profile".
        TextView titleTV=(TextView)getActivity().findViewById(R.id.toolbar_title);
        titleTV.setText("Login");
        View view=inflater.inflate(R.layout.login,container,false);
        emailTF= (EditText) view.findViewById(R.id.emailText);
        passwordTF= (EditText) view.findViewById(R.id.passwordTF);
        nameTF= (EditText) view.findViewById(R.id.nameTF);
        signUpTV=(TextView)view.findViewById(R.id.signupTV);
        fpTV=(TextView)view.findViewById(R.id.forgotPasswordTV);
        addPhoto=(ImageView)view.findViewById(R.id.addPhoto);
        personImage=(ImageView)view.findViewById(R.id.personPhoto);
        addPhoto.setOnClickListener(addPhotoListener);
        personImage.setOnClickListener(addPhotoListener);
        whyLoginTV=(TextView)view.findViewById(R.id.whylogin);
        saveChangesTV=(TextView)view.findViewById(R.id.saveChangesTV);
        Toolbar toolbar= (Toolbar) getActivity().findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(R.drawable.back);
        rgSignInLogin=(RadioGroup)view.findViewById(R.id.radioGroupSL);
        photoLayout=(RelativeLayout)view.findViewById(R.id.photoLayout);
        sbLayout=getActivity().findViewById(R.id.mainLayout);
        // Switches between sign-up-only views (name field, photo area) and the login-only
        // forgot-password link, and relabels the action text to match.
        rgSignInLogin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(checkedId==R.id.radioSignUp)
                {
                    nameTF.setVisibility(View.VISIBLE);
                    signUpTV.setText("Sign Up");
                    photoLayout.setVisibility(View.VISIBLE);
                    fpTV.setVisibility(View.GONE);
                }
                if(checkedId==R.id.radioLogin)
                {
                    nameTF.setVisibility(View.GONE);
                    signUpTV.setText("Login");
                    photoLayout.setVisibility(View.GONE);
                    fpTV.setVisibility(View.VISIBLE);
                }
            }
        });
        signUpTV.setOnClickListener(signUpListener);
        fpTV.setOnClickListener(fpListener);
        saveChangesTV.setOnClickListener(saveChangesListener);
        // Created here, so signUpListener's callbacks depend on onCreateView having run first.
        editor = getActivity().getSharedPreferences(getString(R.string.preferencefile), 0).edit();
        // Receives the results that onActivityResult forwards in its final else branch.
        callbackManager = CallbackManager.Factory.create();
         loginButton = (LoginButton) view.findViewById(R.id.login_button);
        loginButton.setReadPermissions("public_profile", "email");
        // If using in a fragment
        loginButton.setFragment(this);
        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Facebook success writes no preferences here; it only reports code 1.
                lfa.onLFCompletion(1);

            }

            @Override

            public void onCancel() {
                Toast.makeText(getActivity(),"Login Cancelled",Toast.LENGTH_LONG).show();
                System.out.println("Cancelled");
                lfa.onLFCompletion(2);

            }

            // Errors only show a toast. The host is not notified, so the screen stays as it is.
            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getActivity(),exception.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                exception.printStackTrace();
            }
        });
        // Only the presence of the "isUpdate" key matters, not its value.
        if(getArguments()!=null && getArguments().containsKey("isUpdate"))
        {
           titleTV.setText("Profile");
            SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.preferencefile), 0);
            // Prefills the editor from the values a previous sign-up, login or save stored.
            if (settings.contains("userName"))
                nameTF.setText(settings.getString("userName", ""));
            if (settings.contains("userImage"))
            {
                // Decoding the stored file, re-encoding it to PNG and decoding again yields the
                // same image shown in the view. A missing or unreadable file shows no picture.
                File filepath = new File(settings.getString("userImage", null));
                if (filepath != null)
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(filepath.getAbsolutePath());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (bitmap != null)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageData = stream.toByteArray();
                    if (imageData.length != 0) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        personImage.setImageBitmap(bmp);
                    }
                }
            }
            // Hides every credential and login control, leaving saveChangesTV as the screen's
            // action.
            rgSignInLogin.setVisibility(View.GONE);
            emailTF.setVisibility(View.GONE);
            passwordTF.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            whyLoginTV.setVisibility(View.GONE);
            signUpTV.setVisibility(View.GONE);
            saveChangesTV.setVisibility(View.VISIBLE);
        }
        // Without this call, onCreateOptionsMenu would not run and the trip actions would stay
        // visible.
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {

            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            {
                // An empty result array (interrupted request) or a denial does nothing. The user
                // has to tap the photo again to retry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*"), "Choose an image"), GALLERY_IMAGE_REQUEST);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick goes on to cropping. The crop result is loaded, shrunk and shown, and it
        // replaces the add-photo placeholder.
        if (requestCode == GALLERY_IMAGE_REQUEST && data != null && resultCode == Activity.RESULT_OK)
        {
            handleGalleryResult(data);
        }
        else if (requestCode == IMAGE_CROP_REQUEST && data != null && resultCode == Activity.RESULT_OK)
        {
            // The crop activity returns the cropped file's location in the "image-path" extra.
            String path = data.getStringExtra("image-path");
            if (path != null)
            {
                Bitmap bmp = BitmapFactory.decodeFile(path);
                if (bmp != null)
                {
                    // Shrinks the crop to 128 by 128 before display, which keeps the PNG later
                    // written to storage and to the server small.
                    bmp = getResizedBitmap(bmp, 128, 128);
                    personImage.setImageBitmap(bmp);
                    personImage.setVisibility(View.VISIBLE);
                    addPhoto.setVisibility(View.GONE);
                }
            }
        }
        else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Turns the picked Uri into a file path for the crop activity, falling back to the Uri's own
     * path when the media lookup yields nothing. The crop result comes back as IMAGE_CROP_REQUEST.
     */
    private void handleGalleryResult(Intent data)
    {

        final Uri selectedImage = data.getData();
        String mTmpGalleryPicturePath = getPath(selectedImage);
        if (mTmpGalleryPicturePath == null)
            mTmpGalleryPicturePath = selectedImage.getPath();
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, mTmpGalleryPicturePath);
        intent.putExtra(CropImage.SCALE, true);
        // Equal X and Y aspect values request a square crop, so the later 128 by 128 resize does
        // not stretch it.
        intent.putExtra(CropImage.ASPECT_X, 2);
        intent.putExtra(CropImage.ASPECT_Y, 2);
        startActivityForResult(intent, IMAGE_CROP_REQUEST);

    }



    /**
     * Resolves a Uri to a file path through the MediaStore DATA column. Document Uris are looked
     * up in external images by the number after the colon in their document id, for example
     * "image:42" gives "42". Other Uris are queried directly. Any failure, such as an id without a
     * colon, a null or empty cursor, or a missing column, is logged, and the method returns null.
     */
    @SuppressLint("NewApi")
    private String getPath(Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        String path = null;
        Cursor cursor = null;
        try
        {

            System.out.println("Uri:" + uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && DocumentsContract.isDocumentUri(getActivity(), uri))
            {
                String wholeID = DocumentsContract.getDocumentId(uri);
                // Split at colon, use second item in the array
                String id = wholeID.split(":")[1];
                String sel = MediaStore.Images.Media._ID + "=?";
                cursor = getActivity().getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, sel, new String[]{id}, null);
            }
            else
            {
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
            }
            // On an empty cursor or a missing column the reads below throw, so the catch closes
            // the cursor and path stays null.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index).toString();
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Util.writeErrorLog(e);
            if (cursor != null)
                cursor.close();
        }
        return path;
    }
    /**
     * Scales each axis independently to the requested size. For example, 512x256 to 128x128 gives
     * factors 0.25 and 0.5, so a non-square source is distorted. Passing false for filtering
     * samples pixels without smoothing.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight)
    {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // Recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws if the host activity does not implement LFAction, which fails the attach
        // at startup instead of at the first callback.
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            lfa = (LFAction) activity;
        }
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The host's menu must already contain both items, because findItem returns null for a
        // missing id.
        menu.findItem(R.id.addnewtrip).setVisible(false);
        menu.findItem(R.id.synctrips).setVisible(false);
    }


    /**
     * Uses getActivity, so it must run while the fragment is still attached; callers in background
     * callbacks reach it after their work completes.
     */
    private void showToast(String message)
    {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
