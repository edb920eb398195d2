/*
 * Adapts the app's MainAppGlideModule to the hooks Glide calls on its generated module. The
 * constructor builds one MainAppGlideModule. Options, component registration and the
 * manifest-parsing switch are all forwarded to that one instance. No other modules are excluded,
 * and request managers come from a factory that only ever returns GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.zenmerel.blebrity.Presenters.GlideRequests;
import com.zenmerel.blebrity.Presenters.MainAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for MainAppGlideModule. Glide finds this class
 * by name, applies the app's module through it and builds its request managers as GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MainAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        // The module is built once here, so the three forwarding methods below all act on the same
        // object.
        appGlideModule = new MainAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means Glide leaves out none of the modules it would otherwise apply.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The factory holds no state, so a fresh instance on each call behaves the same as a
        // shared one.
        return new GeneratedRequestManagerFactory();
    }

    /**
     * Builds every request manager as the app's GlideRequests.
     */
    static final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
        @NonNull
        @Override
        public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
            // GlideApp's casts of Glide.with results to GlideRequests hold only because this is
            // the sole type built here.
            return new GlideRequests(glide, lifecycle, treeNode, context);
        }
    }
}
