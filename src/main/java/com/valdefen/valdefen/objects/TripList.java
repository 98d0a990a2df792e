/*
 * Holds trips in a mutable list and sorts it in place by one of five comparators, each of which
 * can be reversed. Each sort reorders the list returned by getTripList, since that is the same
 * object.
 */
package com.valdefen.valdefen.objects;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class TripList {

	private LinkedList<Trip> trips;

	public TripList() {
		trips = new LinkedList<Trip>();
	}

	public LinkedList<Trip> getTripList() {
		return trips;
	}
	
	public Trip getTrip(int index) {
		return trips.get(index);
	}
	
	public void setTrip(int index, Trip trip) {
		trips.set(index, trip);
	}
	
	public void addTrip(Trip trip) {
		trips.add(trip);
	}
	
	public int size() {
		return trips.size();
	}
	
	/**
	 * Collections.sort is stable, so trips that compare equal keep their order. A descending sort
	 * applies reverseOrder rather than reversing the list.
	 */
	public void sortByDate(boolean isAscending) {
		if	(isAscending)
			Collections.sort(trips, TripDateComparator);
		else
		Collections.sort(trips, java.util.Collections.reverseOrder(TripDateComparator));
	}
	
	public void sortByDistance(boolean isAscending) {
		if	(isAscending)
			Collections.sort(trips, TripDistanceComparator);
		else
			Collections.sort(trips, java.util.Collections.reverseOrder(TripDistanceComparator));
	}
	
	public void sortByDuration(boolean isAscending) {
		if	(isAscending)
			Collections.sort(trips, TripDurationComparator);
		else
			Collections.sort(trips, java.util.Collections.reverseOrder(TripDurationComparator));
	}
	
	public void sortByAvgSpeed(boolean isAscending) {
		if	(isAscending)
			Collections.sort(trips, TripAvgSpeedComparator);
		else
			Collections.sort(trips, java.util.Collections.reverseOrder(TripAvgSpeedComparator));
	}
	
	public void sortByMaxSpeed(boolean isAscending) {
		if	(isAscending)
			Collections.sort(trips, TripMaxSpeedComparator);
		else
			Collections.sort(trips, java.util.Collections.reverseOrder(TripMaxSpeedComparator));
	}
	
	/**
	 * Compares the date strings by character, which follows time order only for a fixed-width,
	 * year-first format.
	 */
	static private Comparator<Trip> TripDateComparator = new Comparator<Trip>() {

		public int compare(Trip o1, Trip o2) {
			return o1.getStartDate().compareTo(o2.getStartDate());
		}
	};
	
	static private Comparator<Trip> TripDistanceComparator = new Comparator<Trip>() {

		public int compare(Trip o1, Trip o2) {
			return Integer.valueOf(o1.getDistance()).compareTo(Integer.valueOf(o2.getDistance()));
		}
	};
	
	static private Comparator<Trip> TripDurationComparator = new Comparator<Trip>() {

		public int compare(Trip o1, Trip o2) {
			return Integer.valueOf(o1.getDuration()).compareTo(Integer.valueOf(o2.getDuration()));
		}
	};
	
	/**
	 * Uses the same km/h formula as Trip.getJSON, truncated to whole km/h, so 15.2 and 15.9
	 * compare as equal. A zero duration gives Integer.MAX_VALUE, or 0 when the distance is also
	 * zero.
	 */
	static private Comparator<Trip> TripAvgSpeedComparator = new Comparator<Trip>() {

		public int compare(Trip o1, Trip o2) {
			double avgSpeed1 = 3.6 * ((float) o1.getDistance() / o1.getDuration());
			double avgSpeed2 = 3.6 * ((float) o2.getDistance() / o2.getDuration());
			return Integer.valueOf((int) avgSpeed1).compareTo(Integer.valueOf((int) avgSpeed2));
		}
	};
	
	static private Comparator<Trip> TripMaxSpeedComparator = new Comparator<Trip>() {

		public int compare(Trip o1, Trip o2) {
			return Integer.valueOf(o1.getMaxSpeed()).compareTo(Integer.valueOf(o2.getMaxSpeed()));
		}
	};
	
}
