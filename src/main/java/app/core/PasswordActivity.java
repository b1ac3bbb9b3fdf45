package app.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the master password read from a recovery code (MASTER_PASSWORD) through
 * PasswordFragment / PasswordCharAdapter. "Use this password" returns RESULT_OK with
 * MASTER_PASSWORD, and LOCK when the screen was started with it.
 */
public class PasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.password_activity_title);
        setContentView(R.layout.activity_password);
        final String password = getIntent().getStringExtra("MASTER_PASSWORD");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.password_container, PasswordFragment.newInstance(password)).commit();
        }
        findViewById(R.id.password_use).setOnClickListener(view -> {
            Intent result = new Intent();
            result.putExtra("MASTER_PASSWORD", password);
            if (getIntent().getBooleanExtra("LOCK", false)) {
                result.putExtra("LOCK", true);
            }
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
