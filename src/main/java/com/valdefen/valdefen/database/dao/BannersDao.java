/*
 * Storage contract for banners: replace the whole set, then read it back.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.rss.BannerList;

public interface BannersDao {

    void updateBannerList(BannerList bannerList);
    BannerList getBanners();
}
