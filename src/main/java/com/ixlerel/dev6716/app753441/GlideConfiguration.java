package com.ixlerel.dev6716.app753441;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

  @Override
  public final void a(f_2 builder) {
    // Only this one field is set, and every other builder setting keeps its value.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
