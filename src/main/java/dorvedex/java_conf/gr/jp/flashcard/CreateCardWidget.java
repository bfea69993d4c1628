package dorvedex.java_conf.gr.jp.flashcard;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home-screen widget for creating cards. Like the quick-create notification, its four buttons open
 * CardActivity's add dialog on the question or answer field, typed or by microphone; the field
 * buttons carry the language names of the current theme. MainActivity asks for an update when
 * they change.
 */
public class CreateCardWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences themePrefs = context.getSharedPreferences("theme" + defaultPrefs.getInt("theme", 0), Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_create_card);
        views.setTextViewText(R.id.english, themePrefs.getString("language_1", context.getString(R.string.english)));
        views.setTextViewText(R.id.japanese, themePrefs.getString("language_2", context.getString(R.string.japanese)));
        views.setOnClickPendingIntent(R.id.english, cardIntent(context, "english_edit", 1111));
        views.setOnClickPendingIntent(R.id.englishmic, cardIntent(context, "english_mic", 2222));
        views.setOnClickPendingIntent(R.id.japanese, cardIntent(context, "japanese_edit", 3333));
        views.setOnClickPendingIntent(R.id.japanesemic, cardIntent(context, "japanese_mic", 4444));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    private PendingIntent cardIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context.getApplicationContext(), CardActivity.class);
        intent.putExtra("from_widget_action", action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
