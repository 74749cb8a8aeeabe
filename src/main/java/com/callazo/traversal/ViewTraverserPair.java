/*
 * Builds one ViewGroupTraverser and hands it to a RootViewTraverser, so root traversal descends
 * through the same group traverser instance that this pair exposes.
 */
package com.callazo.traversal;

/**
 * Holds the root view traverser and the view group traverser
 */
public class ViewTraverserPair {
    private final ViewGroupTraverser groupTraverser;
    private final RootViewTraverser rootTraverser;

    public ViewTraverserPair() {
        groupTraverser = new ViewGroupTraverser();
        rootTraverser = new RootViewTraverser(groupTraverser);
    }

    public ViewTraverser getRootTraverser() {
        return rootTraverser;
    }

    public ViewTraverser getGroupTraverser() {
        return groupTraverser;
    }
}
