/*
 * Holds a game banner object and a game category object as one list row tagged with a fixed
 * integer type, so a multi-type adapter can pick the row layout from getItemType. Both payload
 * fields start null and are filled afterwards through separate setters, and nothing here ties
 * which payload is set to the chosen type.
 */
package com.pririvan.totalk.vo;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * The item type is fixed when the object is built and cannot change afterwards. getItemType
 * returns it for the MultiItemEntity contract.
 */
public class MultiItemGameEntity implements MultiItemEntity {
    public final static int TYPE_BANNER = 1;
    public final static int TYPE_BANNER_AD = 2;
    public final static int TYPE_CATEGORIES = 3;
    public final static int TYPE_CATEGORIES_AD = 4;
    public final static int TYPE_BID_BANNER_AD = 5;
    /**
     * The type constants jump from 5 to 7 with no 6. The constructor accepts any int, not only
     * these values.
     */
    public final static int TYPE_HEADER_BANNER_AD = 7;
    public final static int TYPE_HEADER_BANNER_GAME = 8;
    private GameBannerVO mGameBannerVO;
    private GameCategoriesVO mGameCategoriesVO;
    private final int mType;

    public MultiItemGameEntity(int type) {
        mType = type;
    }

    @Override
    public int getItemType() {
        return mType;
    }

    public GameBannerVO getGameBannerVO() {
        return mGameBannerVO;
    }

    public GameCategoriesVO getGameCategoriesVO() {
        return mGameCategoriesVO;
    }

    public void setmGameBannerVO(GameBannerVO mGameBannerVO) {
        this.mGameBannerVO = mGameBannerVO;
    }

    public void setmGameCategoriesVO(GameCategoriesVO mGameCategoriesVO) {
        this.mGameCategoriesVO = mGameCategoriesVO;
    }
}
