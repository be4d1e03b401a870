package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * This class keeps information of orders
 */
public class Order extends DatabaseObject
{
    //Rating comparison types
    public static final int MORE_AND_EQUAL = 0;
    /**
     * Stored in ratingType; the getter and setter on this class accept only these two values.
     */
    public static final int LESS_AND_EQUAL = 1;

    //Tariffs at orders
    public static final int LUXURY = 0;
    /**
     * These values double as tariff spinner positions, so getOrderTariffCost and
     * getSpinnerPosition depend on the order 0 to 3.
     */
    public static final int UPSCALE = 1;
    public static final int REGULAR = 2;
    public static final int CHEAPEST = 3;

    private int orderID;
    private long orderStartTime;
    private String orderStartCity;
    private String orderStartStreet;
    private double orderStartLat;
    private double orderStartLng;
    private String orderEndCity;
    private String orderEndStreet;
    private double orderEndLat;
    private double orderEndLng;
    private boolean acWorking;
    private boolean disablePerson;
    private int passengersAmount;
    private String extraInfo;
    private double tariffCost;
    private float rating;
    private int orderStatus;
    private int passengerID;
    private long statusChangedAt;
    private int ratingType;
    private double minTariffCost;

    //Dummy constructor
    public Order()
    {
        // Placeholder order: ID -1, passenger -1, status 1 and status change -1. Both coordinate
        // pairs are 0, so getStartLocation and getEndLocation return null.
        this(-1, 0, "", "", 0, 0, "", "", 0, 0, false, false, 0, "", 0D, 0F,
                1, -1, -1, 0, 0D);
    }


    /**
     * @param orderID ID of order
     * @param orderTimeStart Timestamp from start of the order
     * @param orderStartCity City in which order will start
     * @param orderStartStreet Street in which order will start
     * @param orderStartLat Starting latitude
     * @param orderStartLng Starting longitude
     * @param orderEndCity City in which order will end
     * @param orderEndStreet Street in which order will end
     * @param orderEndLat End latitude
     * @param orderEndLng End longitude
     * @param acWorking Is the taxi should have working air conditioner
     * @param disablePerson Is there will be disabled person in taxi
     * @param passengersAmount Amount of passengers in taxi
     * @param extraInfo Information reveal at order
     * @param tariffCost Cost of order tariff
     * @param rating Rating given by passenger to driver who handled this order
     * @param orderStatus Status of order
     * @param passengerID ID of passenger who requested order
     * @param statusChangeAt Timestamp when status was changed
     * @param ratingType Rating type
     * @param minTariffCost Minimum tariff cost
     */

    public Order(int orderID, long orderTimeStart, String orderStartCity, String orderStartStreet,
                 double orderStartLat, double orderStartLng, String orderEndCity,String orderEndStreet,
                 double orderEndLat, double orderEndLng, boolean acWorking, boolean disablePerson, int passengersAmount,
                 String extraInfo, double tariffCost, float rating, int orderStatus, int passengerID,
                 long statusChangeAt, int ratingType, double minTariffCost)
    {
        this.orderID = orderID;
        this.orderStartTime = orderTimeStart;
        this.orderStartCity = orderStartCity;
        this.orderStartStreet = orderStartStreet;
        this.orderStartLat = orderStartLat;
        this.orderStartLng = orderStartLng;
        this.orderEndCity = orderEndCity;
        this.orderEndStreet = orderEndStreet;
        this.orderEndLat = orderEndLat;
        this.orderEndLng = orderEndLng;
        this.acWorking = acWorking;
        this.disablePerson = disablePerson;
        this.passengersAmount = passengersAmount;
        this.extraInfo = extraInfo;
        this.tariffCost = tariffCost;
        this.rating = rating;
        this.orderStatus = orderStatus;
        this.passengerID = passengerID;
        this.statusChangedAt = statusChangeAt;
        this.ratingType = ratingType;
        this.minTariffCost = minTariffCost;
    }

    /**
     * Get start location in object type Location
     * @return Location object if exist - else null
     */

    public Location getStartLocation()
    {
        // Returns null when both start coordinates are exactly 0.
        return getLocation(orderStartLat, orderStartLng);
    }


    /**
     * Get end location in object type Location
     * @return Location object if exist - else null
     */
    public Location getEndLocation()
    {
        // Returns null when both end coordinates are exactly 0.
        return getLocation(orderEndLat, orderEndLng);
    }


