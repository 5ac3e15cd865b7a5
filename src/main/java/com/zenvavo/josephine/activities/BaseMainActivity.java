/*
 * Holds the behaviour shared by the main screen's subclasses. On create it writes default
 * preferences on a first run, starts the Notification screen with the welcome_pages array once per
 * version, and observes the application's receipt-validation flag. When validation finishes
 * without application access, it posts a check that runs after the startup grace period and opens
 * SubscriptionActivity if access is still missing. Each new content view rebuilds the popup main
 * menu on its drawer_main_menu view. onDestroy cancels a check that has not run yet.
 */
package com.zenvavo.josephine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.JosephineApplication;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.data.Settings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the main screen: the main menu on _drawer, the first run, the welcome pages and the
 * subscription gate.
 */
public class BaseMainActivity extends BaseActivity {
    protected View _drawer;
    private PopupMenu mainMenu;
    /**
     * Runs the subscription gate on the main looper. openGate is a single Runnable instance, so
     * removeCallbacks can find and cancel an earlier posting of it.
     */
    private final Handler gateHandler = new Handler(Looper.getMainLooper());
    private final Runnable openGate = this::openSubscriptionIfNoAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Preferences.isFirstRun(this)) {
            Preferences.setDefaultPrefs(this);
            Preferences.setFirstRun(this);
        }

        Settings settings = Settings.getInstance();
        if (!settings.hasShownWelcomeForThisVersion(this)) {
            Intent intent = new Intent(this, Notification.class);
            intent.putStringArrayListExtra(GLOBAL.IntentKey.WELCOME_PAGES,
                    new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.welcome_pages))));
            startActivityForResult(intent, GLOBAL.RETURN_INTRO);
            // The flag is recorded as soon as the pages are started, not when the user closes
            // them.
            settings.setHasShownWelcomeForThisVersion(this, true);
        }

        ((JosephineApplication) getApplication()).getIsReceiptValidationComplete().observe(this, complete -> {
            if (complete && !InAppPurchaseHelper.hasApplicationAccess(this)) {
                // Removing before posting leaves only one pending check if the observer fires true
                // more than once, and restarts the grace period from the latest call.
                gateHandler.removeCallbacks(openGate);
                gateHandler.postDelayed(openGate, Preferences.getStartupGracePeriod(this));
            }
        });
    }

    private void openSubscriptionIfNoAccess() {
        // Access is tested again when the check runs, because it can change between posting and
        // running. The isFinishing test keeps an activity that is going away from starting the
        // screen.
        if (!isFinishing() && !InAppPurchaseHelper.hasApplicationAccess(this)) {
            startActivity(new Intent(this, SubscriptionActivity.class));
        }
    }

    /**
     * Each new content view gets the main menu on its drawer_main_menu view.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View drawer = findViewById(R.id.drawer_main_menu);
        // Layouts without the drawer view get no menu, and mainMenu keeps whatever an earlier
        // content view built.
        if (drawer == null) {
            return;
        }
        mainMenu = new PopupMenu(this, drawer);
        mainMenu.getMenuInflater().inflate(R.menu.main_menu, mainMenu.getMenu());
        mainMenu.setOnMenuItemClickListener(item -> {
            // Only the saved-tapes item is told apart; any other item id opens
            // SubscriptionActivity.
            Class<?> screen = item.getItemId() == R.id.menu_saved_tapes ? ListTape.class : SubscriptionActivity.class;
            startActivity(new Intent(this, screen));
            return true;
        });
        drawer.setOnClickListener(v -> mainMenu.show());
        // Runs after the menu is inflated, so the Subscription item exists when its visibility is
        // set.
        updateMenuItemsForLegacyOrSubscriber();
    }

    /**
     * Hides Subscription for a user with legacy access.
     */
    protected void updateMenuItemsForLegacyOrSubscriber() {
        // mainMenu is null until a content view with drawer_main_menu has been set, so subclasses
        // may call this before then without effect.
        if (mainMenu != null) {
            mainMenu.getMenu().findItem(R.id.menu_subscription)
                    .setVisible(!InAppPurchaseHelper.hasApplicationLegacyAccess(this));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending gate check so it cannot start a screen from a destroyed activity.
        gateHandler.removeCallbacks(openGate);
        super.onDestroy();
    }
}
