/*
 * Declares the storage operations for trips: insert, update and delete, lookups by id or token,
 * filtered listing, and mapping a cursor row to a Trip.
 */
package com.valdefen.valdefen.database.dao;

import android.database.Cursor;

import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripList;

public interface TripsDao {

long insertTrip(Trip trip);

int updateTrip(Trip trip);

int deleteTrip(int tripId);

int deleteSynchronizedTrips();

int getLastTripId();

boolean isTripExisting(String tripToken);

Trip getTrip(int tripId);

Trip getTripByToken(String tripToken);

TripList getTrips(boolean unsyncOnly, boolean withoutDeleted);

Trip getTripFromCursor(Cursor cursor);
}
