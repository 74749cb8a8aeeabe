/*
 * Groups the SDK's callback interfaces and a small size holder as nested types. The interfaces
 * only declare callbacks, so what each receives and when is set by their implementers and callers.
 * Size is a plain mutable width and height pair. Its constructor and setters store values as
 * given, so zero or negative sizes are kept unchanged.
 */
package com.mintegral.msdk.out;

import java.util.List;

/**
 * AdCallbacks内部类
 */
public class AdCallbacks {

    /**
     * 监听回调AdStateListener
     */
    public interface AdStateListener {
        void onStateChanged(int state);

        void onItemReady(AdModel adModel);

        void onItemReadyWithMessage(AdModel adModel, String msg);

        boolean isActive();

        void onItemStarted(AdModel adModel);

        void onItemStartedWithMessage(AdModel adModel, String msg);

        void onItemFailed(AdModel adModel);

        void onItemClosed(AdModel adModel);

        void onItemClosedWithMessage(AdModel adModel, String off_load);

    }


    /**
     * 监听回调AdLoadListener
     */
    public interface AdLoadListener {
        void onLoadProgress(int per);

        void onLoadSuccess(AdModel model);

        void onLoadError(String msg);

        void onListLoaded(List<AdAsset> adAssets);

        void onListLoadedWithCount(List<AdModel> adModels, int count);
    }


    /**
     * 监听回调IntResultListener
     */
    public interface IntResultListener {
        void onResult(int result);
    }

    /**
     * 尺寸
     */
    public static class Size {
        private int width;
        private int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