    /**
     * Get location object which are implemented based on decimal degree
     * @param lat Representation of latitude
     * @param lng Representation of longitude
     * @return Location object from lat and lng
     */
    private Location getLocation(double lat, double lng)
    {
        // The provider string is only a label on the returned Location; nothing here reads it
        // back.
        Location location = new Location("PolandTaxi");

        try
        {
            // Exactly 0 for both latitude and longitude means "not set". A real point at 0,0
            // therefore also comes back as null, but 0 on only one axis is kept.
            if (lat == 0 && lng == 0)
            {
                // Thrown only to reach the catch block, which turns the result into null. Any
                // other exception from the setters ends the same way.
                throw new Exception("No location set");
            }

            location.setLatitude(lat);
            location.setLongitude(lng);
        } catch (Exception ex)
        {
            location = null;
        }

        return location;
    }

    /**
     * Get ID of order
     * @return ID of order
     */

    public int getOrderID()
    {
        return orderID;
    }

    /**
     * Set order ID
     * @param orderID Value of id to set
     */

    public void setOrderID(int orderID)
    {
        this.orderID = orderID;
    }

    /**
     * Get timestamp of order in milliseconds
     * @return timestamp of the order in milliseconds
     */

    public long getOrderStartTime()
    {
        return orderStartTime;
    }

    /**
     * Set order start time
     * @param orderStartTime Timestamp to set
     */

    public void setOrderStartTime(long orderStartTime)
    {
        this.orderStartTime = orderStartTime;
    }

    /**
     * Get city where order will start
     * @return City where order will start
     */

    public String getOrderStartCity()
    {
        return orderStartCity;
    }


    /**
     * Set city where order will start
     * @param orderStartCity City object to set
     */

    public void setOrderStartCity(String orderStartCity)
    {
        this.orderStartCity = orderStartCity;
    }

    /**
     * Get street where order will start
     * @return Street where order will start
     */

    public String getOrderStartStreet()
    {
        return orderStartStreet;
    }

    /**
     * Set street where order will start
     * @param orderStartStreet Street object to set
     */

    public void setOrderStartStreet(String orderStartStreet)
    {
        this.orderStartStreet = orderStartStreet;
    }

    /**
     * Get latitude of start location
     * @return latitude of start location
     */

    public double getOrderStartLat()
    {
        return orderStartLat;
    }

    /**
     * Set latitude of start location
     * @param orderStartLat Latitude to set
     */

    public void setOrderStartLat(double orderStartLat)
    {
        this.orderStartLat = orderStartLat;
    }

    /**
     * Get longitude of start location
     * @return longitude of start location
     */

    public double getOrderStartLng()
    {
        return orderStartLng;
    }

    /**
     * Set longitude of start location
     * @param orderStartLng Longitude to set
     */

    public void setOrderStartLng(double orderStartLng)
    {
        this.orderStartLng = orderStartLng;
    }

    /**
     * Get city where order will end
     * @return City where order will end
     */

    public String getOrderEndCity()
    {
        return orderEndCity;
    }

    /**
     * Set city where order will end
     * @param orderEndCity City object to set
     */

    public void setOrderEndCity(String orderEndCity)
    {
        this.orderEndCity = orderEndCity;
    }

    /**
     * Get street where order will end
     * @return Street where order will end
     */

    public String getOrderEndStreet()
    {
        return orderEndStreet;
    }

    /**
     * Set street where order will end
     * @param orderEndStreet Street object to set
     */

    public void setOrderEndStreet(String orderEndStreet)
    {
        this.orderEndStreet = orderEndStreet;
    }

    /**
     * Get latitude of end location
     * @return Latitude of end location
     */

    public double getOrderEndLat()
    {
        return orderEndLat;
    }

    /**
     * Set latitude of end location
     * @param orderEndLat Latitude to set
     */

    public void setOrderEndLat(double orderEndLat)
    {
        this.orderEndLat = orderEndLat;
    }

    /**
     * Get longitude of end location
     * @return Longitude of end location
     */

    public double getOrderEndLng()
    {
        return orderEndLng;
    }

    /**
     * Set longitude of end location
     * @param orderEndLng Longitude to set
     */

    public void setOrderEndLng(double orderEndLng)
    {
        this.orderEndLng = orderEndLng;
    }

    /**
     * Is there should be working AC in taxi
     * @return Existence of working AC in taxi
     */

    public boolean isAcWorking()
    {
        return acWorking;
    }

    /**
     * Set existence of working AC
     * @param acWorking Existence of working AC
     */

    public void setAcWorking(boolean acWorking)
    {
        this.acWorking = acWorking;
    }

    /**
     * Get information if case of disability
     * @return case of disability
     */

    public boolean isDisablePerson()
    {
        return disablePerson;
    }

    /**
     * Set information about disability
     * @param disablePerson Existence of disability
     */

    public void setDisablePerson(boolean disablePerson)
    {
        this.disablePerson = disablePerson;
    }
    /**
     * Get amount of passengers in this order
     * @return Amount of passengers in this order
     */

    public int getPassengersAmount()
    {
        return passengersAmount;
    }

    /**
     * Set amount of passengers in this order
     * @param passengersAmount Amount of passengers
     */

