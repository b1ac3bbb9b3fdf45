package app.core;

import androidx.fragment.app.Fragment;

/**
 * Home screen. Shows NewUserFragment; with an "operatorname" extra the operator's login
 * (OperatorLoginFragment, under its TAG) goes on top of it, on the back stack.
 */
public class HomeActivity extends BaseActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_home;
    }

    @Override
    protected void loadContentViews() {
        if (getSupportFragmentManager().findFragmentById(R.id.home_container) != null) {
            return;
        }
        showFragment(NewUserFragment.newInstance());
        String operator = getIntent().getStringExtra("operatorname");
        if (operator != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_container, OperatorLoginFragment.newInstance(operator), OperatorLoginFragment.TAG)
                    .addToBackStack(OperatorLoginFragment.TAG).commit();
        }
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, fragment).commit();
    }

    @Override
    protected String getUpstreamViewName() {
        return "Home View";
    }
}
