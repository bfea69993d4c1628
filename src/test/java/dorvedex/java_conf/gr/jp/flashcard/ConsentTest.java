/*
 * Robolectric tests that drive the consent dialog and check that each screen's banner falls back
 * to the donate layout. Every action is followed by idle(), so work posted to the main looper,
 * such as showing the dialog or reporting an ad result, runs before the next assertion.
 * consentDialog() finds the dialog that was shown and checks it. assertDonateShown() reads the
 * banner by reflection and checks that the donate layout took its place. The first test starts
 * with no stored consent and answers the dialog three ways. The second test stores consent before
 * any screen is built, then visits the main, card and game screens.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Consent and ads (job 36): the consent dialog on the first screen that shows a banner, and the
 * donate fallbacks each screen shows when the ad does not load (ads never fill here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConsentTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper, so callbacks posted by clicks or ad
        // loading take effect before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly. The consent dialog is recognised by its title text rather than by a reference to
     * it.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static AlertDialog consentDialog() {
        // Only the dialog Robolectric recorded last is checked: it must be a showing AlertDialog
        // whose views carry the privacy title string.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && d.isShowing());
        assertTrue(hasText(d.getWindow().getDecorView(), app().getString(R.string.privacytitle)));
        return (AlertDialog) d;
    }

    private static void assertDonateShown(Activity a) {
        // The banner is read by reflection under the field name adView, so renaming that field
        // breaks this helper for every screen.
        View banner = ReflectionHelpers.getField(a, "adView");
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.donateL).getVisibility());
    }

    /** No consent yet: the main screen asks; yes, no and pay each do their part; the banner's no-fill shows the donate box. */
    @Test
    public void consentDialogOnMainScreen() {
        // No consent has been stored yet, and idle() lets the dialog appear before consentDialog()
        // looks for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog dialog = consentDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MyApplication app = (MyApplication) main.getApplication();
        // The positive button must do two things: set the application's consentState string, and
        // store the enum name under consent_status in the mobileads_consent preferences.
        assertEquals("PERSONALIZED", app.consentState);
        assertEquals(ConsentStatus.PERSONALIZED.name(),
                app.getSharedPreferences("mobileads_consent", 0).getString("consent_status", null));
        assertDonateShown(main);

        // The dialog is reopened directly on the application object for the other two buttons, and
        // consentDialog() finds each new one again.
        app.showConsentDialog(main, null);
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("NON_PERSONALIZED", app.consentState);

        // billing available and nothing bought: the pay button asks for a donation in the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("billingavailable", true).putBoolean("purchased", false).apply();
        app.showConsentDialog(main, null);
        consentDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Reads the next activity start recorded on the application. A null result means the
        // neutral button started nothing.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // askdonate is read with false as its default, so this fails unless the extra was set to
        // true.
        assertTrue(settings.getBooleanExtra("askdonate", false));
    }

    /** Consent already given: the card screen and the game load the banner at once; no fill shows their donate boxes. */
    @Test
    public void donateFallbacksOnCardAndGameScreens() {
        ConsentInformation.getInstance(app()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // Fourteen words become seven front/back cards, so the card and game screens have
        // something to show.
        NotificationReceiverTest.insertCards("dog", "inu", "cat", "neko", "bird", "tori", "fish", "sakana",
                "horse", "uma", "cow", "ushi", "pig", "buta");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("NON_PERSONALIZED", ((MyApplication) main.getApplication()).consentState);
        assertDonateShown(main);

        main.findViewById(R.id.startbutton).performClick();
        idle();
        // Under Robolectric the start button only records an intent. CardActivity is then built
        // from that same intent so that its real setup runs.
        Intent cards = shadowOf(main).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), cards.getComponent().getClassName());
        CardActivity card = Robolectric.buildActivity(CardActivity.class, cards).setup().get();
        idle();
        assertDonateShown(card);

        main.findViewById(R.id.gamebutton).performClick();
        idle();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        GameActivity g = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        idle();
        assertDonateShown(g);
    }
}
