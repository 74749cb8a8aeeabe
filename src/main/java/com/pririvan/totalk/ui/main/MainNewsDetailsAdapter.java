/*
 * Renders an article body as a list of typed blocks: plain text, byline text, images with
 * captions, bulleted lists, and an ad slot. The constructor maps each item type number to a
 * layout, and convert fills the inflated views for one NewsDetailVO according to that same number.
 * Across the bound types, a non-empty translation takes the main text view and the original moves
 * to a secondary view. With no translation, that secondary view is hidden.
 */
package com.pririvan.totalk.ui.main;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.NewsDetailUnorderedVO;
import com.pririvan.totalk.vo.NewsDetailVO;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.widget.EaseImageView;

import java.util.List;

public class MainNewsDetailsAdapter extends BaseMultiItemQuickAdapter<NewsDetailVO, BaseViewHolder> implements LoadMoreModule {

    /**
     * The numbers here must match the cases in convert's switch. Types 1, 3 and 5 share the byline
     * layout, so they also share one binding branch.
     */
    public MainNewsDetailsAdapter() {
        super();
        addItemType(0, R.layout.item_news_details_text) ;
        addItemType(1, R.layout.item_news_details_byline_text) ;
        addItemType(2, R.layout.item_news_details_img) ;
        addItemType(3, R.layout.item_news_details_byline_text) ;
        addItemType(4, R.layout.item_news_details_unordered_text) ;
        addItemType(5, R.layout.item_news_details_byline_text) ;
        addItemType(6, R.layout.item_main_video_ad_list) ; // 广告占位
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, NewsDetailVO item) {
        switch (item.getItemType()) {
            case 0:
            case 1:
            case 3:
            case 5:
                // setGone(true) hides the secondary view, and the original text goes into the main
                // view. Otherwise the original goes into the secondary view, which is made
                // visible, and the translation fills the main view.
                if (TextUtils.isEmpty(item.getTranslate())) {
                    helper.setGone(R.id.news_conten_translate_tv, true) ;
                    helper.setText(R.id.news_content_tv, item.getContent()) ;
                } else {
                    helper.setText(R.id.news_conten_translate_tv, item.getContent()) ;
                    helper.setText(R.id.news_content_tv, item.getTranslate()) ;
                    helper.setGone(R.id.news_conten_translate_tv, false) ;
                }
                break ;
            case 2:
                // Two bounds are built from the first value of getScreenInfo: that value minus
                // 12dp, and the value itself. For example, 1080 at density 3 gives {1044, 1080}.
                // getLayoutParams combines these bounds with the item's own width and height to
                // size the image view.
                float[] screenInfo = EaseCommonUtils.getScreenInfo(getContext()) ;
                int [] imagePixels = new int[] {
                        (int)screenInfo[0]-TkMobUtils.dp2px(getContext(), 12.0F), (int)screenInfo[0]
                };
                EaseImageView easeImageView = helper.findView(R.id.news_img_iv) ;
                ViewGroup.LayoutParams layoutParams = EaseImageUtils.getLayoutParams(getContext(), imagePixels,
                        easeImageView, item.getWidth(), item.getHeight()) ;
                AppLogger.debug("------> " + item.getImgUrl()) ;
                if (TextUtils.isEmpty(item.getContent())) {
                    helper.setGone(R.id.news_content_tv, true) ;
                } else {
                    helper.setGone(R.id.news_content_tv, false) ;
                }

                // The translation swap only runs when the image has a caption. An empty caption
                // just hides the main text view.
                if (TextUtils.isEmpty(item.getContent())) {
                        helper.setGone(R.id.news_content_tv, true) ;
                    } else {
                        helper.setGone(R.id.news_content_tv, false) ;
                    if (TextUtils.isEmpty(item.getTranslate())) {
                        helper.setGone(R.id.news_conten_translate_tv, true) ;
                        helper.setText(R.id.news_content_tv, item.getContent()) ;
                    } else {
                        helper.setText(R.id.news_conten_translate_tv, item.getContent()) ;
                        helper.setText(R.id.news_content_tv, item.getTranslate()) ;
                        helper.setGone(R.id.news_conten_translate_tv, false) ;
                    }
                }

                // Glide is given the computed width and height, so the decoded bitmap matches the
                // size of the view.
                Glide.with(getContext()).load(item.getImgUrl())
                        .override(layoutParams.width, layoutParams.height).into(easeImageView) ;
                break ;
            case 4:
                List<NewsDetailUnorderedVO> newsDetailUnorderedVOList = item.getUnorderedData() ;
                // A null or empty list hides the whole container and returns before any rows are
                // built.
                if (newsDetailUnorderedVOList == null || newsDetailUnorderedVOList.size() == 0) {
                    helper.setGone(R.id.parent_ll, true) ;
                    return;
                }
                helper.setGone(R.id.parent_ll, false) ;
                LinearLayout linearLayout = helper.findView(R.id.parent_ll) ;
                // Holders are recycled, so rows left from a previously bound item must be removed
                // first, or they would pile up.
                linearLayout.removeAllViews();
                for (NewsDetailUnorderedVO dataVO : newsDetailUnorderedVOList) {
                    View unorderView = View.inflate(getContext(), R.layout.item_news_unordered, null) ;
                    TextView contentTranslateTv = unorderView.findViewById(R.id.news_conten_translate_tv) ;
                    TextView contentOriginTv = unorderView.findViewById(R.id.news_content_tv) ;
                    // 字体加粗
                    String title = dataVO.getTitle() ;
                    String content = dataVO.getContent() ;
                    SpannableString spannableString ;
                    // With no title, the text is the bullet plus the content, and the span runs
                    // from the end of the bullet to the end. For example, content "Hi" gives "●
                    // Hi" with bold over indices 2..4.
                    if (TextUtils.isEmpty(title)) {
                        title = "● " + content ;
                        int startIndex = title.indexOf(content) ;
                        int endIndex = title.length() ;
                        spannableString = new SpannableString(title) ;
                        spannableString.setSpan(
                                new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // The title gets the bullet and is prefixed to the content. Bold covers
                        // the bulleted title, and NORMAL covers the text from the first occurrence
                        // of the raw content. For example, title "Tip" and content "Use it" give
                        // "● TipUse it", with bold 0..5 and normal 5..11. If the content text also
                        // appears inside the title, indexOf finds that earlier spot instead.
                        title = "● " + title ;
                        content = title + content ;
                        int startIndex = content.indexOf(title) ;
                        int endIndex = title.length() ;
                        spannableString = new SpannableString(content) ;
                        spannableString.setSpan(
                                new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        startIndex = content.indexOf(dataVO.getContent()) ;
                        endIndex = content.length() ;
                        spannableString.setSpan(
                                new StyleSpan(Typeface.NORMAL), startIndex, endIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The row-level swap mirrors the item-level one. The styled original goes into
                    // the secondary view only when a translation is present.
                    if (TextUtils.isEmpty(dataVO.getTranslate())) {
                        contentOriginTv.setText(spannableString) ;
                        contentTranslateTv.setVisibility(View.GONE) ;
                    } else {
                        contentOriginTv.setText(dataVO.getTranslate()) ;
                        contentTranslateTv.setText(spannableString) ;
                        contentTranslateTv.setVisibility(View.VISIBLE) ;
                    }
                    linearLayout.addView(unorderView) ;
                }
                break ;
        }
    }
}
