package unnamed;

public final class WeatherRecord{
	
    public String title = null;
    public String iconName = null;
    public String tempHigh = null;
	public String tempLow = null;
    public String dayName = null;
    public String time = null;
    public String details = null;
    
    public WeatherRecord() {
    	
    }

    
    /**
     * One-line text form with fields separated by " | " and ending in " *". Null fields print as
     * "null", and dayName is left out.
     */
    public final String toString(){
    	final StringBuffer output = new StringBuffer();
    	output.append(title);
    	output.append(" | ");
    	output.append(time);
    	output.append(" | ");
        output.append(iconName);
        output.append(" | ");
        output.append(tempHigh);
        output.append(" | ");
        output.append(tempLow);
        output.append(" | ");
        output.append(details);
        output.append(" *");

    	return output.toString();
    }
}
