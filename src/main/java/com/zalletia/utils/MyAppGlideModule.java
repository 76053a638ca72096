package com.zalletia.utils;

import unnamed.BaseGlideModule;
import unnamed.GlideModuleAnnotation;

/**
 * Empty annotated module; all behaviour is inherited from BaseGlideModule.
 */
@GlideModuleAnnotation
public final class MyAppGlideModule extends BaseGlideModule {
}
