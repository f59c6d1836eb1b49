// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (not served here): a plain screen listing the
// libraries the app is built with.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends Activity {
    /**
     * Fixed names, no taps; the library lists the build's dependencies and opens each license
     * text.
     */
    private static final String[] LIBRARIES = {
            "Kotlin Standard Library",
            "Android Support Library",
            "Google Play services Tasks and Basement",
            "Kotpref",
            "Konfetti",
            "Overscroll decor",
            "RippleBackground",
            "Wire runtime",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
