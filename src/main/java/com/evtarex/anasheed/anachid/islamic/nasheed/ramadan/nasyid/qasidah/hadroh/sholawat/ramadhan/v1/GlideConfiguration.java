/*
 * Configures Glide through its module hooks so decoded images prefer the ARGB_8888 format, while
 * adding no custom components.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/** Glide module that makes images decode with the ARGB_8888 format. */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty because the module only changes builder options.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
