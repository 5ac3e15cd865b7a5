/*
 * Screen that revokes a user's pre-subscription access. It is started with an intent holding the
 * email and shows that address. A tap on the delete button posts the email to the API's
 * legacy/delete path. Only after the API answers without error is the stored access removed and
 * the screen closed with RESULT_OK. On failure the access stays stored and the error is shown in
 * an alert.
 */
package com.zenvavo.josephine.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.zenvavo.inapppurchasemanager.ApiClient;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.josephine.GLOBAL;
import com.zenvavo.josephine.R;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Deletes the legacy access of the given email through the purchase API, removes the stored
 * access and finishes with RESULT_OK.
 */
public class ApplicationLegacyAccessDeletionActivity extends BaseActivity {
    /**
     * Read once from the launch intent, and null if the intent lacks the extra.
     */
    private String email;

    /**
     * Passes only the email, which must not be null. The activity rebuilds nothing else from the
     * access.
     */
    public static Intent newFragment(Context context, ApplicationLegacyAccess access) {
        Intent intent = new Intent(context, ApplicationLegacyAccessDeletionActivity.class);
        intent.putExtra(GLOBAL.IntentKey.LEGACY_ACCESS, access.getEmail());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legacy_deletion);
        email = getIntent().getStringExtra(GLOBAL.IntentKey.LEGACY_ACCESS);
        TextView emailText = findViewById(R.id.legacy_email);
        emailText.setText(email);
        Button deleteButton = findViewById(R.id.legacy_delete_button);
        deleteButton.setOnClickListener(v -> delete(deleteButton));
    }

    private void delete(Button deleteButton) {
        // Posts {"email": ...}, which also makes ApiClient use POST.
        JSONObject body = new JSONObject(Collections.singletonMap("email", email));
        // Disabled while the request runs, so repeated taps can't send it twice.
        deleteButton.setEnabled(false);
        ApiClient.request(this, "legacy/delete", body, ApiClient.DEFAULT_TIMEOUT_MS, (result, exception) -> {
            // The callback runs on the main thread, so the button can be re-enabled directly on
            // both outcomes.
            deleteButton.setEnabled(true);
            if (exception != null) {
                setError(exception);
                return;
            }
            // The local access is cleared only once the API confirms the deletion.
            Settings.getInstance().setApplicationLegacyAccess(this, null);
            setResult(RESULT_OK);
            finish();
        });
    }
}
