/*
 * Pairs a programme name with a time parsed from text, at construction or through setProgramTime;
 * a time that cannot be parsed is stored as null.
 */
package com.zalrotra.obrazradio23.schedule;

public class ScheduleEntity {

    private String programName;
    private MyTime programTime;


    public ScheduleEntity(String name, String time) {
        this.programName = name;
        this.programTime = convertStringToTime(time);
    }


    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public MyTime getProgramTime() {
        return programTime;
    }

    public void setProgramTime(String programTime) {
        this.programTime = convertStringToTime(programTime);
    }

    /**
     * "07:30" (or "07 : 30") gives MyTime(7, 30); null or any parse failure leaves the result null.
     */
    private MyTime convertStringToTime(String time) {

        MyTime time1 = null;

        if (time != null) {

            try {
                // Only the first two colon-separated parts are read, so "7:30:15" gives MyTime(7,
                // 30), while "730" has no second part and ends with null.
                String[] st = time.split(":");
                time1 = new MyTime(Integer.parseInt(st[0].trim()), Integer.parseInt(st[1].trim()));
            } catch (Exception e) {}

        }

        return time1;
    }

}
