/*
 * Gathers static helpers for the note app: file access in the app's private files directory, a
 * '#'-separated note file format, dialogs and snackbars, bitmaps, and preference lookups. The
 * deprecated saveFile writes a note as username, password, content lines, last-modified time and
 * color in fields 0 to 4, and getSplitStringOfFile reads one field back by index for getters such
 * as getPasswordOfFile or getColorOfFile. When its backup flag is set, saveFile also passes the
 * same text to backupFileLocally, which copies it to external storage only if the backup_local
 * preference is on. String settings live in a named preferences file and boolean settings in the
 * default preferences, so a key must be read with the getter of the same kind. showLoadingSnackbar
 * and barReady work as a pair: the first inserts a progress bar at child index 0 and the second
 * removes that index.
 */
package com.zentanex.krypticnotes.helper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.v2.users.FullAccount;
import com.google.android.material.snackbar.Snackbar;
import com.zentanex.krypticnotes.R;
import com.zentanex.krypticnotes.cloud.CloudAccountMetadata;
import com.zentanex.krypticnotes.legacy.KrptdFileInvalidException;
import com.zentanex.krypticnotes.legacy.Krypto;
import com.zentanex.krypticnotes.legacy.NoteHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DataOptions {
    /**
     * Folder name under the external storage root; backupFileLocally joins it with the note's file
     * name to build the backup path.
     */
    @Deprecated
    public static String LocalBackUpDirectoryName = "KrypticNotes";
    /**
     * Preference key read from the default shared preferences by backupLocal; false when unset.
     */
    public static String BACKUP_LOCAL_KEY = "backup_local";
    /**
     * Built once when the class is initialised, so reassigning LocalBackUpDirectoryName later does
     * not change this path.
     */
    @Deprecated
    public static File localBackupFolder = new File(android.os.Environment.getExternalStorageDirectory(), LocalBackUpDirectoryName);

    /**
     * Creates TO first, then copies with Files.copy on API 26 and above or a 1 KB buffered stream
     * loop below it; either way existing content of TO is replaced. Any IOException, such as a
     * missing FROM or a missing parent folder for TO, is logged and gives false.
     */
    public static boolean copyFile(final File FROM, final File TO) {
        try {
            if (!TO.exists()) {
                TO.createNewFile();
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Files.copy(FROM.toPath(), TO.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                try (InputStream in = new BufferedInputStream(new FileInputStream(FROM)); OutputStream out = new BufferedOutputStream(new FileOutputStream(TO))) {

                    byte[] buffer = new byte[1024];
                    int lengthRead;
                    while ((lengthRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, lengthRead);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Counts whole calendar months from date1 to date2 in the default time zone, minus one when
     * date1's day of month is later than date2's. Example: 31 January to 15 March of one year
     * gives (0 * 12) + (2 - 0) = 2, then 31 > 15 lowers it to 1. The result is negative when date2
     * lies before date1.
     */
    public static int getMonthsDifference(Date date1, Date date2) {
        Calendar date1Calendar = Calendar.getInstance();
        date1Calendar.setTime(date1);

        int year1 = date1Calendar.get(Calendar.YEAR);
        int month1 = date1Calendar.get(Calendar.MONTH);

        Calendar date2Calendar = Calendar.getInstance();
        date2Calendar.setTime(date2);

        int year2 = date2Calendar.get(Calendar.YEAR);
        int month2 = date2Calendar.get(Calendar.MONTH);

        int diff = ((year2 - year1) * 12) + (month2 - month1);

        if (date1Calendar.get(Calendar.DAY_OF_MONTH) > date2Calendar.get(Calendar.DAY_OF_MONTH)) {
            diff--;
        }

        return diff;
    }

    /**
     * Appends a random int in 0 to 99999, unpadded, to the current milliseconds, so the ID's
     * length varies and two calls in the same millisecond can still produce the same value.
     */
    public static String getRandomUniqueID() {
        return String.valueOf(System.currentTimeMillis()) + ((int) (Math.random() * 100000));
    }

    /**
     * Reuses a PNG cached in the files directory under a name built from width and height;
     * checkFile only accepts a non-empty file, so a missing or empty cache entry triggers a redraw
     * and a new save.
     */
    public static Bitmap getSchachbrettImage(int width, int height, Context con) {
        if (checkFile("SchachbrettBG" + width + "#" + height + ".png", con)) {
            return getBitmap("SchachbrettBG" + width + "#" + height + ".png", con);
        }
        // setPixel needs a mutable bitmap, which the copy with true provides.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).copy(Bitmap.Config.RGB_565, true);
        // Square side is one fifth of the height, e.g. 100 px for a height of 500; a height under
        // 5 gives 0 and the division below throws ArithmeticException.
        int size = b.getHeight() / 5;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // s and r are the column and row parity of the square; pixels are white where they
                // match and gray where they differ, so the square at (0,0) is white.
                int s = (x / size) % 2;
                int r = (y / size) % 2;
                System.out.print(s);
                if (s == 0) {
                    if (r == 1) {
                        b.setPixel(x, y, Color.GRAY);
                    }
                    if (r == 0) {
                        b.setPixel(x, y, Color.WHITE);
                    }
                } else {
                    if (r == 0) {
                        b.setPixel(x, y, Color.GRAY);
                    }
                    if (r == 1) {
                        b.setPixel(x, y, Color.WHITE);
                    }
                }
            }
        }
        saveBitmap("SchachbrettBG" + width + "#" + height + ".png", b, con);
        return b;
    }

    /**
     * Fills every pixel with the given color; ARGB_8888 keeps the color's alpha channel.
     */
    public static Bitmap getDrawable(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                b.setPixel(x, y, color);
            }
        }
        return b;
    }

    /**
     * Decodes an image from the given inputStream and closes the stream
     *
     * @param is  - inputStream
     * @param con - Context
     * @return - Bitmap
     */
    public static Bitmap loadFrom(InputStream is, Context con) {
        // BitmapFactory returns null for data it cannot decode; the finally block closes the
        // stream in both that case and when decoding throws.
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * takes screenshot from a view in Bitmap
     *
     * @param view The View that will be recorded
     * @return The Screenshot of the View as Bitmap
     */
    public static Bitmap screenShot(View view) {
        // The view must already be laid out; with a width or height of 0, createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Shows a single OK button that just dismisses the dialog, since no listener is given.
     */
    public static AlertDialog Dialog(String Title, String Message, Context Context) {
        return Dialog(Title, Message, Context, null);
    }

    /**
     * The dialog is shown before it is returned. A RuntimeException, for example when the
     * context's window is gone, is logged, so the result can be null, or a dialog that was built
     * but never shown.
     */
    public static AlertDialog Dialog(String Title, String Message, Context Context, DialogInterface.OnClickListener Action) {
        AlertDialog dialog = null;
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(Context);
            b.setTitle(Title);
            b.setMessage(Message);
            // The label comes from the given context's resources, so the context must be able to
            // resolve app strings.
            b.setPositiveButton(Context.getResources().getString(R.string.OK), Action);
            dialog = b.create();
            dialog.show();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        return dialog;
    }

    /**
     * Without a DismissAction the negative label is null, which leaves the negative button out.
     */
    public static Dialog Dialog(String Title, String Message, String Positive, DialogInterface.OnClickListener PositiveAction, DialogInterface.OnClickListener DismissAction, Context Context) {
        // A dismiss action needs a button to run from.
        return Dialog(Title, Message, Positive, PositiveAction, DismissAction == null ? null : Context.getString(R.string.dismiss), DismissAction, Context);
    }

    /**
     * builder.show() creates and shows the dialog in one step; as in the two-button overload, a
     * RuntimeException leaves the result null.
     */
    public static Dialog Dialog(String Title, String Message, String Positive, DialogInterface.OnClickListener PositveAction, String Negative, DialogInterface.OnClickListener NegativeAction, Context Context) {
        Dialog dialog = null;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(Context);
            builder.setTitle(Title);
            builder.setMessage(Message);
            // A null label for either button leaves that button out.
            builder.setPositiveButton(Positive, PositveAction);
            builder.setNegativeButton(Negative, NegativeAction);
            dialog = builder.show();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        return dialog;
    }

    /**
     * Places one extra full-width button in the dialog's custom view, above the standard buttons;
     * clicking it closes the dialog and then runs the callback. Nothing is returned, so the caller
     * cannot dismiss the dialog from outside.
     */
    public static void Dialog(String Title, String Message, String btn, DialogCustomButtonClickedCallback onBtnClicked, String Neutral, DialogInterface.OnClickListener NeutralAction, String Negative, DialogInterface.OnClickListener NegativeAction, Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            //Setting Layout for Button
            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Margins of 20 dp on the left, top and right and none at the bottom, converted with
            // dpToPx.
            layoutParams.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), 0);
            Button btnOnClickHandler = new Button(context);
            btnOnClickHandler.setLayoutParams(layoutParams);
            btnOnClickHandler.setText(btn);
            linearLayout.addView(btnOnClickHandler);

            //Setting Dialog
            builder.setView(linearLayout);
            builder.setTitle(Title);
            builder.setMessage(Message);
            builder.setNeutralButton(Neutral, NeutralAction);
            // A null Negative falls back to the cancel string, so the dialog always has a negative
            // button.
            builder.setNegativeButton(Negative == null ? context.getResources().getString(R.string.cancel) : Negative, NegativeAction);
            AlertDialog alertDialog = builder.create();


            // The listener needs the created dialog, so it can only be set after builder.create().
            btnOnClickHandler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    onBtnClicked.onBtnClicked();
                }
            });


            alertDialog.show();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    public interface DialogCustomButtonClickedCallback {
        void onBtnClicked();
    }

    /**
     * Uses the system display density and truncates, e.g. 20 dp at density 2.625 gives 52.5, cast
     * to 52.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the color from its red, green and blue parts only, so the result is fully opaque;
     * 0x80FF0000 becomes 0xFFFF0000.
     */
    public static int removeTransperancy(int color) {
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        return Color.rgb(red, green, blue);
    }

    /**
     * Static result of the last checkFile call; every call overwrites it, and all callers share
     * it.
     */
    static boolean isThere;

    /**
     * A missing file also reports length 0, so true means the file exists in the files directory
     * and is not empty.
     */
    public static boolean checkFile(String filename, Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path + "/" + filename);
        if (file.length() == 0) {
            isThere = false;
        } else {
            isThere = true;
        }
        return isThere;
    }

    /**
     * Unlike checkFile, this is true for an empty file and for a directory of that name as well.
     */
    public static boolean isFile(String filename, Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path + "/" + filename);
        return file.exists();
    }

    /**
     * Decodes the bitmap stored in the given file of the app's files directory
     *
     * @param filename the name of the image file
     * @param context the context that is calling
     * @return the decoded bitmap
     */
    public static Bitmap getBitmap(String filename, Context context) {
        // decodeFile returns null when the file is missing or cannot be decoded.
        String path = context.getFilesDir().getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path + "/" + filename, options);
    }

    public static void deleteFolder(String filename, Context c) {
        deleteFolder(new File(c.getFilesDir().getAbsolutePath() + "/" + filename));
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries; a
     * plain file is just deleted, and a missing path is ignored because delete returns false.
     */
    public static void deleteFolder(File file) {
        if (file.isDirectory()) {
            for (File subFile : file.listFiles()) {
                if (subFile.isFile()) {
                    subFile.delete();
                } else {
                    deleteFolder(subFile);
                }
            }
        }
        file.delete();
    }

    /**
     * Save a bitmap locally
     *
     * @param filename the file where it will be saved
     * @param bitmap the bitmap which will be saved
     * @param context the context that is calling
     */
    public static void saveBitmap(String filename, Bitmap bitmap, Context context) {
        // Writes into the files directory and overwrites any file of the same name. Errors are
        // only logged, so the caller cannot tell whether the save worked.
        String path = context.getFilesDir().getAbsolutePath();
        FileOutputStream file = null;
        try {
            file = new FileOutputStream(path + "/" + filename);
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints whether File.delete succeeded; a missing file prints false and throws nothing.
     */
    public static void deleteFile(String filename, Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path + "/" + filename);
        System.out.println(file.delete());

    }

    /**
     * FileOutputStream creates or truncates the file; if it cannot be opened the method returns
     * quietly. getBytes uses the platform default charset, which is UTF-8 on Android.
     */
    public static void writeFile(String filename, String content, Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path + "/" + filename);
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            fs.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" both for a missing or empty file, judged through checkFile, and for a read error,
     * so callers cannot tell these cases apart.
     */
    public static String getFile(String filename, Context context) {
        File f = context.getFilesDir();
        boolean isFile = checkFile(filename, context);
        if (isFile) {
            File file = new File(f, filename);
            // The buffer is sized from the file length at this moment and filled by one read call.
            byte[] data = new byte[(int) file.length()];
            try {
                FileInputStream fs = new FileInputStream(file);
                fs.read(data);
                fs.close();
                return new String(data);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Accepts only the characters 'l', '#', 'n', '-' and the digits after all newlines are
     * removed; an empty or newline-only string passes.
     */
    public static boolean isKryptedNote(String content) {
        String startTime;
        content = content.replaceAll("\\n", "");
        startTime = String.valueOf(System.currentTimeMillis());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (!(c == 'l' || c == '#' || c == 'n' || c == '-' || c <= '9' && c >= '0')) {
                return false;
            }
        }
        System.out.println("Check took: " + (System.currentTimeMillis() - Long.valueOf(startTime)));
        return true;
    }

    /**
     * A missing file yields "", while read errors are thrown to the caller; the buffer is sized
     * from the file length and filled by one read.
     */
    public static String readFile(File file) throws IOException{
        if(file.exists()){
            byte[] buffer = new byte[(int) file.length()];
            InputStream is = new FileInputStream(file);
            is.read(buffer);
            is.close();
            return new String(buffer);
        }
        return "";
    }

    /**
     * Differs from the File overload in the error case: a read error gives null, while a missing
     * file still gives "".
     */
    public static String readFile(String filename, Context context) {
        try {
            return readFile(new File(context.getFilesDir().getAbsolutePath() + "/" + filename));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * mirror is passed on as the local-backup flag of the deprecated saveFile.
     */
    public static boolean saveFile(String filename, Context context, String text, String input, String pw, long dateTime, int color, boolean mirror) {
        return saveFile(new File(context.getFilesDir().getAbsolutePath() + "/" + filename), text, input, pw, dateTime, color, context, mirror);
    }

    /**
     * Writes the holder's decrypted fields into the given folder under its file name and never
     * makes a local backup.
     */
    public static boolean saveFile(NoteHolder holder, File path, Context context) {
        return saveFile(new File(path, holder.Filename), holder.getDecryptedContent(), holder.getDecryptedUserName(), holder.getDecryptedPW(), holder.lastModified, holder.color, context, false);
    }

    /**
     * Same as the folder overload but targets the app's files directory and lets the caller
     * request a local backup.
     */
    public static boolean saveFile(NoteHolder holder, Context context, boolean backupLocal) {
        return saveFile(new File(context.getFilesDir(), holder.Filename), holder.getDecryptedContent(), holder.getDecryptedUserName(), holder.getDecryptedPW(), holder.lastModified, holder.color, context, backupLocal);
    }

    /**
     * Stored under BACKUP_LOCAL_KEY in the default shared preferences; false until the user turns
     * it on.
     */
    public static boolean backupLocal(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean(BACKUP_LOCAL_KEY, false);
    }

    /**
     * The delete comes first, so although FileWriter opens in append mode, the text lands in a
     * fresh file. Returns false on any IOException.
     */
    public static boolean saveFile(String filename, String text, Context context) {
        final String path = context.getFilesDir().getAbsolutePath() + "/" + filename;
        final File file = new File(path);
        file.delete();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fW = new FileWriter(file, true);
            BufferedWriter bW = new BufferedWriter(fW);
            bW.write(text);
            bW.flush();
            bW.close();
            fW.close();
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * Truncates or creates the file and passes any IOException to the caller; the stream is closed
     * in finally whether or not the write succeeded.
     */
    public static void saveFile(File file, String content) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Turns the throwing saveFile into a boolean: true after a complete write, false after a
     * logged IOException.
     */
    public static boolean saveFileExceptionsHandled(File file, String content) {
        try {
            saveFile(file, content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Errors are only logged, so callers get no sign of failure.
     */
    public static void saveFileOld(File file, String content) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the note text as encode(username)#encode(password)#line1nline2n...#dateTime#color#,
     * each line passed through Krypto.encode. getSplitStringOfFile splits on '#' and
     * getContentOfNoteFile on 'n', so an encoded value containing either character would break
     * reading. Example: "a\nb" gives the content field encode(a)n encode(b)n without the space.
     */
    @Deprecated
    public static boolean saveFile(File file, String text, String username, String password, long dateTime, int color, Context context, boolean backupToLocalStorage) {
        file.delete();
        // String.split drops trailing empty strings, so blank lines at the end of the text are not
        // stored; empty text still gives one empty line.
        String[] lines = text.split("\\n");
        String writeToFile = "";
        writeToFile += Krypto.encode(username) + "#";
        writeToFile += Krypto.encode(password) + "#";
        for (int i = 0; i < lines.length; i++) {
            writeToFile += Krypto.encode(lines[i]) + "n";
        }
        writeToFile += "#" + dateTime + "#" + color + "#";

        // The backup receives the same encoded text as the main file and is written before it, so
        // the main file is already deleted at this point.
        if (backupToLocalStorage) {
            backupFileLocally(file.getName(), writeToFile, context);
        }

        return finishWriteFile(file, writeToFile, false);
    }

    /**
     * Runs only when the backup_local preference is on, even if the caller asked for a backup. A
     * null crypted_note makes it reread the note from the files directory.
     */
    @Deprecated
    public static void backupFileLocally(String filename, @Nullable String crypted_note, final Context appContext) {
        if (backupLocal(appContext)) {
            // Builds the path from LocalBackUpDirectoryName rather than the precomputed
            // localBackupFolder field; mkdirs creates the folder when needed.
            File localFile = new File(android.os.Environment.getExternalStorageDirectory(), LocalBackUpDirectoryName + "/" + filename);
            localFile.getParentFile().mkdirs();
            crypted_note = crypted_note == null ? readFile(filename, appContext) : crypted_note;
            // && short-circuits, so nothing is written when external storage is not mounted
            // writable; a successful write is followed by a media scan.
            if (isExternalStorageWritable() && finishWriteFile(localFile, crypted_note, false)) {
                mediaScanFile(localFile, appContext);
            } else {
                // The toast is posted to the main looper because this method may be called from a
                // background thread, where a toast cannot be shown directly.
                new Handler(appContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The message depends on whether WRITE_EXTERNAL_STORAGE is granted: a
                            // failed backup with permission, or a hint that the permission is
                            // missing.
                            if (PermissionsHandler.isPermissionGranted(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(appContext, appContext.getString(R.string.local_backup_failed), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(appContext, appContext.getString(R.string.note_mirroring_not_granted), Toast.LENGTH_LONG).show();
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks the media scanner through a broadcast; the printed time covers only sending the intent,
     * not the scan itself.
     */
    public static void mediaScanFile(File fileToScan, Context context) {
        long startTime = System.currentTimeMillis();
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(fileToScan));
        context.sendBroadcast(intent);
        System.out.println("MEDIA SCAN FILE TOOK: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * MediaScannerConnection scans the paths asynchronously; null MIME types let the scanner infer
     * each type from the file extension.
     */
    public static void mediaScanFile(Context context, ArrayList<String> files) {
        // The callback only logs paths the scanner reported a URI for.
        MediaScannerConnection.scanFile(context, files.toArray(new String[files.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null) {
                            System.out.println("SCAN COMPLETED: " + path + " | " + uri.toString());
                        }
                    }
                });
    }

    public static boolean finishWriteFile(@NonNull File file, String content) {
        return finishWriteFile(file, content, false);
    }

    /**
     * With keepFolder false, any existing file or directory tree at the path is removed first, so
     * append mode writes to an empty file; with keepFolder true an existing file keeps its content
     * and the text is appended. Returns false on IOException, e.g. when the parent folder is
     * missing.
     */
    public static boolean finishWriteFile(File file, String content, boolean keepFolder) {
        try {
            if (!keepFolder) {
                deleteFolder(file);
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            // Closed also when the write fails.
            try (FileWriter fW = new FileWriter(file, true); BufferedWriter bW = new BufferedWriter(fW)) {
                // Flushing inside the try-with-resources writes out the buffered text before true
                // is returned.
                bW.write(content);
                bW.flush();
            }
            return true;
        } catch (IOException io) {
            io.printStackTrace();
            return false;
        }

    }

    /**
     * Same as finishWriteFile with replacement; the boolean result is discarded.
     */
    public static void writeExternalFile(File file, String fileContent, Context context) {
        finishWriteFile(file, fileContent, false);
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Integer division truncates: 1536 bytes gives "1 KB", 1048575 gives "1023 KB", and 5500000
     * gives "5 MB"; under 1024 the raw count is shown as bytes.
     */
    public static String getFolderSizeString(File pathToFolder) {
        long bytes = getFolderSize(pathToFolder);
        String formattedNumber = bytes + " bytes";
        if (bytes < (1024 * 1024) && bytes >= (1024)) {
            formattedNumber = (bytes / 1024) + " KB";
        } else if (bytes >= (1024 * 1024)) {
            formattedNumber = (bytes / 1024 / 1024) + " MB";
        }

        return formattedNumber;
    }

    public static String getFolderSizeString(String filename, Context context) {
        return getFolderSizeString(new File(context.getFilesDir().getAbsolutePath() + "/" + filename));
    }

    /**
     * Sums file lengths recursively; a plain file returns its own length, and a missing path
     * returns 0 because File.length reports 0 for it.
     */
    public static long getFolderSize(File pathToFolder) {
        long folderSize = 0;
        if (pathToFolder.isDirectory()) {
            for (File file : pathToFolder.listFiles()) {
                folderSize += getFolderSize(file);
            }
        } else {
            folderSize += pathToFolder.length();
        }
        return folderSize;
    }

    /**
     * Returns field number split of the '#'-separated file, or null when the file is missing, has
     * no '#', has too few fields, or cannot be read. String.split drops trailing empties, so
     * "U#P#CnDn#1700#5#" yields five fields with index 4 = "5", while an empty middle field such
     * as a blank password stays in place as "".
     */
    public static String getSplitStringOfFile(@NonNull File file, int split) {
        Log.d("KRPTD-IMPORT", "getSplitStringOfFile called");
        if (file.exists()) {
            Log.d("KRPTD-IMPORT", "getSplitStringOfFile file exists");
            String value = null;
            try {
                value = readFile(file);
                if (value.contains("#")) {
                    Log.d("KRPTD-IMPORT", "getSplitStringOfFile file contains #");
                    String[] s = value.split("#");
                    if (s.length > split) {
                        Log.d("KRPTD-IMPORT", "getSplitStringOfFile file enough #s");
                        value = s[split];
                        if (value == null)
                            value = "";
                        return value;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getSplitStringOfFile(String filename, int split, Context context) {
        return getSplitStringOfFile(new File(context.getFilesDir(), filename), split);
    }

    /**
     * Field 4 holds the color; a missing, empty or non-numeric value falls back to Color.BLACK.
     */
    public static int getColorOfFile(@NonNull File file) {
        String value = getSplitStringOfFile(file, 4);

        if (value != null && !value.equals("") && isNumeric(value)) {
            return Integer.parseInt(value);
        }
        return Color.BLACK;
    }

    public static int getColorOfFile(String filename, Context context) throws KrptdFileInvalidException {
        return getColorOfFile(new File(context.getFilesDir(), filename));
    }

    /**
     * Field 3 holds the last-modified time; without a usable value the current time is returned,
     * so callers cannot tell a stored time from a fallback.
     */
    public static long getLastModifiedOfFile(@NonNull File file) {
        String value = getSplitStringOfFile(file, 3);
        // isNumeric uses Double.parseDouble, which tolerates surrounding whitespace, while
        // Long.parseLong does not, so the newlines are stripped again before parsing.
        if (value != null && !value.equals("") && !value.replaceAll("\\n", "").equals("") && isNumeric(value)) {
            return Long.parseLong(value.replaceAll("\\n", ""));
        }
        return System.currentTimeMillis();
    }

    public static long getLastModifiedOfFile(String filename, Context context) {
        return getLastModifiedOfFile(new File(context.getFilesDir(), filename));
    }

    /**
     * Accepts anything Double.parseDouble accepts, including decimals, exponents like "1e3", "NaN"
     * and surrounding whitespace.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Field 1 holds the encoded password, which is passed through Krypto.decode.
     */
    public static String getPasswordOfFile(@NonNull File file) throws KrptdFileInvalidException {
        String value = getSplitStringOfFile(file, 1);
        if (value == null) {
            // Thrown when the file is missing, unreadable or has fewer than two fields; the
            // message names the file and its folder.
            throw new KrptdFileInvalidException("Format of file " + file.getName() + " in directory " + file.getParentFile().getAbsolutePath() + " is not correct.");
        }
        value = Krypto.decode(value);

        return value;
    }

    public static String getPasswordOfFile(String filename, Context context) throws KrptdFileInvalidException {
        return getPasswordOfFile(new File(context.getFilesDir(), filename));
    }

    /**
     * Field 0 holds the encoded username; unlike the password getter there is no null check before
     * Krypto.decode.
     */
    public static String getUsernameOfFile(@NonNull File file) {
        String value = getSplitStringOfFile(file, 0);
        value = Krypto.decode(value);
        return value;
    }

    public static String getUsernameOfFile(String filename, Context context) {
        String value = getSplitStringOfFile(filename, 0, context);
        value = Krypto.decode(value);
        return value;
    }

    /**
     * An empty decoded password counts as no password; an invalid file raises
     * KrptdFileInvalidException instead of returning false.
     */
    public static boolean hasPW(@NonNull File file) throws KrptdFileInvalidException {
        String pw = getPasswordOfFile(file);
        return pw != null && !pw.equals("");
    }

    public static boolean hasPW(String filename, Context context) throws KrptdFileInvalidException {
        return hasPW(new File(context.getFilesDir(), filename));
    }

    /**
     * Looks at the holder's stored encrypted value only, without decoding it or touching any file.
     */
    public static boolean hasPW(NoteHolder holder) {
        return holder.encrypted_pw != null && !holder.encrypted_pw.equals("");
    }

    /**
     * Field 2 holds the content lines, separated by 'n'.
     */
    public static String getContentOfNoteFile(@NonNull File file) throws KrptdFileInvalidException {
        String value = getSplitStringOfFile(file, 2);
        if (value == null) {
            throw new KrptdFileInvalidException("Format in file " + file.getName() + " is not correct.");
        }
        // Trailing empty parts are dropped, so "AnBn" gives ["A", "B"].
        String[] lines = value.split("n");
        String clear = "";
        for (int i = 0; i < lines.length; i++) {
            // Each decoded line gets a "\n", so the result ends with a newline: "AnBn" becomes
            // decode(A) + "\n" + decode(B) + "\n".
            clear += Krypto.decode(lines[i]) + "\n";
        }

        return clear;
    }

    public static String getContentOfNoteFile(String filename, Context context) throws KrptdFileInvalidException {
        return getContentOfNoteFile(new File(context.getFilesDir(), filename));
    }

    /**
     * Returns field 1 as stored, without decoding; null when the field is absent.
     */
    public static String getEncryptedPasswordOfFile(String filename, Context context) {
        return getSplitStringOfFile(filename, 1, context);
    }

    public static String getEncryptedUsernameOfFile(String filename, Context context) {
        return getSplitStringOfFile(filename, 0, context);
    }

    /**
     * Decodes the stored lines, then encodes the joined text as one string, which differs from the
     * per-line encoding stored in the file.
     */
    public static String getEncryptedContentOfFile(String filename, Context context) throws KrptdFileInvalidException {
        return Krypto.encode(getContentOfNoteFile(filename, context));
    }

    /**
     * Whitespace-only input counts as empty.
     */
    public static boolean isEmptyTF(EditText ET) {
        return ET.getText().toString().trim().length() > 0 ? false : true;
    }

    /**
     * Reads the named preferences file used by the string settings, not the default preferences,
     * and only checks that an access-token entry exists.
     */
    public static boolean isToken(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.zentanex.krypticnotes", Context.MODE_PRIVATE);
        return sharedPrefs.getString("access-token", null) != null ? true : false;
    }

    /**
     * Defaults to true when the user has never set the option.
     */
    public static boolean useColors(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("use_colors", true);
    }

    /**
     * Colors appear in the list only when use_colors and show_colors_in_list are both on; each
     * defaults to true.
     */
    public static boolean showColorsInList(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return DataOptions.useColors(context) && sharedPrefs.getBoolean("show_colors_in_list", true);
    }

    public static boolean showFilesizeInList(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("show_filesize", true);
    }

    public static boolean showUsernameInList(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("show_userName", true);
    }

    /**
     * Shows the Dropbox account's display name, email, country and locale in an OK-only dialog.
     */
    public static void showDBAccountDetailsDialog(FullAccount account, Context context) {
        DataOptions.Dialog(context.getString(R.string.db_account_details), "Name: " + account.getName().getDisplayName() + "\nEmail: " + account.getEmail() + "\nCountry: " + account.getCountry() + "\nLocale: " + account.getLocale(), context);
    }

    /**
     * Same dialog for the generic cloud account metadata, without the locale line.
     */
    public static void showDBAccountDetailsDialog(CloudAccountMetadata account, Context context) {
        DataOptions.Dialog(context.getString(R.string.db_account_details), "Name: " + account.getName() + "\nEmail: " + account.getEmail() + "\nCountry: " + account.getCountry(), context);
    }

    public static boolean usePreview(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("show_preview", true);
    }

    /**
     * Anchors on the given view, or else the currently focused view; with neither, null is
     * returned and nothing is shown. The snackbar stays until it is dismissed or changed with
     * barReady.
     */
    public static Snackbar showLoadingSnackbar(String msg, final Activity act, @Nullable View view, boolean show) {
        View myView = view != null ? view : act.getCurrentFocus();
        if (myView == null) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(myView, msg, Snackbar.LENGTH_INDEFINITE);
        try {
            // Add progress bar to snack bar
            ProgressBar draw = new ProgressBar(act);
            // The progress bar goes in at index 0, the position barReady later removes.
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            layout.addView(draw, 0);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            Toast.makeText(act, "Failed to show loading snackbar: " + msg, Toast.LENGTH_LONG).show();
        }

        // With show false the caller gets the prepared snackbar to show later.
        if (show) {
            snackbar.show();
        }

        return snackbar;
    }

    /**
     * Writes to the named preferences file that getStringSetting reads, not the default
     * preferences used for the boolean settings.
     */
    public static void editStringSetting(String key, String data, Context context) {
        context.getSharedPreferences("com.zentanex.krypticnotes", Context.MODE_PRIVATE).edit().putString(key, data).apply();
    }

    /**
     * Writes to the default preferences, so getStringSetting cannot see keys written here.
     */
    public static void editBooleanSetting(String key, boolean data, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, data).apply();
    }

    public static void saveNameOfDBSetting(String name, Context context) {
        editStringSetting("name_of_db_account", name, context);
    }

    /**
     * Returns null for a missing key.
     */
    public static String getStringSetting(String key, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.zentanex.krypticnotes", Context.MODE_PRIVATE);
        return sharedPrefs.getString(key, null);
    }

    /**
     * Reads the default preferences, the same store editBooleanSetting writes.
     */
    public static boolean getBooleanSetting(String key, Context context, boolean default_val) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(key, default_val);
    }

    public static String getNameOfDBSetting(Context context) {
        return getStringSetting("name_of_db_account", context);
    }

    /**
     * Expects a snackbar from showLoadingSnackbar: the progress bar sits at child index 0, and on
     * any other snackbar the removal below takes out a different child.
     */
    public static void barReady(Context con, String message, Snackbar s) {
        // Turn the loading snackbar into a white bar with black message text
        View sbView = s.getView();
        // Recolors the existing snackbar in place instead of creating a new one.
        sbView.setBackgroundColor(Color.WHITE);
        TextView ttv = sbView.findViewById(com.zentanex.krypticnotes.R.id.snackbar_text);
        ttv.setText(message);
        ttv.setTextColor(Color.BLACK);
        // The view is cast to SnackbarLayout to remove the progress bar child by index.
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) s.getView();
        {
            // Remove progressbar from snackbar
            layout.removeViewAt(0);
        }
        s.setActionTextColor(con.getResources().getColor(R.color.colorPrimaryDark));
        // LENGTH_LONG replaces the indefinite duration, so the bar now hides itself; show()
        // applies the new state.
        s.setDuration(Snackbar.LENGTH_LONG);
        s.show();
    }

    /**
     * Keeps names whose extension is exactly "krptd", case-sensitive, and sorts them in String
     * order, where uppercase letters come before lowercase. Returns null when the folder is not a
     * readable directory, as File.list does.
     */
    public static String[] getKrpdtFiles(File folder) {
        /**
         * Get all files in Folder and sort them alphabetically
         */
        String[] files = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                String ext = getFileExtension(new File(file, name));
                if (ext.equals("krptd")) {
                    return true;
                }
                return false;
            }
        });
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Lists the app's files directory.
     */
    public static String[] getKrpdtFiles(Context context) {
        return getKrpdtFiles(new File(context.getFilesDir().getAbsolutePath() + "/"));
    }

    /**
     * Returns the text after the last dot: "note.krptd" gives "krptd" and "a.tar.krptd" gives
     * "krptd", while a name without a dot comes back whole because lastIndexOf returns -1.
     */
    public static String getFileExtension(@NonNull File file) {
        String fileName = file.getName();
        try {
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Linear search by equality; null entries in files never match.
     */
    public static boolean contains(String[] files, String filename) {
        for (int i = 0; i < files.length; i++) {
            if (filename.equals(files[i])) {
                return true;
            }
        }
        return false;
    }
}
