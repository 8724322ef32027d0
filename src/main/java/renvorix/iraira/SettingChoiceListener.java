/*
 * Stores the tapped settings item index as the detection level, which multiplies the red
 * threshold, then closes the dialog.
 */
package renvorix.iraira;

import android.content.DialogInterface;

class SettingChoiceListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    SettingChoiceListener(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which){
        activity.level = which;
        dialog.dismiss();
    }
}
