/*
 * Base screen of the app, which shows errors in an alert through Helper.
 */
package com.zenvavo.josephine.activities;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvavo.josephine.utility.Helper;

/**
 * Base of the app's screens: shows errors in an alert.
 */
public class BaseActivity extends AppCompatActivity {

    protected void setError(@NonNull Exception error) {
        Helper.showErrorAlert(this, error);
    }

    /**
     * Wraps the text in an Exception so both forms share one display path.
     */
    protected void setError(@NonNull String error) {
        setError(new Exception(error));
    }

    /**
     * Subclasses may override this to handle errors differently; by default it shows the alert.
     */
    protected void handleError(@NonNull Exception error) {
        setError(error);
    }
}
