/*
 * Holds the fields of one report: id, text, place, time, image link, user, user name, and latitude
 * and longitude. They are kept as public fields with matching getters.
 */
package tv.welbevio.netweatherradarextra;

public class tweetbox {
    public String id;
    public String report;
    public String location;
    public String time;
    public String image;
    public String user;
    public float lat;
    public float lon;
    public String username;

    /**
     * Stores each argument as given, with no checks, so any of them may be null except the two
     * float coordinates.
     */
    public tweetbox(String id, String report, String location, String time, String image, String user, float lat, float lon, String username) {
        super();
        this.id = id;
        this.report = report;
        this.location = location;
        this.time = time;
        this.image = image;
        this.user = user;
        this.lat =lat;
        this.lon =lon;
        this.username = username;
    }

    public String getid() {
        return id;
    }

    public String getreport() {
        return report;
    }

    public String getlocation() {
        return location;
    }

    public String gettime() {
        return time;
    }
    
    public String getimage() {
        return image;
    }

    public String getuser() {
        return user; 
    }

    public float getlat() {
        return lat; 
    }
    public float getlon() {
        return lon; 
    }
    public String getusername() {
         return username;
    }


}
