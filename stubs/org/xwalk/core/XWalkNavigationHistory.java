// Stand-in for Crosswalk's XWalkNavigationHistory (org.xwalk.core is not served here): the view's own
// WebView history.
package org.xwalk.core;

public class XWalkNavigationHistory {

    public enum Direction { BACKWARD, FORWARD }

    private final XWalkView view;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public void navigate(Direction direction, int steps) {
        view.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
    }
}
