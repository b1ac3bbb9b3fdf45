package app.core;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

/**
 * Account setup after an operator login: creates the vault under a new master password
 * (AccountManager.login with no vault stored), then opens the main screen on SessionEvent
 * (BaseActivity keeps the screen on the bus while resumed).
 */
public class AccountSetupActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_account_setup;
    }

    @Override
    protected void loadContentViews() {
        getSupportActionBar().setTitle(R.string.account_setup_title);
        final EditText password = findViewById(R.id.setup_password);
        final EditText repeat = findViewById(R.id.setup_password_repeat);
        findViewById(R.id.setup_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = password.getText().toString();
                if (text.isEmpty()) {
                    return;
                }
                if (!text.equals(repeat.getText().toString())) {
                    repeat.setError(getString(R.string.account_setup_mismatch));
                    return;
                }
                AccountManager.getInstance().login(text);
            }
        });
    }

    @Subscribe
    public void onSession(SessionEvent event) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected String getUpstreamViewName() {
        return "Account Setup View";
    }
}
