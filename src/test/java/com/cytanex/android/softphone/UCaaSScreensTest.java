package com.cytanex.android.softphone;

import static com.cytanex.Waits.nextStarted;
import static com.cytanex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.contacts.FavoriteEntry;
import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.android.softphone.ucaas.DrawerContext;
import com.cytanex.android.softphone.ucaas.ELineType;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.stubs.StandInsProcess;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The UCaaS screens of a user logged in with e-mail and password (seed user Jane Doe, account
 * owner of Northwind Traders), against the UCaaS REST stand-in: the drawer's lines, the line
 * settings, the hours, the greetings, the profile and a company contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UCaaSScreensTest {

    static final String JANE_EXT = "1001";
    static final String RECEPTION = "15145550200";

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private NGMainTabActivity main;

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    /**
     * What the e-mail login leaves: the login input and datas saved, the UCaaS base chosen, the
     * user's box known and the company directory loaded.
     */
    static void login(String email, String password) throws Exception {
        UCaaSHelper.getInstance().clearUcaasContext();
        LoginInput input = LoginHelper.getInstance().getLoginInput();
        input.setUserID(email);
        input.setPassword(password);
        input.setSignin2_id_token(null);
        LoginHelper.getInstance().serializeLoginInput();
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        assertEquals(EAccountType.UCAAS, LoginHelper.getInstance().getLoginDatas().getAccountType());
        RESTFulHelper.getInstance().setUcaasEnv(input.getLoginEnv());
        RESTFulHelper.getInstance().initUcaas(input, LoginHelper.getInstance().getLoginDatas());
        PreferenceHelper.getInstance().setPref("vmid", LoginHelper.getInstance().getLoginDatas().getVmBox());
        RESTFulHelper.getInstance().loadCompanyDirectory();
    }

    @Before
    public void jane() throws Exception {
        // Each test has its own files directory: FileProvider must not keep the last test's roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        login("jane.doe@northwind.example", "Jane#2026");
        main = start(NGMainTabActivity.class, null);
    }

    @After
    public void logout() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        UCaaSHelper.getInstance().clearUcaasContext();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the screen the given activity asked for last. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Popups the screens add straight to the window manager. */
    static List<View> popups(Activity activity) {
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View v : wm.getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                views.add(v);
            }
        }
        return views;
    }

    /** The drawer row of a line (rows follow the drawer context's lists). */
    static View row(RecyclerView list, String number) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            String name = ((TextView) child.findViewById(R.id.contextLabel)).getText().toString();
            if (name.equals(UCaaSHelper.getInstance().getPhoneNumberContext(number).getName())) {
                return child;
            }
        }
        throw new AssertionError("no row for " + number);
    }

    @Test
    public void drawerListsTheLinesAndARowTapMakesItTheCurrentLine() {
        RecyclerView direct = main.findViewById(R.id.listDirectLines);
        RecyclerView shared = main.findViewById(R.id.listSharedLines);
        RecyclerView sms = main.findViewById(R.id.listSMSLines);
        assertEquals(2, direct.getAdapter().getItemCount());
        assertEquals(2, shared.getAdapter().getItemCount());
        assertEquals(1, sms.getAdapter().getItemCount());
        // The extension is the current line at first; its row shows its number.
        assertEquals(JANE_EXT, UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber());
        assertEquals(JANE_EXT, ((TextView) row(direct, JANE_EXT).findViewById(R.id.contextPhoneNumber)).getText().toString());
        // No card asks a UCaaS user for a cell number.
        assertEquals(-1, MainScreenJobsTest.opnCard(MainScreenJobsTest.tab(main, TimeLineActivity.class).getListView()));

        row(shared, RECEPTION).findViewById(R.id.mainLayout).performClick();
        idle();
        assertEquals(RECEPTION, UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber());
        assertEquals(UCaaSHelper.getInstance().getPhoneNumberContext(RECEPTION).getName(),
                ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        // The company directory
        assertNotNull(RESTFulHelper.getInstance().getCompanyContactByID("x1002"));
        assertEquals("Bob Roe", RESTFulHelper.getInstance().getCompanyContactByID("x1002").getDisplayName());
    }

    @Test
    public void settingsShowTheProfileAndCurrentLineRowsInPlaceOfTheAccount() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsUCaaSActivity settings = next(main, SettingsUCaaSActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.layout_settingsAccount).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_settingsLine).getVisibility());

        settings.findViewById(R.id.layout_settingsProfile).performClick();
        ProfileUCaaSActivity profile = next(settings, ProfileUCaaSActivity.class);
        assertEquals(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getFirstName(), text(profile, R.id.editTextFirstName));
        settings.findViewById(R.id.layout_settingsLine).performClick();
        PhoneNumberSettingsActivity line = next(settings, PhoneNumberSettingsActivity.class);
        assertEquals(UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getName(), text(line, R.id.phoneNumberLabelName));
    }

    @Test
    public void lineSettingsRenameMuteAndForwardAreSavedToTheServer() {
        PhoneNumberSettingsActivity settings = lineSettings(R.id.listSharedLines, RECEPTION);
        // From a known state: not muted, not forwarded
        ((Switch) settings.findViewById(R.id.switchDND)).setChecked(false);
        ((Switch) settings.findViewById(R.id.switchCallFwd)).setChecked(false);

        String name = "Front desk " + System.nanoTime() % 1000;
        settings.findViewById(R.id.lineSLNameLinearLayout).performClick();
        View popup = popups(settings).get(0);
        ((EditText) popup.findViewById(R.id.enterNameEditext)).setText(name);
        popup.findViewById(R.id.save).performClick();

        ((Switch) settings.findViewById(R.id.switchDND)).setChecked(true);
        popup = popups(settings).get(0);
        popup.findViewById(R.id.val_infinity).performClick();
        assertEquals(0, popups(settings).size());
        assertEquals("Until further notice", text(settings, R.id.desc_dnd_line_value));

        ((Switch) settings.findViewById(R.id.switchCallFwd)).setChecked(true);
        popup = popups(settings).get(0);
        ((EditText) popup.findViewById(R.id.enterPhoneNumber)).setText("5145550777");
        popup.findViewById(R.id.save).performClick();
        assertEquals(0, popups(settings).size());

        // Another session reads them back from the server.
        UCaaSHelper.getInstance().clearUcaasContext();
        Intent again = new Intent(main, PhoneNumberSettingsActivity.class).putExtra("PHONECONTEXTID_INTENT", RECEPTION);
        PhoneNumberSettingsActivity reopened = start(PhoneNumberSettingsActivity.class, again);
        assertEquals(name, text(reopened, R.id.SLname_line_value));
        assertTrue(((Switch) reopened.findViewById(R.id.switchDND)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.switchCallFwd)).isChecked());
        PhoneNumberContext line = UCaaSHelper.getInstance().getPhoneNumberContext(RECEPTION);
        assertEquals("5145550777", line.getPhoneNumberContextDetails().getCallForwardingNumber());
        assertEquals("0", line.getPhoneNumberContextDetails().getDndEndTimeEpochMSecs());
        // A name with an ampersand and an accented letter comes back as typed.
        saveInPopup(reopened, R.id.lineSLNameLinearLayout, "Zoë & Co");
        UCaaSHelper.getInstance().clearUcaasContext();
        assertEquals("Zoë & Co", text(start(PhoneNumberSettingsActivity.class, again), R.id.SLname_line_value));

        // DND and forwarding off again (and the old name back)
        line.setName("Reception");
        ((Switch) reopened.findViewById(R.id.switchCallFwd)).setChecked(false);
        ((Switch) reopened.findViewById(R.id.switchDND)).setChecked(false);
        UCaaSHelper.getInstance().sendGETPhoneNumberContextCommandUcaaS(line);
        assertEquals("-1", line.getPhoneNumberContextDetails().getDndEndTimeEpochMSecs());
    }

    /** Opens a line's settings from the drawer's gear, as the user does. */
    PhoneNumberSettingsActivity lineSettings(int list, String number) {
        row((RecyclerView) main.findViewById(list), number).findViewById(R.id.settings_icon).performClick();
        return next(main, PhoneNumberSettingsActivity.class);
    }

    static void pickRange(Activity hours, int dayRow, int h1, int m1, int h2, int m2) {
        hours.findViewById(dayRow).performClick();
        idle();
        DialogFragment picker = (DialogFragment) hours.getFragmentManager().findFragmentByTag("");
        TimePicker start = picker.getDialog().findViewById(R.id.rangepicker_start);
        TimePicker end = picker.getDialog().findViewById(R.id.rangepicker_end);
        start.setHour(h1);
        start.setMinute(m1);
        end.setHour(h2);
        end.setMinute(m2);
        picker.getDialog().findViewById(R.id.rangepicker_ok).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void availableHoursOfTheExtensionAreSavedAndShownOnReopening() {
        PhoneNumberSettingsActivity settings = lineSettings(R.id.listDirectLines, JANE_EXT);
        assertEquals(JANE_EXT, text(settings, R.id.phoneNumber));
        settings.findViewById(R.id.lineAvailabeHours).performClick();
        AvailableHoursActivity hours = next(settings, AvailableHoursActivity.class);
        ((Switch) hours.findViewById(R.id.switchAH)).setChecked(true);
        hours.findViewById(R.id.layoutTimeZone).performClick();
        ListView zones = popups(hours).get(0).findViewById(R.id.listViewTimezones);
        zones.performItemClick(null, 10, 10); // US/Pacific
        pickRange(hours, R.id.mondayLL, 9, 5, 18, 30);
        ((Switch) hours.findViewById(R.id.fridaySwitch)).setChecked(false);
        ((Switch) hours.findViewById(R.id.sundaySwitch)).setChecked(true);

        UCaaSHelper.getInstance().clearUcaasContext();
        settings = start(PhoneNumberSettingsActivity.class, new Intent().putExtra("PHONECONTEXTID_INTENT", JANE_EXT));
        settings.findViewById(R.id.lineAvailabeHours).performClick();
        hours = next(settings, AvailableHoursActivity.class);
        assertEquals("US/Pacific", text(hours, R.id.valueTimeZone));
        assertEquals("09:05 AM-06:30 PM", text(hours, R.id.monday_value));
        assertEquals("Unavailable", text(hours, R.id.friday_value));
        assertEquals("08:00 AM-05:00 PM", text(hours, R.id.sunday_value));
        assertEquals("mon=9:5-18:30;tue=08:00-17:30;wed=08:00-17:30;thu=08:00-17:30;fri=-1;sat=-1;sun=08:00-17:00",
                UCaaSHelper.getInstance().getPhoneNumberContext(JANE_EXT).getPhoneNumberContextDetails().getAvailableHoursSchedule());

        // Master switch off hides the days
        ((Switch) hours.findViewById(R.id.switchAH)).setChecked(false);
        assertEquals(View.GONE, hours.findViewById(R.id.mondayLL).getVisibility());
        assertTrue(!UCaaSHelper.getInstance().getPhoneNumberContext(JANE_EXT).getPhoneNumberContextDetails().isAvailableHoursScheduleEnabled());
        ((Switch) hours.findViewById(R.id.switchAH)).setChecked(true);
    }

    @Test
    public void businessHoursOfASharedLineKeepTheirRangesWhenShownAndSaveAChange() {
        PhoneNumberSettingsActivity settings = lineSettings(R.id.listSharedLines, "15145550300");
        PhoneNumberContext sales = UCaaSHelper.getInstance().getPhoneNumberContext("15145550300");
        String shown = sales.getPhoneNumberContextDetails().getAvailableHoursSchedule();
        settings.findViewById(R.id.lineAvailabeHours).performClick();
        BusinessHoursActivity hours = next(settings, BusinessHoursActivity.class);
        assertEquals(shown, sales.getPhoneNumberContextDetails().getAvailableHoursSchedule());
        assertEquals("09:00 AM-05:00 PM", text(hours, R.id.tuesday_value));
        assertEquals("Closed all day", text(hours, R.id.sunday_value));

        pickRange(hours, R.id.saturdayLL, 10, 0, 12, 0);
        assertEquals("10:00 AM-12:00 PM", text(hours, R.id.saturday_value));
        UCaaSHelper.getInstance().sendGETPhoneNumberContextCommandUcaaS(sales);
        assertEquals(shown.replaceAll("sat=[^;]*", "sat=10:0-12:0"), sales.getPhoneNumberContextDetails().getAvailableHoursSchedule());
        ((Switch) hours.findViewById(R.id.saturdaySwitch)).setChecked(false);
    }

    /** What the phone's media framework reads from a WAV file: its length in ms. */
    static int wavMillis(File wav) throws IOException {
        byte[] h = Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        return (int) (b.getInt(40) * 1000L / b.getInt(28));
    }

    /** The host's media framework knows the file: its duration for the retriever and the player. */
    static void media(File wav) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        int ms = wavMillis(wav);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(app, Uri.parse(wav.getPath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", wav);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, shared),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    @Test
    public void greetingsOfTheExtensionAreDownloadedWithTheirLengthAndPlay() throws Exception {
        PhoneNumberSettingsActivity settings = lineSettings(R.id.listDirectLines, JANE_EXT);
        PhoneNumberContext ext = UCaaSHelper.getInstance().getPhoneNumberContext(JANE_EXT);
        File afterHours = new File(ext.getPhoneNumberContextFolder(), "OutOfAvailableHours_voicemail.wav");
        File cantAnswer = new File(ext.getPhoneNumberContextFolder(), "AvailableHours_voicemail.wav");
        settings.findViewById(R.id.lineVoicemailGreetings).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ActivityController<VoicemailGreetingsActivity> c = Robolectric.buildActivity(VoicemailGreetingsActivity.class, open).create().start();
        controllers.add(c);
        c.resume(); // downloads both
        assertTrue(afterHours.length() > 44 && cantAnswer.length() > 44);
        media(afterHours);
        media(cantAnswer);
        c.pause().resume();
        VoicemailGreetingsActivity greetings = c.get();
        assertEquals(String.format("00:%02d", wavMillis(afterHours) / 1000), text(greetings, R.id.after_hours_greetings_duration));
        assertEquals(String.format("00:%02d", wavMillis(cantAnswer) / 1000), text(greetings, R.id.not_avail_greetings_duration));

        ImageView play = greetings.findViewById(R.id.after_hours_greetings_play);
        play.performClick();
        assertEquals(R.drawable.ic_voicemail_greetings_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_voicemail_greetings_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Played to its end, a tap plays it again.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.ic_voicemail_greetings_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_voicemail_greetings_stop, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Reception has no after-hours greeting (none downloaded): its can't-answer one still shows its length.
        c = Robolectric.buildActivity(VoicemailGreetingsActivity.class, new Intent().putExtra("PHONECONTEXTID_INTENT", RECEPTION)).setup();
        controllers.add(c);
        File folder = UCaaSHelper.getInstance().getPhoneNumberContext(RECEPTION).getPhoneNumberContextFolder();
        File reception = new File(folder, "AvailableHours_voicemail.wav");
        assertFalse(new File(folder, "OutOfAvailableHours_voicemail.wav").exists());
        media(reception);
        c.pause().resume();
        assertEquals(String.format("00:%02d", wavMillis(reception) / 1000), text(c.get(), R.id.not_avail_greetings_duration));
    }

    /** The phone's microphone: 100 ms of a 440 Hz tone per read, in real time. */
    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000.0));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static void record(VoicemailRecordActivity recorder) throws InterruptedException {
        recorder.findViewById(R.id.voicemail_record).performClick();
        Thread.sleep(700);
        recorder.findViewById(R.id.voicemail_record).performClick();
        idle();
    }

    @Test
    public void aRecordedAfterHoursGreetingPlaysAndIsSavedAsWav() throws Exception {
        microphone();
        String line = "15145550300"; // Sales, a shared line
        PhoneNumberSettingsActivity settings = lineSettings(R.id.listSharedLines, line);
        settings.findViewById(R.id.lineVoicemailGreetings).performClick();
        VoicemailGreetingsActivity greetings = next(settings, VoicemailGreetingsActivity.class);
        greetings.findViewById(R.id.after_hours_greetings_change).performClick();
        VoicemailRecordActivity recorder = next(greetings, VoicemailRecordActivity.class);
        File wav = new File(UCaaSHelper.getInstance().getPhoneNumberContext(line).getPhoneNumberContextFolder(), "OutOfAvailableHours_voicemail_temp.wav");

        record(recorder);
        assertTrue(wav.exists());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.layoutPlayer).getVisibility());
        media(wav);
        recorder.findViewById(R.id.playButton).performClick();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.pauseButton).getVisibility());
        recorder.findViewById(R.id.pauseButton).performClick();
        recorder.findViewById(R.id.delete_record).performClick();
        assertTrue(!wav.exists());

        record(recorder);
        byte[] recorded = Files.readAllBytes(wav.toPath());
        // A 16 kHz mono 16-bit PCM WAV header.
        ByteBuffer h = ByteBuffer.wrap(recorded, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        int data = h.getInt(40);
        assertTrue(data > 0 && data % 3200 == 0);
        assertEquals("RIFF", new String(h.array(), 0, 4, "US-ASCII"));
        assertEquals(data + 36, h.getInt(4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8, "US-ASCII"));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));      // PCM
        assertEquals(1, h.getShort(22));      // mono
        assertEquals(16000, h.getInt(24));
        assertEquals(32000, h.getInt(28));    // bytes per second
        assertEquals(2, h.getShort(32));      // bytes per sample frame
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4, "US-ASCII"));
        shadowOf(recorder).clickMenuItem(R.id.save_voicemail_record);
        assertTrue(recorder.isFinishing());

        // The greetings screen downloads it again.
        ActivityController<VoicemailGreetingsActivity> c = Robolectric.buildActivity(VoicemailGreetingsActivity.class,
                new Intent().putExtra("PHONECONTEXTID_INTENT", line)).setup();
        controllers.add(c);
        File listed = new File(UCaaSHelper.getInstance().getPhoneNumberContext(line).getPhoneNumberContextFolder(), "OutOfAvailableHours_voicemail.wav");
        assertTrue(Arrays.equals(recorded, Files.readAllBytes(listed.toPath())));
        media(listed);
        c.pause().resume();
        assertEquals(String.format("00:%02d", wavMillis(listed) / 1000), text(c.get(), R.id.after_hours_greetings_duration));
    }

    /** The name a saved popup leaves, read back from the server in a new session. */
    static DrawerContext serverDrawer() {
        UCaaSHelper.getInstance().clearUcaasContext();
        return UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext();
    }

    static void saveInPopup(Activity screen, int field, String value) {
        screen.findViewById(field).performClick();
        View popup = popups(screen).get(0);
        ((EditText) popup.findViewById(R.id.enterNameEditext)).setText(value);
        popup.findViewById(R.id.save).performClick();
    }

    @Test
    public void profilePictureIsScaledAndUploadedAndNamesAreSaved() throws Exception {
        main.findViewById(R.id.contact_cardView_nav).performClick();
        ProfileUCaaSActivity profile = next(main, ProfileUCaaSActivity.class);
        assertEquals(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getFirstName(), text(profile, R.id.editTextFirstName));

        // A 1000x500 PNG picked from the files app (the host's documents provider)
        Bitmap big = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, out);
        Uri uri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/beach.png");
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(out.toByteArray()));
        profile.findViewById(R.id.contactPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.files_app).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        // The server has it: fetched back into files/users/<UserID>.jpg
        String id = UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getUserID();
        byte[] png = Files.readAllBytes(new File(profile.getFilesDir(), "users/" + id + ".jpg").toPath());
        ByteBuffer ihdr = ByteBuffer.wrap(png);
        assertEquals(0x89504E47, ihdr.getInt(0));
        assertEquals(250, ihdr.getInt(16));
        assertEquals(125, ihdr.getInt(20));
        // A later pick, cancelled, keeps the picture.
        profile.findViewById(R.id.contactPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.files_app).performClick();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(new File(profile.getFilesDir(), "user.png").exists());
        // The next start gives her contact's launcher shortcut that picture.
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        shortcuts.removeAllDynamicShortcuts();
        start(NGMainTabActivity.class, null);
        ShortcutInfo janes = null;
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            if (shortcut.getShortLabel().toString().equals("Jane Doe")) janes = shortcut;
        }
        assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, janes.getIcon().getType());

        String first = "Janet" + System.nanoTime() % 100;
        saveInPopup(profile, R.id.editTextFirstName, first);
        saveInPopup(profile, R.id.editTextLastName, "Doe-Smith");
        saveInPopup(profile, R.id.editTextcompany_name, "Northwind & Co");
        DrawerContext server = serverDrawer();
        assertEquals(first, server.getFirstName());
        assertEquals("Doe-Smith", server.getLastName());
        assertEquals("Northwind & Co", server.getCompanyName());
        // An ampersand and an accented letter are stored as typed.
        saveInPopup(profile, R.id.editTextLastName, "Zoë & Co");
        saveInPopup(profile, R.id.editTextcompany_name, "Zoë & Co");
        server = serverDrawer();
        assertEquals("Zoë & Co", server.getLastName());
        assertEquals("Zoë & Co", server.getCompanyName());
        UCaaSHelper.getInstance().sendPostUserSettingsUcaaS("FirstName", "Jane");
        UCaaSHelper.getInstance().sendPostUserSettingsUcaaS("LastName", "Doe");
        UCaaSHelper.getInstance().sendPostCompanyNameUcaaS("Northwind Traders");
    }

    @Test
    public void companyContactCanBeCalledTextedAndMadeAFavouriteFromItsCard() throws Exception {
        // An extension not in the directory, as the chat hands it over, closes the card.
        assertTrue(Robolectric.buildActivity(ContactUCaaSInfosActivity.class,
                new Intent().putExtra(ContactUCaaSInfosActivity.TAG_INTENT_CONTACTNUMBER, "1099")).create().get().isFinishing());
        // Carla has no mobile number: its call button dials nothing. Her star makes her a favourite, by her whole name.
        ContactUCaaSInfosActivity carla = start(ContactUCaaSInfosActivity.class, new Intent().putExtra("contactid", "x1003"));
        while (shadowOf(carla).getNextStartedActivity() != null) {
            // the card's own start (a permission request)
        }
        carla.findViewById(R.id.call_mobile_icon).performClick();
        assertNull(shadowOf(carla).getNextStartedActivity());
        shadowOf(carla).clickMenuItem(R.id.action_chat_star);
        final FavoriteEntry[] favourite = new FavoriteEntry[1];
        waitFor(() -> {
            for (FavoriteEntry f : ConversationHelper.getInstance().getFavoriteContacts()) {
                if (f.getPhoneNumber().endsWith("1003")) favourite[0] = f;
            }
            return favourite[0] != null;
        });
        assertEquals("Carla Diaz", favourite[0].getLabel());
        shadowOf(carla).clickMenuItem(R.id.action_chat_star);
        idle();

        ContactUCaaSInfosActivity card = start(ContactUCaaSInfosActivity.class, new Intent().putExtra("contactid", "x1002"));
        assertEquals("Bob Roe", text(card, R.id.contact_name));
        assertEquals("1002", text(card, R.id.ext_value).replaceAll("[^0-9]", ""));
        assertTrue(text(card, R.id.mobile_value).replaceAll("[^0-9]", "").endsWith("5145550102"));

        card.findViewById(R.id.call_ext_icon).performClick();
        assertEquals(IncallActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        card.findViewById(R.id.text_ext_icon).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatDialogActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(chat.getStringExtra("ConversationID"));
        assertTrue(card.isFinishing());
    }

    @Test
    public void aRejectedGoogleTokenIsRenewedSilentlyAndTheSaveRepeated() throws Exception {
        // Signed in with Google: the host keeps the account, whose id token the server accepts.
        String fresh = jwt("jane.northwind@gmail.example");
        GoogleSignInOptions options = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
        Storage.getInstance(main).saveDefaultGoogleSignInAccount(
                GoogleSignInAccount.zaa("{\"tokenId\":\"" + fresh + "\",\"email\":\"jane.northwind@gmail.example\","
                        + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g-1001\",\"grantedScopes\":[\"email\",\"profile\",\"openid\"]}"),
                options);
        // The token the app holds has expired.
        LoginHelper.getInstance().getLoginInput().setSignin2_id_token("expired");

        UCaaSHelper.getInstance().sendPostUserSettingsUcaaS("LastName", "Google");
        idle();
        assertEquals(fresh, LoginHelper.getInstance().getLoginInput().getSignin2_id_token());
        assertEquals("Google", serverDrawer().getLastName());
        LoginHelper.getInstance().getLoginInput().setSignin2_id_token(null);
        UCaaSHelper.getInstance().sendPostUserSettingsUcaaS("LastName", "Doe");
    }

    static String jwt(String email) {
        java.util.Base64.Encoder b = java.util.Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{\"alg\":\"RS256\"}".getBytes()) + "." + b.encodeToString(("{\"email\":\"" + email + "\"}").getBytes()) + ".sig";
    }

    @Test
    public void lineTypesAndTheMemberRoleGateTheSettings() throws Exception {
        UCaaSHelper h = UCaaSHelper.getInstance();
        assertEquals(ELineType.DIRECT_LINE, h.getLineType(h.getPhoneNumberContext("15145550100")));
        assertEquals(ELineType.SHARED_LINE, h.getLineType(h.getPhoneNumberContext(RECEPTION)));
        assertEquals(ELineType.SMS_LINE, h.getLineType(h.getPhoneNumberContext("15145550400")));
        assertTrue(h.isInExtContext());
        // An SMS line keeps only Do-Not-Disturb
        PhoneNumberSettingsActivity sms = lineSettings(R.id.listSMSLines, "15145550400");
        assertEquals(View.GONE, sms.findViewById(R.id.lineCallFwd).getVisibility());
        assertEquals(View.GONE, sms.findViewById(R.id.lineVoicemailGreetings).getVisibility());
        assertEquals(View.VISIBLE, sms.findViewById(R.id.lineDNDLinearLayout).getVisibility());

        // A member has no gear on shared lines, and cannot rename the company.
        logout();
        login("carla.diaz@northwind.example", "Carla#2026");
        main = start(NGMainTabActivity.class, null);
        assertEquals(View.VISIBLE, row((RecyclerView) main.findViewById(R.id.listDirectLines), "1003").findViewById(R.id.settings_icon).getVisibility());
        assertEquals(View.INVISIBLE, row((RecyclerView) main.findViewById(R.id.listSMSLines), "15145550400").findViewById(R.id.settings_icon).getVisibility());
        main.findViewById(R.id.contact_cardView_nav).performClick();
        ProfileUCaaSActivity profile = next(main, ProfileUCaaSActivity.class);
        profile.findViewById(R.id.editTextcompany_name).performClick();
        assertEquals(0, popups(profile).size());
    }

    /** The files app's documents provider: a PNG picture, upright. */
    public static class PickedFiles extends MainScreenJobsTest.ReadOnlyProvider {
        static final String AUTHORITY = "com.example.pickedfiles";

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }
    }
}
