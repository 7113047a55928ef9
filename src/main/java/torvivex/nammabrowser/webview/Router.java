/*
 * Empty class; one instance is shared by each component and its presenter.
 */
package torvivex.nammabrowser.webview;

public final class Router {

}
