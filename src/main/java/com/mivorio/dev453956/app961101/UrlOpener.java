package com.mivorio.dev453956.app961101;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlOpener {

    private UrlOpener() {
    }

    /**
     * Shows the address in the browser; throws ActivityNotFoundException when there is none.
     */
    public static void open(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
