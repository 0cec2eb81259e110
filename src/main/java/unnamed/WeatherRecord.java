package unnamed;

public final class WeatherRecord{
	
    public String title = null;
    public String temperature = null;
    public String humidity = null;
	public String wind = null;
    public String pressure = null;
    public String time = null;
    public String icon = null;
    
    public WeatherRecord() {
    	
    }

    
    /**
     * One-line text form with fields separated by " | " and ending in " *". Null fields print as
     * "null", and pressure is left out.
     */
    public final String toString(){
    	final StringBuffer output = new StringBuffer();
    	output.append(title);
    	output.append(" | ");
    	output.append(time);
    	output.append(" | ");
        output.append(temperature);
        output.append(" | ");
        output.append(humidity);
        output.append(" | ");
        output.append(wind);
        output.append(" | ");
        output.append(icon);
        output.append(" *");

    	return output.toString();
    }
}
