/*
 * Hosts the main screen once the vault is open. It builds a three-tab pager, a navigation drawer
 * and a license header whose branding follows the best purchase ticket. The "isloaded" intent
 * extra picks the start mode. When loaded, it syncs and checks the EULA at once. When not loaded,
 * it blocks touch, shows a spinner, resets AccountManager state and unlocks with the passed master
 * password; onSyncCompleted then reveals the UI. Event-bus handlers react to sync, decrypt and
 * license events. A fingerprint fragment is added when a master password is held and the
 * use_fingerprint pref is set, and it is removed again in onPause.
 */
package app.core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telteno.key.internal.http.EulaVersion;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.pojo.ServiceProvider;
import com.telteno.key.internal.pojo.Ticket;
import com.telteno.key.internal.pojo.VoucherDescriptor;
import com.telteno.key.mainscreens.ActivityMain;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main activity that also receives FingerprintFragment callbacks. Its methods share the pager,
 * drawer, isLoaded, licenseRequired and masterPassword fields.
 */
public class MainActivity extends BaseActivity implements FingerprintFragment.Listener {
    /**
     * Static so that showTicketsTab and TabPagerAdapter can reach it without an instance; it holds
     * the pager of the activity that ran loadContentViews most recently.
     */
    private static ViewPager viewPager;
    /**
     * These four keys are passed to CharCipher.decrypt by decodeText in the order C, A, B, D.
     */
    private static char cipherKeyD = '\u2e1a';
    private static char cipherKeyA = '\u5b47';
    private static char cipherKeyB = '\u2920';
    private static char cipherKeyC = '\u11de';
    /**
     * Returned by getUpstreamViewName.
     */
    private static String viewName = "Main view";
    /**
     * Set at the end of loadContentViews on the non-exit path and cleared first thing in
     * onDestroy, so it is null while no main activity is alive.
     */
    public static MainActivity current = null;
    private ActionBarDrawerToggle drawerToggle;
    private RelativeLayout contentLayout;
    private SlidingTabStrip tabStrip;
    private ProgressBar progressBar;
    /**
     * False only when launched with isloaded=false, meaning the vault must be unlocked here.
     * onSyncCompleted flips it to true, and onPause finishes the activity while it is still false.
     */
    private boolean isLoaded = true;
    /**
     * The first resume or sync with entries only sets this and probes the help_us pref; later ones
     * may show the advanced-import snackbar.
     */
    private boolean helpUsShown = false;
    private FingerprintFragment unlockFragment;
    /**
     * Empty unless a CorrectPasswordEvent arrived with fingerprint enabled.
     * onBiometricConfirmedOrCancelled clears it again. While non-empty, onResume re-adds the
     * fingerprint fragment and onDestroy blanks the stored master_password pref.
     */
    private String masterPassword = "";
    /**
     * Set to true by checkTicket for any product other than key.license; while true,
     * updateLicenseView(true) skips further license checks.
     */
    boolean licenseRequired = false;
    DrawerLayout drawerLayout;
    /**
     * Kept so that showTermsDialog does not stack a second dialog while one is already showing.
     */
    AlertDialog termsDialog;
    TabPagerAdapter pagerAdapter;

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }

    /**
     * Runs the whole screen setup. Control stops at the EXIT check; otherwise it splits on
     * isLoaded near the end.
     */
    @Override
    protected void loadContentViews() {
        PromotionHelper.getInstance();
        // The stored "device time" only moves forward: it is overwritten only when the current
        // time is at or past the stored value.
        if (PromotionHelper.getCurrentTime().longValue() >= PromotionHelper.getDeviceTime().longValue()) {
            Prefs.putLong("device time", PromotionHelper.getCurrentTime().longValue());
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        findViewById(R.id.partnerOffersBanner).setVisibility(View.GONE);

        Intent intent = getIntent();
        AccountManager accounts = AccountManager.getInstance();

        // An EXIT launch finishes straight away, skipping all setup, so drawer, pager adapter and
        // current stay unset.
        if(intent.getBooleanExtra("EXIT",false)) {
            finish();
        } else{
            // A launch without the extra counts as loaded.
            isLoaded = intent.getBooleanExtra("isloaded",true);
            progressBar = findViewById(R.id.syncProgressBar);
            viewPager = findViewById(R.id.mainTabPager);
            // With a limit of three on each side, all three tabs' fragments stay alive while
            // swiping.
            viewPager.setOffscreenPageLimit(3);

            // The unloaded path opens its own vault below
            if(accounts.vault == null && isLoaded) {
                // finish() does not return from this method, so the remaining setup still runs;
                // startActivity here is the overridden, delayed one, which tolerates a null
                // drawer.
                startActivity(new Intent(this, ActivityMain.class));
                finish();

            }

            // Tab order is fixed at overview 0, entry list 1, tickets 2. updateTicketTab relies on
            // index 1, removeTicketsTab on index 2, and showTicketsTab and the LIST intent select
            // index 1.
            pagerAdapter = new TabPagerAdapter(this);
            pagerAdapter.tabs.add(new TabPagerAdapter.TabInfo(OverviewFragment.class, getResources().getString(R.string.tab_overview)));
            pagerAdapter.notifyDataSetChanged();
            // The title carries the entry count, e.g. the tab_card_list text followed by " (5)"
            // when there are five entries; updateTicketTab rewrites it later.
            pagerAdapter.tabs.add(new TabPagerAdapter.TabInfo(EntryListFragment.class, new StringBuilder().append(getResources().getString(R.string.tab_card_list)).append(" (").append(AccountManager.getInstance().getEntryCount()).append(")").toString()));
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter.tabs.add(new TabPagerAdapter.TabInfo(TicketsFragment.class, getResources().getString(R.string.tab_tickets)));
            pagerAdapter.notifyDataSetChanged();
            tabStrip = findViewById(R.id.tabstrip);
            tabStrip.setTabTextSize((int)getResources().getDimension(R.dimen.tab_text_size));
            tabStrip.setSelectedIndicatorColors(ContextCompat.getColor(this,R.color.tab_Color_white));
            tabStrip.setDistributeEvenly(true);
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            // Tab clicks need no handling beyond the strip's own page switching.
            tabStrip.setTabClickListener(new TabClickListener() {
                public final void onTabClick(int position) {
                }
            });

            // A main_screen pref of 1 opens on the list tab; any other value opens on the
            // overview.
            if (Prefs.getInt("main_screen") == 1) viewPager.setCurrentItem(1);
            else viewPager.setCurrentItem(0);

            contentLayout = findViewById(R.id.mainlayout) ;
            drawerLayout = findViewById(R.id.drawer_layout);
            // A plain toggle with no overrides; it is synced in onPostCreate and fed configuration
            // changes and home clicks.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            };
            drawerLayout.addDrawerListener(drawerToggle);
            drawerLayout.findViewById(R.id.nav_redeem_voucher).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    startActivity(new Intent(MainActivity.this, RedeemVoucherActivity.class));
                }
            });

            drawerLayout.findViewById(R.id.nav_renew_licence).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
                }
            });

            drawerLayout.findViewById(R.id.menuhelptwitter).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                }
            });
            drawerLayout.findViewById(R.id.menuhelpkb).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                }
            });
            drawerLayout.findViewById(R.id.menuhelpemail).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                }
            });

            drawerLayout.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, GeneralHelpActivity.class));
                    drawerLayout.closeDrawers();
                }
            });

            drawerLayout.findViewById(R.id.nav_settings).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    drawerLayout.closeDrawers();
                }
            });

            drawerLayout.findViewById(R.id.licenseView).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    // Opens the upgrade screen only when there are no tickets; with a purchase,
                    // the tap just closes the drawer.
                    if (PurchaseStore.getTickets().isEmpty()) {
                        startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
                    }
                }
            });

            drawerLayout.findViewById(R.id.nav_pimylife).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                }
            });

            if ("True".equalsIgnoreCase("false")) {
                drawerLayout.findViewById(R.id.menuhelptwitter).setVisibility(View.GONE);
            }

            // The unloaded path defers this until onSyncCompleted, after the vault is unlocked.
            if (isLoaded){
                updateLicenseView(false);
            }

            // Tablets take the drawer width from the drawerWidth dimension; onConfigurationChanged
            // applies it again.
            if(getResources().getBoolean(R.bool.is_tablet)) {
                adjustDrawerWidth(findViewById(R.id.navigation));
            }

            // Unloaded start: the pager stays hidden and the window ignores touches until
            // onSyncCompleted restores both.
            if (!isLoaded){
                progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                progressBar.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);

                if (!isLoaded) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                // Resets AccountManager to a fresh VaultSync with no session, all three biometric
                // flags false and authenticatorTypes 3. Any exception is reported rather than
                // rethrown, so the unlock below is still scheduled.
                try {
                    AccountManager accountManager = AccountManager.getInstance();
                    accountManager.vault = new VaultSync();
                    accountManager.session = null;
                    BiometricHelper biometricHelper = accountManager.biometricHelper;
                    biometricHelper.flags[0] = false;
                    biometricHelper.flags[1] = false;
                    biometricHelper.flags[2] = false;
                    biometricHelper.authenticatorTypes = 3;
                }catch (Exception e){
                    CrashReporter.report(e);
                }

                final String password = intent.getStringExtra("masterpassword");
                // The unlock runs 300 ms later on the main looper with the password from the
                // intent extra (null if absent).
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        AccountManager.getInstance().unlock(password);
                    }
                }, 300L);
            }else{
                // The loaded path syncs at once and forces the EULA check past its daily limit.
                new VaultSyncMainActivity(this).execute();
                maybeShowEula(true);
            }

            // Published only after setup, so code reading current never sees a half-built screen.
            current = this;
        }
    }

    /**
     * Rewrites the tab strip's second child, the entry-list title, with the current entry count.
     * notifyDataSetChanged then makes the pager re-evaluate its pages, because getItemPosition
     * returns POSITION_NONE.
     */
    private void updateTicketTab() {
        int count = AccountManager.getInstance().getEntryCount();
        ((TextView) tabStrip.tabContainer.getChildAt(1)).setText(new StringBuilder().append(getResources().getString(R.string.tab_card_list)).append(" (").append(count).append(")").toString());
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Every launch from this class passes through here: the drawer is closed and the real start is
     * deferred 200 ms on the calling thread's looper. drawerLayout can be null when the
     * missing-vault redirect fires before the drawer is built.
     */
    @Override
    public void startActivity(final Intent intent) {
        // Also reached before the drawer is set up (no vault: back to the splash)
        if (drawerLayout != null) drawerLayout.closeDrawers();
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                MainActivity.super.startActivity(intent);
            }
        }, 200L);
    }

    /**
     * The yellow action opens UpgradeActivity through the delayed startActivity. The text allows
     * six lines, and the 8000 ms duration overrides LENGTH_LONG.
     */
    private void showMessageSnackbar(String text) {
        BaseTransientBottomBar snackbar =
                Snackbar.make(findViewById(R.id.coordinatorLayout), text, BaseTransientBottomBar.LENGTH_LONG)
                .setActionTextColor(ContextCompat.getColor(this, R.color.ui_yellow))
                .setAction(R.string.subs_upgrade_now, new View.OnClickListener() {
                    public final void onClick(View v) {
                        MainActivity.this.startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
                    }
                });
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(6);
        textView.setTextColor(ContextCompat.getColor(this,R.color.black));
        snackbar.setDuration(8000);
        ((Snackbar) snackbar).show();
    }

    /**
     * Warns when a ticket is near expiry, then records the license status. At 30 days or fewer
     * (e.g. 12), the snackbar shows 12 and its action reports 12, unless
     * PromotionHelper.isNotSafeProvider() is true.
     */
    private void checkTicket(Ticket ticket) {

        final int daysLeft = ticket.getDaysLeft();
        if (daysLeft <= 30) {
            PromotionHelper.getInstance();
            if (!PromotionHelper.isNotSafeProvider()) {
                String message = String.format(getString(R.string.subs_expires_day), daysLeft);
                String action = getString(R.string.report_issue);
                BaseTransientBottomBar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), message, BaseTransientBottomBar.LENGTH_LONG)
                                .setActionTextColor(ContextCompat.getColor(this,R.color.ui_yellow))
                                .setAction(action.toUpperCase(), new View.OnClickListener() {
                                    public final void onClick(View v) {
                                        sendReportIssueInfo(daysLeft);
                                    }
                                });

                TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setMaxLines(6);
                textView.setTextColor(ContextCompat.getColor(this, R.color.black));
                snackbar.setDuration(8000);
                ((Snackbar) snackbar).show();
            }
        }

        // A key.license ticket is validated asynchronously, and its callback clears
        // licenseRequired before sending the status. Any other product marks licenseRequired and
        // sends the status straight away.
        if (ticket.getProduct().equalsIgnoreCase("key.license")) {
            AccountManager account = AccountManager.getInstance();
            Status status = new Status(){
                @Override
                void onStatus(Status status) {
                    licenseRequired = false;
                    sendLicenseStatus();
                }
            };
            account.validateLicense(ticket, status);
        } else {
            licenseRequired = true;
            sendLicenseStatus();
        }
    }

    /**
     * Does its work only once loaded; an unloaded activity gets the same steps in onSyncCompleted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isLoaded) {
            AccountManager accountManager = AccountManager.getInstance();
            // With no entries, the educational hint shows for 6 s. Otherwise the first pass only
            // marks helpUsShown and reads help_us; a ClassCastException means the pref was stored
            // as another type, so it is replaced with an empty string.
            if (accountManager.getEntryCount() == 0) {
                showSnackbar(findViewById(R.id.coordinatorLayout), getString(R.string.toast_import_educational), 6000);
            } else {
                if (!helpUsShown) {
                    helpUsShown = true;
                    try {
                        Prefs.getString("help_us");
                    } catch (ClassCastException ex) {
                        Prefs.remove("help_us");
                        Prefs.putString("help_us", "");
                    }
                } else if (!accountManager.advancedToastShown) {
                    showMessageSnackbar(getString(R.string.toast_import_advanced));
                }
            }
            // The tab title and license view refresh before accounts refresh, and the EULA check
            // here respects its daily limit.
            updateTicketTab();
            updateLicenseView(true);
            accountManager.refresh();
            maybeShowEula(false);
            // The fingerprint fragment is added again because onPause removes it.
            if (!masterPassword.isEmpty()) {
                if (Prefs.getBoolean("use_fingerprint")) {
                    unlockFragment = FingerprintFragment.newInstance(masterPassword);
                    KeystoreCipherHelper.addFingerprintFragment(getSupportFragmentManager(), unlockFragment);
                }
            }
        }
    }

    /**
     * The pref holds the last check time in milliseconds as a string. Unforced, a check stored at
     * time T runs again only at T + 86400000 ms (24 hours) or later; an empty pref always runs.
     */
    private void maybeShowEula(boolean force) {
        String time = Prefs.getString("alert_eula_update");
        // Checked at most once a day unless forced
        if (force || time.isEmpty() || System.currentTimeMillis() - Long.valueOf(time) >= 86400000L) {
            // Also starts TwitterSearcher's fetch while the menuhelptwitter entry is not GONE.
            if (contentLayout.findViewById(R.id.menuhelptwitter).getVisibility() != View.GONE) TwitterSearcher.startFetch(false);
            // Runs asynchronously: a successful response with a body opens the terms dialog with
            // the server's version, and failures are ignored.
            HttpClient.getEulaService().getEulaVersion().enqueue(new Callback<EulaVersion>() {
                @Override
                public final void onResponse(Call<EulaVersion> call, Response<EulaVersion> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        showTermsDialog(response.body().getVersion());
                    }
                }

                @Override
                public final void onFailure(Call<EulaVersion> call, Throwable t) {
                }
            });
            // The timestamp is written right after enqueueing, before any response, so a failed
            // fetch still waits a full day unless forced.
            Prefs.putString("alert_eula_update", String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Reports the license type and data from the best ticket. key.license gives "avenue" with
     * DeviceCheck data. key.voucher gives "voucher" with the voucher id's first dash segment when
     * there are at least two segments: "AB-12" yields "AB", while "AB" alone yields "". Other
     * products give a decoded type with "android". No ticket gives "free" and "".
     */
    static void sendLicenseStatus() {
        String licenseType = "free";
        String licenseData = "";
        boolean hasPurchase = !PurchaseStore.getTickets().isEmpty();

        if (hasPurchase) {
            Ticket ticket = PurchaseStore.getBestTicket();
            String product = ticket.getProduct();
            if (product.equalsIgnoreCase("key.license")) {
                licenseType = "avenue";
                licenseData = DeviceCheck.getLicenseData();
            } else if (product.equalsIgnoreCase("key.voucher")) {
                licenseType = "voucher";
                String[] voucherParts = ticket.getVoucherId().split("-");
                if (voucherParts.length >= 2) {
                    licenseData = voucherParts[0];
                }
            } else {
                licenseType = decodeText(new char[]{}).intern();
                licenseData = "android";
            }
        }
        // A JSONException from building the payload is swallowed, so no event is sent in that
        // case.
        try {
            Analytics.track("license_status", new JSONObject().put("license_type", licenseType).put("license_data", licenseData), null, true);
        } catch (JSONException ignore) {
        }
    }

    /**
     * The stored master_password pref is blanked only when a password was held here and
     * fingerprint is enabled.
     */
    @Override
    public void onDestroy() {
        current = null;
        super.onDestroy();
        if (!masterPassword.isEmpty()) if (Prefs.getBoolean("use_fingerprint")) {
            Prefs.putString("master_password", "");
        }
    }

    /**
     * Brands the drawer header from the best ticket. No ticket shows the demo look. A non-license
     * ticket shows voucher branding from VoucherParser. A key.license ticket shows provider
     * branding from ReferralStore, using a default ServiceProvider when none is found.
     * checkLicense is false from setup and onLicenseUpdated, so those calls only repaint.
     */
    public final void updateLicenseView(boolean checkLicense) {
        TextView editionLabel = contentLayout.findViewById(R.id.editionLabel);
        TextView daysLabel = contentLayout.findViewById(R.id.daysLabel);
        ImageView logoView = contentLayout.findViewById(R.id.logo);
        View header = contentLayout.findViewById(R.id.header);
        View logoFrame = contentLayout.findViewById(R.id.view_badge);
        View partnerEntry = contentLayout.findViewById(R.id.nav_pimylife);
        boolean hasPurchase = !PurchaseStore.getTickets().isEmpty();
        if (hasPurchase) {
            Ticket ticket = PurchaseStore.getBestTicket();
            String bestVoucherId = ticket.getVoucherId();
            if (!ticket.getProduct().equalsIgnoreCase("key.license")) {
                VoucherDescriptor descriptor = new VoucherParser().parse(bestVoucherId);
                int logo = descriptor.getLogo();
                // The default partner logo gets a transparent frame and a tint; every other logo
                // gets a white frame.
                if (logo == R.drawable.partner_logo_default) {
                    logoFrame.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
                    logoView.setColorFilter(Color.parseColor(""), PorterDuff.Mode.SRC_ATOP);
                } else {
                    logoFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_Color_white));
                }
                logoView.setImageDrawable(ContextCompat.getDrawable(this, logo));
                logoView.setContentDescription(descriptor.getPrefix());
                editionLabel.setText("KEY PREMIUM");
                daysLabel.setVisibility(View.GONE);
                partnerEntry.setVisibility(View.VISIBLE);

                // A voucher colour replaces the layout background and hides the header; without
                // one, the header stays visible.
                if (!descriptor.getColor().isEmpty()) {
                    contentLayout.setBackgroundColor(Color.parseColor(descriptor.getColor()));
                    header.setVisibility(View.GONE);
                } else header.setVisibility(View.VISIBLE);
            } else {
                header.setVisibility(View.GONE);
                ServiceProvider provider = ReferralStore.getInstance().find(bestVoucherId);
                if (provider == null) provider = new ServiceProvider();
                // The menuhelptwitter entry is hidden for any provider whose name is not "retail",
                // compared case-insensitively. That also suppresses the badge update below and the
                // fetch in maybeShowEula.
                if (!provider.getProviderName().equalsIgnoreCase("retail")) {
                    contentLayout.findViewById(R.id.menuhelptwitter).setVisibility(View.GONE);
                }
                logoView.setImageDrawable(ContextCompat.getDrawable(this, provider.getProviderIcon()));
                logoView.clearColorFilter();
                contentLayout.setBackgroundColor(Color.parseColor(provider.getProviderColor()));
                logoFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_Color_white));
                partnerEntry.setVisibility(View.INVISIBLE);
            }
            // Validation is skipped once licenseRequired is set. A subscription length of "-1" is
            // validated directly; any other value goes through checkTicket, which may also show
            // the expiry warning.
            if (!licenseRequired && checkLicense) {
                if (ticket.getSubscriptionLength().equalsIgnoreCase("-1")) {
                    AccountManager.getInstance().validateLicense(ticket, new Status(){
                        @Override
                        void onStatus(Status status) {
                            licenseRequired = false;
                            sendLicenseStatus();
                        }
                    });
                } else {
                    checkTicket(ticket);
                }
            }
        } else {
            header.setVisibility(View.VISIBLE);
            logoView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_upgrade_demo_logo));
            editionLabel.setText(getResources().getString(R.string.activationPurchase));
            daysLabel.setText(getResources().getString(R.string.activation_demo_version_description));
            logoFrame.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            partnerEntry.setVisibility(View.VISIBLE);
        }
        if (contentLayout.findViewById(R.id.menuhelptwitter).getVisibility() != View.GONE) {
            // The badge shows TweetCounter.count and is hidden at zero.
            if (TweetCounter.count == 0) {
                contentLayout.findViewById(R.id.menuhelptwitterNew).setVisibility(View.GONE);
            } else {
                ((TextView) contentLayout.findViewById(R.id.newTweetCount)).setText(String.valueOf(TweetCounter.count));
                contentLayout.findViewById(R.id.menuhelptwitterNew).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each panel starts EntryDetailActivity with CardType 1 (debit panel) or 2 (credit panel) and
     * request code 2000. It starts through the given fragment, so the result returns to that
     * fragment.
     */
    public final void showCardTypeDialog(final Fragment fragment) {
        final Dialog dialog = new Dialog(this);
        final MainActivity activity = this;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bankcard_type);
        ((RelativeLayout) dialog.findViewById(R.id.debitcard_panel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(activity, EntryDetailActivity.class);
                intent.putExtra("CardType", 1);
                fragment.startActivityForResult(intent, 2000);
                dialog.dismiss();
            }
        });
        ((RelativeLayout) dialog.findViewById(R.id.creditcard_panel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(activity, EntryDetailActivity.class);
                intent.putExtra("CardType", 2);
                fragment.startActivityForResult(intent, 2000);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * EXIT leaves a pinned or lock-task mode before finishing. From API 23 this is read via
     * getLockTaskModeState, on API 21–22 via isInLockTaskMode, and lower versions skip it. LIST
     * selects pager index 1. Both extras may apply to one intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent.getBooleanExtra("EXIT",false))
        {
            boolean taskMode = false;
            ActivityManager activityManager = (ActivityManager)
                    getSystemService(ACTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                    taskMode = true;
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                taskMode = activityManager.isInLockTaskMode();
            }
            if(taskMode){
                stopLockTask();
            }
            finish();
        }

        if(intent.getBooleanExtra("LIST", false)){
            viewPager.setCurrentItem(1);
        }
        super.onNewIntent(intent);
    }

    /**
     * Prompts for the master password and retries decryptBlob with the event's blob and info,
     * showing a progress dialog until a later event dismisses it. The WRONGMP error is tracked
     * each time the prompt opens.
     */
    @Subscribe
    public void onUnableToDecryptBlob(final BusEvents.NetworkEvent event) {
        dismissProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.dialog_sync_devices, findViewById(R.id.dialog_layout), false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final EditText passwordInput = view.findViewById(R.id.sync_devices_text_master_password);
        final MainActivity self = this;
        view.findViewById(R.id.sync_devices_button_ok).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                String password = passwordInput.getText().toString();
                AccountManager.getInstance().decryptBlob(password, event.blob, event.blobInfo, true);
                dialog.dismiss();
                self.showProgressDialog(0, self.getString(R.string.sync_dialog_message));
            }
        });
        dialog.show();
        ErrorReport error = new ErrorReport("error-sync-devices", "WRONGMP", ErrorReport.Category.USER, "Incorrect master password.");
        Analytics.track("sync-devices", null, error, false);
    }

    /**
     * Ignored unless fingerprint is enabled. Otherwise it adds the fingerprint fragment and keeps
     * the password for onResume and onDestroy.
     */
    @Subscribe
    public void onCorrectPassword(BusEvents.CorrectPasswordEvent event) {
        if (!Prefs.getBoolean("use_fingerprint")) return;
        unlockFragment = FingerprintFragment.newInstance(event.password);
        KeystoreCipherHelper.addFingerprintFragment(getSupportFragmentManager(), unlockFragment);
        this.masterPassword = event.password;
    }

    @Subscribe
    public void onOpenFeatureScreen(JsBridge.FeatureEvent event){
        // Goes through the delayed startActivity, while finish() runs at once.
        startActivity(new Intent(this,LoginActivity.class));
        finish();
    }

    /**
     * Dropping the password stops later resumes from adding the fingerprint fragment again.
     */
    @Override
    public void onBiometricConfirmedOrCancelled(String password) {
        if (!this.masterPassword.isEmpty()) {
            this.masterPassword = "";
        }
    }

    @Override
    public void onBiometricChanged(String password) {
        showSecurityAlertForFingerprintChange(findViewById(R.id.interception_warning_button));
    }

    @Subscribe
    public void onDecryptFailure(BusEvents.DecryptFailureEvent event) {
        // Only the "FAIL_DECRIPT" reason, compared case-insensitively, is handled; other reasons
        // do nothing.
        if(!event.reason.isEmpty() && event.reason.equalsIgnoreCase("FAIL_DECRIPT")) {
            progressBar.setVisibility(View.GONE);
            String text = getString(R.string.something_went_wrong);
            BaseTransientBottomBar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), text, BaseTransientBottomBar.LENGTH_LONG);
            TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(this, R.color.red));
            textView.setMaxLines(6);
            snackbar.setDuration(4000);
            ((Snackbar) snackbar).show();
            // When the red 4 s snackbar is dismissed, the user is sent to LoginActivity and this
            // activity ends.
            BaseTransientBottomBar.BaseCallback<BaseTransientBottomBar> callback = new BaseTransientBottomBar.BaseCallback<BaseTransientBottomBar>() {
                @Override
                public void onDismissed(BaseTransientBottomBar transientbottombar, int dismissEvent) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    MainActivity.this.finish();
                }
            };

            snackbar.addCallback(callback);
        }
    }

    /**
     * The fingerprint fragment is removed only while still attached to a fragment manager. An
     * activity that is not yet loaded finishes on pause, so leaving during the unlock ends it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (unlockFragment != null) {
            FingerprintFragment fragment = unlockFragment;
            if (fragment.getFragmentManager() != null) {
                fragment.requireFragmentManager().beginTransaction().remove(fragment).commit();
            }
            unlockFragment = null;
        }
        if(!isLoaded) {
            finish();
        }
    }

    /**
     * The first completion in unloaded mode reveals the pager, restores touch and repeats the
     * loaded-path steps: entry hints, refresh, a background sync and a forced EULA check. It then
     * opens onboarding when PromotionHelper allows. Later completions only repaint the license
     * view and the list tab title.
     */
    @Subscribe
    public void onSyncCompleted(SessionEvent event) {
        dismissProgressDialog();
        if (!isLoaded) {
            viewPager.setVisibility(View.VISIBLE);
            isLoaded = true;
            updateLicenseView(true);
            updateTicketTab();
            progressBar.setVisibility(View.GONE);
            if (!isLoaded) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            AccountManager accountManager = AccountManager.getInstance();
            if (accountManager.getEntryCount() == 0) {
                showSnackbar(findViewById(R.id.coordinatorLayout), getString(R.string.toast_import_educational), 6000);
            } else if (!helpUsShown) {
                helpUsShown = true;
                try {
                    Prefs.getString("help_us");
                } catch (ClassCastException ex) {
                    Prefs.remove("help_us");
                    Prefs.putString("help_us", "");
                }
            } else if (!accountManager.advancedToastShown) {
                showMessageSnackbar(getString(R.string.toast_import_advanced));
            }
            accountManager.refresh();
            new VaultSyncMainActivity(this).execute();
            maybeShowEula(true);
            PromotionHelper.getInstance();
            if (PromotionHelper.shouldShowPromotion()) {
                Intent onboarding = new Intent(MainActivity.this, OnboardingActivity.class);
                MainActivity.this.startActivity(onboarding);
            }
        } else {
            updateLicenseView(true);
            updateTicketTab();
        }
    }

    /**
     * A null result repaints the license view without validating again.
     */
    @Subscribe
    public void onLicenseUpdated(BusEvents.ResultEvent event) {
        if (event.result == null) {
            updateLicenseView(false);
        }
    }

    @Subscribe
    public void onSyncError(BusEvents.SyncEvent event) {
        // Both "syncnoerror" and "syncupdateerror" rebuild the tickets tab's view, and only the
        // latter shows toast_update for 3 s. Any other action is ignored.
        if (event.action.equalsIgnoreCase("syncnoerror")) {
            pagerAdapter.removeTicketsTab();
            return;
        }
        if (event.action.equalsIgnoreCase("syncupdateerror")) {
            pagerAdapter.removeTicketsTab();
            showSnackbar(findViewById(R.id.coordinatorLayout), getString(R.string.toast_update), 3000);
        }
    }

    @Override
    protected String getUpstreamViewName() {
        return viewName;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is null on the EXIT path, where the drawer was never built.
        if (drawerLayout != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
        adjustDrawerWidth(findViewById(R.id.navigation));
    }

    /**
     * Sets the drawer width from the drawerWidth dimension and requests a new layout.
     */
    private void adjustDrawerWidth(View drawerView) {
        if ((drawerView.getLayoutParams() instanceof ViewGroup.LayoutParams)) {
            drawerView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.drawerWidth);
            drawerView.requestLayout();
        }
    }

    /**
     * Only the home button, and only while the drawer indicator is enabled, is handled; everything
     * else returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle == null) {
            return false;
        }
        ActionBarDrawerToggle drawerToggle = this.drawerToggle;
        if (item == null) {
            return false;
        }
        if (item.getItemId() == android.R.id.home && drawerToggle.isDrawerIndicatorEnabled()) {
            drawerToggle.onOptionsItemSelected(item);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View navView;
        boolean drawerOpen;
        // Menu toggles the navigation drawer and Back closes it or finishes the activity. Both
        // keys are consumed, and other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                navView = this.drawerLayout.findViewById(R.id.navigation);
                drawerOpen = false;
                if (navView != null) {
                    drawerOpen = drawerLayout.isDrawerOpen(navView);
                }
                if (drawerOpen) {
                    View drawerView = drawerLayout.findViewById(R.id.navigation);
                    if (drawerView == null) {
                        throw new IllegalArgumentException("No drawer view found with gravity LEFT");
                    }
                    drawerLayout.closeDrawer(drawerView);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                navView = this.drawerLayout.findViewById(R.id.navigation);
                drawerOpen = false;
                if (navView != null) {
                    drawerOpen = drawerLayout.isDrawerOpen(navView);
                }

                if (drawerOpen) {
                    drawerLayout.closeDrawers();
                } else {
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so it acts on the pager of the most recently set-up activity and selects index 1.
     */
    public static void showTicketsTab() {
        viewPager.setCurrentItem(1);
    }

    /**
     * Does nothing while a terms dialog is already showing. OK dismisses the dialog and reports
     * acceptance of the server's version.
     */
    private void showTermsDialog(final String version) {
        if (!(termsDialog != null && termsDialog.isShowing())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(R.layout.terms_layout, findViewById(R.id.dialog_layout), false);
            builder.setView(dialogView);
            termsDialog = builder.create();
            TextView messageText = dialogView.findViewById(R.id.title);
            // Non-breaking hyphen and space keep the product name on one line
            String productName = "Sample-Corp Vault".replace('-', '\u2011').replace(' ', '\u00a0');
            messageText.setText(getResources().getString(R.string.licensing_activity_terms_message, productName));
            TextView termsText = dialogView.findViewById(R.id.terms_link);
            // The eula_version and policy_version strings fill the HTML link texts, and
            // LinkMovementMethod makes those links tappable.
            termsText.setText(Html.fromHtml(getResources().getString(R.string.account_terms, getResources().getString(R.string.eula_version))));
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            TextView privacyText = dialogView.findViewById(R.id.privacy_link);
            privacyText.setText(Html.fromHtml(getResources().getString(R.string.account_notice) + " " + getResources().getString(R.string.account_privacy, getResources().getString(R.string.policy_version))));
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            ((Button) dialogView.findViewById(R.id.okTermsButton)).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    termsDialog.dismiss();
                    sendTermsAccepted(version);
                }
            });

            // A BadTokenException, thrown when the window is no longer valid, is swallowed. The
            // screen view is tracked either way.
            try {
                termsDialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
            try {
                Analytics.trackScreen("license_terms", new JSONObject().put("version", version));
            } catch (JSONException e) {
            }
        }
    }

    // The expiry snackbar's "report issue" action: reports the days left upstream
    private void sendReportIssueInfo(int daysLeft) {
        try {
            Analytics.trackAction("license_expiry", "report_issue", new JSONObject().put("days_left", daysLeft));
        } catch (JSONException e) {
        }
    }

    /**
     * Static and shared with other code; a JSONException means nothing is sent.
     */
    static void sendTermsAccepted(String version) {
        try {
            Analytics.trackAction("license_terms", "ok_button", new JSONObject().put("version", version));
        } catch (JSONException e) {
        }
    }

    // The first decoded char holds the length of the result
    private static String decodeText(char[] text) {
        // Each pass decrypts two chars in place with the four static keys, so the input is
        // consumed in pairs.
        char[] decoded = new char[text.length];
        char[] terms = new char[2];
        int i = 0;
        while (i < text.length) {
            terms[0] = text[i];
            terms[1] = text[(i + 1)];
            CharCipher.decrypt(terms, cipherKeyC, cipherKeyA, cipherKeyB, cipherKeyD);
            decoded[i] = terms[0];
            decoded[(i + 1)] = terms[1];
            i += 2;
        }
        // The result skips the length char. If decoded starts with 3 followed by x, y, z, the
        // result is "xyz".
        return new String(decoded, 1, decoded[0]);
    }

    /**
     * Builds each tab's fragment from its TabInfo class and reuses fragments already registered
     * under FragmentPagerAdapter's tags.
     */
    static final class TabPagerAdapter extends FragmentPagerAdapter {
        final ArrayList<TabInfo> tabs = new ArrayList<>();
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final FragmentActivity activity;

        public TabPagerAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
            this.activity = activity;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public final int getCount() {
            return tabs.size();
        }

        /**
         * The tag "android:switcher:<pagerId>:<position>" is the one FragmentPagerAdapter uses, so
         * fragments restored after recreation are reused. Newly instantiated ones are also added
         * to the fragments list.
         */
        @Override
        public final Fragment getItem(int position) {
            TabInfo tabInfo = tabs.get(position);
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            int viewId = viewPager.getId();
            Fragment fragment = supportFragmentManager.findFragmentByTag(new StringBuilder("android:switcher:").append(viewId).append(":").append(position).toString());
            if (fragment == null) {
                fragment = Fragment.instantiate(activity, tabInfo.fragmentClass.getName(), null);
                fragments.add(fragment);
            }
            return fragment;
        }

        /**
         * Despite the removal, the tab stays: the position-2 fragment is detached and reattached
         * in one transaction so its view is rebuilt. Nothing happens if that fragment does not
         * exist yet.
         */
        public final void removeTicketsTab() {
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            int viewId = viewPager.getId();
            Fragment fragment = supportFragmentManager.findFragmentByTag(new StringBuilder("android:switcher:").append(viewId).append(":2").toString());
            if (fragment == null) {
                return;
            }
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.detach(fragment);
            transaction.attach(fragment);
            transaction.commit();
        }

        @Override
        public final int getItemPosition(Object object) {
            // Treating every page as changed makes each notifyDataSetChanged re-request all pages,
            // which lets title changes show.
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * title is mutable while fragmentClass is fixed.
         */
        static final class TabInfo {
            final Class<?> fragmentClass;
            String title;

            TabInfo(Class<?> fragmentClass, String title) {
                this.fragmentClass = fragmentClass;
                this.title = title;
            }
        }
    }

    public interface TabClickListener {
        void onTabClick(int position);
    }
}
