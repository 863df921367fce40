package com.mivorio.dev378700.app447192;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override public final void a(GlideBuilder builder) {
        // Prefer the 32-bit ARGB_8888 decode format over lower-memory formats.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
