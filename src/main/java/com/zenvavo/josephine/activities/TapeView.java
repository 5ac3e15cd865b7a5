/*
 * Shows a calculator tape as HTML in a WebView and lets the user save it, mail it or open the list
 * of saved tapes. The tape comes either inline in the Arg extra or as a saved file named in the
 * HTML extra. Any file name taken from an extra or built for saving is first checked with
 * isInTapeFolder against the PTP folder under the app's files directory. Mailing copies the
 * content to one temp file and shares it through a FileProvider URI.
 */
package com.zenvavo.josephine.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TapeView extends BaseActivity {

    /**
     * The name is day, month, year, hour (0-23), minute and second in the default locale,
     * followed by ".html".
     */
    private String createTapeFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        return dateFormat.format(new Date()) + Utility.getFileFormatExt();
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. The base path gets a
     * trailing separator, so a sibling such as "PTPX" or the folder itself does not match. For
     * example, "a.html" maps to ".../PTP/a.html" and passes, while "../x" resolves outside the
     * folder and fails. An IOException counts as outside.
     */
    private boolean isInTapeFolder(String fileName) {
        File tapeDir = new File(getBaseContext().getFilesDir(), Utility.getTapeFolder());
        try {
            String basePath = tapeDir.getCanonicalPath() + File.separator;
            return new File(tapeDir, fileName).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * mkdirs also creates any missing parent folders.
     */
    private void ensureDirectory(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public void Done(View v) {
        finish();
    }

    public void ListTape(View v) {
        Intent intent = new Intent(this, ListTape.class);
        startActivity(intent);
    }

    /**
     * Inline HTML wins. Otherwise the saved file is read only if its name stays inside the tape
     * folder, and anything else leaves an empty body.
     */
    public void Mail(View v) throws IOException {
        Intent emailIntent = new Intent(
                Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name) + " Tape");
        emailIntent.setType("text/*");
        String stringHTML = getIntent().getStringExtra(
                "com.zenvavo.josephine.Arg");
        // A saved tape opened by its file name alone is mailed from its file.
        String fileHTML = getIntent().getStringExtra("com.zenvavo.josephine.HTML");
        if (stringHTML == null) {
            stringHTML = fileHTML != null && isInTapeFolder(fileHTML) ? new String(Files.readAllBytes(new File(new File(getFilesDir(), Utility.getTapeFolder()), fileHTML).toPath())) : "";
        }

        // Force creation of directory if not exist
        File tempDir = new File(getFilesDir() + "/temp");
        ensureDirectory(tempDir);

        // Each mail overwrites the same temp file; the leading slash in the child name is still
        // resolved under temp.
        File tapeFile = new File(getFilesDir() + "/temp", "/ptp-tape.html");
        FileOutputStream fos = new FileOutputStream(tapeFile);
        // getBytes encodes with the platform default charset.
        fos.write(stringHTML.getBytes());
        fos.close();

        // The authority must match a FileProvider declared for this app, and the temp folder must
        // be one of its shared paths, or getUriForFile throws.
        Uri u1 = FileProvider.getUriForFile(TapeView.this, "com.josephine.fileprovider", tapeFile);

        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(u1));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Saves only non-empty inline HTML, so a tape opened from a file is never re-saved from here.
     */
    public void SaveTape(View v) {
        String arg = getIntent().getStringExtra("com.zenvavo.josephine.Arg");
        String tapeTitle = getIntent().getStringExtra("com.zenvavo.josephine.titleTape");
        if ((arg != null) && (!arg.equals(""))) {
            try {
                String fileName = tapeTitle + createTapeFileName();
                // A name that resolves outside the tape folder raises an IOException, which is
                // reported through setError like a write failure.
                if (!isInTapeFolder(fileName)) {
                    throw new IOException("Invalid tape file name: " + fileName);
                }
                ensureDirectory(new File(getBaseContext().getFilesDir().getAbsolutePath() + File.separator + Utility.getTapeFolder()));

                // The false flag truncates any existing file instead of appending to it.
                FileOutputStream fos = new FileOutputStream(getBaseContext().getFilesDir().getAbsolutePath() + File.separator + Utility.getTapeFolder() + File.separator + fileName, false);
                fos.write(arg.getBytes());
                fos.close();
                Toast toast = Toast.makeText(getBaseContext(), fileName + " saved",
                        Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException e) {
                e.printStackTrace();
                Log.v("save tape error", String.valueOf(e.getMessage()));
                setError(e);

            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalcCore.jniClearConvert();
        CalcCore.jniClearStore();
        CalcCore.jniClearRecall();

        setContentView(R.layout.tapeview);
        WebView mWebView = findViewById(R.id.TWebView);
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);

        String stringHTML = getIntent().getStringExtra("com.zenvavo.josephine.Arg");
        if (stringHTML == null)
            stringHTML = "";

        // The asset base URL lets relative references in the tape HTML load from the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", stringHTML, null, "utf-8", "file:///android_asset/");

        String fileHTML = getIntent().getStringExtra("com.zenvavo.josephine.HTML");
        // A file name replaces the inline content only if it passes the folder check. Even so, the
        // title and the hidden List and Save buttons apply to any non-empty name.
        if ((fileHTML != null) && (fileHTML.length() > 0)) {
            if (isInTapeFolder(fileHTML)) {
                String fileUrl = "file://" + getBaseContext().getFilesDir() + File.separator + Utility.getTapeFolder() + File.separator + fileHTML;
                mWebView.loadUrl(fileUrl);
            }
            setTitle(fileHTML);
            ImageButton buttonList = findViewById(R.id.TList);
            buttonList.setVisibility(View.INVISIBLE);
            ImageButton buttonSave = findViewById(R.id.TSave);
            buttonSave.setVisibility(View.INVISIBLE);
        }
    }
}
