package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * Class responsible for storing information about place
 */
public class Place extends DatabaseObject
{
    private int placeID;
    private String placeCity;
    private String placeStreet;
    private double placeLat;
    private double placeLng;
    private boolean favorite;

    //Dummy constructor
    public Place()
    {
        // Placeholder place: ID -1, coordinates 0,0, not a favorite.
        this(-1, NONE, NONE, 0, 0, false);
    }

    /**
     * @param placeID Id of place
     * @param placeCity City of the place
     * @param placeStreet Street of the place
     * @param placeLat Latitude value of place location
     * @param placeLng Longitude value of place location
     * @param favorite This place is favoried by the passenger
     */

    public Place(int placeID, String placeCity, String placeStreet, double placeLat, double placeLng,
                 boolean favorite)
    {
        this.placeID = placeID;
        this.placeCity = placeCity;
        this.placeStreet = placeStreet;
        this.placeLat = placeLat;
        this.placeLng = placeLng;
        this.favorite = favorite;
    }

    /**
     * Get place ID
     * @return ID of place
     */

    public int getPlaceID()
    {
        return placeID;
    }

    /**
     * Set place ID
     * @param placeID Place ID to be set-up
     */

    public void setPlaceID(int placeID)
    {
        this.placeID = placeID;
    }

    /**
     * Get city inside of which place is located
     * @return City inside of which place is located
     */

    public String getPlaceCity()
    {
        return placeCity;
    }

    /**
     * Set city inside of which place is located
     * @param placeCity city inside of which place is located
     */

    public void setPlaceCity(String placeCity)
    {
        this.placeCity = placeCity;
    }

    /**
     * Get street on which place is located
     * @return Street on which place is located
     */

    public String getPlaceStreet()
    {
        return placeStreet;
    }

    /**
     * Set street on which place is located
     * @param placeStreet Street on which place is located
     */

    public void setPlaceStreet(String placeStreet)
    {
        this.placeStreet = placeStreet;
    }

    /**
     * Get latitude of location at which place is located
     * @return Latitude of location
     */

    public double getPlaceLat()
    {
        return placeLat;
    }

    /**
     * Set latitude of location at which place is located
     * @param placeLat Latitude of location
     */

    public void setPlaceLat(double placeLat)
    {
        this.placeLat = placeLat;
    }

    /**
     * Get longitude of location at which place is located
     * @return Longitude of location
     */

    public double getPlaceLng()
    {
        return placeLng;
    }

    /**
     * Set longitude of location at which place is located
     * @param placeLng Longitude of location
     */

    public void setPlaceLng(double placeLng)
    {
        this.placeLng = placeLng;
    }

    /**
     * Is place a favourite place of a passenger
     * @return Is place a favourite place of a passenger
     */

    public boolean isFavorite()
    {
        return favorite;
    }

    /**
     * Set place to be a favourite place of passenger
     * @param favorite Is this is a favourite place of passenger
     */

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    /**
     * Fetch queries cursor to this object
     * @param cursor Cursor with proper data
     */

    @Override
    public void fetchCursor(Cursor cursor)
    {
        // Positions must follow DatabaseAdapter.PLACES_COLUMNS, with the ID at position 0.
        this.placeID = cursor.getInt(0);
        this.placeCity = cursor.getString(1);
        this.placeStreet = cursor.getString(2);
        this.placeLat = cursor.getDouble(3);
        this.placeLng = cursor.getDouble(4);

        // Only exactly 1 is a favorite; the stored false value is -1.
        if(cursor.getInt(5) == TRUE)
        {
            this.favorite = true;
        }
        else
        {
            this.favorite = false;
        }
    }

    /**
     * Get content values for inserting into database
     *
     * @return ContentValues of this object
     */

    @Override
    public ContentValues getContentValues()
    {
        ContentValues contentValues = new ContentValues();
        // Column 0, the place ID, is never put. placeID is set only through the constructor,
        // fetchCursor or setPlaceID.
        contentValues.put(DatabaseAdapter.PLACES_COLUMNS[1],placeCity);
        contentValues.put(DatabaseAdapter.PLACES_COLUMNS[2],placeStreet);
        // Coordinates go in as decimal text, for example 19.9450 becomes "19.945".
        contentValues.put(DatabaseAdapter.PLACES_COLUMNS[3],placeLat+"");
        contentValues.put(DatabaseAdapter.PLACES_COLUMNS[4],placeLng+"");

        // Stored as 1 or -1, not 1 or 0, matching the test in fetchCursor.
        if(favorite)
        {
            contentValues.put(DatabaseAdapter.PLACES_COLUMNS[5],TRUE);
        }
        else
        {
            contentValues.put(DatabaseAdapter.PLACES_COLUMNS[5],FALSE);
        }

        return contentValues;
    }

    /**
     * Get table name where this object is stored
     *
     * @return table name
     */

    @Override
    public String getTableName()
    {
        return "ms_velvarex_places";
    }


    /**
     * Get table names of this object
     *
     * @return names of database columns from table
     */

    @Override
    public String[] getTableColumns()
    {
        return DatabaseAdapter.PLACES_COLUMNS;
    }

    /**
     * Get identity of object
     *
     * @return Objects identity
     */

    @Override
    public int getIdentifier()
    {
        // Returns placeID, which is -1 until a row has been fetched or an ID has been set.
        return placeID;
    }
}
