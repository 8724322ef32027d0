/*
 * Routes a tap on the info menu to the activity: item 0 opens help, item 1 opens settings, and any
 * other position does nothing.
 */
package renvorix.iraira;

import android.content.DialogInterface;

class InfoMenuListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    InfoMenuListener(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which){
        // Items of R.array.info_names: 0 is Help, 1 is Settings.
        if (which == 0) {
            activity.showHelp();
        } else if (which == 1) {
            activity.showSettings();
        }
    }
}
