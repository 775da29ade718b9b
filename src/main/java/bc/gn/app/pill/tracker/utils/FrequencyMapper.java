/*
 * Converts a frequency spinner position into a schedule kind and, for interval positions, into the
 * number of hours between doses.
 */
package bc.gn.app.pill.tracker.utils;

public class FrequencyMapper {
    // Positions 1-12 use preset times per day, 13 and above repeat every few hours
    public static final int CUSTOM_TIMES = 98;
    public static final int FIXED_INTERVAL = 99;

    /**
     * Position 0 and negatives give 0, which callers treat as no schedule chosen.
     */
    public static int scheduleType(int frequency){
        if(frequency > 0 && frequency < 13) {
            return CUSTOM_TIMES;
        }
        else if(frequency >= 13){
            return FIXED_INTERVAL;
        }
        else{
            return 0;
        }
    }

    /**
     * Positions 13 to 19 map to 1, 2, 3, 4, 6, 8 and 12 hours, each dividing 24 evenly. Any other
     * position gives 0.
     */
    public static int intervalHours(int frequency){
        switch (frequency){
            case 13:
                return 1;
            case 14:
                return 2;
            case 15:
                return 3;
            case 16:
                return 4;
            case 17:
                return 6;
            case 18:
                return 8;
            case 19:
                return 12;
            default:
                return 0;
        }
    }
}
