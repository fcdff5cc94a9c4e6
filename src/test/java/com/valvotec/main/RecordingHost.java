package com.valvotec.main;

import android.os.Bundle;

import com.valvotec.util.Field;

import java.util.ArrayList;

/** The app's host activity; it records the entry form it is asked to open (the form itself is another job's). */
public class RecordingHost extends MainFragmentActivity {
    Bundle opened;

    @Override
    public void fieldBackClcik(String a, String u, ArrayList<Field> f, ArrayList<Field> m, ArrayList<String> v, String p6, String p7,
                               String p8, String p9, String p10, String p11, String p12, String p13, String p14) {
        opened = args(a, u, f, m, v, p6, p7, p8, p9, p10, p11, p12, p13, p14);
    }

    /** Value of the named field in the recorded entry. */
    String field(String name) {
        ArrayList<Field> fields = opened.getParcelableArrayList("FIELDS-KEYS");
        for (Field f : fields) if (f.name.equals(name)) return f.val;
        return null;
    }
}
