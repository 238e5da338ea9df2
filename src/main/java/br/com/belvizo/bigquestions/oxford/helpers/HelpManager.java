/*
 * Loads the help catalogue once from the help.json asset and serves it by HelpType through a
 * lazily created singleton. Each JSON entry supplies an enum name, a drawable resource name
 * resolved in the app's package, and display text, which together build one Help.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import br.com.belvizo.bigquestions.oxford.models.Help;
import br.com.belvizo.bigquestions.oxford.models.HelpType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This manager controls the current helps for the play
 */


public class HelpManager {

    private static HelpManager instance;
    private ArrayList<Help> helps;

    /**
     * Any read, JSON or lookup failure is printed and swallowed, so the instance exists anyway:
     * helps stays null if loading fails before the list is created, or holds only the entries
     * parsed so far.
     */
    private HelpManager(Context context) {
        try {
            setupHelp(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first caller's context loads the data; contexts passed later are ignored.
     */
    public static HelpManager getInstance(Context context) {
        if (instance == null) {
            instance = new HelpManager(context);
        }
        return instance;
    }

    private void setupHelp(Context context) throws IOException, JSONException {
        InputStream is = context.getAssets().open("help.json");
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String helpJson = new String(buffer);

        JSONArray helpArr = new JSONArray(helpJson);
        helps = new ArrayList<>();

        for (int i = 0; i < helpArr.length(); i++) {
            JSONObject helpObj = helpArr.getJSONObject(i);
            // helpType must match an enum constant name exactly, otherwise valueOf throws
            // IllegalArgumentException and loading stops at that entry.
            HelpType type = HelpType.valueOf(helpObj.getString("helpType"));
            Drawable image = context.getDrawable(context.getResources().getIdentifier(helpObj.getString("asset"),
                    "drawable", context.getPackageName()));
            String text = helpObj.getString("text");
            Help help = new Help(type, image, text);
            helps.add(help);
        }
    }

    /**
     * Linear search returning the first Help of the given type, or null when none was loaded.
     */
    public Help getHelp(HelpType type) {
        for (Help help : helps) {
            if (help.getHelpType().equals(type)) {
                return help;
            }
        }
        return null;
    }
}
