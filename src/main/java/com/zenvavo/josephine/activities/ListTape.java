/*
 * Lists the saved tapes stored as .html files in the app's tape folder, newest modified first, and
 * lets the user open, rename or delete them. tapeNames backs the list adapter; refreshTapeList
 * rebuilds it from the folder and notifies the adapter, and each rename or delete calls it
 * afterwards. A tap reads the chosen file and starts TapeView with its name and full text. A long
 * press opens an edit dialog whose Rename, Delete and Cancel buttons lead to the other handlers,
 * with Delete going through a second confirmation.
 */
package com.zenvavo.josephine.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvavo.josephine.R;
import com.zenvavo.josephine.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ListTape extends BaseActivity {

    /**
     * Tape names without extension, in display order; the adapter holds this same list, so it is
     * changed in place and never replaced.
     */
    private final ArrayList<String> tapeNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Removes every entry the tape folder lists, whatever its extension; a folder that cannot be
     * listed gives null and is skipped.
     */
    private void deleteAllTapes(DialogInterface dialog, int which) {
        File myTapePath = new File(getBaseContext().getFilesDir() + File.separator + Utility.getTapeFolder());
        File[] files = myTapePath.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }

        refreshTapeList();
    }

    private void openTape(AdapterView<?> adapter, View view, int position, long arg) {
        StringBuilder text = new StringBuilder();

        Intent i = new Intent(getBaseContext(), TapeView.class);
        String fileName = tapeNames.get(position);

        // TapeView gets the file name with extension under the HTML key and the file's text under
        // the Arg key.
        i.putExtra("com.zenvavo.josephine.HTML", fileName + Utility.getFileFormatExt());
        fileName = fileName + Utility.getFileFormatExt();


        try {

            File logFile = new File(getBaseContext().getFilesDir() + File.separator + Utility.getTapeFolder() + File.separator + fileName);
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line;
            // readLine strips line endings, so a newline is added back after each line, including
            // the last.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
            // A read failure is only logged; TapeView still starts with whatever text was read
            // before it, possibly empty.
            Log.v("fileContents", e.toString());

        }

        i.putExtra("com.zenvavo.josephine.Arg", text.toString());


        startActivity(i);
    }

    /**
     * Used as an InputFilter: returning "" drops the whole inserted chunk, and returning null
     * keeps it unchanged. Letters and digits of any script pass, plus underscore, hyphen, space,
     * comma, period and parentheses; pasting "a/b" inserts nothing, because '/' is not allowed.
     */
    private static CharSequence filterTapeName(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String filterValidChar = "_- ,.()";
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i))) {
                if (filterValidChar.indexOf(source.charAt(i)) < 0) {
                    return "";
                }

            }
        }
        return null;
    }

    /**
     * tapeName is the tape's current name; the new one is the edit text. The rename proceeds if the
     * new name equals the current one ignoring case, or if no file matches it ignoring case. For
     * example, "Tape1" to "tape1" is allowed, but "Other" is refused when "other.html" exists. An
     * empty name leaves the file alone.
     */
    private void renameTape(EditText editText, String filename, String tapeName, DialogInterface dialog, int which) {
        String editText_Content = editText.getText().toString();
        String NewFilePath = getBaseContext().getFilesDir() + File.separator + Utility.getTapeFolder() + File.separator + editText_Content + Utility.getFileFormatExt();
        File newFile = new File(NewFilePath);
        File oldFile = new File(filename);
        boolean fileExist = false;
        String constructedNewFileName = editText_Content + Utility.getFileFormatExt();
        // Both names are lowercased with the extension added, so the existence check and the
        // same-name test ignore case.
        constructedNewFileName = constructedNewFileName.toLowerCase();
        tapeName = tapeName + Utility.getFileFormatExt();
        tapeName = tapeName.toLowerCase();
        File oFile = new File(getBaseContext().getFilesDir() + File.separator + Utility.getTapeFolder(), "");
        File[] sub = oFile.listFiles();

        // Scans the folder for any regular file whose lowercase name matches the new one; a match
        // blocks the rename unless it is the tape's own name.
        for (File obj : sub) {
            if ((obj.isFile()) && ((obj.getName().toLowerCase()).equals(constructedNewFileName))) {
                fileExist = true;
            }
        }
        if (tapeName.equals(constructedNewFileName) || !fileExist) {
            if (!editText_Content.equals("")) {
                oldFile.renameTo(newFile);

                // Stamping the current time moves the renamed tape to the top of the newest-first
                // list.
                newFile.setLastModified(System.currentTimeMillis());
            }
        }

        refreshTapeList();
    }

    private static void cancelDelete(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void deleteTape(String filename, DialogInterface dialog, int which) {
        File file_tape = new File(filename);

        file_tape.delete();

        refreshTapeList();
    }

    /**
     * Asks again before deleting; only Yes reaches deleteTape, and No just closes the prompt.
     */
    private void confirmDeleteTape(String tapeName, String filename, DialogInterface dialog, int which) {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setTitle("Confirm Delete");
        alert_confirm.setMessage("Delete " + tapeName + "?");
        alert_confirm.setNegativeButton("No", (i, s) -> cancelDelete(i, s));
        alert_confirm.setPositiveButton("Yes", (i, s) -> deleteTape(filename, i, s));
        alert_confirm.show();
    }

    private static void cancelEdit(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Returning true consumes the long press, so the item's click handler does not also open the
     * tape.
     */
    private boolean showTapeMenu(AdapterView<?> adapter, View view, int position, long arg) {
        AlertDialog alertMenu;

        String tapeName = tapeNames.get(position);
        View MenuView = getLayoutInflater().inflate(R.layout.view_tape_rename_textbox, null);
        EditText editText = MenuView.findViewById(R.id.edit_text_tape_rename);
        String filename = getBaseContext().getFilesDir() + File.separator + Utility.getTapeFolder() + File.separator + tapeName + Utility.getFileFormatExt();
        InputFilter inputFilter = (s, start, end, dest, dstart, dend) -> {
            return filterTapeName(s, start, end, dest, dstart, dend);
        };

        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setMaxLines(1);
        // The current name is preset and fully selected, so typing replaces it.
        editText.setText(tapeName);
        editText.selectAll();
        // Names are capped at 25 characters, and each insertion must pass filterTapeName.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25), inputFilter});

        alertMenu = new AlertDialog.Builder(this)
                .setTitle("Edit Tape")
                .setCancelable(true)
                .setView(MenuView)
                .setNeutralButton("Rename", (i, s) -> renameTape(editText, filename, tapeName, i, s))
                .setNegativeButton("Delete", (i, s) -> confirmDeleteTape(tapeName, filename, i, s))
                .setPositiveButton("Cancel", (i, s) -> cancelEdit(i, s))
                .create();

        // Asks for the soft keyboard to show when the dialog appears, so the name can be edited at
        // once.
        alertMenu.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertMenu.show();

        return true;
    }

    /**
     * The arguments are swapped in the compare, giving descending order. A file modified at 200
     * against one at 100 yields Long.compare(100, 200) = -1, so the newer file sorts first.
     */
    private static int compareLastModified(File file1, File file2) {
        return Long.compare(file2.lastModified(), file1.lastModified());
    }

    private void refreshTapeList() {
        File myTapePath = new File(getFilesDir() + File.separator + Utility.getTapeFolder());

        File[] files = myTapePath.listFiles();
        // isEmpty covers both a null array and an empty one, so sorting is skipped for a missing
        // or empty folder.
        if (!ArrayUtils.isEmpty(files)) {
            Arrays.sort(files, (file1, file2) -> compareLastModified(file1, file2));
        }
        tapeNames.clear();
        // The list is cleared before the try, so if listFiles returned null, the loop's failure is
        // caught and the list shows empty.
        try {
            for (File file : files) {
                // Only names whose text from the last period on is exactly .html, case included,
                // are listed, and they are shown without that extension.
                if (extOnly(file.getName().trim()).equals(".html")) {
                    tapeNames.add(extTrim(file.getName()));
                }
            }

        } catch (Exception e) {
            Log.v("listview exception", e.toString());
        }
        adapter.notifyDataSetChanged();
    }


    public void Done(View v) {
        finish();
    }

    public void deleteAllAdvTape(View v) {

        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setTitle("Confirm Delete");
        alert_confirm.setMessage("Delete all saved tapes?");
        alert_confirm.setCancelable(true);
        alert_confirm.setNegativeButton("Cancel", (i, s) -> cancelDialog(i, s));
        alert_confirm.setPositiveButton("Yes", (i, s) -> deleteAllTapes(i, s));
        alert_confirm.show();


    }

    /**
     * Returns the text from the last period on, period included: "a.b.html" gives ".html".
     */
    public String extOnly(String filename) {
        return filename.substring(filename.lastIndexOf("."));
    }

    /**
     * Returns the text before the last period: "a.b.html" gives "a.b".
     */
    public String extTrim(String filename) {
        return filename.substring(0, filename.lastIndexOf("."));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listtape);

        ListView list = findViewById(R.id.ListView);
        // The adapter wraps tapeNames itself, which is why refreshTapeList edits that list and
        // then calls notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tapeNames);

        setTitle("Saved Tape");


        list.setAdapter(adapter);

        refreshTapeList();
        adapter.notifyDataSetChanged();
        list.setOnItemClickListener((adapterview, view, position, arg) -> this.openTape(adapterview, view, position, arg));
        list.setOnItemLongClickListener((adapterview, view, position, arg) -> this.showTapeMenu(adapterview, view, position, arg));

    }


}
