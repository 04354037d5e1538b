/*
 * Drives a home-screen widget that shows the current key from the key database, with its index and
 * a Next button. onUpdate passes to update, which reads the current key and its id, formats them
 * through DisplayString and binds a broadcast PendingIntent to the Next button. That broadcast
 * carries WIDGET_NEXT_BUTTON_HIT and returns to onReceive, which advances to the next key and then
 * redraws every instance through initiateUpdate. Each database adaptor is opened and closed within
 * a single call, so no connection is held between broadcasts.
 */
package com.dalrevel.android.pinsafe;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;

public class SwivelKeyWidget extends AppWidgetProvider {
    public static final String WIDGET_NEXT_BUTTON_HIT = "next_button_hit";
    public static final String WIDGET_IDS_KEY = "mywidgetproviderwidgetids";
    public static final String WIDGET_DATA_KEY = "mywidgetproviderwidgetdata";
    public static final String WIDGET_UPDATE_IDS = "mywidgetupdateids";


    @Override
    public void onReceive(Context context, Intent intent) {

        // Next-button clicks arrive as broadcasts carrying this extra, set in update, so they are
        // handled here before the framework's own dispatch could route them to onUpdate.
        if (intent.hasExtra(WIDGET_NEXT_BUTTON_HIT)) {

            SecurityStringsDbAdaptor keysdbadap = new SecurityStringsDbAdaptor(context);
            keysdbadap.open();

            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.swivel_appwidget);

            // When no further key is available, an empty key and index are formatted, and then all
            // instances are redrawn from the stored current key.
            if (!keysdbadap.canMoveForward()) {
                //End of the list of keys
                DisplayString("", "", rvs);
                initiateUpdate(context);
                keysdbadap.close();
            } else {
                // getNextKey runs before getLastRetrievedKeyID so that the id read belongs to the
                // key just fetched.
                String newString = keysdbadap.getNextKey();
                String id = String.valueOf(keysdbadap.getLastRetrievedKeyID());

                String out;
                // Keys shorter than ten characters are used as they are; longer ones get a fixed
                // header line placed before them.
                if (newString.length() < 10) {
                    out = newString;
                } else {
                    out = "1234567890   \n" + newString;
                }
                DisplayString(out, id, rvs);

                // This redraws every placed instance; the adaptor is closed only after the redraw
                // has finished.
                initiateUpdate(context);
                keysdbadap.close();
            }
        } else if (intent.hasExtra(WIDGET_IDS_KEY)) {
            // Broadcasts that name widget ids refresh only those ids. Extra data, when present, is
            // handed to update.
            int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
            if (intent.hasExtra(WIDGET_DATA_KEY)) {
                Parcelable data = intent.getExtras().getParcelable(WIDGET_DATA_KEY);
                this.update(context, AppWidgetManager.getInstance(context), ids, data);
            } else {
                this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
            }
        } else {
            // Any other broadcast, including a standard update without these extras, goes to
            // AppWidgetProvider's dispatch, which calls onUpdate.
            super.onReceive(context, intent);
        }
    }

    /**
     * Collects every id registered for this provider class, so all instances on the home screen
     * are refreshed, not only the one that was clicked.
     */
    private void initiateUpdate(Context context) {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        int[] ids = man.getAppWidgetIds(
                new ComponentName(context, SwivelKeyWidget.class));
        this.onUpdate(context,
                AppWidgetManager.getInstance(context), ids);
    }

    /**
     * Formats a key and its index into the widget's text view. The index is parsed as an integer:
     * 0–9 are zero-padded, negative or unparseable values give an empty index, and larger values
     * are used as they are. Example: code "987" and index "12" give "987,12".
     */
    public void DisplayString(String code, String index, RemoteViews rvs) {
        // -1 is the fallback when parsing fails, and the checks below map it to an empty index.
        int id = -1;
        try {
            id = Integer.parseInt(index);
        } catch (Exception exc) {
        }
        String indStr;
        if (id < 10 && id > -1) {
            indStr = "0" + id;
        } else if (id <= -1) {
            indStr = "";
        } else {
            indStr = "" + id;
        }

        String dispStr;
        // An empty key, as sent when the end of the list is reached, shows the prompt instead of a
        // key and index.
        if (code.equalsIgnoreCase("")) {
            dispStr = "Press Next\n Or Update Strings";
        } else if (code.length() < 10){
        /*
        Format <code>,<id>

		Example:
		123456,04
		*/
            dispStr = code + "," + indStr;

        } else {
            // Keys of ten or more characters go on a second line, below a fixed header line,
            // followed by their index.
            dispStr = "1234567890,__\n" + code + "," + indStr;
        }
        rvs.setTextViewText(R.id.widget_key_view, dispStr);
    }


    /**
     * Redraws each given widget id with the stored current key and rebinds its Next button. The
     * database is opened and closed again for each id.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] ids, Object data) {
        for (int i = 0; i < ids.length; i++) {
            int appWidgetId = ids[i];
            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.swivel_appwidget);

            SecurityStringsDbAdaptor dbadap = new SecurityStringsDbAdaptor(context);
            dbadap.open();

            String curKey = dbadap.getCurKey();
            String index = String.valueOf(dbadap.getLastRetrievedKeyID());

            dbadap.close();

            DisplayString(curKey, index, rvs);

            // The click intent targets this provider with the update action, so it comes back to
            // onReceive, where the WIDGET_NEXT_BUTTON_HIT extra routes it to the advance branch.
            Intent intent = new Intent(context, this.getClass());
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(WIDGET_NEXT_BUTTON_HIT, "next_pressed");
            intent.putExtra(WIDGET_IDS_KEY, ids);
            // Using the widget id as the request code gives each instance its own PendingIntent
            // instead of one shared across instances.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
            rvs.setOnClickPendingIntent(R.id.widget_next_button, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rvs);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Standard periodic and framework updates take the same path as click-triggered ones, with
        // no extra data.
        update(context, appWidgetManager, appWidgetIds, null);
    }
}
