/*
 * Screen that restores pre-subscription access by email through the API's legacy/signin path. The
 * typed address is trimmed, and an empty one is rejected before any request. The timeout comes
 * from the app's settings instead of the client default. On success the trimmed email is stored as
 * legacy access and the screen finishes with RESULT_OK; otherwise an alert shows the error.
 */
package com.zenvavo.josephine.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.zenvavo.inapppurchasemanager.ApiClient;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;
import com.zenvavo.inapppurchasemanager.data.Settings;
import com.zenvavo.josephine.R;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Signs in a user who bought the app before subscriptions, by email, through the purchase API.
 * On success the access is stored and the screen finishes with RESULT_OK.
 */
public class ApplicationLegacyAccessSignInActivity extends BaseActivity {
    private EditText emailText;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legacy_sign_in);
        emailText = findViewById(R.id.legacy_email);
        signInButton = findViewById(R.id.legacy_sign_in_button);
        signInButton.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        String email = emailText.getText().toString().trim();
        // Stops before any network call, so an empty address never reaches the API.
        if (email.isEmpty()) {
            setError(getString(R.string.legacy_sign_in_email_empty));
            return;
        }
        JSONObject body = new JSONObject(Collections.singletonMap("email", email));
        signInButton.setEnabled(false);
        // The app's own Settings, not the purchase module's, supplies a long that is narrowed to
        // the int the connection expects.
        int timeout = (int) com.zenvavo.josephine.data.Settings.getInstance().getLegacyAccessSignUpTimeOut(this);
        ApiClient.request(this, "legacy/signin", body, timeout, (result, exception) -> {
            // Re-enabled on both outcomes so the user can retry.
            signInButton.setEnabled(true);
            if (exception != null) {
                setError(exception);
                return;
            }
            // Stores the trimmed address that was sent, so it matches what the API accepted.
            Settings.getInstance().setApplicationLegacyAccess(this, new ApplicationLegacyAccess(email));
            setResult(RESULT_OK);
            finish();
        });
    }
}
