/*
 * Holds the layout and lifecycle data of one ad view: its current size and position, screen and
 * maximum sizes, placement, visibility, state, and optional expand, resize and orientation
 * settings. The outer class only stores and returns values and does not check them against each
 * other, so callers must keep them consistent. Validation lives in the nested property classes.
 * When their setters reject input, they throw a checked Exception and leave the old value in
 * place.
 */
package com.briletix.adfalcon.android.sdk;

import com.briletix.adfalcon.android.sdk.constant.AdPlacement;
import com.briletix.adfalcon.android.sdk.constant.State;

class AdViewState {
    private int width;
    private int height;
    private int currentX;
    private int currentY;
    private int maxWidth;
    private int maxHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * The three property groups declared below stay null until their setters run, so their getters
     * can return null.
     */
    private AdPlacement placementType = AdPlacement.INLINE;
    private ExpandProperties expandProperties;
    /**
     * Starts false and changes only through setExpanded; it is not tied to state or to the stored
     * size.
     */
    private boolean expanded;
    private boolean visible = true;
    private ResizeProperties resizeProperties;
    private OrientationProperties orientationProperties;
    private State state = State.LOADING;

    /**
     * Accepted forceOrientation values, matched ignoring case.
     */
    public static final String FORCE_ORIENTATION_NONE = "none";
    public static final String FORCE_ORIENTATION_PORTRAIT = "portrait";
    public static final String FORCE_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * The five accepted customClosePosition values, matched ignoring case.
     */
    public static final String CLOSE_POSITION_TOP_LEFT = "top-left";
    public static final String CLOSE_POSITION_TOP_RIGHT = "top-right";
    public static final String CLOSE_POSITION_BOTTOM_LEFT = "bottom-left";
    public static final String CLOSE_POSITION_BOTTOM_RIGHT = "bottom-right";
    public static final String CLOSE_POSITION_CENTER = "center";

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Stores the size as given, without comparing it to the maximum or screen size.
     */
    protected void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the screen and maximum sizes in one call; no value is checked against another.
     */
    protected void setScreenAndMaxSize(int screenWidth, int screenHeight, int maxWidth, int maxHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Static, so it can be created without an AdViewState, unlike the two inner property classes.
     * By default it allows orientation changes and forces none.
     */
    protected static class OrientationProperties {
        private boolean allowOrientationChange = true;

        private String forceOrientation = FORCE_ORIENTATION_NONE;

        public void setAllowOrientationChange(boolean allowOrientationChange) {
            this.allowOrientationChange = allowOrientationChange;
        }

        public boolean isAllowOrientationChange() {
            return allowOrientationChange;
        }

        /**
         * Stores the string in the caller's casing, so "Portrait" stays "Portrait" and readers
         * must compare ignoring case. A null argument throws NullPointerException from the first
         * equalsIgnoreCase call instead of the checked Exception.
         */
        public void setForceOrientation(String forceOrientation) throws Exception {
            if (forceOrientation.equalsIgnoreCase(FORCE_ORIENTATION_NONE)
                    || forceOrientation.equalsIgnoreCase(FORCE_ORIENTATION_PORTRAIT)
                    || forceOrientation.equalsIgnoreCase(FORCE_ORIENTATION_LANDSCAPE)) {
                this.forceOrientation = forceOrientation;
            } else {
                throw new Exception("invalid forceOrientation value");
            }
        }

        public String getForceOrientation() {
            return forceOrientation;
        }

    }

    public void setPlacementType(AdPlacement placementType) {
        this.placementType = placementType;
    }

    public void setExpandProperties(ExpandProperties expandProperties) {
        this.expandProperties = expandProperties;
    }

    /**
     * No transition rules are enforced; any State can replace any other.
     */
    public void setState(State state) {
        this.state = state;
    }

    protected void setOrientationProperties(OrientationProperties orientationProperties) {
        this.orientationProperties = orientationProperties;
    }

    protected void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Position is kept apart from size, and each has its own setter.
     */
    protected void setCurrentPosition(int currentX, int currentY) {
        this.currentX = currentX;
        this.currentY = currentY;
    }

    protected void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    protected int getMaxWidth() {
        return maxWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public ExpandProperties getExpandProperties() {
        return expandProperties;
    }

    protected int getHeight() {
        return height;
    }

    protected OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    protected int getWidth() {
        return width;
    }

    public AdPlacement getPlacementType() {
        return placementType;
    }

    protected boolean isExpanded() {
        return expanded;
    }

    protected int getCurrentY() {
        return currentY;
    }

    protected ResizeProperties getResizeProperties() {
        return resizeProperties;
    }

    protected int getCurrentX() {
        return currentX;
    }

    public State getState() {
        return state;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing AdViewState, as in viewState.new
     * ExpandProperties(). Width and height start at -1, and no setter checks its value.
     */
    public class ExpandProperties {
        int width = -1;
        int height = -1;
        boolean useCustomClose = false;
        /**
         * Defaults to modal with no custom close.
         */
        boolean modal = true;

        public boolean isUseCustomClose() {
            return useCustomClose;
        }

        public void setUseCustomClose(boolean useCustomClose) {
            this.useCustomClose = useCustomClose;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public boolean isModal() {
            return modal;
        }

        public void setModal(boolean modal) {
            this.modal = modal;
        }
    }

    /**
     * Also bound to an enclosing AdViewState. Fields start at Java defaults, so sizes and offsets
     * read 0, customClosePosition is null and allowOffscreen is false until set.
     */
    public class ResizeProperties {
        int width;
        int height;
        int offsetX;
        int offsetY;
        String customClosePosition;
        boolean allowOffscreen;

        public int getWidth() {
            return width;
        }

        /**
         * Only zero is rejected; a negative width such as -50 is stored as given.
         */
        public void setWidth(int width) throws Exception {
            if (width == 0) {
                throw new Exception("invalid width");
            } else {
                this.width = width;
            }
        }

        public int getHeight() {
            return height;
        }

        /**
         * Same rule as setWidth: only zero throws.
         */
        public void setHeight(int height) throws Exception {
            if (height == 0) {
                throw new Exception("invalid height");
            } else {
                this.height = height;
            }
        }

        public int getOffsetX() {
            return offsetX;
        }

        /**
         * Offsets take any value, negatives included, with no check.
         */
        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        public String getCustomClosePosition() {
            return customClosePosition;
        }

        /**
         * Null is tested first so the later equalsIgnoreCase calls never run on it. Null, empty
         * and "undefined" throw one message; any other unknown string, such as "middle", throws
         * the other. Accepted values keep the caller's casing, so "TOP-LEFT" is stored as is.
         */
        public void setCustomClosePosition(String customClosePosition) throws Exception {
            if (customClosePosition == null
                    || customClosePosition.length() == 0
                    || customClosePosition.equalsIgnoreCase("undefined")) {
                throw new Exception("invalid customClosePosition");
            } else if (customClosePosition.equalsIgnoreCase(AdViewState.CLOSE_POSITION_BOTTOM_LEFT)
                    || customClosePosition.equalsIgnoreCase(AdViewState.CLOSE_POSITION_BOTTOM_RIGHT)
                    || customClosePosition.equalsIgnoreCase(AdViewState.CLOSE_POSITION_CENTER)
                    || customClosePosition.equalsIgnoreCase(AdViewState.CLOSE_POSITION_TOP_LEFT)
                    || customClosePosition.equalsIgnoreCase(AdViewState.CLOSE_POSITION_TOP_RIGHT)) {
                this.customClosePosition = customClosePosition;
            } else {
                throw new Exception("invalid value for customClosePosition");
            }
        }

        public boolean isAllowOffscreen() {
            return allowOffscreen;
        }

        public void setAllowOffscreen(boolean allowOffscreen) {
            this.allowOffscreen = allowOffscreen;
        }
    }

}
