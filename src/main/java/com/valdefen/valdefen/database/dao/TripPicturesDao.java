/*
 * Declares the storage operations for trip pictures. They cover reading a trip's pictures or those
 * marked deleted, inserting, updating, deleting, moving them to another trip, counting them, and
 * purging nameless entries.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.objects.TripPictureList;

public interface TripPicturesDao {

TripPictureList getTripPicturesFromTripId(int tripId, boolean unUploadedOnly);

TripPictureList getDeletedTripPictures();

int deleteTripPicture(TripPicture tripPicture);

void insertOrUpdateTripPictures(int tripId, TripPictureList list);

long insertPictureToTrip(TripPicture tripPicture);

int updateTripPicture(TripPicture tripPicture);

int deleteTripPicturesFromTrip(int tripId);

void updateTripPicturesFK(int fromTripId, int toTripId);

int getTripPictureCountFromTripId(int tripId);

int removePicturesWithNullName();

}
