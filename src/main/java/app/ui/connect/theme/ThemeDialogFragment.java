package app.ui.connect.theme;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertController;

import com.github.telrilix.rccarclient.R;

import b.b.k.j;
import c.d.a.a.w.b_2;

public class ThemeDialogFragment extends b.k.d.c_2 {
    @Override
    public Dialog e0(Bundle savedInstanceState) {
        Activity activity = S();
        SharedPreferences shared = activity.getSharedPreferences("SharedPrefs", 0);
        // The stored value is the list position, defaulting to 2, the follow-system entry.
        int selectedTheme = shared.getInt("appTheme", 2);

        String[] themes = T().getResources().getStringArray(R.array.app_themes);
        b_2 dialog = new b_2(T(), R.style.MyRounded_MaterialComponents_MaterialAlertDialog);
        // title and icon of the dialog
        AlertController.b_2 params = dialog.a_5;
        params.f = t(R.string.text_app_theme);
        params.c = R.drawable.ic_theme;

        ArrayAdapter<String> dialogAdapter = new ArrayAdapter<>(T(), R.layout.item_app_theme, themes);
        // negative button
        DialogInterface.OnClickListener cancelListener = (dialog1, id) -> dialog1.dismiss();
        params.h = params.a.getText(android.R.string.cancel);
        params.i = cancelListener;
        // Maps the chosen row to a night mode: row 0 gives 1, row 1 gives 2, anything else -1.
        DialogInterface.OnClickListener themeListener = (dialogInterface, i) -> {
            dialogInterface.dismiss();
            int theme;
            switch (i) {
                case 0:
                    theme = 1; // night mode off
                    break;
                case 1:
                    theme = 2; // night mode on
                    break;
                case 2:
                default:
                    theme = -1; // follow the system
                    break;

            }
            SharedPreferences.Editor editor = shared.edit();
            // Saves the row index rather than the mode, because the same value preselects the row
            // when the dialog reopens.
            editor.putInt("appTheme", i);
            editor.apply();
            // Applies the night mode at once to the running app.
            j.p(theme);
        };
        // single choice list with the current theme checked
        params.n = dialogAdapter;
        params.o = themeListener;
        params.t = selectedTheme;
        params.s = true;

        return dialog.a();
    }
}
