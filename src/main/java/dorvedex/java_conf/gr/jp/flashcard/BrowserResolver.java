package dorvedex.java_conf.gr.jp.flashcard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the package to use for Custom Tabs. The static field holds the last result but is
 * recomputed on every call.
 */
public class BrowserResolver {

    // A cache of the custom tabs provider package.
    // Do not use directly but call {@link #getPackageNameToUse(Context, Uri)}
    // to get correct package name.
    private static String packageNameToUse= null;

    /**
     * Goes through all apps that handle VIEW intents and either provide a custom tabs
     * service or are Google Play services / YouTube. Picks the default handler if it is
     * one of them, otherwise makes a best effort to return a valid package name.
     *
     * @param context {@link Context} to use for accessing {@link PackageManager}.
     * @param uri The URI to be viewed.
     * @return The package name recommended to use for connecting to custom tabs related components.
     */
    public static String getPackageNameToUse(Context context, Uri uri) {
        // Get default VIEW intent handler.
        PackageManager pm = context.getPackageManager();
        int filter;
        // From M on, MATCH_ALL also returns handlers that are not marked default; earlier versions
        // see only defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filter = PackageManager.MATCH_ALL;
        }
        else{
            filter = PackageManager.MATCH_DEFAULT_ONLY;
        }
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, uri);
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, filter);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }
        List<ResolveInfo> availableActivities = pm.queryIntentActivities(activityIntent, filter);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : availableActivities) {
            String packageName = info.activityInfo.packageName;
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package has a corresponding Service that we can bind to
            if (packageName.equals("com.google.android.gms")
                    || packageName.equals("com.google.android.youtube")
                    || pm.resolveService(serviceIntent, PackageManager.MATCH_ALL) != null) {
                packagesSupportingCustomTabs.add(packageName);
            }
        }

        // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
        // and service calls.
        if (packagesSupportingCustomTabs.isEmpty()) {
            packageNameToUse = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            packageNameToUse = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && !hasSpecializedHandler(context, activityIntent)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            packageNameToUse = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains(("com.google.android.gms"))) {
            packageNameToUse = ("com.google.android.gms");
        } else if (packagesSupportingCustomTabs.contains("com.google.android.youtube")) {
            packageNameToUse = "com.google.android.youtube";
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
            packageNameToUse = ("com.android.chrome");
        } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
            packageNameToUse = ("com.chrome.beta");
        } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
            packageNameToUse = ("com.chrome.dev");
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
            packageNameToUse = ("com.google.android.apps.chrome");
        } else {
            packageNameToUse = null;
        }
        return packageNameToUse;
    }

    /**
     * Used to check whether there is a specialized handler for a given intent.
     * @param intent The intent to check with.
     * @return Whether there is a specialized handler for the given intent.
     */
    private static boolean hasSpecializedHandler(Context context,Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> handlers = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (handlers == null || handlers.size() == 0) {
                return false;
            }
            for (ResolveInfo resolveInfo : handlers) {
                IntentFilter filter = resolveInfo.filter;
                if (filter == null) continue;
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue;
                if (resolveInfo.activityInfo == null) continue;
                return true;
            }
        } catch (RuntimeException e) {
            Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
        }
        return false;
    }

}
