package com.zalletia.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Empty annotated module; all behaviour is inherited from AppGlideModule.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
