package com.zenvavo.josephine.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvavo.josephine.AppTest;
import com.zenvavo.josephine.R;
import com.zenvavo.josephine.calccore.CalcCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TapeTest extends AppTest {

    private static File tapeFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "PTP");
    }

    private static File tape(String name, long modified) throws IOException {
        File file = new File(tapeFolder(), name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<html>" + name + "</html>");
        }
        file.setLastModified(modified);
        return file;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private ListTape listTape() {
        return Robolectric.buildActivity(ListTape.class).setup().get();
    }

    private static ArrayList<String> names(ListTape list) {
        ListView view = list.findViewById(R.id.ListView);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add((String) view.getAdapter().getItem(i));
        }
        return names;
    }

    private static EditText renameDialog(ListTape list, int position) {
        ListView view = list.findViewById(R.id.ListView);
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        return dialog().findViewById(R.id.edit_text_tape_rename);
    }

    @Test
    public void convEqualsShowsTheTapeWhichSavesAndMails() throws IOException {
        startMain();
        shadowOf(main).getNextStartedActivity();
        press(1, 2, 11, 3, 14, 15, 14);
        Intent tapeIntent = shadowOf(main).getNextStartedActivity();
        String html = tapeIntent.getStringExtra("com.zenvavo.josephine.Arg");
        assertTrue(html, html.contains("<tr><td>1</td><td>12 +</td></tr>"));
        assertTrue(html.contains("<tr><td>2</td><td>3 =</td></tr>"));
        assertTrue(html.contains("<tr><td>3</td><td>15 total</td></tr>"));

        TapeView tape = Robolectric.buildActivity(TapeView.class, tapeIntent).setup().get();
        tape.SaveTape(null);
        String[] saved = tapeFolder().list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].matches("tape\\d{14}\\.html"));
        assertEquals(saved[0] + " saved", ShadowToast.getTextOfLatestToast());

        tape.Mail(null);
        Intent chooser = shadowOf(tape).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.josephine.fileprovider/temp/ptp-tape.html", streams.get(0).toString());
        assertTrue(new File(tape.getFilesDir(), "temp/ptp-tape.html").exists());

        Intent byName = new Intent().putExtra("com.zenvavo.josephine.HTML", saved[0]);
        Robolectric.buildActivity(TapeView.class, byName).setup().get().Mail(null);
        assertEquals(html, new String(Files.readAllBytes(new File(tape.getFilesDir(), "temp/ptp-tape.html").toPath())));

        assertTrue(CalcCore.jniIsTape());
        shadowOf(main).receiveResult(tapeIntent, Activity.RESULT_OK, null);
        assertFalse(CalcCore.jniIsTape());
    }

    @Test
    public void savedTapesListNewestFirstAndOpenWithoutListOrSave() throws IOException {
        tape("old.html", 1_000_000L);
        tape("new.html", 2_000_000L);
        tape("notes.txt", 3_000_000L);
        ListTape list = listTape();
        assertEquals(Arrays.asList("new", "old"), names(list));

        ListView view = list.findViewById(R.id.ListView);
        view.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("old.html", open.getStringExtra("com.zenvavo.josephine.HTML"));
        assertEquals("<html>old.html</html>\n", open.getStringExtra("com.zenvavo.josephine.Arg"));
        TapeView tape = Robolectric.buildActivity(TapeView.class, open).setup().get();
        assertEquals(View.INVISIBLE, tape.findViewById(R.id.TList).getVisibility());
        assertEquals(View.INVISIBLE, tape.findViewById(R.id.TSave).getVisibility());
        assertEquals("old.html", tape.getTitle().toString());
    }

    @Test
    public void renameFiltersLimitsAndRefusesATakenName() throws IOException {
        tape("old.html", 1_000_000L);
        tape("new.html", 2_000_000L);
        ListTape list = listTape();

        EditText name = renameDialog(list, 1);
        name.setText("a/b");
        assertEquals("", name.getText().toString());
        name.setText("a_b-c (1), d.e");
        assertEquals("a_b-c (1), d.e", name.getText().toString());
        name.setText("abcdefghijklmnopqrstuvwxyz0123");
        assertEquals(25, name.getText().length());

        name.setText("NEW");
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("new", "old"), names(list));

        name = renameDialog(list, 1);
        name.setText("");
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("new", "old"), names(list));

        name = renameDialog(list, 1);
        name.setText("Renamed");
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Renamed", "new"), names(list));
    }

    @Test
    public void deleteAndDeleteAllAskFirst() throws IOException {
        tape("old.html", 1_000_000L);
        tape("new.html", 2_000_000L);
        ListTape list = listTape();

        renameDialog(list, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("new", "old"), names(list));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("old"), names(list));

        list.deleteAllAdvTape(null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("old"), names(list));
        list.deleteAllAdvTape(null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, tapeFolder().list().length);
        assertTrue(names(list).isEmpty());
    }
}
