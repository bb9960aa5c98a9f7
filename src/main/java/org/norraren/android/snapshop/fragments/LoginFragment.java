/*
 * Runs the sign-in screen. A tap on btn_done makes attemptLogin check the fields and the network
 * and save the email to mPreference. initializeRequest then sends a Volley POST that asks whether
 * the password has expired. A "true" result starts the login call through ServiceLayerAsync behind
 * a progress dialog; any other value opens the expiry dialog. onPostCalled sends a good login
 * response to jsonParser, which records the login and moves to LandingFragment. The host activity
 * must implement OnFragmentHandler, and the views must be inflated before any click or touch is
 * handled.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.interfaces.OnFragmentHandler;
import org.norraren.android.snapshop.net.RequestQueueHandler;
import org.norraren.android.snapshop.net.ServiceLayer;
import org.norraren.android.snapshop.net.ServiceLayerAsync;
import org.norraren.android.snapshop.storage.AppPreferences;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Config;

/**
 * A LoginFragment class is an entry point for user sign in
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Tag used by traceD, traceI and the direct Log calls.
     */
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach; used for the forgot-password screen and the landing screen
     * after a successful login.
     */
    private OnFragmentHandler mOnFragmentHandler;
    /**
     * Read again from the email field on every attemptLogin call.
     */
    private String mEmail;
    /**
     * Created in onCreate; it takes the logged-in flag and user id once a login succeeds.
     */
    private AppPreferences mAppPreferences;
    private EditText ev_email;
    private EditText ev_pwd;
    private View rootView;

    private ViewFlipper mViewFlipper;
    private Button buttonDone;
    /**
     * Passed to ServiceLayerAsync as the request code; onPostCalled only logs it and does not
     * branch on it.
     */
    private static final int REQUEST_LOGIN = 100;
    /**
     * Holds "email_id", which initializeRequest reads back to build its URL, and the login
     * timestamp.
     */
    Preference mPreference;
    /**
     * Replaced by each showProgress call and closed by dismissProgress.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by showPasswordExpiredDialog; the reset link and dismissProgress both close it through
     * this field.
     */
    private Dialog passwordExpiredDialog;
    /**
     * Reassigned on every login attempt, so it only refers to the latest expiry request.
     */
    StringRequest requestForPasswordExpire;

    /**
     * Receives the result of the login call made through the service layer
     */
    private ServiceLayerAsync.IServiceLayerAsync myServiceLayerAsync = new ServiceLayerAsync.IServiceLayerAsync() {
        @Override
        public void onPostCalled(String result, int request_code, int result_code) {
            // The async result can arrive after the fragment has left its activity; getString and
            // Toast need an attached context, so nothing is done then.
            if (getActivity() != null) {
                // Closes the spinner from showProgress whatever the outcome, before the result is
                // reported.
                dismissProgress();
                traceD(" result data " + result + "request code " + request_code);
                // Result codes other than these four only close the dialogs and log.
                switch (result_code) {
                    case ServiceLayerAsync.RESULT_OK:
                        jsonParser(result);
                        break;
                    case ServiceLayerAsync.RESULT_FAILS:
                        Toast.makeText(getActivity(), getString(R.string.error_received_response), Toast.LENGTH_SHORT).show();
                        break;
                    case ServiceLayerAsync.RESULT_RETURNS_NULL:
                        Toast.makeText(getActivity(), getString(R.string.error_received_response), Toast.LENGTH_SHORT).show();
                        break;
                    case ServiceLayerAsync.RESULT_NO_INTERNET:
                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    public LoginFragment() {
    }

    /**
     * Needs rootView to be inflated first. The sign-in and forgot-password buttons only need a
     * listener, so no field keeps them.
     */
    private void initView() {
        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        rootView.findViewById(R.id.btn_sigIn).setOnClickListener(this);
        buttonDone = (Button) rootView.findViewById(R.id.btn_done);
        buttonDone.setOnClickListener(this);
        ev_email = (EditText) rootView.findViewById(R.id.ev_email);
        ev_pwd = (EditText) rootView.findViewById(R.id.ev_pwd);
        rootView.findViewById(R.id.forgot_pwd_button).setOnClickListener(this);
    }

    /**
     * This method is used to verification of email with the regular expression
     *
     * @param email
     * @return
     */
    public boolean validateEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Handles touch event of view
     *
     * @param v
     * @param motionEvent
     * @return boolean
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Hides the keyboard, then returns false so the touch is not consumed and the view still
        // handles it as usual.
        hideSoftKeypad();
        return false;
    }


    /**
     * Handles click event of view
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sigIn:
                // Moves the ViewFlipper to its next child and makes the sign-in form visible.
                mViewFlipper.showNext();
                rootView.findViewById(R.id.sign_layout).setVisibility(View.VISIBLE);
                break;
            case R.id.forgot_pwd_button:
                Bundle bundle = new Bundle();
                // WebViewCtrlFragment reads the page address from the "weburl" argument. The
                // navigation call passes true here, while the landing screen after login passes
                // false.
                bundle.putString("weburl", getString(R.string.forgot_password_weburl));
                WebViewCtrlFragment webViewFragment = new WebViewCtrlFragment();
                webViewFragment.setArguments(bundle);
                mOnFragmentHandler.changeFragmentScreen(webViewFragment, true);
                break;
            case R.id.btn_done:
                hideSoftKeypad();
                attemptLogin();
                break;
            default:
                break;
        }
        // Logged for every click, including ids this switch ignores.
        traceI("OnClick called");
    }

    /**
     * Clears old errors and checks the password before the email, so when both fail the focus
     * lands on the email field. For example, both empty puts an error on each field and focuses
     * email, and an email of "abc" gets the invalid-email error. The email check only looks for
     * "@", not the full pattern in validateEmail. Only input with no errors goes on to the network
     * check and the request.
     */
    public void attemptLogin() {
        ev_email.setError(null);
        ev_pwd.setError(null);
        mEmail = ev_email.getText().toString();
        String mPassword = ev_pwd.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(mPassword)) {
            ev_pwd.setError(getString(R.string.error_field_required));
            focusView = ev_pwd;
            cancel = true;
        }
        if (TextUtils.isEmpty(mEmail)) {
            ev_email.setError(getString(R.string.error_field_required));
            focusView = ev_email;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            ev_email.setError(getString(R.string.error_invalid_email));
            focusView = ev_email;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            if (isNetworkAvailable()) {
                // Must come before initializeRequest, which takes the email from mPreference
                // rather than from mEmail.
                mPreference.putString("email_id", mEmail);
                initializeRequest();
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Needs an attached activity. A network that is still connecting counts as available.
     */
    private boolean isNetworkAvailable() {
        /** Getting the system's connectivity service */
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        /** Getting active network interface  to get the network's status */
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            /** If the network interface is available and ready to access it will return true otherwise it will false */
            if (activeNetwork.isConnectedOrConnecting()) {
                return true;
            }
        }
        /** If the network interface is not available and ready to access it will return false */
        return false;
    }

    private boolean checkValidation() {
        boolean ret = true;
        // Set errors to null
        ev_email.setError(null);
        ev_pwd.setError(null);
        if (TextUtils.isEmpty(ev_email.getText().toString()) && validateEmail(ev_email.getText().toString())) {
            ev_email.setError("Enter valid email");
            ev_email.requestFocus();
            ret = false;
        } else if (TextUtils.isEmpty(ev_pwd.getText().toString())) {
            ev_pwd.setError("Password fields should not empty");
            ev_pwd.requestFocus();
            ret = false;
        }

        return ret;


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the application context rather than the activity so the preference objects do not
        // hold the activity. onAttach has already run here, so getActivity is set.
        mAppPreferences = new AppPreferences(getActivity().getApplicationContext());
        mPreference = Preference.initialize(getActivity().getApplicationContext());
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initView();
        return rootView;
    }

    /**
     * Checks whether registered to Fragment change listener or not
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        // A host without OnFragmentHandler fails at attach time with an Error rather than later at
        // the first navigation call.
        if (!(activity instanceof OnFragmentHandler)) {
            throw new NoSuchMethodError();
        } else {
            mOnFragmentHandler = (OnFragmentHandler) activity;
        }
        super.onAttach(activity);
    }


    @Override
    public void onStop() {
        // Closes both dialogs so neither stays on the activity's window once the fragment stops.
        dismissProgress();
        super.onStop();
    }

    /**
     * Each dialog is closed only if it exists and is showing, so a call before any dialog was made
     * does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (passwordExpiredDialog != null && passwordExpiredDialog.isShowing())
            passwordExpiredDialog.dismiss();
    }


    /**
     * Static because it only needs TAG.
     */
    private static void traceD(String message) {
        Log.d(TAG, message);
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void traceI(String message) {
        Log.i(TAG, message);
    }

    /**
     * A null result, as from a failed fetch, is reported and not parsed. A body with no "stat" key
     * makes getString throw, and the catch shows the generic error toast. A success body looks
     * like {"stat":"ok","result":{"user_id":"42"}}.
     */
    private void jsonParser(String result) {
        String user_id;
        if (result != null) {
            traceD(" login result : " + result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                // Only a response with "stat" equal to "fail" and an "err" key counts as a
                // failure. Anything else goes to the success branch. If that branch has no
                // "result" object, the exception shows the error message.
                if (jsonObj.getString("stat").equals("fail")
                        && jsonObj.has("err")) {
                    // Every character that is not a letter, digit, dot or hyphen becomes a space.
                    // For example, "Bad_password!" is shown as "Bad password ".
                    String errMessage = jsonObj.getString("message").replaceAll("[^a-zA-Z0-9.-]", " ");
                    Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                } else {
                    user_id = jsonObj.getJSONObject("result").getString("user_id");
                    // User successfully logged in, saving user data
                    mAppPreferences.setLogin(true);
                    mAppPreferences.setLoggedInUserID(user_id);
                    // Remembers when the user was logged in
                    long currentTimeStamp = System.currentTimeMillis();
                    // Milliseconds since the epoch, taken when the success response is handled.
                    mPreference.putLong("login_activation_timestamp", currentTimeStamp);
                    Log.d(TAG, "User successfully logged in with user id: \n" + user_id);
                    // The result field is the first thing read, so if it is missing nothing is
                    // saved and no navigation happens.
                    mOnFragmentHandler.changeFragmentScreen(new LandingFragment(), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToast(getString(R.string.error_received_response));
            }
        } else {
            // The same text is logged and shown to the user.
            Log.e(TAG, "Couldn't get any data from the url");
            Toast.makeText(getActivity(), "Couldn't get any data from the url", Toast.LENGTH_SHORT).show();
        }

    }

    // Hiding the virtual key pad
    private void hideSoftKeypad() {
        // Called from clicks and touches, so it relies on initView having set both fields and on
        // the fragment being attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ev_email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(ev_pwd.getWindowToken(), 0);
    }

    // Error listener for Volley requests: a failed request shows the error message
    Response.ErrorListener commonErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley can report the error after the fragment has left its activity, and getString
            // needs it attached.
            if (getActivity() != null)
                showToast(getString(R.string.error_received_response));
        }
    };

    private void initializeRequest() {
        requestForPasswordExpire = new StringRequest(Request.Method.POST,
                Config.URL_PASSWORD_EXPIRARY_LIMIT + "&" + Config.KEY_EMAIL_ID + "=" +
                Uri.encode(mPreference.getString("email_id")),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        traceD("onResponse PasswordExpire " + response);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if (getActivity() != null) {
                                // Only the exact string "true" sends the login request; any other
                                // value shows the expiry dialog. A missing "result" key throws and
                                // shows the error message.
                                if (TextUtils.equals(responseObject.getString("result"),
                                        "true")) {
                                    List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                                    // The fields are read when the response arrives, not at
                                    // validation, so text changed in between is what gets sent.
                                    paramList.add(new BasicNameValuePair("username", ev_email.getText().toString()));
                                    paramList.add(new BasicNameValuePair("password", ev_pwd.getText().toString()));
                                    showProgress();
                                    // The response comes back through
                                    // myServiceLayerAsync.onPostCalled with REQUEST_LOGIN as the
                                    // request code.
                                    ServiceLayerAsync serviceLayerAsync = new ServiceLayerAsync(getActivity(), REQUEST_LOGIN, myServiceLayerAsync, Config.URL_LOGIN, ServiceLayer.METHOD_POST, paramList);
                                    serviceLayerAsync.execute();
                                } else
                                    showPasswordExpiredDialog();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (getActivity() != null)
                                showToast(getString(R.string.error_received_response));
                        }
                    }
                }, commonErrorListener);

        // The queue comes from RequestQueueHandler built on the application context, so the
        // request does not hold the activity.
        RequestQueueHandler.newInstance(getActivity().getApplicationContext()).getRequestQueue().add(requestForPasswordExpire);

    }

    /**
     * Password expiry alert dialog
     */
    private void showPasswordExpiredDialog() {
        // Builds a new dialog only when none is showing, so repeated non-"true" responses do not
        // stack dialogs.
        if (passwordExpiredDialog == null || !passwordExpiredDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password_expire, null, false);
            view.findViewById(R.id.tv_reset_password).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is set at the show call below before the dialog is visible, so it
                    // is not null when the link is tapped.
                    passwordExpiredDialog.cancel();
                    passwordExpiredDialog.dismiss();
                    redirectToResetPassword();
                }
            });
            builder.setView(view);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            // show builds and displays the dialog; the returned instance is kept so the reset link
            // and dismissProgress can close it.
            passwordExpiredDialog = builder.show();
        }
    }

    /**
     * Redirecting to website to reset password
     */
    private void redirectToResetPassword() {
        // Opens the reset page in whatever app handles ACTION_VIEW, unlike forgot-password, which
        // stays inside WebViewCtrlFragment.
        Uri uri = Uri.parse(getString(R.string.reset_password_url));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void showProgress() {
        // A new dialog is created on every call, so the one shown before is dismissed first.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Needs an attached activity; onPostCalled checks for one before it closes this dialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading..");
        progressDialog.show();
    }


}
