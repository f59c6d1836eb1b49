// Stand-in for Firebase Dynamic Links' ShortDynamicLink (not served here): the locally made short link's preview
// form, https://<domain>/<code>?d=1.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getPreviewLink();
}
