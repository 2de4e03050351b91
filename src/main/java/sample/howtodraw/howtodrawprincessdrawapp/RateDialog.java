/*
 * Prompts the user to rate the app, keeping per-version records in the Settings shared
 * preferences. showIfChecked counts uses and resets the count and flags whenever the installed
 * version code differs from the stored one. It calls show once the count reaches
 * USES_UNTIL_PROMPT, unless a flag for this version is set. A positive answer records
 * rateThisVersion and opens the rate_url string in a viewing activity.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

class RateDialog {
    private final SharedPreferences settings;
    private final int USES_UNTIL_PROMPT = 1;
    private final String negativeButtonTitle = "No, Thanks";

    private String title;
    private String positiveButtonTitle = "Rate it";

    private AlertDialog.Builder builder;

    private Context context;

    private boolean isShowIfChecked = false;
    /**
     * Inflates rate_dialog into the builder once; the title and buttons are added later in show.
     */
    RateDialog(Context context){
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);

        title = this.context.getString(R.string.rate_dialog_title);
        ViewGroup nullParent = null;
        View view = inflater.inflate(R.layout.rate_dialog, nullParent);

        builder = new AlertDialog.Builder(context);
        builder.setView(view);
        settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    void showIfChecked(){
        SharedPreferences.Editor editor = settings.edit();

        // Stays 1 when the package lookup fails.
        int currentVersionCode = 1;
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        int lastVersionCode = settings.getInt("lastRateVersion", 0);

        // Because the stored value defaults to 0, a first run with a nonzero version code takes
        // this branch and starts with fresh flags.
        if (currentVersionCode != lastVersionCode) {
            editor.putInt("lastRateVersion", currentVersionCode);
            editor.putBoolean("rateThisVersion", false);
            editor.putBoolean("reliseThisVersion", false);
            editor.putInt("usesCount", 0);
            editor.apply();
        }

        int usesCount = settings.getInt("usesCount", 0);
        usesCount++;
        editor.putInt("usesCount", usesCount);
        editor.apply();

        // With USES_UNTIL_PROMPT at 1, the incremented count is at least 1 as this code stores it,
        // so only the two flags can stop the prompt.
        if (settings.getBoolean("rateThisVersion", false) || settings.getBoolean("reliseThisVersion", false)  || usesCount < USES_UNTIL_PROMPT){
            return;
        }

        // The count restarts at 0 after each prompt.
        editor.putInt("usesCount", 0);
        editor.apply();
        isShowIfChecked = true;
        show();
    }

    private void show(){
        builder.setTitle(this.title);
        builder.setPositiveButton(this.positiveButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Recorded only for prompts reached through showIfChecked, which then keeps the
                // prompt away for the rest of this version.
                if (isShowIfChecked) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("rateThisVersion", true);
                    editor.apply();
                }
                dialog.cancel();
                Uri uri = Uri.parse(context.getString(R.string.rate_url));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                context.startActivity(goToMarket);
            }
        });

        builder.setNegativeButton(this.negativeButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
