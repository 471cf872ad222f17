/*
 * Builds one ViewPager page per CommunityPost. Each page shows the name, avatar, optional title,
 * thumbnail, like state and count, hot badge, a TextureView preview and its own barrage list, plus
 * either an ad slot or the regular action area. Each live page's PageHolder is kept in holders
 * under its position so callers can reach its views through getHolder, and destroyItem drops it
 * again. Because getItemPosition returns POSITION_NONE, a data refresh rebuilds every page, so
 * hideMore and hideActions, which are read only in instantiateItem, reach existing pages only
 * after such a rebuild. Taps go to CommunityListener, except barrage taps, which open the tapped
 * user's profile.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.ads.AdBannerHelper;
import com.torrorex.faceswaper.ads.NativeAdHelper;
import com.torrorex.faceswaper.net.adlog.AdLogRequest;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.Gift;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.BarrageLayoutManager;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<CommunityPost> items;
    private CommunityListener listener;
    /**
     * Maps position to holder for pages currently instantiated; instantiateItem fills it and
     * destroyItem empties it page by page.
     */
    private Map<Integer, PageHolder> holders;
    private boolean hideMore = false;
    /**
     * Like hideMore, this is read only in instantiateItem: it hides the option area and the bottom
     * view and leaves the barrage list invisible.
     */
    public boolean hideActions;

    public CommunityAdapter(Context context, List<CommunityPost> items, CommunityListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        holders = new HashMap<>();
    }

    /**
     * Only read when a page is built, so it affects pages instantiated after the call.
     */
    public void setHideMore(boolean hide) {
        hideMore = hide;
    }

    @Override
    public int getCount() {
        // Unlike the list adapters, there is no null guard here: items must not be null.
        return items.size();
    }

    /**
     * Null when the page at this position is not currently instantiated.
     */
    public PageHolder getHolder(int position) {
        return holders.containsKey(position) ? holders.get(position) : null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page root view as its key object, so an identity comparison
        // matches a page to its view.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the holder here keeps getHolder from returning views that are no longer in the
        // pager.
        holders.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CommunityPost post = items.get(position);
        // Every page gets a freshly inflated holder; pages are not recycled.
        PageHolder holder = new PageHolder(position);

        holder.name.setText(post.userName);
        if (!StringUtils.isEmpty(post.title)) {
            holder.title.setText(post.title);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        holder.more.setVisibility(hideMore ? View.GONE : View.VISIBLE);
        holder.likeCount.setText(String.valueOf(post.likeCount));
        // A null thumbUrl leaves the thumbnail as inflated.
        if (post.thumbUrl != null && !post.thumbUrl.equals(holder.thumb.getTag(R.id.tag_url))) {
            holder.thumb.setTag(R.id.tag_url, post.thumbUrl);
            ImageLoader.getInstance().displayImage(post.thumbUrl, holder.thumb, ImageOptions.THUMBNAIL);
        }
        // Same width suffix as the barrage avatar; it is appended before the null check and used
        // only when headUrl is not null.
        String headUrl = post.headUrl + "?imageView2/0/w/200";
        if (post.headUrl != null && !headUrl.equals(holder.head.getTag(R.id.tag_url))) {
            holder.head.setTag(R.id.tag_url, headUrl);
            ImageLoader.getInstance().displayImage(headUrl, holder.head, ImageOptions.AVATAR);
        }
        // INVISIBLE rather than GONE keeps the badge's space when the post is not hot.
        holder.hot.setVisibility(post.hot ? View.VISIBLE : View.INVISIBLE);
        holder.like.setImageResource(post.liked ? R.mipmap.btn_like_p : R.mipmap.btn_like);

        holder.optionLayout.setVisibility(hideActions ? View.GONE : View.VISIBLE);
        holder.bottomView.setVisibility(hideActions ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the barrage list's area when actions are hidden.
        holder.barrageList.setVisibility(hideActions ? View.INVISIBLE : View.VISIBLE);

        holder.more.setOnClickListener(new MoreClickListener(post));
        holder.head.setOnClickListener(new HeadClickListener(post));
        holder.like.setOnClickListener(new LikeClickListener(post));
        // Taps on the barrage list and on the preview both report this page's holder to
        // onPageClick.
        holder.barrageList.setOnClickListener(new PageClickListener(holder));
        holder.preview.setOnClickListener(new PageClickListener(holder));
        holder.preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            // Nothing keeps the SurfaceTexture once its page is gone, so returning true lets the
            // TextureView release it, per the TextureView contract.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        container.addView(holder.rootView);

        // Ad pages show the ad slot and request a native ad into adContainer; other pages hide the
        // slot and empty the container.
        if (post.showAd) {
            holder.adLayout.setVisibility(View.VISIBLE);
            NativeAdHelper.loadNativeAd(context, "YOUR_FACEBOOK_PLACEMENT_ID", new AdListener(holder.adContainer));
        } else {
            holder.adLayout.setVisibility(View.INVISIBLE);
            holder.adContainer.removeAllViews();
        }

        // The holder is registered only after the page is in the container.
        holders.put(position, holder);
        return holder.rootView;
    }

    /**
     * Fills one page's adContainer with a loaded native ad, logs loads and clicks through
     * AdLogRequest, and replaces the ad with a banner on error.
     */
    class AdListener extends NativeAdHelper.NativeAdListener {
        LinearLayout container;

        public AdListener(LinearLayout container) {
            this.container = container;
        }

        @Override
        public void onAdLoaded(NativeAd nativeAd) {
            super.onAdLoaded(nativeAd);
            // If the context, the container or the ad is null, the callback ends before anything
            // is shown or logged.
            if (context == null) {
                return;
            }
            if (container == null) {
                return;
            }
            if (nativeAd == null) {
                return;
            }
            View adView = NativeAdHelper.inflateAdView(context, nativeAd, R.layout.view_facebook_ad_list_full);
            // Clearing first keeps a later load from stacking a second ad in the same container.
            container.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            container.addView(adView, lp);

            // The load log passes 2 where the click log passes 1, both with 1 as the last
            // argument; each log gets its own new HttpRequestQueue.
            AdLogRequest request = new AdLogRequest(context, nativeAd.getPlacementId(), 2, 1);
            HttpRequestQueue queue = new HttpRequestQueue();
            queue.addRequest(request);
        }

        @Override
        public void onAdClicked(NativeAd nativeAd) {
            super.onAdClicked(nativeAd);
            AdLogRequest request = new AdLogRequest(context, nativeAd.getPlacementId(), 1, 1);
            HttpRequestQueue queue = new HttpRequestQueue();
            queue.addRequest(request);
        }

        @Override
        public void onAdError(NativeAd ad) {
            // After the base handling, the same container gets a 300 by 300 banner in place of the
            // native ad.
            super.onAdError(ad);
            // fall back to a banner when the native ad fails
            AdBannerHelper.showBanner(context, container, "YOUR_ADMOB_AD_UNIT_ID", 300, 300);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no page keeps its place, so notifyDataSetChanged
        // destroys and re-instantiates all live pages.
        return POSITION_NONE;
    }

    /**
     * Each of these listeners holds the post its page was built for and does nothing while
     * listener is null.
     */
    private class MoreClickListener implements View.OnClickListener {
        CommunityPost item;

        MoreClickListener(CommunityPost item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onMoreClick(item);
            }
        }
    }

    private class HeadClickListener implements View.OnClickListener {
        CommunityPost item;

        HeadClickListener(CommunityPost item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onHeadClick(item);
            }
        }
    }

    private class LikeClickListener implements View.OnClickListener {
        CommunityPost item;

        LikeClickListener(CommunityPost item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onLikeClick(item);
            }
        }
    }

    /**
     * Carries the holder rather than a post, so the receiver gets the page's views.
     */
    private class PageClickListener implements View.OnClickListener {
        PageHolder holder;

        PageClickListener(PageHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onPageClick(holder);
            }
        }
    }

    /**
     * Holds the views of one page and also receives taps from that page's own barrage list.
     */
    public class PageHolder implements BarrageAdapter.OnBarrageClickListener {

        public TextureView preview;
        public ImageView thumb;
        TextView title;
        TextView name;
        ImageView head;
        TextView more;

        public ImageView hot;
        public ImageView like;
        public TextView likeCount;

        public RelativeLayout adLayout;
        public LinearLayout adContainer;
        public RelativeLayout progressLayout;
        public TextView progressText;
        public LinearLayout optionLayout;
        public LinearLayout optionInnerLayout;
        public View bottomView;

        public RecyclerView barrageList;
        public BarrageAdapter barrageAdapter;
        public List<Gift> barrages;
        View rootView;

        /**
         * Position the page was built for; the root view's id is set to the same number.
         */
        int position;

        PageHolder(int position) {
            // Inflated with no parent; instantiateItem adds it to the pager.
            rootView = inflater.inflate(R.layout.item_pager_community, null);
            rootView.setId(position);
            this.position = position;

            preview = (TextureView) rootView.findViewById(R.id.preview_video);
            thumb = (ImageView) rootView.findViewById(R.id.iv_thumb);
            title = (TextView) rootView.findViewById(R.id.tv_title);
            name = (TextView) rootView.findViewById(R.id.tv_name);
            head = (ImageView) rootView.findViewById(R.id.iv_head);
            more = (TextView) rootView.findViewById(R.id.iv_more);
            hot = (ImageView) rootView.findViewById(R.id.iv_hot);
            like = (ImageView) rootView.findViewById(R.id.iv_like);
            likeCount = (TextView) rootView.findViewById(R.id.tv_like);

            adLayout = (RelativeLayout) rootView.findViewById(R.id.layout_ad);
            adContainer = (LinearLayout) rootView.findViewById(R.id.ad_container);
            progressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_progress);
            progressText = (TextView) rootView.findViewById(R.id.tv_progress);

            optionLayout = (LinearLayout) rootView.findViewById(R.id.layout_option);
            optionInnerLayout = (LinearLayout) rootView.findViewById(R.id.layout_option_inn);
            bottomView = rootView.findViewById(R.id.view_bottom);

            barrageList = (RecyclerView) rootView.findViewById(R.id.rv_barrage);
            // barrages is the backing list of barrageAdapter, so BarrageAdapter.setData
            // rewrites this same list.
            barrages = new ArrayList<>();
            barrageAdapter = new BarrageAdapter(context, barrages, PageHolder.this, barrageList);
            // No item animator, so the full data refresh in setData redraws rows without
            // change animations.
            barrageList.setItemAnimator(null);
            BarrageLayoutManager layoutManager = new BarrageLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            layoutManager.setCanScroll(false);
            barrageList.setLayoutManager(layoutManager);
            barrageList.setAdapter(barrageAdapter);
            // instantiateItem sets this again right after construction, based on hideActions.
            barrageList.setVisibility(View.INVISIBLE);

            // Ad pages hide the inner option row.
            if (items.get(position).showAd) {
                optionInnerLayout.setVisibility(View.GONE);
            } else {
                optionInnerLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Opens UserInfoActivity for the barrage's sender, using a UserInfo built from the
         * barrage's user id, name and avatar. isMy is true when that id equals the current user's
         * id from UserManager.
         */
        @Override
        public void onBarrageClick(Gift barrage) {
            UserInfo user = new UserInfo();
            user.id = barrage.userId;
            user.name = barrage.userName;
            user.headUrl = barrage.headUrl;
            Intent intent = new Intent(context, UserInfoActivity.class);
            // UserInfo is passed as an intent extra, so it must be Serializable or Parcelable.
            intent.putExtra("INTENT_PERSONAL_INFO_KEY", user);
            UserInfo myInfo = UserManager.getInstance().getUserInfo(context);
            intent.putExtra("isMy", user.id == myInfo.id);
            context.startActivity(intent);
        }
    }

    /**
     * Implemented by the page's owner; each call is skipped while the adapter's listener is null.
     */
    public interface CommunityListener {
        void onMoreClick(CommunityPost item);

        void onHeadClick(CommunityPost item);

        void onLikeClick(CommunityPost item);

        void onPageClick(PageHolder holder);
    }
}
