package app.core;

import android.content.Intent;
import android.view.View;

/**
 * Forgot master password: offers the recovery code (QrCodeReaderActivity reads it and returns the
 * master password). The LOCK extra is passed on; the MASTER_PASSWORD result goes back to the caller.
 */
public class MasterPasswordActivity extends BaseActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_master_password;
    }

    @Override
    protected void loadContentViews() {
        setTitle(R.string.master_password_title);
        findViewById(R.id.recovery_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MasterPasswordActivity.this, QrCodeReaderActivity.class);
                if (getIntent().getBooleanExtra("LOCK", false)) {
                    intent.putExtra("LOCK", true);
                }
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, new Intent().putExtra("MASTER_PASSWORD", data.getStringExtra("MASTER_PASSWORD")));
            finish();
        }
    }

    @Override
    protected String getUpstreamViewName() {
        return "Master Password View";
    }
}
