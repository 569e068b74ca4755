package com.lorroza.android.zendesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lorroza.android.zendesk.util.UiUtils;

/**
 * Custom Zendesk activity which allows the User to choose which action to conduct when
 * interacting with Zendesk.
 */
public class ZendeskActivity extends AppCompatActivity {

    /**
     * Extra key for the knowledge base filter tag. ZendeskFragment also uses it as its argument
     * key.
     */
    public static final String ZENDESK_TAG = "zendesk_knowledge_filter";

    public static final String ZENDESK_OUTRO_ENTER_ANIM = "zendesk_outro_enter_anim";

    public static final String ZENDESK_OUTRO_EXIT_ANIM = "zendesk_outro_exit_anim";

    private ZendeskFragment zendeskFragment;
    private FragmentManager fragmentManager;

    private int outroEnterAnimation;
    private int outroExitAnimation;

    /**
     * Create an intent for this {@link com.lorroza.android.zendesk.ZendeskActivity}.
     *
     * @param from The {@link Activity} creating the intent.
     * @param knowledgeBaseFilterTag Optional tag to filter the different locals of the help center.
     * @param outroEnterAnimation android:anim style animation resource defining the enter outro animation.
     * @param outroExitAnimation android:anim style animation resource defining the exit outro animation.
     * @return An {@link Intent} that can be used to launch this {@link com.lorroza.android.zendesk.ZendeskActivity}.
     */
    public static Intent createIntent(final Activity from,
                                      final String knowledgeBaseFilterTag,
                                      @AnimRes final int outroEnterAnimation,
                                      @AnimRes final int outroExitAnimation) {
        // A null filter tag is stored as-is. The fragment and ZendeskKnowledgeBaseActivity treat
        // null as "no filter".
        final Intent intent = new Intent(from, ZendeskActivity.class);
        intent.putExtra(ZENDESK_TAG, knowledgeBaseFilterTag);
        intent.putExtra(ZENDESK_OUTRO_ENTER_ANIM, outroEnterAnimation);
        intent.putExtra(ZENDESK_OUTRO_EXIT_ANIM, outroExitAnimation);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zendesk);

        // The theme may provide no support action bar, so the up arrow is only enabled when one
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        UiUtils.setCustomActionBar(this);

        final Bundle args = getIntent().getExtras();
        String knowledgeBaseFilterTag = null;
        // Without extras both animation ids stay 0, and finish then runs
        // overridePendingTransition(0, 0).
        if (args != null) {
            knowledgeBaseFilterTag = args.getString(ZENDESK_TAG);
            // These are read from the intent on every create, so the outro animations survive
            // recreation without saved state.
            outroEnterAnimation = args.getInt(ZENDESK_OUTRO_ENTER_ANIM);
            outroExitAnimation = args.getInt(ZENDESK_OUTRO_EXIT_ANIM);
        }

        fragmentManager = getSupportFragmentManager();

        // A fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            showZendeskFragment(knowledgeBaseFilterTag);
        } else {
            this.zendeskFragment = (ZendeskFragment) fragmentManager
                    .findFragmentByTag(ZendeskFragment.TAG);
        }
    }

    private void showZendeskFragment(final String knowledgeBaseFilterTag) {
        if (zendeskFragment == null) {
            zendeskFragment = ZendeskFragment.create(knowledgeBaseFilterTag);
        }

        fragmentManager.beginTransaction()
                .add(R.id.zendesk_fragment_container, zendeskFragment, ZendeskFragment.TAG)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandleEvent = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            didHandleEvent = true;
        } else {
            didHandleEvent = super.onOptionsItemSelected(item);
        }
        return didHandleEvent;
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so the outro animation always plays.
        finish();
    }


    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition takes effect only when called right after finish.
        overridePendingTransition(outroEnterAnimation, outroExitAnimation);
    }
}
