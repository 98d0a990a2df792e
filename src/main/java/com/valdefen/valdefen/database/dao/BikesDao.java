/*
 * Storage contract for the bike list: bulk replacement, deletion, lookup by id, listing and
 * counting.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.Bike;
import com.valdefen.valdefen.objects.BikeList;

public interface BikesDao {
    void updateBikeList(BikeList bikeList);

    int deleteBikes();

    Bike getBike(int id);

    BikeList getBikes();

    int getBikeCount();
}
