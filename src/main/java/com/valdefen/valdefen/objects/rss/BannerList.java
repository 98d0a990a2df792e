/*
 * Holds Banner objects parsed from a JSON array or added one by one, and can be used directly in a
 * for-each loop.
 */
package com.valdefen.valdefen.objects.rss;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class BannerList implements Iterable<Banner>
{
    private LinkedList<Banner> banners;

    public BannerList()
    {
        banners = new LinkedList<>();
    }

    public BannerList(JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            // Parsing stops at the first JSONException and keeps the banners already added. A null
            // array leaves the list null, so every later method call throws NullPointerException.
            try
            {
                banners = new LinkedList<>();
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    banners.add(new Banner(jsonArray.getJSONObject(i)));
                }
            }catch (JSONException je)
            {

            }
        }
    }

    public LinkedList<Banner> getBannerList(){return banners;}

    public Banner getBanner(int index){return banners.get(index);}

    public void addBanner(Banner banner){banners.add(banner);}

    public int size(){return banners.size();}

    /**
     * Returns the backing list's own iterator, so removing through it changes this list.
     */
    @Override
    public Iterator<Banner> iterator()
    {return banners.iterator();}
}
