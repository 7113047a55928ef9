/*
 * Connects a new Router and WebViewPresenter, attaches a BrowserController that wraps the
 * presenter, and returns the parts together as a WebComponent.
 */
package torvivex.nammabrowser.webview;

public final class WebComponentBuilder {

    public final WebComponent build() {
        final Router router = new Router();
        final WebViewPresenter interactor = new WebViewPresenter(router);

        // The view is attached before the component is returned, so the presenter already has it
        // when the activity calls attachActivity.
        interactor.attachView(new BrowserController(interactor));

        return new WebComponent(this, router, interactor);
    }



}
