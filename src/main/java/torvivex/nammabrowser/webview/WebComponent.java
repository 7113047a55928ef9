/*
 * Holds the builder, router and presenter made by one WebComponentBuilder.build call. The
 * constructor rejects null arguments through Kotlin intrinsic checks, and only the presenter is
 * exposed, through getInteractor.
 */
package torvivex.nammabrowser.webview;

import kotlin.jvm.internal.Intrinsics;

public final class WebComponent {
    private final WebComponentBuilder webBuilder;
    private final Router router;
    private final WebViewPresenter mInteractor;

    public WebComponent(WebComponentBuilder webBuilder, Router router, WebViewPresenter interactor) {
        Intrinsics.checkParameterIsNotNull(webBuilder, "webBuilder");
        Intrinsics.checkParameterIsNotNull(router, "router");
        Intrinsics.checkParameterIsNotNull(interactor, "mInteractor");
        this.webBuilder = webBuilder;
        this.router = router;
        this.mInteractor = interactor;
    }


    public final WebViewPresenter getInteractor() {
        return this.mInteractor;
    }
}
