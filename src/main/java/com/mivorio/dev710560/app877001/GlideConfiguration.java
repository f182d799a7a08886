package com.mivorio.dev710560.app877001;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
        implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Glide decodes images as ARGB_8888, with 8 bits per channel including alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
