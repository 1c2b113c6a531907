package com.ixlerel.dev6716.app753441;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Only this one setting is made, and every other builder setting keeps its value.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
