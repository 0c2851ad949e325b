/*
 * Holds the settings for one measured property: its name, a numeric limit, a desired trend as
 * text, an integer leeway and whether that leeway is absolute. Giving it the name
 * ALWAYS_SUCCESSFUL also sets the alwaysSuccessful flag, and nothing here clears that flag again.
 */
package net.sourceforge.talmetix.typedefs;

public class PropertyType
{
    public static final String ALWAYS_SUCCESSFUL = "alwayssuccessful";
    String name;
    double limit;
    String desiredTrend;
    int leeway;
    boolean absolute = false;
    boolean alwaysSuccessful = false;
    
    public void setAlwaysSuccessful(String name) {
        // A null name throws NullPointerException here. Any other name leaves the flag as it was,
        // so a true flag stays true after a later rename.
        if (name.equals(ALWAYS_SUCCESSFUL))
            this.alwaysSuccessful = true;
    }
    
    public double getLimit() {
        return limit;
    }
    public void setLimit(double limit) {
        this.limit = limit;
    }
    public String getDesiredTrend() {
        return desiredTrend;
    }
    public void setDesiredTrend(String desiredTrend) {
        this.desiredTrend = desiredTrend;
    }
    /**
     * Same as setDesiredTrend. The text is stored as given and is not checked against Trend.
     */
    public void setTrend(String trend) {
        setDesiredTrend(trend);
    }
    public int getLeeway() {
        return leeway;
    }
    public void setLeeway(int leeway) {
        this.leeway = leeway;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        setAlwaysSuccessful(name);
        this.name = name;
    }
    public boolean isAbsolute() {
        return absolute;
    }
    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }
    public boolean isAlwaysSuccessful() {
        return alwaysSuccessful;
    }
}
