/*
 * Holds a city's name, id, country and region; the two-argument constructor leaves the last two
 * null.
 */
package unnamed;

public final class City {
	
    public String cityName = null;
    public String cityId = null;
    public String country = null;
    public String region = null;
       
    public City() {
      
    }

    public City(String cityName, String cityId){
      this.cityName = cityName;
      this.cityId = cityId;
    }

}
