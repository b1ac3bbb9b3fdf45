/*
 * Screen for users without premium, with two ways out. Import opens ImportActivity with request
 * code 5, and the home button opens HomeActivity with request code 3. If either child returns
 * RESULT_OK, this screen closes. The request code is never checked.
 */
package app.core;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class NonPremiumSubscriptionActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_non_premium_subscription;
    }

    @Override
    protected void loadContentViews() {
        final NonPremiumSubscriptionActivity activity = this;
        Button importButton = this.findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                activity.startActivityForResult(new Intent(activity, ImportActivity.class), 5);
            }
        });
        Button homeButton = this.findViewById(R.id.btn_go_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Unlike the import handler, this calls the outer activity's method directly; both
                // start from the same activity.
                startActivityForResult(new Intent(activity, HomeActivity.class), 3);
            }
        });
    }

    /**
     * Returns true without inflating anything, so the options menu is empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result but RESULT_OK, including backing out, keeps this screen open.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected String getUpstreamViewName() {
        return "Subscription Non Premium View";
    }
}
