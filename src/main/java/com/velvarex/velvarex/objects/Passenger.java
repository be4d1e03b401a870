package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * This class keeps information of Passenger class
 */
public class Passenger extends DatabaseObject
{
    //Char values for sex
    public static final char SEX_MAN = 'M';
    /**
     * Sex is stored as a one-character string, and fetchCursor keeps only its first character.
     */
    public static final char SEX_WOMAN = 'W';

    private int passengerID;
    private String passengerLogin;
    private char sex;
    private int bithYear;
    private String industry;
    private boolean dissablePassenger;
    private String lastname;

    //Information not stored in the database
    private String disableInfo;
    /**
     * rating, ratingType, maxTariff, minTariff and acWorking are neither written by
     * getContentValues nor read by fetchCursor. Like disableInfo, they are lost after a database
     * round trip.
     */
    private double rating;
    private int ratingType;
    private double maxTariff;
    private double minTariff;
    private boolean acWorking;

    /**
     * Standard constructor
     *
     * @param passengerID ID of passenger
     * @param passengerLogin Login of passenger
     * @param sex Sex of passenger
     * @param bithYear Birth year of passenger
     * @param industry Industry of passenger
     * @param dissablePerson Is passenger a person with disability
     * @param lastname Lastname of passenger
     */

    public Passenger(int passengerID, String passengerLogin, char sex, int bithYear, String industry, boolean dissablePerson,
                     String lastname)
    {
        this.passengerID = passengerID;
        this.passengerLogin = passengerLogin;
        this.sex = sex;
        this.bithYear = bithYear;
        this.industry = industry;
        this.dissablePassenger = dissablePerson;
        this.lastname = lastname;
    }

    /**
     * Dummy constructor
     */

    public Passenger()
    {
        // Placeholder passenger: ID -1, sex SEX_MAN, birth year 1970, empty last name.
        this(-1, NONE, SEX_MAN, 1970, NONE, false, "");
    }

    /**
     * Get passengers ID
     *
     * @return passengers ID
     */

    public int getPassengerID()
    {
        return passengerID;
    }

    /**
     * Set passengers ID
     *
     * @param passengerID Passengers ID to be set-up
     */

    public void setPassengerID(int passengerID)
    {
        this.passengerID = passengerID;
    }

    /**
     * Get login of passneger
     *
     * @return Login of passneger
     */

    public String getPassengerLogin()
    {
        return passengerLogin;
    }

    /**
     * Set login of passenger
     *
     * @param passengerLogin Login of passenger
     */

    public void setPassengerLogin(String passengerLogin)
    {
        this.passengerLogin = passengerLogin;
    }

    /**
     * Get sex of passenger
     *
     * @return Sex of passenger
     */

    public char getSex()
    {
        return sex;
    }

    /**
     * Set sex of passenger
     *
     * @param sex Sex of passenger to set
     */

    public void setSex(char sex)
    {
        this.sex = sex;
    }

    /**
     * Get bitrh year of passenger
     *
     * @return bithYear Bitrh year of passenger
     */

    public int getBithYear()
    {
        return bithYear;
    }

    /**
     * Set bitrh year of passenger
     *
     * @param bithYear Bitrh year of passenger to be set
     */

    public void setBithYear(int bithYear)
    {
        this.bithYear = bithYear;
    }

    /**
     * Get industry
     *
     * @return Industry of passenger
     */

    public String getIndustry()
    {
        return industry;
    }

    /**
     * Set industry of passenger
     *
     * @param industry industry of passenger
     */

    public void setIndustry(String industry)
    {
        this.industry = industry;
    }

    /**
     * Get information if passenger is person with disability
     *
     * @return Existence of person with disability
     */

    public boolean isDissablePassenger()
    {
        return dissablePassenger;
    }

    /**
     * Set information about person with disability
     *
     * @param dissablePassenger person with disability
     */

    public void setDissablePassenger(boolean dissablePassenger)
    {
        this.dissablePassenger = dissablePassenger;
    }

    /**
     * Get info about potential disability
     *
     * @return Info about potential disability
     */

    public String getDisableInfo()
    {
        return disableInfo;
    }

    /**
     * Not persisted; it holds a value only while this object lives.
     */
    public void setDisableInfo(String disableInfo)
    {
        this.disableInfo = disableInfo;
    }