    public void setPassengersAmount(int passengersAmount)
    {
        this.passengersAmount = passengersAmount;
    }

    /**
     * Get extra information of the order
     * @return Extra information of the order
     */

    public String getExtraInfo()
    {
        return extraInfo;
    }

    /**
     * Set extra information of the order
     * @param extraInfo Extra information to set
     */

    public void setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo;
    }

    /**
     * Get cost of the order
     * @return Cost of the order
     */

    public double getTariffCost()
    {
        return tariffCost;
    }

    /**
     * Set cost of the order
     * @param tariffCost Tariff cost to set
     */

    public void setTariffCost(double tariffCost)
    {
        this.tariffCost = tariffCost;
    }

    /**
     * Get rating of the driver
     * @return Rating of the driver
     */

    public float getRating()
    {
        return rating;
    }

    /**
     * Set rating of the driver
     * @param rating Driver rating
     */

    public void setRating(float rating)
    {
        this.rating = rating;
    }

    /**
     * Get status of the order
     * @return Status of the order
     */

    public int getOrderStatus()
    {
        return orderStatus;
    }

    /**
     * Set status of the order
     * @param orderStatus Order status to set
     */

    public void setOrderStatus(int orderStatus)
    {
        this.orderStatus = orderStatus;
    }

    /**
     * Get id of passenger who ordered this order
     * @return Id of passenger who ordered this order
     */

    public int getPassengerID()
    {
        return passengerID;
    }

    /**
     * Get timestamp when status of the order was changed
     * @return Timestamp when status of the order was changed
     */

    public long getStatusChangedAt()
    {
        return statusChangedAt;
    }

    /**
     * Set timestamp of order status change
     * @param statusChangedAt Timestamp of order status change
     */

    public void setStatusChangedAt(long statusChangedAt)
    {
        this.statusChangedAt = statusChangedAt;
    }

    /**
     * Set id of passneger who ordered this order
     * @param passengerID Id of passenger who ordered this order
     */

    public void setPassengerID(int passengerID)
    {
        this.passengerID = passengerID;
    }

    /**
     * Fetch queries cursor to this object
     * @param cursor Cursor with proper data
     */

    @Override
    public void fetchCursor(Cursor cursor)
    {
        // Values are read by position, so the cursor must return columns in the same order as
        // DatabaseAdapter.ORDERS_COLUMNS, which getContentValues also follows.
        this.orderID = cursor.getInt(0);
        this.orderStartTime = cursor.getLong(1);
        this.orderStartCity = cursor.getString(2);
        this.orderStartStreet = cursor.getString(3);
        this.orderStartLat = cursor.getDouble(4);
        this.orderStartLng = cursor.getDouble(5);
        this.orderEndCity = cursor.getString(6);
        this.orderEndStreet = cursor.getString(7);
        this.orderEndLat = cursor.getDouble(8);
        this.orderEndLng = cursor.getDouble(9);

        // Only exactly 1 counts as true. getContentValues writes -1 for false, and 0 or any other
        // value is also read as false.
        if (cursor.getInt(10) == TRUE)
        {
            this.acWorking = true;
        } else
        {
            this.acWorking = false;
        }

        // Same rule as acWorking: 1 is true, everything else is false.
        if (cursor.getInt(11) == TRUE)
        {
            this.disablePerson = true;
        } else
        {
            this.disablePerson = false;
        }

        this.passengersAmount = cursor.getInt(12);
        this.extraInfo = cursor.getString(13);
        this.tariffCost = cursor.getDouble(14);
        this.rating = cursor.getFloat(15);
        this.orderStatus = cursor.getInt(16);
        this.passengerID = cursor.getInt(17);
        this.statusChangedAt = cursor.getLong(18);
        this.ratingType = cursor.getInt(19);
        this.minTariffCost = cursor.getDouble(20);
    }

    /**
     * Get content values for inserting into database
     *
     * @return ContentValues of this object
     */

    @Override
    public ContentValues getContentValues()
    {
        ContentValues orderContentValues = new ContentValues();
        // Index i of ORDERS_COLUMNS must match cursor position i in fetchCursor. The order ID is
        // written here, unlike in Place.
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[0], orderID);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[1], orderStartTime);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[2], orderStartCity);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[3], orderStartStreet);
        // Coordinates are written as decimal text, for example 52.2297 becomes "52.2297".
        // fetchCursor reads them back with getDouble.
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[4], orderStartLat + "");
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[5], orderStartLng + "");
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[6], orderEndCity);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[7], orderEndStreet);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[8], orderEndLat + "");
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[9], orderEndLng + "");

        // Booleans are stored as 1 or -1, not 1 or 0. Readers must test for 1, not for non-zero.
        if (acWorking)
        {
            orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[10], TRUE);
        } else
        {
            orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[10], FALSE);
        }

        if (disablePerson)
        {
            orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[11], TRUE);
        } else
        {
            orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[11], FALSE);
        }

        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[12], passengersAmount);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[13], extraInfo);
        // tariffCost and rating also go in as text, for example 4.5F becomes "4.5". minTariffCost
        // below goes in as a double.
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[14], tariffCost + "");
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[15], rating + "");
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[16], orderStatus);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[17], passengerID);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[18], statusChangedAt);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[19], ratingType);
        orderContentValues.put(DatabaseAdapter.ORDERS_COLUMNS[20],minTariffCost);

        return orderContentValues;
    }

    /**
     * Get table name where this object is stored
     *
     * @return table name
     */

    @Override
    public String getTableName()
    {
        // Table name used for every Order row; getTableColumns supplies its columns.
        return "ms_velvarex_orders";
    }

    /**
     * Get table names of this object
     *
     * @return names of database columns from table
     */

    @Override
    public String[] getTableColumns()
    {
        return DatabaseAdapter.ORDERS_COLUMNS;
    }

    /**
     * Get identity of object
     *
     * @return Objects identity
     */

    @Override
    public int getIdentifier()
    {
        // Identity is the order ID alone, so every placeholder order shares -1.
        return orderID;
    }

    /**
     * Get rating type when this object is requested by passenger
     * @return MORE_AND_EQUAL or LESS_AND_EQUAL
     */

    public int getRatingType()
    {
        // Holds MORE_AND_EQUAL or LESS_AND_EQUAL; a placeholder order holds 0, which is
        // MORE_AND_EQUAL.
        return ratingType;
    }

    /**
     * Set rating type when this object is requested by passenger
     * @param ratingType MORE_AND_EQUAL or LESS_AND_EQUAL
     */

    public void setRatingType(int ratingType)
    {
        this.ratingType = ratingType;
    }

    /**
     * Get minimum tariff if its requested by passenger
     * @return Minimum tariff cost if its requested by passenger
     */

    public double getMinTariffCost()
    {
        return minTariffCost;
    }

    /**
     * Set minimum tariff if its requested by passenger
     * @param minTariffCost Minimum tariff cost to set if its requested by passenger
     */

    public void setMinTariffCost(double minTariffCost)
    {
        this.minTariffCost = minTariffCost;
    }

    /**
     * Convert spinner position to tariff costs
     *
     * @param spinnerPosition Position of the tariff spinner
     * @return Two tariff cost values for the given position
     */

    public static double[] getOrderTariffCost(int spinnerPosition)
    {
        // Index 0 is the lower tariff bound and index 1 the upper, where 0 means no upper bound.
        // getSpinnerPosition(max, min) takes them in reverse order and maps each pair back to its
        // position. For example, REGULAR gives {1.4, 1.9} and getSpinnerPosition(1.9, 1.4) returns
        // REGULAR.
        double[] tariff = new double[2];

        switch (spinnerPosition)
        {
            case LUXURY:
                tariff[0] = 2.40D;
                tariff[1] = 0;
                break;

            case UPSCALE:
                tariff[0] = 2.0D;
                tariff[1] = 0;
                break;

            case REGULAR:
                tariff[0] = 1.4D;
                tariff[1] = 1.90D;
                break;

            case CHEAPEST:
                tariff[0] = 1.2D;
                tariff[1] = 1.4D;
                break;

            default:
                // An unknown position yields {0, 0}, which getSpinnerPosition maps to CHEAPEST.
                tariff[0] = 0;
                tariff[1] = 0;
        }

        return tariff;
    }

    /**
     * Get Global constant of order tariff position of spinner position
     * @param maxTariff Maximum tariff price from order - 0 else
     * @param minTariff Minimum tariff price from order

     * @return Returns position of spinner based on order params
     */

    public static int getSpinnerPosition(double maxTariff, double minTariff)
    {
        // Checks run from the highest tariff down. A minimum of 2.4 with maximum 0 also meets the
        // UPSCALE test, so moving this branch lower would change the result.
        if (minTariff >= 2.4D && (maxTariff >= 2.4D || maxTariff == 0))
        {
            return Order.LUXURY;
        } else if (minTariff >= 2.0D && (maxTariff >= 2.0D || maxTariff == 0))
        {
            return Order.UPSCALE;
        } else if (minTariff >= 1.4D && maxTariff <= 1.9D)
        {
            return Order.REGULAR;
        } else
        {
            return Order.CHEAPEST;
        }
    }

    /**
     * Compare objects to determine equality
     * @param o Object to compare
     * @return true if equals - else false
     */

    @Override
    public boolean equals(Object o)
    {
        // Equality uses only orderID. Two orders with the same ID are equal even if every other
        // field differs.
        return o instanceof Order && ((Order) o).getOrderID() == this.getOrderID();
    }
}
