/* Stand-in for the SpringView pull-to-refresh library (com.liaoinstan.springview), which no served registry has: called members only. */
package com.liaoinstan.springview.container;

/** A header shown above the content while it is pulled down. */
public abstract class BaseHeader extends DragHandler {
}
