package com.zalrotra.obrazradio23.schedule;

/**
 * A program's start time of day, in hours and minutes.
 */
public class MyTime {

    private int hours;
    private int minutes;


    public MyTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }


    /**
     * Minutes since midnight, e.g. 14:30 gives 870.
     */
    public int getMinutes() {
        return hours * 60 + minutes;
    }

    /**
     * "HH:MM", the form that ScheduleEntity parses back.
     */
    public String getStringTime() {
        return String.format("%02d:%02d", hours, minutes);
    }

}
