/*
 * Runs the master password screen, both for a fresh login and, when started with the LOCK extra,
 * for unlocking a locked session. A password arrives in one of two ways: typed (attemptLogin, or
 * the reset flow through onActivityResult), or from the fingerprint fragment through the
 * FingerprintFragment.Listener callbacks. Either way, the code then decrypts the stored vault
 * locally when locked, or calls AccountManager.login otherwise. Results come back as bus events to
 * the @Subscribe methods: a wrong password shakes the field and counts toward a timed lockout,
 * while a correct password or an opened session persists the remember-me or fingerprint choice in
 * saveLoginState and moves on. The methods share savedPassword, biometricPending, lockoutDelay and
 * inputEnabled, and coordinate through the Prefs keys "locked", "master_password", "rememberMe"
 * and "use_fingerprint".
 */
package app.core;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.squareup.otto.Subscribe;
import com.telteno.key.internal.pojo.Blob;

import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

public class LoginActivity extends BaseActivity implements FingerprintFragment.Listener {

    /**
     * While lockoutDelay is below this value, a wrong password only shows an error, so the first
     * three failures are free and the fourth starts a timed lockout in the animation listener.
     */
    private final int maxAttempts = 3;
    private final int maxFailures = 3;

    /**
     * Static handle to the live screen, assigned at the end of loadContentViews and cleared in
     * onBackPressed and onDestroy.
     */
    public static LoginActivity instance = null;

    /**
     * Lockout timer and its task, created anew for each lockout in the animation listener; the
     * task cancels and nulls the timer itself, and onDestroy cancels any timer still pending.
     */
    TimerTask lockTask;
    Timer lockTimer;

    /**
     * The fingerprint fragment added last; each new prompt overwrites it, and onPause removes it
     * only in the savedPassword re-authentication flow.
     */
    private FingerprintFragment biometricFragment;

    private TextView resetLink;

    private ImageView logoView;

    private ImageView showPasswordIcon;

    EditText passwordField;

    Button loginButton;

    private CheckedTextView rememberMeCheck;

    private CheckedTextView fingerprintCheck;

    /**
     * Password handed over by onBiometricChanged. While it is non-empty, onResume re-adds a
     * fingerprint prompt for it, onPause removes that prompt, and onDestroy wipes the stored
     * master_password; a cancelled prompt or a correct password empties it again.
     */
    private String savedPassword = "";

