/*
 * Lets the user choose the app's light, dark or system theme from a single-choice list and applies
 * it at once. The current choice is read from shared preferences to check its row; a tap dismisses
 * the dialog, stores the tapped index and sets AppCompat's default night mode from it.
 */
package app.ui.connect.theme;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import com.github.telrilix.rccarclient.R;

import androidx.appcompat.app.AppCompatDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ThemeDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences shared = activity.getSharedPreferences("SharedPrefs", 0);
        // With nothing saved, index 2 is checked, the row that follows the system.
        int selectedTheme = shared.getInt("appTheme", 2);

        String[] themes = requireContext().getResources().getStringArray(R.array.app_themes);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.MyRounded_MaterialComponents_MaterialAlertDialog);
        // title and icon of the dialog
        dialog.setTitle(getString(R.string.text_app_theme));
        dialog.setIcon(R.drawable.ic_theme);

        ArrayAdapter<String> dialogAdapter = new ArrayAdapter<>(requireContext(), R.layout.item_app_theme, themes);
        // negative button
        DialogInterface.OnClickListener cancelListener = (dialog1, id) -> dialog1.dismiss();
        dialog.setNegativeButton(android.R.string.cancel, cancelListener);
        DialogInterface.OnClickListener themeListener = (dialogInterface, i) -> {
            dialogInterface.dismiss();
            int theme;
            // Maps the row index to an AppCompat night mode: 0 gives MODE_NIGHT_NO (1), 1 gives
            // MODE_NIGHT_YES (2), and 2 or any other index gives MODE_NIGHT_FOLLOW_SYSTEM (-1).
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
            // Stores the row index rather than the mode, since it is read back as the checked row;
            // tapping row 1 saves 1 and applies mode 2.
            editor.putInt("appTheme", i);
            editor.apply();
            // The default night mode applies to the whole app, not only to this activity.
            AppCompatDelegate.setDefaultNightMode(theme);
        };
        // single choice list with the current theme checked
        dialog.setSingleChoiceItems(dialogAdapter, selectedTheme, themeListener);

        return dialog.create();
    }
}
