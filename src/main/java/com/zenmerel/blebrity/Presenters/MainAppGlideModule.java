package com.zenmerel.blebrity.Presenters;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Global application configuration for Glide. Glide generates its API (GlideApp) from this class
 * in the same package.
 */
@GlideModule
public final class MainAppGlideModule extends AppGlideModule {}