    /**
     * Height outside loginContainer (root height minus container height), used as the layout
     * listener's reference; 0 means take a new reference, and clicking the password field resets
     * it to 0.
     */
    private int keyboardOffset = 0;
    private boolean keyboardVisible = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // height taken outside of the login container, used to detect the soft keyboard
            if (keyboardOffset == 0) {
                // The first pass after a reset records the reference difference and the
                // container's baseline height.
                keyboardOffset = loginContainer.getRootView().getHeight() - loginContainer.getHeight();
                baselineContainerHeight = loginContainer.getHeight();
            }
            int heightDiff = loginContainer.getRootView().getHeight() - loginContainer.getHeight();
            // A change of at least 150 px against the reference toggles the reset link, each
            // direction only from the opposite flag state. Example: root 1920 and container 1800
            // give a reference of 120; if the container drops to 1000 while keyboardVisible is
            // true, heightDiff is 920 and 920 − 120 = 800 ≥ 150, so the link is hidden and the
            // flag cleared. The early returns leave the reference unchanged after a toggle.
            if (keyboardOffset - heightDiff >= 150 && !keyboardVisible) {
                resetLink.setVisibility(View.VISIBLE);
                keyboardVisible = true;
                return;
            }
            if (heightDiff - keyboardOffset >= 150 && keyboardVisible) {
                resetLink.setVisibility(View.GONE);
                keyboardVisible = false;
                return;
            }
            // Back at the baseline height, the flag is cleared without touching the link.
            if (loginContainer.getHeight() == baselineContainerHeight) {
                keyboardVisible = false;
                return;
            }
            // Any change that did not toggle becomes the new reference, so a toggle needs a jump
            // of 150 px between two layout passes.
            keyboardOffset = heightDiff;
        }
    };
    private LayoutTransition layoutTransition;
    /**
     * Shake-animation listener built once at construction; its onAnimationEnd does the failure
     * counting and the lockout.
     */
    private Animation.AnimationListener animationListener = createAnimationListener();
    /**
     * Container height captured whenever keyboardOffset is 0; being static, it outlives a single
     * activity instance.
     */
    private static int baselineContainerHeight = 0;

    /**
     * number of failed attempts while below 3, afterwards the lockout delay in milliseconds.
     */
    long lockoutDelay = 0;
    /**
     * Set false during a timed lockout so that attemptLogin ignores input; the lockout task sets
     * it back on the UI thread.
     */
    boolean inputEnabled = true;

    /**
     * whether the screen was opened to unlock a locked session
     */
    private boolean locked = false;

    /**
     * Comes from the "autofillsave" extra or a later onNewIntent; after success,
     * returnAutofillData forwards the autofill request.
     */
    private boolean autofillSave = false;
    /**
     * True when the password was typed and false when it came from the fingerprint prompt;
     * saveLoginState only encrypts the password under the fingerprint key when it is true.
     */
    private boolean biometricPending = false;

    private ViewGroup rootLayout;

    ViewGroup loginContainer;

    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    protected void loadContentViews() {

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // we set its FLAG_SECURE attribute so that it cannot be captured as a screenshot or in recently used apps.


        Intent intent = getIntent();
        // The LOCK extra selects unlock mode, in which attemptLogin and the fingerprint callback
        // decrypt the local vault instead of calling login.
        locked = intent.getBooleanExtra("LOCK", false);
        autofillSave = intent.getBooleanExtra("autofillsave", false);
        // A fresh login starts from a reset AccountManager: a new VaultSync, no session, the three
        // biometric flags cleared and authenticatorTypes set to 3, the same reset that
        // onDecryptFailure performs. Exceptions are reported rather than thrown, so the screen
        // still builds.
        if (!locked) {

            try {
                AccountManager accountManager = AccountManager.getInstance();
                accountManager.vault = new VaultSync();
                accountManager.session = null;
                BiometricHelper steps = accountManager.biometricHelper;
                steps.flags[0] = false;
                steps.flags[1] = false;
                steps.flags[2] = false;
                steps.authenticatorTypes = 3;
            } catch (Exception e) {
                CrashReporter.report(e);
            }

        }


        loginContainer = findViewById(R.id.login_container);

        rootLayout = findViewById(R.id.root_layout);
        layoutTransition = new LayoutTransition();
        // The CHANGING transition type exists only from API 16; a zero start delay makes size
        // changes animate at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.setStartDelay(LayoutTransition.CHANGING, 0);
        }
        rootLayout.setLayoutTransition(layoutTransition);
        loginContainer.setLayoutTransition(layoutTransition);
        // Drives the reset link toggling handled by layoutListener.
        loginContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        logoView = findViewById(R.id.logo);
        showPasswordIcon = findViewById(R.id.show_password);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        rememberMeCheck = findViewById(R.id.login_remember_me);
        // Restores the saved remember-me choice; saveLoginState writes it back after a successful
        // login.
        rememberMeCheck.setChecked(Prefs.getBoolean("rememberMe"));
        rememberMeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle checkbox manually
                rememberMeCheck.setChecked(!rememberMeCheck.isChecked());
            }
        });

        // Below API 18, remember-me is hidden and its flag and stored password are wiped, so
        // saveLoginState uses the fingerprint branch or stores nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rememberMeCheck.setVisibility(View.GONE);
            Prefs.putBoolean("rememberMe", false);
            Prefs.putString("master_password", "");
        }

        fingerprintCheck = findViewById(R.id.login_fingerprint);
        fingerprintCheck.setChecked(Prefs.getBoolean("use_fingerprint"));
        fingerprintCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle checkbox manually
                fingerprintCheck.setChecked(!fingerprintCheck.isChecked());
            }
        });

        passwordField = findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The custom login action, the IME "done" action, or any key-down event such as a
                // hardware Enter submits the form; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        passwordField.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit clears the wrong-password error set by the shake listener.
                passwordField.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The show-password icon appears once the user has typed.
                if (showPasswordIcon.getVisibility() != View.VISIBLE) {
                    showPasswordIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forces the layout listener to take a fresh reference and baseline on its next
                // pass, with the link hidden and keyboardVisible set.
                keyboardOffset = 0;
                resetLink.setVisibility(View.GONE);
                keyboardVisible = true;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(passwordField, 0);
            }
        });

        resetLink = findViewById(R.id.forgot_password);
        // The link starts visible regardless of the layout's initial state.
        if (resetLink.getVisibility() != View.VISIBLE) {
            resetLink.setVisibility(View.VISIBLE);
        }

        resetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, MasterPasswordActivity.class);
                // In unlock mode, the "locked" marker is cleared and LOCK is passed on; request
                // code 3 is matched in onActivityResult.
                if (locked) {
                    Prefs.putString("locked", "");
                    intent.putExtra("LOCK", true);
                }
                startActivityForResult(intent, 3);
            }
        });

        // Marks the app as locked while this screen is up. Back navigation, the reset link in
        // unlock mode, onNewIntent with LOCK, and saveLoginState clear the marker.
        Prefs.putString("locked", "1");

        // check if the device has a finger reader
        boolean fingerprintSupported;
        // On devices with a fingerprint reader, the fingerprint checkbox replaces remember-me and
        // the remember-me flag is forced off.
        if (!FingerprintKeyStore.isSupportedDevice()) {
            fingerprintSupported = false;
        } else {
            rememberMeCheck.setVisibility(View.GONE);
            fingerprintCheck.setVisibility(View.VISIBLE);
            // remember me is replaced by the finger reader
            if (Prefs.getBoolean("rememberMe")) {
                Prefs.putBoolean("rememberMe", false);
            }
            fingerprintSupported = true;
        }

        // The fingerprint prompt starts on its own only when fingerprint login is enabled and a
        // master password is stored. It gets a null password, unlike the typed-password prompt in
        // attemptLogin, and either early return skips the assignment of instance below.
        if (fingerprintSupported) {
            if (!Prefs.getBoolean("use_fingerprint")) {
                return;
            }
            if (Prefs.getString("master_password").isEmpty()) {
                return;
            }
            biometricFragment = FingerprintFragment.newInstance(null);
            KeystoreCipherHelper.addFingerprintFragment(getSupportFragmentManager(), biometricFragment);
        } else if (Prefs.getBoolean("use_fingerprint")) {
            Prefs.putBoolean("use_fingerprint", false);
        }


        instance = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // only applies to devices that support finger scanner
        if (!savedPassword.isEmpty() && Prefs.getBoolean("use_fingerprint")) {
            // reauthenticate with fingerprint auth
            biometricFragment = FingerprintFragment.newInstance(savedPassword);
            KeystoreCipherHelper.addFingerprintFragment(getSupportFragmentManager(), biometricFragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal pairs with the re-add in onResume, so it happens only in the savedPassword flow;
        // the fragment-manager check skips a detached fragment, since requireFragmentManager
        // throws in that case.
        if (biometricFragment != null && !savedPassword.isEmpty()) {
            FingerprintFragment fragment = biometricFragment;
            if (fragment.getFragmentManager() != null) {
                fragment.requireFragmentManager().beginTransaction().remove(fragment).commit();
            }
            biometricFragment = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reset flow returns the master password, which is logged in as if typed;
        // biometricPending therefore becomes true, and saveLoginState may store the password under
        // the fingerprint key.
        if (resultCode == RESULT_OK && requestCode == 3) {
            if (data != null) {
                String masterPassword = data.getStringExtra("MASTER_PASSWORD");
                passwordField.setText(masterPassword);
                attemptLogin();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The reused screen switches into unlock mode on LOCK and clears the "locked" marker.
        if (intent.getBooleanExtra("LOCK", false)) {
            locked = true;
            if (!Prefs.getString("locked").isEmpty()) {
                Prefs.putString("locked", "");
            }

        }

        if (intent.getBooleanExtra("autofillsave", false)) {
            autofillSave = true;
            // Replacing the intent matters because returnAutofillData reads the autofill bundle
            // and package from getIntent().
            setIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving goes to MainActivity with EXIT set and clear-top, clears the "locked" marker and
        // finishes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("EXIT", true);

        startActivity(intent);

        Prefs.putString("locked", "");
        instance = null;
        finish();
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Stops a pending lockout so its task cannot touch views after destruction.
        if (lockTimer != null) {
            lockTimer.cancel();
        }
        // An unfinished fingerprint re-authentication leaves no stored master password behind.
        if (!savedPassword.isEmpty() && Prefs.getBoolean("use_fingerprint")) {
            Prefs.putString("master_password", "");
        }
        super.onDestroy();
    }

    public void attemptLogin() {
        // Reset errors.
        passwordField.setError(null);
        // Store values at the time of the login attempt.
        String password = passwordField.getText().toString();
        // Empty input and calls during a lockout are ignored without feedback.
        if (password.isEmpty() || !inputEnabled) {
            return;
        }

        try {
            // the password was typed in, so it may have to be stored with the fingerprint key
            biometricPending = true;
            // With the fingerprint option shown and checked, the typed password goes to a new
            // fingerprint prompt and login waits for onBiometricConfirmedOrCancelled; the buttons
            // stay enabled on this path.
            if (fingerprintCheck.getVisibility() == View.VISIBLE
                    && fingerprintCheck.isChecked()) {
                biometricFragment = FingerprintFragment.newInstance(password);
                KeystoreCipherHelper.addFingerprintFragment(getSupportFragmentManager(), biometricFragment);
                return;
            }
            // Buttons stay disabled until a result event arrives: onFaultyPassword re-enables the
            // reset link, and the shake listener or the lockout task re-enables the login button.
            loginButton.setEnabled(false);
            resetLink.setEnabled(false);
            if (locked) {
                // unlock the local session
                AccountManager accountManager = AccountManager.getInstance();
                // Unlocking decrypts the vault blob with its salt through CryptoService and lets
                // AccountManager.UnlockCallback handle the outcome, so AccountManager.login is not
                // called.
                Blob blob = accountManager.vault.blob;
                String salt = accountManager.vault.salt;
                CryptoService.decrypt(password, salt, new AccountManager.UnlockCallback(accountManager, blob, password));
                return;
            }
            AccountManager.getInstance().login(password);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }


    @Override
    public void onBiometricConfirmedOrCancelled(String password) {
        // A non-null password means the prompt succeeded. The flow matches attemptLogin, except
        // that biometricPending is cleared, so saveLoginState does not encrypt this password
        // again.
        if (password != null) {
            loginButton.setEnabled(false);
            resetLink.setEnabled(false);

            try {
                // the password came from the finger reader
                biometricPending = false;

                if (locked) {
                    // unlock the local session
                    AccountManager accountManager = AccountManager.getInstance();
                    Blob blob = accountManager.vault.blob;
                    String salt = accountManager.vault.salt;
                    CryptoService.decrypt(password, salt, new AccountManager.UnlockCallback(accountManager, blob, password));
                    return;
                }
                AccountManager.getInstance().login(password);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
            return;
        }
        // the user canceled the Fingerprint dialog
        loginButton.setEnabled(true);
        resetLink.setEnabled(true);

        // A cancel also drops a pending re-authentication password and the stored master password.
        if (!savedPassword.isEmpty()) {
            savedPassword = "";
            Prefs.putString("master_password", "");
        }
    }

    @Override
    public void onBiometricChanged(String password) {
        // An empty password disables the fingerprint option for this screen, shows an alert,
        // recolours the checkmark and re-enables manual login. A non-empty one starts a new prompt
        // and is kept in savedPassword for the re-authentication flow.
        if (password.isEmpty()) {
            showSecurityAlertForFingerprintChange(findViewById(R.id.login_container));
            fingerprintCheck.setChecked(false);
            fingerprintCheck.setEnabled(false);
            fingerprintCheck.setCheckMarkTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.initials_background_color)));
            loginButton.setEnabled(true);
            resetLink.setEnabled(true);
        } else {
            biometricFragment = FingerprintFragment.newInstance(password);
            KeystoreCipherHelper.addFingerprintFragment(getSupportFragmentManager(), biometricFragment);
            savedPassword = password;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Subscribe
    public void onFaultyPassword(FaultyPasswordEvent e) {
        // The shake's end runs the counting and lockout in createAnimationListener, so the field
        // is cleared only after the animation finishes.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
        anim.setAnimationListener(animationListener);
        passwordField.startAnimation(anim);
        resetLink.setEnabled(true);

        final ErrorReport errorReport = new ErrorReport("error-sign-in",
                "WRONGMP",
                ErrorReport.Category.USER,
                "Incorrect master password.");

        Analytics.reportError(Analytics.Status.FAILED, errorReport);
    }


    @Subscribe
    public void onCorrectPassword(BusEvents.CorrectPasswordEvent ev) {
        // In unlock mode, the success path finishes here. For a fresh login, the outer layout is
        // only hidden, and navigation waits for the SessionEvent in onEntryServiceOpened.
        if (locked) {
            saveLoginState(ev.password);

            if (autofillSave) {
                returnAutofillData();
            }

            PromotionHelper.getInstance();
            if (PromotionHelper.shouldShowPromotion()) {
                startActivity(new Intent(this, HomeActivity.class));
            }

            finish();

        } else {
            findViewById(R.id.main_outter_layout).setVisibility(View.INVISIBLE);
        }

        // Ends the re-authentication flow, so onResume and onDestroy no longer act on it.
        if (!savedPassword.isEmpty()) {
            savedPassword = "";
        }

        Analytics.trackStatus(Analytics.Status.COMPLETED);
    }

    private void returnAutofillData() {
        // Forwards the current intent's "autofilldata" bundle and "package" to EntryDetailActivity
        // in autofill mode.
        Bundle bundle = getIntent().getBundleExtra("autofilldata");
        Intent intent = new Intent(this, EntryDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("autofill", true);
        String packageName = getIntent().getStringExtra("package");

        intent.putExtra("package", packageName);
        intent.putExtra("autofilldata", bundle);
        startActivity(intent);
    }


    @Subscribe
    public void onDecryptFailure(BusEvents.DecryptFailureEvent ev) {
        // Only the "FAIL_DECRIPT" reason, compared case-insensitively, is handled; it resets
        // AccountManager as loadContentViews does and closes the screen.
        if (!ev.reason.isEmpty() && ev.reason.equalsIgnoreCase("FAIL_DECRIPT")) {
            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();

            //resetting login backstack
            AccountManager accountManager = AccountManager.getInstance();
            accountManager.vault = new VaultSync();
            accountManager.session = null;
            BiometricHelper steps = accountManager.biometricHelper;
            steps.flags[0] = false;
            steps.flags[1] = false;
            steps.flags[2] = false;
            steps.authenticatorTypes = 3;
            finish();
        }
    }


    @Subscribe
    public void onEntryServiceOpened(SessionEvent ev) {
        // Runs only for a fresh login and saves the password still in the field; unlock mode is
        // handled in onCorrectPassword.
        if (!locked) {
            saveLoginState(passwordField.getText().toString());

            if (autofillSave) {
                returnAutofillData();
                finish();
                return;
            }

            // Shrinks the logo from full size to nothing around its centre over 600 ms; fillAfter
            // keeps it hidden until the next screen opens.
            Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            anim.setDuration(600);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loginContainer.setVisibility(View.INVISIBLE);
                    PromotionHelper.getInstance();
                    if (PromotionHelper.shouldShowPromotion()) {
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        intent.putExtra("start home", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The next screen scales up from the container's centre, starting at zero
                        // size; a 1080×1800 container gives cx 540 and cy 900.
                        int cx = (loginContainer.getWidth() / 2);
                        int cy = (loginContainer.getHeight() / 2);
                        ContextCompat.startActivity(LoginActivity.this, intent, ActivityOptionsCompat.makeScaleUpAnimation(loginContainer, cx, cy, 0, 0).toBundle());
                        LoginActivity.this.finish();
                    } else {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        int cx = (loginContainer.getWidth()) / 2;
                        int cy = (loginContainer.getHeight()) / 2;
                        ContextCompat.startActivity(LoginActivity.this, intent, ActivityOptionsCompat.makeScaleUpAnimation(loginContainer, cx, cy, 0, 0).toBundle());
                        LoginActivity.this.finish();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            logoView.startAnimation(anim);
        }
    }

    /**
     * Persists the login choice for whichever option is shown. Remember-me stores the password
     * encrypted by FingerprintKeyStore or clears it; the fingerprint option stores its flag and,
     * for a typed password, tries to save it under the fingerprint key.
     */
    private void saveLoginState(String password) {
        if (rememberMeCheck.getVisibility() == View.VISIBLE) {
            Prefs.putBoolean("rememberMe", rememberMeCheck.isChecked());
            if (!rememberMeCheck.isChecked()) {
                Prefs.putString("master_password", "");
            } else {
                Prefs.putString("master_password", FingerprintKeyStore.encrypt(password));
            }
        } else if (fingerprintCheck.getVisibility() == View.VISIBLE) {
            Prefs.putBoolean("use_fingerprint", fingerprintCheck.isChecked());
            if (!fingerprintCheck.isChecked()) {
                Prefs.putString("master_password", "");
            }
            if (biometricPending) {
                // store the typed password with the fingerprint-protected key
                Cipher cipher = KeystoreCipherHelper.createGcmCipher(password);
                // When no cipher can be built or storing fails, a new fingerprint key is created
                // and the password is not stored in this call.
                if (cipher == null) {
                    // no usable key, create a new one
                    FingerprintKeyStore.createFingerprintKey();
                } else if (!KeystoreCipherHelper.encryptAndStorePassword(cipher, password)) {
                    // fingerprint encryption failed with this cipher, create a new key
                    FingerprintKeyStore.createFingerprintKey();
                }
            }
        }
        // Success clears the "locked" marker set in loadContentViews.
        if (!Prefs.getString("locked").isEmpty()) {
            Prefs.putString("locked", "");
        }
    }

    public void showPassword(View view) {
        // VISIBLE_PASSWORD is 0x90 and PASSWORD is 0x80, so masking with 0x90 yields 0x90 only for
        // the visible variant and 0x80 for the hidden one.
        int inputType = passwordField.getInputType();
        if ((inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showPasswordIcon.setImageResource(R.drawable.ic_visibility_white_24dp);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            showPasswordIcon.setImageResource(R.drawable.ic_visibility_off_white_24dp);
        }

        // Moves the cursor back to the end after the input type change; skipped when the field is
        // empty.
        if (passwordField.length() > 0) {
            passwordField.setSelection(passwordField.getText().length());
        }
    }

    @Override
    protected String getUpstreamViewName() {
        return "Login View";
    }

    Animation.AnimationListener createAnimationListener() {

        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Trace: lockoutDelay goes 0→1→2→3 on the first three wrong passwords, each with
                // an error and the login button re-enabled. On the fourth, 3 resets to 0, the
                // message shows (0 + 1000) / 1000 = 1, and the timer waits 1000 ms. The fifth
                // shows 2 and waits 2000 ms, and each later failure adds another second.
                passwordField.setText("");
                if (lockoutDelay < maxAttempts) {
                    lockoutDelay += 1;
                    passwordField.setError(getResources().getString(R.string.prompt_password_wrong));
                    loginButton.setEnabled(true);
                } else {
                    if (lockoutDelay == maxAttempts) {
                        lockoutDelay = 0;
                    }
                    // show lock info
                    passwordField.setError(getResources().getString(R.string.prompt_password_blocked,
                            String.valueOf((lockoutDelay + 1000) / 1000)));
                    passwordField.setEnabled(false);
                    // start lock timeout
                    lockTimer = new Timer();
                    lockTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the timer's background thread, so view changes
                            // are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    inputEnabled = true;
                                    loginButton.setEnabled(true);
                                    passwordField.setEnabled(true);
                                    if (lockTimer != null) {
                                        lockTimer.cancel();
                                        lockTimer = null;
                                    }
                                }
                            });
                        }
                    };
                    lockoutDelay += 1000;
                    lockTimer.schedule(lockTask, lockoutDelay);
                    inputEnabled = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

    }

}