    /**
     * Get average rating of passenger
     *
     * @return Average rating of passenger
     */

    public double getRating()
    {
        return rating;
    }

    /**
     * Set rating of passenger
     *
     * @param rating Passengers rating to set
     */

    public void setRating(double rating)
    {
        this.rating = rating;
    }

    /**
     * Get rating type
     *
     * @return Rating type
     */

    public int getRatingType()
    {
        return ratingType;
    }

    /**
     * Set rating type
     *
     * @param ratingType Rating type to set
     */

    public void setRatingType(int ratingType)
    {
        this.ratingType = ratingType;
    }

    /**
     * Get maximum tariff the passenger can go in
     *
     * @return Maximum tariff
     */

    public double getMaxTariff()
    {
        return maxTariff;
    }

    /**
     * Set maximum tariff passenger can go in
     *
     * @param maxTariff Max tariff
     */

    public void setMaxTariff(double maxTariff)
    {
        this.maxTariff = maxTariff;
    }

    /**
     * Get min tariff the passenger can go in
     *
     * @return Min tariff
     */

    public double getMinTariff()
    {
        return minTariff;
    }

    /**
     * Set min tariff the passenger can go in
     *
     * @param minTariff Min tariff
     */

    public void setMinTariff(double minTariff)
    {
        this.minTariff = minTariff;
    }

    /**
     * Get air condition requirement if it exists or not
     *
     * @return Air condition requirement is existence or not
     */

    public boolean isAcWorking()
    {
        return acWorking;
    }

    /**
     * Set air condition requirement
     *
     * @param acWorking Works or not
     */

    public void setAcWorking(boolean acWorking)
    {
        this.acWorking = acWorking;
    }

    /**
     * Get lastname of passenger
     *
     * @return Lastname of passenger
     */

    public String getLastname()
    {
        return lastname;
    }

    /**
     * Set lastname of passenger
     *
     * @param lastname Lastname of passenger to set
     */

    public void setLastname(String lastname)
    {
        this.lastname = lastname;
    }

    /**
     * Fetch queries cursor to this object
     *
     * @param cursor Cursor with proper data
     */

    @Override
    public void fetchCursor(Cursor cursor)
    {
        // Positions must follow the order of DatabaseAdapter.PASSENGERS_COLUMNS, which
        // getContentValues also uses.
        this.passengerID = cursor.getInt(0);
        this.passengerLogin = cursor.getString(1);
        // Only the first character is kept. An empty stored value makes charAt(0) throw
        // StringIndexOutOfBoundsException.
        this.sex = cursor.getString(2).charAt(0);
        this.bithYear = cursor.getInt(3);
        this.industry = cursor.getString(4);

        // Only exactly 1 means true. The stored false value is -1, and 0 is also read as false.
        if (cursor.getInt(5) == TRUE)
        {
            this.dissablePassenger = true;
        } else
        {
            this.dissablePassenger = false;
        }

        this.lastname = cursor.getString(6);
    }

    /**
     * Get content values for inserting into database
     *
     * @return ContentValues of this object
     */

    @Override
    public ContentValues getContentValues()
    {
        ContentValues passengerContentValues = new ContentValues();
        passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[0], passengerID);
        passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[1], passengerLogin);
        // Converts the char to a one-character string, for example 'W' becomes "W", to match the
        // charAt(0) read.
        passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[2], sex + "");
        passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[3], bithYear);
        passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[4], industry);

        // Stored as 1 or -1, the same convention used by Order and Place.
        if (dissablePassenger)
        {
            passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[5],
                    TRUE);
        } else
        {
            passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[5],
                    FALSE);
        }

        passengerContentValues.put(DatabaseAdapter.PASSENGERS_COLUMNS[6], lastname);
        return passengerContentValues;
    }

    /**
     * Get table name where this object is stored
     *
     * @return table name
     */

    @Override
    public String getTableName()
    {
        return "ms_velvarex_passengers";
    }


    /**
     * Get table names of this object
     *
     * @return names of database columns from table
     */

    @Override
    public String[] getTableColumns()
    {
        return DatabaseAdapter.PASSENGERS_COLUMNS;
    }

    /**
     * Get identity of object
     *
     * @return Objects identity
     */

    @Override
    public int getIdentifier()
    {
        // Identity is the passenger ID, which is -1 for a placeholder passenger.
        return passengerID;
    }
}
