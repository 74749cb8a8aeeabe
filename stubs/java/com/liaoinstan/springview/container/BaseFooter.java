/* Stand-in for the SpringView pull-to-refresh library (com.liaoinstan.springview), which no served registry has: called members only. */
package com.liaoinstan.springview.container;

/** A footer shown below the content while it is pulled up. */
public abstract class BaseFooter extends DragHandler {
}
