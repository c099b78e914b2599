package com.mivorio.dev453956.app961101;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Decoded bitmaps prefer four bytes per pixel over a lower-quality format.
        glideBuilder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
